/*
 * Stand-in for React Native, which is not served here: the JavaScript module through which native
 * code emits device events.
 */
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
