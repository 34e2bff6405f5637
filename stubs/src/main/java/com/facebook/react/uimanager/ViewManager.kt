/*
 * Stand-in for React Native, which is not served here: view managers, which create the native
 * views that JavaScript renders by their name.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(context: ThemedReactContext): T

  /** Maps native event names to the JavaScript props that receive them. */
  open fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any>? = null

  open fun onDropViewInstance(view: T) = Unit

  fun createView(tag: Int, context: ThemedReactContext): T = createViewInstance(context).apply { id = tag }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
