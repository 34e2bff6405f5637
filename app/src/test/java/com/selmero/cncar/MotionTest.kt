package com.selmero.cncar

import android.Manifest
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MotionTest {
  private val app = App()
  private val widgets = app.module<CNCWidgets>()
  private val sensors = shadowOf(app.activity.getSystemService(SensorManager::class.java))
  private val launcher = shadowOf(AppWidgetManager.getInstance(app.activity))
  private val dream = launcher.createWidget(CNCDreamWidget::class.java, R.layout.cnc_dream_widget)
  private val prefs = CNCWidgetStore.prefs(app.activity)

  init {
    // A car whose paused charge session keeps it unplugged, day or night.
    prefs.edit().putString("dream_id_$dream", "car1")
      .putLong("charge_start_$dream", System.currentTimeMillis() - 1_000)
      .putBoolean("charge_paused_$dream", true).putString("charge_fraction_$dream", "0.5").commit()
  }

  private fun status() = launcher.getViewFor(dream).findViewById<TextView>(R.id.cnc_dream_status)!!.text.toString()

  private fun motionState() = app.call { widgets.status(it) }.map()["motionState"]

  private fun enable(): TestPromise = app.call { widgets.setMotionEnabled(true, it) }

  private fun allow() {
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
  }

  private fun step() {
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(1f)).build())
    idleUntil { true }
  }

  /** Delivers a broadcast as the system does to the receiver that the intent names. */
  private fun deliver(intent: Intent) {
    assertEquals(DreamActivityReceiver::class.java.name, intent.component!!.className)
    DreamActivityReceiver().onReceive(app.activity, intent)
  }

  @Test
  fun stepsMarkTheCarMovingUntilTheMotionExpires() {
    allow()
    assertEquals(true, enable().value)
    assertEquals("waiting", motionState())
    step()
    assertEquals("moving", motionState())
    assertEquals("Driving", status())
    val window = org.json.JSONArray(prefs.getString("dream_energy_windows", "[]")).getJSONArray(0)
    assertTrue(window.getLong(1) > System.currentTimeMillis())

    prefs.edit().putLong("dream_activity_at", System.currentTimeMillis() - DreamActivityRecognition.TTL - 1).commit()
    val expiry = shadowOf(app.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
      .map { shadowOf(it.operation).savedIntent }.single { it.action == "com.selmero.cncar.DREAM_ACTIVITY_EXPIRE" }
    deliver(expiry)
    assertEquals("Tap for a nearby address", status())
  }

  @Test
  fun turningMotionOffClearsIt() {
    allow()
    enable()
    step()
    assertEquals(false, app.call { widgets.setMotionEnabled(false, it) }.value)
    assertFalse(prefs.contains("dream_activity_at") || prefs.contains("dream_activity_sample"))
    assertEquals("waiting", motionState())
    assertTrue(sensors.listeners.isEmpty())
    assertEquals(true, enable().value)
    step()
    assertEquals("Driving", status())
  }

  @Test
  fun motionNeedsASensorThePermissionAndTheForeground() {
    assertEquals("E_MOTION", enable().code)
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
    assertEquals("E_MOTION", enable().code)
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    app.controller.pause()
    assertEquals("E_MOTION", enable().code)
    app.controller.resume()
    assertEquals(true, enable().value)
  }

  @Test
  fun recognitionBroadcastWithoutAResultChangesNothing() {
    allow()
    enable()
    deliver(Intent(app.activity, DreamActivityReceiver::class.java).setAction("com.selmero.cncar.DREAM_ACTIVITY"))
    assertFalse(prefs.contains("dream_activity_sample"))
  }

  @Test
  fun evidenceAndStepPriorityRules() {
    assertEquals(-1, DreamDrive.activityEvidence(true, false, 69))
    assertEquals(1, DreamDrive.activityEvidence(true, false, 70))
    assertEquals(0, DreamDrive.activityEvidence(true, true, 90))
    assertEquals(-1, DreamDrive.activityEvidence(false, false, 90))

    val now = System.currentTimeMillis()
    DreamActivityRecognition.record(app.activity, true, "steps", now)
    DreamActivityRecognition.record(app.activity, false, "system", now + 10_000)
    assertEquals(now, prefs.getLong("dream_activity_at", 0))
    DreamActivityRecognition.record(app.activity, false, "system", now + 20_000)
    assertEquals(0L, prefs.getLong("dream_activity_at", -1))
  }
}
