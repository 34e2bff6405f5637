/*
 * Stand-in for React Native, which is not served here: the view behind JavaScript's Modal, which
 * shows its content in a dialog while its visible prop is true, and its core view manager.
 */
package com.facebook.react.views.modal

import android.app.Dialog
import android.view.ViewGroup
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp

class ReactModalHostView(private val reactContext: ThemedReactContext) : ViewGroup(reactContext) {
  var dialog: Dialog? = null
    private set

  fun setVisible(visible: Boolean) {
    if (visible && dialog == null) {
      dialog = Dialog(reactContext.currentActivity ?: reactContext).apply { show() }
    } else if (!visible) {
      dialog?.dismiss()
      dialog = null
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit
}

class ReactModalHostManager : ViewManager<ReactModalHostView, Any>() {
  override fun getName() = "RCTModalHostView"

  override fun createViewInstance(context: ThemedReactContext) = ReactModalHostView(context)

  @ReactProp(name = "visible")
  fun setVisible(view: ReactModalHostView, visible: Boolean) = view.setVisible(visible)
}
