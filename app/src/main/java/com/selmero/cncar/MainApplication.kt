/*
 * Builds the React host lazily from the autolinked packages plus CNCNativePackage. At startup it
 * stamps the start time, restores the saved appearance, then loads React Native.
 */
package com.selmero.cncar

import android.app.Application
import android.os.SystemClock

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this)
          .packages
          .apply {
            // Adding it to the autolinked list means the host registers CNCNativePackage too.
            add(CNCNativePackage())
          },
    )
  }

  override fun onCreate() {
    // Taken before super.onCreate so the trace starts at the earliest point this class controls.
    CNCStartupTrace.startedAt = SystemClock.elapsedRealtime()
    super.onCreate()
    CNCAppearance.restore(this)
    ReactMarker.addListener(::recordStartupMarker)
    ReactNativeApplicationEntryPoint.loadReactNative(this)

  }

  /**
   * Records only the bundle start, bundle end and content-appeared markers, each under its enum
   * name.
   */
  private fun recordStartupMarker(name: ReactMarkerConstants, tag: String?, instanceKey: Int) {
    if (
      name == ReactMarkerConstants.RUN_JS_BUNDLE_START ||
        name == ReactMarkerConstants.RUN_JS_BUNDLE_END ||
        name == ReactMarkerConstants.CONTENT_APPEARED
    ) {
      CNCStartupTrace.record(name.name)
    }
  }
}
