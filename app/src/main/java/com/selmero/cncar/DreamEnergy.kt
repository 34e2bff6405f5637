/*
 * Stores recent driving as time windows in shared preferences and turns them into battery cost. It
 * then combines that cost with the clock model and any stored charge session for widget id. record
 * must be called as motion readings arrive so that windows stay open, while state reads those
 * windows through cost and may write session keys back. Both writers are synchronized on this
 * object, so their read-modify-write of preferences does not interleave.
 */
package com.selmero.cncar

import android.content.Context
import java.util.Calendar
import kotlin.math.min
import org.json.JSONArray

object DreamEnergy {
    private const val KEY = "dream_energy_windows"

    @Synchronized
    fun record(context: Context, moving: Boolean, now: Long) {
        val prefs = CNCWidgetStore.prefs(context)
        val windows = try { JSONArray(prefs.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        val kept = mutableListOf<LongArray>()
        for (i in 0 until windows.length()) {
            val item = windows.optJSONArray(i) ?: continue
            val start = item.optLong(0)
            val end = item.optLong(1)
            // Drops malformed windows, windows starting after now, and windows that ended more
            // than 48 hours ago.
            if (start > 0L && start <= now && end > now - 172_800_000L) kept += longArrayOf(start, end)
        }
        if (moving) {
            val last = kept.lastOrNull()
            // Each moving reading keeps a window open for two minutes. Moving at 10:00 gives
            // 10:00-10:02, moving again at 10:01 extends it to 10:03, and moving at 10:05 starts a
            // new window. A still reading clips the open end to now.
            if (last != null && last[1] >= now) last[1] = now + 120_000L
            else kept += longArrayOf(now, now + 120_000L)
        } else {
            kept.lastOrNull()?.let { it[1] = minOf(it[1], now) }
        }
        val output = JSONArray()
        kept.takeLast(256).forEach { output.put(JSONArray().put(it[0]).put(it[1])) }
        prefs.edit().putString(KEY, output.toString()).apply()
    }

    fun cost(context: Context, from: Long, to: Long): Double {
        if (to <= from) return 0.0
        val windows = try { JSONArray(CNCWidgetStore.prefs(context).getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        var movingMillis = 0L
        for (i in 0 until windows.length()) {
            val item = windows.optJSONArray(i) ?: continue
            movingMillis += DreamDrive.overlapMillis(item.optLong(0), item.optLong(1), from, to)
        }
        // Thirty moving minutes in the range cost 0.5 times 0.24 = 0.12.
        return movingMillis / 3_600_000.0 * DreamDrive.MOVING_RATE
    }

    @Synchronized
    fun state(context: Context, id: Int, now: Long): DreamDrive.State {
        val prefs = CNCWidgetStore.prefs(context)
        val local = Calendar.getInstance().apply { timeInMillis = now }
        val hour = local.get(Calendar.HOUR_OF_DAY) + local.get(Calendar.MINUTE) / 60.0
        val base = DreamDrive.at(local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE))
        // Finds the most recent 7:00 at or before now. At 03:00 that is yesterday's, so dayEnd is
        // yesterday's 19:00 and the night charge runs from there.
        val dayStart = (local.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis > now) add(Calendar.DAY_OF_YEAR, -1)
        }
        val dayEnd = (dayStart.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 19) }.timeInMillis
        val idleCost = cost(context, dayStart.timeInMillis, min(now, dayEnd)) * 0.7152777777777778
        val current = when {
            hour >= 7.0 && hour < 19.0 -> DreamDrive.withDrain(base, idleCost)
            else -> base.copy(
                fraction = (0.18 - idleCost).coerceAtLeast(0.0) + DreamDrive.chargeGain(dayEnd, now),
                charging = true,
            ).let { it.copy(fraction = min(1.0, it.fraction), status = if (it.fraction < 1.0) "正在充电" else "电已充满") }
        }
        var startedAt = prefs.getLong("charge_start_$id", 0L)
        // The first charging call without a session seeds one starting at 19:00, using the
        // fraction left after the day's drain, and ending when that night ends at the next 7:00.
        if (startedAt <= 0L && current.charging) {
            startedAt = dayEnd
            prefs.edit()
                .putLong("charge_start_$id", startedAt)
                .putLong("charge_expiry_$id", (dayStart.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis)
                .putString("charge_fraction_$id", (0.18 - idleCost).coerceAtLeast(0.0).toString())
                .putBoolean("charge_paused_$id", false)
                .apply()
        }
        val expiresAt = prefs.getLong("charge_expiry_$id", 0L)
        val paused = prefs.getBoolean("charge_paused_$id", false)
        val initial = prefs.getString("charge_fraction_$id", "1")?.toDoubleOrNull() ?: 1.0
        val manual = DreamDrive.manual(current, startedAt, initial, now, expiresAt, paused)
        return if (startedAt > 0L && now >= startedAt) {
            // A paused session rebases its start to now with the drained fraction, so the next
            // call only drains the time after this one.
            if (paused) {
                val withIdle = DreamDrive.withDrain(manual, cost(context, startedAt, now))
                prefs.edit().putLong("charge_start_$id", now).putString("charge_fraction_$id", withIdle.fraction.toString()).apply()
                withIdle
            } else manual
        } else manual
    }
}
