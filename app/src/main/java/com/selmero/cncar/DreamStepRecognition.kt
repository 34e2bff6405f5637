/*
 * Uses the device's step sensor as a motion source for DreamActivityRecognition: while started,
 * each step records the car as moving. A step detector reports each step; a step counter reports a
 * running total, so only a rise over the previous total counts.
 */
package com.selmero.cncar

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

object DreamStepRecognition : SensorEventListener {
  private var manager: SensorManager? = null
  private var context: Context? = null
  private var total: Float? = null

  private fun sensor(manager: SensorManager): Sensor? =
    manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) ?: manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

  fun supported(context: Context): Boolean =
    sensor(context.getSystemService(SensorManager::class.java)) != null

  /** Answers whether a step sensor is now listened to. */
  fun start(context: Context): Boolean {
    stop()
    val sensors = context.getSystemService(SensorManager::class.java)
    val sensor = sensor(sensors) ?: return false
    if (!sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) return false
    manager = sensors
    this.context = context.applicationContext
    return true
  }

  fun stop() {
    manager?.unregisterListener(this)
    manager = null
    total = null
  }

  override fun onSensorChanged(event: SensorEvent) {
    val context = context ?: return
    if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
      val previous = total
      total = event.values[0]
      if (previous == null || event.values[0] <= previous) return
    }
    DreamActivityRecognition.record(context, true, "steps", System.currentTimeMillis())
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
