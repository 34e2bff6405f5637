/*
 * Exposes a React Native module that reports enabled as false. mark forwards only the three listed
 * home phases to record. Any other phase name is ignored.
 */
package com.selmero.cncar

import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CNCStartupTrace(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getConstants(): Map<String, Any> = mapOf("enabled" to false)

  @ReactMethod
  fun mark(phase: String) {
    if (phase in setOf("home_shell", "home_data", "home_image")) {
      record(phase)
    }
  }

  override fun getName() = "CNCStartupTrace"

  companion object {
    var startedAt = 0L
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun record(phase: String) {
      if (seen.add(phase)) Log.i("CNCStartupTrace", "$phase ${SystemClock.elapsedRealtime() - startedAt} ms")
    }
  }
}
