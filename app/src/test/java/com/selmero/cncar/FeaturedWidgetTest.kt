/*
 * Tests the standard and wide featured-car widgets against local HTTPS mock servers that serve
 * eight hot cars, their details and PNG images, while recording every requested path. The tests
 * cover picking the car of the hour or day, content language and market, mode changes, status,
 * refresh and pinning, and keeping old pool entries when details fail. They also cover the image
 * caching rules. shows waits until both widgets display the entry that CNCWidgetStore.index picks,
 * computing the expected name the same way.
 */
package com.selmero.cncar

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeaturedWidgetTest {
  private val png = ByteArrayOutputStream().also {
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()
  /**
   * A concurrent list, because the server appends from its own thread while the test reads.
   */
  private val paths = CopyOnWriteArrayList<String>()
  /**
   * Volatile, so the server thread sees the test's change. When set, detail requests fall through
   * to the 500 response.
   */
  @Volatile private var failDetails = false

  /** A server with eight hot cars named by its prefix, their details and images. */
  private fun server(prefix: String): MockWebServer {
    lateinit var server: MockWebServer
    // lateinit lets the handler build image URLs on the very server it belongs to.
    server = httpsServer { request ->
      val path = request.path!!
      paths += path
      when {
        // Ids and names are the prefix plus 0 to 7, so a name alone tells which server's pool is
        // shown.
        path.startsWith("/models/hot") -> json(JSONObject().put("code", 0).put("data", JSONArray((0 until 8).map {
          JSONObject().put("id", "$prefix$it").put("name", "$prefix$it").put("image", server.url("/list/$prefix$it.png").toString())
        })).toString())
        // The detail's image is /img/<id>.png. config mixes a plain string and an object carrying
        // value.
        path.startsWith("/models/") && !failDetails -> json(JSONObject().put("code", 0).put("data", JSONObject().put("detail", JSONObject()
          .put("images", JSONArray().put(server.url("/img/${path.substringAfter("/models/").substringBefore('?')}.png").toString()))
          .put("config", JSONArray().put("300 km").put(JSONObject().put("value", "5 seats"))))).toString())
        path.endsWith(".png") -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
        else -> MockResponse().setResponseCode(500)
      }
    }
    return server
  }

  private val servers = mutableListOf<MockWebServer>()
  private val app = App()
  private val widgets = app.module<CNCWidgets>()
  private val launcher = shadowOf(AppWidgetManager.getInstance(app.activity))
  private val standard = launcher.createWidget(CNCWidgetProvider::class.java, R.layout.cnc_widget)
  private val wide = launcher.createWidget(CNCWideWidgetProvider::class.java, R.layout.cnc_widget_wide)

  @After
  fun stop() {
    awaitRefreshes()
    servers.forEach { it.shutdown() }
  }

  private fun name(id: Int) = launcher.getViewFor(id).findViewById<TextView>(R.id.cnc_widget_name)!!.text.toString()

  private fun configure(prefix: String): MockWebServer = server(prefix).also {
    servers += it
    assertEquals(true, app.call { promise -> widgets.configure(it.url("/").toString(), "production", promise) }.value)
  }

  private fun shows(prefix: String, mode: String = "hourly") {
    // 8 is the pool size every server returns.
    val expected = "$prefix${CNCWidgetStore.index(mode, 8)}"
    idleUntil { name(standard) == expected && name(wide) == expected }
  }

  @Test
  fun configuredWidgetsShowTheServersCarOfTheHour() {
    // Before configure the pool is empty, and the widget shows the waiting text in English.
    assertEquals("Loading cars", name(standard))
    val first = configure("A")
    shows("A")
    // Configuring the same base again still leaves eight entries, not sixteen.
    app.call { widgets.configure(first.url("/").toString(), "production", it) }
    assertEquals(8, CNCWidgetStore.pool(app.activity).length())
    val view = launcher.getViewFor(standard)
    // Both config items are joined with a middle dot, the object item by its value.
    assertEquals("300 km · 5 seats", view.findViewById<TextView>(R.id.cnc_widget_config)!!.text.toString())
    assertNotNull(view.findViewById<ImageView>(R.id.cnc_widget_image)!!.drawable)
    // Configuring a second server replaces the pool with its B cars.
    configure("B")
    shows("B")
    // A plain http base is refused with E_WIDGET.
    assertEquals("E_WIDGET", app.call { widgets.configure("http://localhost/", "production", it) }.code)
  }

  @Test
  fun contentScopeRefetchesWithLanguageAndMarket() {
    configure("A")
    shows("A")
    assertEquals(true, app.call { widgets.configureContent("en", "AU", it) }.value)
    // The next hot-list request carries the language and market as query parameters.
    idleUntil { paths.any { it.startsWith("/models/hot") && it.contains("lang=en&market=AU") } }
    shows("A")
    // The market FR is refused with E_WIDGET_CONTEXT.
    assertEquals("E_WIDGET_CONTEXT", app.call { widgets.configureContent("en", "FR", it) }.code)
  }

  @Test
  fun modeChoosesTheCarOfTheHourOrDay() {
    configure("A")
    shows("A")
    app.call { widgets.setMode("daily", it) }
    shows("A", "daily")
    app.call { widgets.setMode("hourly", it) }
    shows("A", "hourly")
    // Only hourly and daily are accepted.
    assertEquals("E_WIDGET", app.call { widgets.setMode("weekly", it) }.code)
  }

  @Test
  fun statusRefreshAndPin() {
    launcher.createWidget(CNCDreamWidget::class.java, R.layout.cnc_dream_widget)
    // The count covers the standard and wide widgets plus the Dream widget created just above.
    assertEquals(3, app.call { widgets.status(it) }.map()["count"])
    configure("A")
    shows("A")
    val fetched = paths.count { it.startsWith("/models/hot") }
    // Zeroing savedAt lets the test see when refresh saves again. The assertion then expects
    // exactly one more hot-list fetch.
    CNCWidgetStore.prefs(app.activity).edit().putLong("savedAt", 0L).commit()
    app.call { widgets.refresh(it) }
    idleUntil { CNCWidgetStore.prefs(app.activity).getLong("savedAt", 0L) > 0L }
    assertEquals(fetched + 1, paths.count { it.startsWith("/models/hot") })
    launcher.setRequestPinAppWidgetSupported(true)
    assertEquals(true, app.call { widgets.pin(it) }.value)
  }

  @Test
  fun refreshKeepsTheOldEntryWhenADetailFails() {
    configure("A")
    shows("A")
    val before = CNCWidgetStore.pool(app.activity).getJSONObject(0)
    // From here on, detail requests answer 500.
    failDetails = true
    CNCWidgetStore.prefs(app.activity).edit().putLong("savedAt", 0L).commit()
    // Called directly with a never-cancelled check, so it runs on the test thread and finishes
    // before the assertions.
    CNCWidgetStore.refresh(app.activity) { false }
    val after = CNCWidgetStore.pool(app.activity).getJSONObject(0)
    // The first entry keeps its earlier config and image instead of being blanked by the failed
    // detail.
    assertEquals(before.getString("config"), after.getString("config"))
    assertEquals(before.getString("image"), after.getString("image"))
  }

  @Test
  fun indexFollowsTheHourOrTheChinaDay() {
    val hour = 3_600_000L
    // In hourly mode, 10 entries at 50 hours after the epoch pick 2, and 5 entries at 3 h 59 min
    // pick 3.
    assertEquals(2, CNCWidgetStore.index("hourly", 10, 50 * hour))
    assertEquals(3, CNCWidgetStore.index("hourly", 5, 3 * hour + 59 * 60_000))
    // Daily mode turns one millisecond later, at 16 hours after the epoch, which is midnight in
    // UTC+8.
    assertEquals(0, CNCWidgetStore.index("daily", 8, 16 * hour - 1))
    assertEquals(1, CNCWidgetStore.index("daily", 8, 16 * hour))
    // An empty pool gives index 0.
    assertEquals(0, CNCWidgetStore.index("hourly", 0))
  }

  @Test
  fun cachedImageRules() {
    val context = app.activity
    // A blank URL or a plain http URL gives an empty path without any request.
    assertEquals("", CNCWidgetStore.cachedImage(context, " "))
    assertEquals("", CNCWidgetStore.cachedImage(context, "http://localhost/car.png"))
    val server = server("A").also { servers += it }
    val path = CNCWidgetStore.cachedImage(context, server.url("/img/car.png").toString())
    // Downloaded images are stored with a .jpg name.
    assertTrue(path.endsWith(".jpg"))
    assertEquals(path, CNCWidgetStore.cachedImage(context, server.url("/img/car.png").toString()))
    // The second call returns the cached path, and only one request was recorded.
    assertEquals(1, paths.size)
  }
}
