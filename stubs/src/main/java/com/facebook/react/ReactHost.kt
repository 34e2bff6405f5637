/*
 * Stand-in for React Native, which is not served here. It does for this app what React Native's
 * host does, and runs no JavaScript: at the first activity start it creates the application
 * context and the modules and view managers of its packages, logs the bundle and content markers,
 * and from then on hands resume, pause and destroy to the lifecycle listeners and knows the
 * current activity. It creates views with their tag and sets props by their @ReactProp names, and
 * keeps the events that modules emit and view managers dispatch, where JavaScript would receive
 * them, for a caller to read.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManager
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.modal.ReactModalHostManager
import java.util.concurrent.CopyOnWriteArrayList

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  /** An event as JavaScript receives it: a view's tag, or -1 for a device event. */
  data class JSEvent(val name: String, val viewTag: Int, val data: Any?)

  var currentReactContext: ReactApplicationContext? = null
    private set
  var modules: List<NativeModule> = emptyList()
    private set
  var viewManagers: List<ViewManager<*, *>> = emptyList()
    private set
  val events = CopyOnWriteArrayList<JSEvent>()
  internal val listeners = CopyOnWriteArrayList<LifecycleEventListener>()
  internal val uiManager = UIManager()
  internal var activity: Activity? = null
    private set

  fun start(activity: Activity) {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context.applicationContext, this)
    currentReactContext = reactContext
    modules = packages.flatMap { it.createNativeModules(reactContext) }
    viewManagers = listOf(ReactModalHostManager()) + packages.flatMap { it.createViewManagers(reactContext) }
    this.activity = activity
    ReactMarker.logMarker(ReactMarkerConstants.RUN_JS_BUNDLE_START)
    ReactMarker.logMarker(ReactMarkerConstants.RUN_JS_BUNDLE_END)
    ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED)
  }

  fun onHostResume(activity: Activity) {
    this.activity = activity
    listeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = listeners.forEach { it.onHostPause() }

  fun onHostDestroy(activity: Activity) {
    listeners.forEach { it.onHostDestroy() }
    if (this.activity === activity) this.activity = null
  }

  /** Creates a view of the named manager under tag, as JavaScript's render does, then sets its props. */
  fun createView(tag: Int, name: String, props: Map<String, Any?>): View {
    val reactContext = checkNotNull(currentReactContext) { "React host not started" }
    val manager = viewManagers.first { it.getName() == name }
    val view = manager.createView(tag, ThemedReactContext(reactContext, activity ?: context, 1))
    uiManager.add(tag, view)
    props.forEach { (prop, value) -> setProp(manager, view, prop, value) }
    return view
  }

  fun setProp(manager: ViewManager<*, *>, view: View, prop: String, value: Any?) {
    manager.javaClass.methods
      .first { it.getAnnotation(ReactProp::class.java)?.name == prop }
      .invoke(manager, view, value)
  }
}
