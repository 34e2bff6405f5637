/*
 * Sends a state string to JavaScript as the topStateChange event, with payload {state}.
 */
package com.selmero.cncar

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class WebStateEvent(surfaceId: Int, viewTag: Int, private val state: String) :
    Event<WebStateEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "topStateChange"

  override fun getEventData(): WritableMap = Arguments.createMap().apply { putString("state", state) }

  /**
   * Events are never merged, so no state change is dropped.
   */
  override fun canCoalesce(): Boolean = false
}
