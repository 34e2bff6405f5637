/*
 * Stand-in for React Native, which is not served here: the context over the application that the
 * host gives its modules. Everything it knows comes from the host that created it.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactApplicationContext internal constructor(base: Context, internal val host: ReactHost) : ContextWrapper(base) {
  val currentActivity: Activity?
    get() = host.activity

  fun hasActiveReactInstance(): Boolean = host.currentReactContext != null

  /** The device event emitter, whose events the host keeps where JavaScript would receive them. */
  fun <T> getJSModule(type: Class<T>): T = type.cast(
    DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
      host.events.add(ReactHost.JSEvent(name, -1, data))
    },
  )

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    host.listeners.add(listener)
  }

  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run()
    else Handler(Looper.getMainLooper()).post(runnable)
  }

  fun <T : NativeModule> getNativeModule(type: Class<T>): T? = host.modules.filterIsInstance(type).firstOrNull()
}
