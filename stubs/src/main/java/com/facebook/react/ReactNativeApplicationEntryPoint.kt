/*
 * Stand-in for React Native, which is not served here. React Native loads its native libraries
 * here; the stand-in has none to load.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
