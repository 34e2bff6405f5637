/*
 * Exercises the appearance module. A saved theme preference must set both AppCompat's default
 * night mode and the UiModeManager application night mode. The photo modal's dialog must get a
 * dark navigation bar, and the app icon must stay fixed. Each test instance builds its own App and
 * a shadow of its UiModeManager.
 */
package com.selmero.cncar

import android.app.UiModeManager
import android.graphics.Color
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.views.modal.ReactModalHostView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
  private val app = App()
  private val appearance = app.module<CNCAppearance>()
  private val uiMode = shadowOf(app.activity.getSystemService(UiModeManager::class.java))

  @Test
  fun preferenceIsSavedAppliedAndReported() {
    // Before any setPreference call, the constants have no preference key.
    assertFalse(appearance.getConstants().containsKey("preference"))
    appearance.setPreference("dark")
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.applicationNightMode)
    appearance.setPreference("light")
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.applicationNightMode)
    // An unknown value such as sepia ends in light mode.
    appearance.setPreference("sepia")
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    // system maps to follow-system in AppCompat and to auto in UiModeManager, and is then reported
    // in the constants.
    appearance.setPreference("system")
    assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    assertEquals(UiModeManager.MODE_NIGHT_AUTO, uiMode.applicationNightMode)
    assertEquals(
      mapOf("supportsAlternateIcons" to false, "appIcon" to "default", "preference" to "system"),
      appearance.getConstants(),
    )
  }

  @Test
  fun photoModalGetsADarkNavigationBar() {
    // A modal host with tag 7 is created visible, so it has a dialog window to style.
    val modal = app.host.createView(7, "RCTModalHostView", mapOf("visible" to true)) as ReactModalHostView
    appearance.stylePhotoModal(7)
    // Tag 99 names no view, and the call must not throw or change modal 7.
    appearance.stylePhotoModal(99)
    val window = modal.dialog!!.window!!
    assertEquals(Color.rgb(8, 14, 11), window.navigationBarColor)
    assertEquals(0, window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
  }

  @Test
  fun appIconIsFixed() {
    assertEquals("default", app.call { appearance.getAppIcon(it) }.value)
    // setAppIcon rejects with E_UNSUPPORTED, and getAppIcon answers default.
    assertEquals("E_UNSUPPORTED", app.call { appearance.setAppIcon("night", it) }.code)
  }
}
