/*
 * Stand-in for React Native, which is not served here: starts the application's React host for
 * the activity's component, shows the component's root view and hands the host the activity's
 * lifecycle.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val host: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  @Suppress("UNUSED_PARAMETER")
  fun onCreate(savedInstanceState: Bundle?) {
    host.start(activity)
    activity.setContentView(FrameLayout(activity))
  }

  fun onResume() = host.onHostResume(activity)

  fun onPause() = host.onHostPause()

  fun onDestroy() = host.onHostDestroy(activity)
}
