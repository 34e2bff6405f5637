/*
 * Stand-in for React Native, which is not served here: the host's performance markers and the
 * listeners that receive them.
 */
package com.facebook.react.bridge

import java.util.concurrent.CopyOnWriteArrayList

enum class ReactMarkerConstants {
  RUN_JS_BUNDLE_START,
  RUN_JS_BUNDLE_END,
  CONTENT_APPEARED,
}

object ReactMarker {
  fun interface MarkerListener {
    fun logMarker(name: ReactMarkerConstants, tag: String?, instanceKey: Int)
  }

  private val listeners = CopyOnWriteArrayList<MarkerListener>()

  @JvmStatic
  fun addListener(listener: MarkerListener) {
    listeners.add(listener)
  }

  @JvmStatic
  fun logMarker(name: ReactMarkerConstants) = listeners.forEach { it.logMarker(name, null, 0) }
}
