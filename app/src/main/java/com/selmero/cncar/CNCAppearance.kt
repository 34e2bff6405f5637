/*
 * Stores the user's light, dark or system appearance choice in shared preferences and applies it
 * through AppCompat and, on Android 12 and later, the system UI mode service. It also colours
 * window navigation bars and picks light or dark bar icons. setPreference saves a choice and then
 * calls restore on the UI queue thread. getConstants reports any saved choice to JavaScript when
 * the module's constants are read. The app-icon methods report a single fixed icon.
 */
package com.selmero.cncar

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.modal.ReactModalHostView

class CNCAppearance(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "CNCAppearance"

  /**
   * The "preference" key is added only when a value has been saved, so JavaScript sees it missing
   * rather than null on first run.
   */
  override fun getConstants(): MutableMap<String, Any?> =
    mutableMapOf<String, Any?>("supportsAlternateIcons" to false, "appIcon" to "default").also { constants ->
      read(reactApplicationContext)?.let { constants["preference"] = it }
    }

  @ReactMethod
  fun setPreference(value: String) {
    // Any other string is silently ignored: nothing is written and the current mode stays as it
    // is.
    if (!listOf("system", "light", "dark").contains(value)) return
    reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(KEY, value).apply()
    // restore reads the value just written, because apply updates the in-memory preferences at
    // once even though the disk write happens later.
    reactApplicationContext.runOnUiQueueThread { restore(reactApplicationContext) }
  }

  @ReactMethod
  fun getAppIcon(promise: Promise) {
    // Always "default", which matches supportsAlternateIcons being false in the constants.
    promise.resolve("default")
  }

  @ReactMethod
  fun setAppIcon(name: String, promise: Promise) {
    promise.reject("E_UNSUPPORTED", "Alternate icons are not available on Android yet")
  }

  @ReactMethod
  fun stylePhotoModal(tag: Int) {
    reactApplicationContext.runOnUiQueueThread {
      val hostView = runCatching {
        UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, tag)
          ?.resolveView(tag) as? ReactModalHostView
      }.getOrNull()
      hostView?.dialog?.window?.let { window ->
        styleWindow(window, Color.rgb(8, 14, 11), true)
      }
    }
  }

  companion object {
    private const val PREFS = "cncar_appearance"
    private const val KEY = "preference"

    private fun read(context: Context): String? =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun styleActivityBars(activity: Activity) {
      // Reads only the night bits of the activity's current configuration, whatever mode restore
      // requested.
      val isDark = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
      styleWindow(activity.window, activity.getColor(R.color.launch_background), isDark)
    }

    /**
     * Passing isDark true clears the light-navigation-bar flag, so the icons are drawn light on
     * the dark bar.
     */
    private fun styleWindow(window: Window, color: Int, isDark: Boolean) {
      window.navigationBarColor = color
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Turns off the system contrast scrim, so the colour set above is shown as given.
        window.isNavigationBarContrastEnforced = false
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The second argument is the mask, so only the light-navigation bit changes; when isDark
        // is false, value and mask are equal and the bit is set.
        window.insetsController?.setSystemBarsAppearance(
          if (isDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
      } else {
        // Changes only the one flag and keeps the other visibility flags already on the decor
        // view.
        window.decorView.systemUiVisibility = if (isDark) {
          window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        } else {
          window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
      }
    }

    fun restore(context: Context) {
      // With nothing saved, neither night-mode setting is touched, so the system default stays in
      // effect.
      val preference = read(context) ?: return
      AppCompatDelegate.setDefaultNightMode(
        when (preference) {
          "light" -> AppCompatDelegate.MODE_NIGHT_NO
          "dark" -> AppCompatDelegate.MODE_NIGHT_YES
          else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
      )
      // Unknown strings fall through to follow-system here, and to automatic in the block below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(UiModeManager::class.java).setApplicationNightMode(
          when (preference) {
            "light" -> UiModeManager.MODE_NIGHT_NO
            "dark" -> UiModeManager.MODE_NIGHT_YES
            else -> UiModeManager.MODE_NIGHT_AUTO
          }
        )
      }
    }
  }
}
