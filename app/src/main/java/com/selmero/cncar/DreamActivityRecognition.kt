/*
 * Keeps a "currently moving" flag for the dream widgets by combining step-counter results with
 * Google Play activity recognition. setEnabled and restore start both sources on the main-thread
 * handler. receive turns system broadcasts into record calls, which store the latest sample time,
 * moving timestamp and source in CNCWidgetStore prefs. moving and status read these back against
 * TTL, and an alarm plus a delayed handler post re-render the widgets once a moving state lapses.
 * Sources run only while foreground is true, so resume and pause must follow the app's lifecycle.
 */
package com.selmero.cncar

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

object DreamActivityRecognition {
  private const val ACTION = "com.selmero.cncar.DREAM_ACTIVITY"
  private const val EXPIRE = "com.selmero.cncar.DREAM_ACTIVITY_EXPIRE"
  /** 运动状态的有效期：超过两分钟没有新的运动记录即视为静止。 */
  const val TTL = 120_000L
  /**
   * Main-looper handler that serializes setEnabled and restore and runs the delayed expiry
   * re-render.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Set by resume and cleared by pause; while it is false, setEnabled refuses to turn on and
   * receive drops results.
   */
  private var foreground = false

  /** 运动状态到期时刷新小组件用的广播。 */
  private fun expiry(context: Context) = PendingIntent.getBroadcast(
    context,
    72412,
    Intent(context, DreamActivityReceiver::class.java).setAction(EXPIRE),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )

  fun googleAvailable(context: Context): Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
      ConnectionResult.SUCCESS

  /** 计步器或 Google 活动识别任一可用即支持。 */
  fun supported(context: Context): Boolean =
    DreamStepRecognition.supported(context) || googleAvailable(context)

  /**
   * Before Android 10 there is no runtime activity-recognition permission, so the check always
   * passes.
   */
  fun permitted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACTIVITY_RECOGNITION,
      ) == PackageManager.PERMISSION_GRANTED

  /**
   * Revoking the permission makes this false without touching the stored switch.
   */
  fun enabled(context: Context): Boolean =
    CNCWidgetStore.prefs(context).getBoolean("dream_activity_enabled", false) && permitted(context)

  /**
   * The moving timestamp must be set and younger than TTL: at = now - 100000 counts as moving, at
   * = now - 130000 does not, and a future timestamp does not either.
   */
  fun moving(context: Context, now: Long): Boolean {
    val at = CNCWidgetStore.prefs(context).getLong("dream_activity_at", 0)
    return enabled(context) && at > 0 && now >= at && now - at < TTL
  }

  fun status(context: Context): String {
    val sample = System.currentTimeMillis() -
      CNCWidgetStore.prefs(context).getLong("dream_activity_sample", 0)
    // With no sample in the last TTL, or a sample stamped ahead of the clock, the state is unknown
    // and reported as waiting rather than still.
    if (!enabled(context) || sample !in 0 until TTL) return "waiting"
    return if (moving(context, System.currentTimeMillis())) "moving" else "still"
  }

  private fun callback(context: Context) = PendingIntent.getBroadcast(
    context,
    72411,
    Intent(context, DreamActivityReceiver::class.java).setAction(ACTION),
    // 活动识别结果要写进 Intent，Android 12 起需可变的 PendingIntent。
    PendingIntent.FLAG_UPDATE_CURRENT or
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
  )

  /** 刷新所有梦境小组件。 */
  private fun render(context: Context) = CNCDreamWidget.ids(context).forEach {
    CNCDreamWidget.update(context, it)
  }

  fun setEnabled(context: Context, value: Boolean, promise: Promise) {
    handler.post {
      // Turning off clears every stored motion timestamp, stops both sources and cancels the
      // expiry alarm before re-rendering, so no stale moving state is left.
      if (!value) {
        DreamEnergy.record(context, false, System.currentTimeMillis())
        CNCWidgetStore.prefs(context).edit()
          .putBoolean("dream_activity_enabled", false)
          .remove("dream_activity_at")
          .remove("dream_activity_sample")
          .remove("dream_motion_at")
          .apply()
        stop(context)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
          .cancel(expiry(context))
        render(context)
        promise.resolve(false)
        return@post
      }
      if (!supported(context) ||
        !permitted(context)
      ) {
        promise.reject("E_MOTION", "当前设备没有可用运动传感器，或尚未允许身体活动权限。")
        return@post
      }
      if (!foreground) {
        promise.reject("E_MOTION", "请回到 App 前台后开启运动识别。")
        return@post
      }
      // Each failure path below writes this flag back to false.
      CNCWidgetStore.prefs(context).edit().putBoolean("dream_activity_enabled", true).apply()

      // 先启动计步器。
      val stepStarted = try {
        DreamStepRecognition.start(context)
      } catch (_: Exception) {
        false
      }
      // Once the step counter runs the promise is settled, and later Google failures only skip the
      // supplementary source.
      if (stepStarted) promise.resolve(true)

      // Google 活动识别作为补充，不可用时只依赖计步器。
      if (!googleAvailable(context)) {
        if (!stepStarted) {
          CNCWidgetStore.prefs(context).edit()
            .putBoolean("dream_activity_enabled", false).apply()
          promise.reject("E_MOTION", "计步传感器未能启动，请重试。")
        }
        return@post
      }
      // The promise is settled in the async listeners, or in the catch for synchronous errors,
      // only when the step counter did not already resolve it.
      try {
        ActivityRecognition.getClient(context)
          .requestActivityUpdates(30_000, callback(context))
          .addOnSuccessListener { if (!stepStarted) promise.resolve(true) }
          .addOnFailureListener {
            // 计步器已启动时，活动识别失败不影响开启。
            if (!stepStarted) {
              CNCWidgetStore.prefs(context).edit()
                .putBoolean("dream_activity_enabled", false).apply()
              promise.reject("E_MOTION", "系统活动识别未能启动。", it)
            }
          }
      } catch (error: Exception) {
        if (!stepStarted) {
          CNCWidgetStore.prefs(context).edit()
            .putBoolean("dream_activity_enabled", false).apply()
          promise.reject("E_MOTION", error.message, error)
        }
      }
    }
  }

  fun resume(context: Context) {
    foreground = true
    restore(context)
  }

  /**
   * The stored switch is kept, so restore can restart both sources later.
   */
  fun pause(context: Context) {
    foreground = false
    stop(context)
  }

  /** Stops the step sensor and the Google activity updates, whatever the app's lifecycle. */
  private fun stop(context: Context) {
    DreamStepRecognition.stop()
    if (googleAvailable(context)) try {
      ActivityRecognition.getClient(context).removeActivityUpdates(callback(context))
    } catch (_: Exception) {
    }
  }

  fun restore(context: Context) {
    handler.post {
      if (!foreground || !enabled(context)) return@post
      try { DreamStepRecognition.start(context) } catch (_: Exception) {}
      if (googleAvailable(context)) try {
        ActivityRecognition.getClient(context)
          .requestActivityUpdates(30_000, callback(context))
          .addOnFailureListener {}
      } catch (_: Exception) {
      }
    }
  }

  fun record(context: Context, isMoving: Boolean, source: String, now: Long) {
    val prefs = CNCWidgetStore.prefs(context)
    // 计步器判定运动后的 15 秒内，不让静止结果覆盖它。
    if (!isMoving &&
      prefs.getString("dream_activity_source", "").orEmpty() == "steps" &&
      now - prefs.getLong("dream_activity_at", 0) in 0..15_000
    ) return
    // Computed before the prefs are overwritten, so it compares the previous state with this
    // sample. A still result 10 s after a steps moving result is dropped by the guard above; one
    // 20 s later is stored and counts as a transition.
    val transition = moving(context, now) != isMoving
    val lastRender = prefs.getLong("dream_activity_render", 0)
    DreamEnergy.record(context, isMoving, now)
    prefs.edit()
      .putLong("dream_activity_sample", now)
      .putLong("dream_activity_at", if (isMoving) now else 0)
      .putString("dream_activity_source", source)
      .apply()
    // Redraws at once on a change of state, otherwise at most once every 30 s.
    if (transition || now - lastRender >= 30_000) {
      render(context)
      prefs.edit().putLong("dream_activity_render", now).apply()
    }
    val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    if (isMoving) {
      // Fires 1 ms after the moving timestamp reaches TTL, when moving() already returns false, so
      // the widget loses its moving look even if the process is idle. The handler post covers the
      // same moment while the process is alive.
      alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + TTL + 1, expiry(context))
      handler.postDelayed({
        if (!moving(context, System.currentTimeMillis())) render(context)
      }, TTL + 1)
    } else alarm.cancel(expiry(context))
  }

  fun receive(context: Context, intent: Intent) {
    if (intent.action == EXPIRE) {
      if (!moving(context, System.currentTimeMillis())) render(context)
      return
    }
    if (intent.action != ACTION || !foreground || !enabled(context) ||
      !ActivityRecognitionResult.hasResult(intent)
    ) return
    val result = ActivityRecognitionResult.extractResult(intent) ?: return
    val now = System.currentTimeMillis()
    val age = now - result.time
    // Results older than TTL or stamped in the future are ignored.
    if (age !in 0..TTL) return
    val activity = result.mostProbableActivity
    val onFoot = activity.type in listOf(
      DetectedActivity.WALKING,
      DetectedActivity.RUNNING,
      DetectedActivity.ON_FOOT,
      DetectedActivity.IN_VEHICLE,
      DetectedActivity.ON_BICYCLE,
    )
    // Only 0 and 1 record a sample; any other value leaves the stored state unchanged.
    when (DreamDrive.activityEvidence(onFoot, activity.type == DetectedActivity.STILL, activity.confidence)) {
      0 -> record(context, false, "system", now)
      1 -> record(context, true, "system", now)
    }
  }
}
