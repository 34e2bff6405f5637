/*
 * Stand-in for React Native, which is not served here: the default host, activity delegate and
 * architecture flag of a React Native app.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

object DefaultNewArchitectureEntryPoint {
  /** The stand-in host dispatches view events by surface, as the new architecture does. */
  val fabricEnabled: Boolean = true
}

@Suppress("UNUSED_PARAMETER")
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
