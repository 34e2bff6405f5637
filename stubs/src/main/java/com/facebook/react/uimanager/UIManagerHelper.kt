/*
 * Stand-in for React Native, which is not served here: finds the host's UI manager, which
 * resolves views by tag, and its event dispatcher, which delivers view events where JavaScript
 * would receive them.
 */
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.events.Event
import java.util.concurrent.ConcurrentHashMap

class UIManager {
  private val views = ConcurrentHashMap<Int, View>()

  internal fun add(tag: Int, view: View) {
    views[tag] = view
  }

  fun resolveView(tag: Int): View? = views[tag]
}

class EventDispatcher internal constructor(private val host: ReactHost) {
  fun dispatchEvent(event: Event<*>) {
    host.events.add(ReactHost.JSEvent(event.getEventName(), event.viewTag, event.getEventData()))
  }
}

object UIManagerHelper {
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactApplicationContext, tag: Int): UIManager? = context.host.uiManager

  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactApplicationContext, tag: Int): EventDispatcher? =
    EventDispatcher(context.host)

  @JvmStatic
  fun getSurfaceId(view: View): Int = (view.context as? ThemedReactContext)?.surfaceId ?: -1
}
