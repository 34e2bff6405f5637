/*
 * Checks app start-up under Robolectric. It covers the stored dark preference and the startup
 * trace in MainApplication.onCreate, the ordered native modules and web view manager of the React
 * host, and navigation bar styling in light and night configurations. It also checks how the push
 * and trace modules answer when no push service is present. App supplies the host, activity and
 * controller. Its call hands a promise to a module method and returns what it settled with, read
 * through value or code.
 */
package com.selmero.cncar

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactMarkerConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startBuildsTheHostAndStylesTheBars() {
    val context = (RuntimeEnvironment.getApplication() as MainApplication)
    // The preference is committed before onCreate runs, and the next assertion shows onCreate
    // applied it as night mode.
    context.getSharedPreferences("cncar_appearance", 0).edit().putString("preference", "dark").commit()
    context.onCreate()
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    // A startedAt above zero shows that onCreate stamped the trace start.
    assertTrue(CNCStartupTrace.startedAt > 0)

    val app = App()
    assertEquals("cncar", app.activity.reactActivityDelegate.mainComponentName)
    // The list is compared in order, so adding, removing or reordering a module breaks this
    // assertion.
    assertEquals(
      listOf("CNCAppearance", "CNCImageActions", "CNCImageCache", "CNCPush", "CNCStartupTrace", "CNCWidgets", "CNCStore"),
      app.host.modules.map { it.getName() },
    )
    assertTrue(app.host.viewManagers.any { it.getName() == "CNCWebView" })
    assertSame(app.activity, app.host.currentReactContext!!.currentActivity)
    val window = app.activity.window
    // In light mode the bar is near-white, with the light-navigation-bars flag set for dark icons.
    assertEquals(Color.rgb(246, 245, 241), window.navigationBarColor)
    assertEquals(
      WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
      window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
    )

    // The colour is cleared first, so the later assertion proves configurationChange repainted the
    // bar rather than leaving the old value.
    window.navigationBarColor = 0
    val night = Configuration(app.activity.resources.configuration).apply {
      uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
    }
    app.controller.configurationChange(night)
    // In night mode the bar is dark and the light-navigation-bars flag is cleared.
    assertEquals(Color.rgb(24, 32, 29), window.navigationBarColor)
    assertEquals(0, window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
  }

  @Test
  fun pushAnswersAndStartupTraceRecordsEachPhaseOnce() {
    // seen is a static set of phases already logged. Clearing it by reflection keeps this test
    // independent of phases an earlier test logged.
    val seen = CNCStartupTrace::class.java.getDeclaredField("seen").apply { isAccessible = true }
    (seen.get(null) as MutableSet<*>).clear()
    val app = App()
    val push = app.module<CNCPush>()
    // Without a push service, notifications report disabled, there is no initial notification, and
    // register rejects with E_UNAVAILABLE.
    assertEquals(false, app.call { push.isNotificationEnabled(it) }.value)
    assertNull(app.call { push.getInitialNotification(it) }.value)
    assertEquals("E_UNAVAILABLE", app.call { push.register(it) }.code)

    val trace = app.module<CNCStartupTrace>()
    assertEquals(mapOf("enabled" to false), trace.getConstants())
    // home_shell is marked twice and an unknown phase once. Only one home_shell line is expected,
    // and none for the unknown phase.
    trace.mark("home_shell")
    trace.mark("home_shell")
    trace.mark("unknown_phase")
    // Each line starts with the phase name and ends with the elapsed milliseconds, so only the
    // first word is compared.
    val logged = ShadowLog.getLogsForTag("CNCStartupTrace").map { it.msg.substringBefore(' ') }
    // The three React markers logged during start-up must come before home_shell.
    assertEquals(
      listOf(
        ReactMarkerConstants.RUN_JS_BUNDLE_START.name,
        ReactMarkerConstants.RUN_JS_BUNDLE_END.name,
        ReactMarkerConstants.CONTENT_APPEARED.name,
        "home_shell",
      ),
      logged,
    )
    assertTrue(ShadowLog.getLogsForTag("CNCStartupTrace").all { it.type == Log.INFO && it.msg.endsWith(" ms") })
  }
}
