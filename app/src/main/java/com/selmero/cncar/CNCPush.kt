/*
 * A push module whose methods all answer at once and do nothing: notifications are reported off,
 * there is never an initial notification, and registration always fails.
 */
package com.selmero.cncar

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CNCPush(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "CNCPush"

  @ReactMethod fun isNotificationEnabled(promise: Promise) = promise.resolve(false)
  @ReactMethod fun getInitialNotification(promise: Promise) = promise.resolve(null)
  @ReactMethod fun register(promise: Promise) = promise.reject("E_UNAVAILABLE", "Remote push is unavailable in this edition.")
  /**
   * Resolves null without storing the flag, so isNotificationEnabled still returns false.
   */
  @ReactMethod fun setEnabled(enabled: Boolean, promise: Promise) = promise.resolve(null)
  /**
   * addListener and removeListeners do nothing; they exist so that JavaScript event-emitter calls
   * on this module succeed.
   */
  @ReactMethod fun addListener(name: String) = Unit
  @ReactMethod fun removeListeners(count: Int) = Unit
}
