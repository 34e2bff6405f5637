/*
 * Stand-in for React Native, which is not served here: an event that a view sends to JavaScript.
 */
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null

  open fun canCoalesce(): Boolean = true
}
