/*
 * Drives the Dream Car widget end to end against a local HTTPS mock server. The tests cover
 * publishing a car, text translation, free-access unlocking, location lookup, and the pure battery
 * and drive rules in DreamDrive and DreamEnergy. Each test gets a fresh App, one launcher-hosted
 * dream widget and the widget preference store. Widget text is read back from the view the
 * launcher shadow inflates. stop waits for background refreshes before closing the server.
 */
package com.selmero.cncar

import android.Manifest
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class DreamWidgetTest {
  /**
   * A real PNG, so BitmapFactory can decode the cached image.
   */
  private val png = ByteArrayOutputStream().also {
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()
  /**
   * Routes by path: the car1 detail for requests under /models/car1?, and the PNG for every other
   * path, including the image URL in that detail.
   */
  private val server: okhttp3.mockwebserver.MockWebServer = httpsServer { request ->
    if (request.path!!.startsWith("/models/car1?")) {
      json(JSONObject().put("code", 0).put("data", JSONObject().put("detail", JSONObject()
        .put("name", "Dream One").put("category", "SUV").put("brandId", "byd")
        .put("images", JSONArray().put(imageUrl)))).toString())
    } else MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
  }
  /**
   * A getter, so the URL is taken from the running server each time a response is built.
   */
  private val imageUrl: String get() = server.url("/car1.png").toString()
  private val app = App()
  private val widgets = app.module<CNCWidgets>()
  private val store = app.module<CNCStore>()
  private val launcher = shadowOf(AppWidgetManager.getInstance(app.activity))
  private val dream = launcher.createWidget(CNCDreamWidget::class.java, R.layout.cnc_dream_widget)
  private val prefs = CNCWidgetStore.prefs(app.activity)

  @After
  fun stop() {
    // Refresh threads are awaited first, so none is still fetching when the server shuts down.
    awaitRefreshes()
    server.shutdown()
  }

  private fun text(id: Int) = launcher.getViewFor(dream).findViewById<TextView>(id)!!.text.toString()

  /** Publishes car1 and waits for its detail; a paused charge session keeps the battery at half, day or night. */
  private fun publish() {
    // configure sets the base URL that the refresh thread needs, before the car is published.
    app.call { widgets.configure(server.url("/").toString(), "production", it) }
    prefs.edit().putLong("charge_start_$dream", System.currentTimeMillis() - 1_000)
      .putBoolean("charge_paused_$dream", true).putString("charge_fraction_$dream", "0.5").commit()
    app.call { widgets.publishDreamState("{\"modelId\":\"car1\"}", it) }
    // Waits for the background detail fetch and the main-thread redraw that shows the fetched
    // name.
    idleUntil { text(R.id.cnc_dream_name) == "Dream One" }
  }

  private fun locked() = launcher.getViewFor(dream).findViewById<View>(R.id.cnc_dream_lock)!!.visibility == View.VISIBLE

  @Test
  fun showsThePublishedCarWithItsBatteryAndStatus() {
    // With no car yet, the name field holds the picker prompt, here in English.
    assertEquals("Choose your dream car in the app", text(R.id.cnc_dream_name))
    publish()
    assertEquals("50%", text(R.id.cnc_dream_battery))
    // With no stored address and no motion, the status asks for a tap.
    assertEquals("Tap for a nearby address", text(R.id.cnc_dream_status))
    // With an empty id, configuredDreamCar reports the widget's car, with the remote image URL
    // rather than the cached file.
    assertEquals(
      mapOf("id" to "car1", "name" to "Dream One", "category" to "SUV", "image" to imageUrl),
      app.call { widgets.configuredDreamCar("", it) }.map(),
    )
  }

  @Test
  fun localeSwitchesTheWidgetTexts() {
    publish()
    // Each locale change takes effect on the widget only after an explicit refresh.
    app.call { widgets.configureDreamLocale("ar", it) }
    app.call { widgets.refresh(it) }
    assertEquals("اضغط لعرض عنوان قريب", text(R.id.cnc_dream_status))
    // After fr is set, the status stays in Arabic, so an unsupported locale leaves the previous
    // one in force.
    app.call { widgets.configureDreamLocale("fr", it) }
    app.call { widgets.refresh(it) }
    assertEquals("اضغط لعرض عنوان قريب", text(R.id.cnc_dream_status))
    app.call { widgets.configureDreamLocale("en", it) }
    app.call { widgets.refresh(it) }
    assertEquals("Tap for a nearby address", text(R.id.cnc_dream_status))
    assertEquals("Unlock all models", text(R.id.cnc_dream_lock))
  }

  @Test
  fun freeBrandsUnlockTheCar() {
    publish()
    // car1's brand byd is not free yet, so the lock shows.
    assertTrue(locked())
    // The null brand entry is dropped, and the stored set holds only byd.
    app.call { store.setFreeAccess(Arguments.fromList(listOf("byd", null)), Arguments.fromList(listOf()), it) }
    assertEquals(setOf("byd"), prefs.getStringSet("dream_free_brands", null))
    assertFalse(locked())
    // A new call replaces both lists. byd is no longer free and car2 is not car1, so the lock
    // returns.
    app.call { store.setFreeAccess(Arguments.fromList(listOf()), Arguments.fromList(listOf("car2")), it) }
    assertTrue(locked())
  }

  /** The geocoder's answer for every fix. */
  @Implements(Geocoder::class)
  class PlaceGeocoder {
    @Suppress("UNUSED_PARAMETER")
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
      listOf(Address(Locale.SIMPLIFIED_CHINESE).apply {
        featureName = "国贸"
        locality = "北京"
      })

    companion object {
      @JvmStatic
      @Implementation
      fun isPresent() = true
    }
  }

  /**
   * The geocoder shadow lets locate find a place name without a network.
   */
  @Test
  @Config(shadows = [PlaceGeocoder::class])
  fun locateStoresAndShowsTheNearbyPlace() {
    publish()
    val application = shadowOf(app.activity.application)
    // Without location permission, locate resolves null.
    assertNull(app.call { widgets.locate(it) }.value)

    application.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    val locations = shadowOf(app.activity.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    // The promise is kept open so the location can be simulated while locate waits on it.
    val located = TestPromise().also { widgets.locate(it) }
    // The location is simulated only once locate has registered a network listener; an earlier one
    // would reach no listener.
    idleUntil { locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
    locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
      latitude = 39.9
      longitude = 116.4
      time = System.currentTimeMillis()
    })
    // The result is the feature name plus a nearby suffix. The widget status shows it because the
    // car is parked and not charging.
    assertEquals("国贸附近", located.await().value)
    assertEquals("国贸附近", text(R.id.cnc_dream_status))

    // refreshAddress resolves null here, and no network listener is left registered afterwards.
    assertNull(app.call { widgets.refreshAddress(it) }.value)
    assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
  }

  /**
   * A local time on a fixed day, shifted by days, with seconds and milliseconds zeroed so window
   * and cost sums come out exact.
   */
  private fun at(hour: Int, minute: Int = 0, days: Int = 0): Long = Calendar.getInstance().apply {
    set(2026, Calendar.MARCH, 10 + days, hour, minute, 0)
    set(Calendar.MILLISECOND, 0)
  }.timeInMillis

  @Test
  fun driveSimulationRules() {
    // DreamDrive.at gives the simulated state for an hour of the day: full and parked at 7, 0.59
    // at 13, 0.18 and charging at 19, and 0.98 at 3.
    assertEquals(DreamDrive.State(1.0, false, false, ""), DreamDrive.at(7))
    assertEquals(0.59, DreamDrive.at(13).fraction, 1e-9)
    assertEquals(DreamDrive.State(0.18, true, true, "正在充电"), DreamDrive.at(19))
    assertEquals(0.98, DreamDrive.at(3).fraction, 1e-9)
    // chargeGain is 0.2 from 19 to 21 and 0.9 from 18 to 20. From 8 to 18 it is capped at 1.0.
    assertEquals(0.2, DreamDrive.chargeGain(at(19), at(21)), 1e-9)
    assertEquals(0.9, DreamDrive.chargeGain(at(18), at(20)), 1e-9)
    assertEquals(1.0, DreamDrive.chargeGain(at(8), at(18)), 1e-9)
    // Starting from 0.18 at 19:00, the charge is full at 03:12 the next day.
    assertEquals(at(3, 12, days = 1), DreamDrive.chargeFullAt(at(19), 0.18))

    val charging = DreamDrive.State(0.5, true, true, "正在充电")
    val parked = DreamDrive.State(0.5, false, false, "")
    // Status priority runs charging, then moving, then an address, then fully charged, then the
    // tap prompt.
    assertEquals("正在充电", DreamDrive.statusLine(charging, true, "国贸附近"))
    assertEquals("行驶中", DreamDrive.statusLine(parked, true, "国贸附近"))
    assertEquals("国贸附近", DreamDrive.statusLine(parked, false, "国贸附近"))
    assertEquals("电已充满", DreamDrive.statusLine(parked.copy(fraction = 1.0), false, ""))
    assertEquals("点此获取附近地址", DreamDrive.statusLine(parked, false, ""))
    // The address counts as shown only when it is the status line, not while moving.
    assertTrue(DreamDrive.showsAddress(parked, false, "国贸附近"))
    assertFalse(DreamDrive.showsAddress(parked, true, "国贸附近"))

    // The fourth argument passes at 2.0, fails at 2.5 and passes at -1. A first argument of 0.5, a
    // second of 60 or a third of 121 each fail.
    assertTrue(DreamDrive.motionIsReliable(4.0, 10.0, 30.0, 2.0))
    assertFalse(DreamDrive.motionIsReliable(4.0, 10.0, 30.0, 2.5))
    assertTrue(DreamDrive.motionIsReliable(4.0, 10.0, 30.0, -1.0))
    assertFalse(DreamDrive.motionIsReliable(0.5, 10.0, 30.0, -1.0))
    assertFalse(DreamDrive.motionIsReliable(4.0, 60.0, 30.0, -1.0))
    assertFalse(DreamDrive.motionIsReliable(4.0, 10.0, 121.0, -1.0))
  }

  @Test
  fun energyWindowsAndStateByDayAndNight() {
    val context = app.activity
    val start = at(10)
    // Two moving records a minute apart extend one window, and the stopped record at 90 s closes
    // it. The last moving record opens a window stored as 120 s long.
    DreamEnergy.record(context, true, start)
    DreamEnergy.record(context, true, start + 60_000)
    DreamEnergy.record(context, false, start + 90_000)
    DreamEnergy.record(context, true, start + 300_000)
    assertEquals(
      "[[$start,${start + 90_000}],[${start + 300_000},${start + 420_000}]]",
      prefs.getString("dream_energy_windows", null),
    )
    // Cost is moving hours times MOVING_RATE. Here that is 90 000 + 120 000 = 210 000 ms within
    // the hour.
    assertEquals(210_000 / 3_600_000.0 * DreamDrive.MOVING_RATE, DreamEnergy.cost(context, start, start + 3_600_000), 1e-9)

    prefs.edit().remove("dream_energy_windows").commit()
    // With no windows, the state at 13:00 equals the plain simulation, and no charge session is
    // stored.
    assertEquals(DreamDrive.at(13), DreamEnergy.state(context, 5, at(13)))
    assertEquals(0L, prefs.getLong("charge_start_5", 0L))
    // At 03:00 the next day, a session starting at 19:00 the day before is stored, and charging
    // reads 0.98.
    val night = DreamEnergy.state(context, 5, at(3, days = 1))
    assertTrue(night.charging)
    assertEquals(0.98, night.fraction, 1e-9)
    assertEquals(at(19), prefs.getLong("charge_start_5", 0L))
    // At 13:00 the next day, the state is the plain simulation again.
    assertEquals(DreamDrive.at(13), DreamEnergy.state(context, 5, at(13, days = 1)))
  }
}
