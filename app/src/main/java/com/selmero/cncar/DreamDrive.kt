/*
 * Simulates a battery fraction on a daily clock: from 7:00 to 19:00 it falls linearly, and
 * otherwise it charges. A recorded charge session replaces the clock value through manual.
 * chargeGain and chargeFullAt both walk the 7:00 and 19:00 boundaries through rateAndBoundary, so
 * daytime segments of a session charge at 0.8 per hour and night segments at 0.1. The remaining
 * functions map a State and motion signals to status text, an appearance key and a colour band.
 */
package com.selmero.cncar

import java.util.Calendar

/** Deterministic Dream battery simulation. */
object DreamDrive {
    data class State(
        val fraction: Double,
        val charging: Boolean,
        val night: Boolean,
        val status: String,
    )

    const val MOVING_RATE = 0.24
    const val IDLE_DAY_RATE = 0.06833333333333333

    /**
     * Gives the length of the intersection of the two ranges, or 0 when they are disjoint:
     * 10:00-10:30 against 10:15-11:00 gives 15 minutes.
     */
    fun overlapMillis(start: Long, end: Long, from: Long, to: Long): Long =
        (minOf(end, to) - maxOf(start, from)).coerceAtLeast(0L)

    fun withDrain(state: State, extra: Double): State {
        if (!extra.isFinite() || extra <= 0.0) return state
        val fraction = (state.fraction - extra).coerceIn(0.0, 1.0)
        val status = when {
            // Once unplugged and no longer full, the full status turns into the parked one, so 1.0
            // drained by 0.05 becomes 0.95 and parked.
            !state.charging && state.status == "电已充满" && fraction < 1.0 -> "已停放"
            else -> state.status
        }
        return state.copy(fraction = fraction, status = status)
    }

    /**
     * A negative speedAccuracy counts as unknown and passes. Otherwise the error must be at most
     * half the speed, so speed 4 passes with error 2 and fails with 2.5.
     */
    fun motionIsReliable(
        speed: Double,
        accuracy: Double,
        ageSeconds: Double,
        speedAccuracy: Double,
    ): Boolean =
        speed.isFinite() &&
            speed >= 1.0 &&
            accuracy.isFinite() &&
            accuracy in 0.0..50.0 &&
            ageSeconds.isFinite() &&
            ageSeconds in 0.0..120.0 &&
            speedAccuracy.isFinite() &&
            (speedAccuracy < 0.0 || speedAccuracy <= speed * 0.5)

    /**
     * Branch order sets the priority, and showsAddress is true exactly when this returns the
     * address.
     */
    fun statusLine(state: State, moving: Boolean, address: String): String = when {
        state.charging && state.fraction < 1.0 -> "正在充电"
        moving && !state.charging -> "行驶中"
        address.isNotBlank() -> address
        state.fraction >= 1.0 -> "电已充满"
        else -> "点此获取附近地址"
    }

    fun showsAddress(state: State, moving: Boolean, address: String): Boolean =
        address.isNotBlank() &&
            !(state.charging && state.fraction < 1.0) &&
            !(moving && !state.charging)

    fun appearance(state: State, moving: Boolean): String = when {
        state.charging -> "charging"
        moving -> "driving"
        else -> "parked"
    }

    fun band(fraction: Double): String = when {
        fraction < 0.2 -> "red"
        fraction < 0.4 -> "yellow"
        fraction < 0.8 -> "blue"
        else -> "green"
    }

    /**
     * Pairs the hourly rate with the next 7:00 or 19:00 strictly after at. At 20:00 the 7:00
     * candidate is already past, so a day is added.
     */
    private fun rateAndBoundary(at: Long): Pair<Double, Long> {
        val calendar = Calendar.getInstance().apply { timeInMillis = at }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val day = hour in 7..18
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, if (hour < 7 || hour >= 19) 7 else 19)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (calendar.timeInMillis <= at) calendar.add(Calendar.DAY_OF_YEAR, 1)
        return (if (day) 0.8 else 1.0 / 10.0) to calendar.timeInMillis
    }

    fun chargeGain(from: Long, to: Long): Double {
        if (to <= from) return 0.0
        var at = from
        var gain = 0.0
        while (at < to && gain < 1.0) {
            val (rate, next) = rateAndBoundary(at)
            val end = minOf(to, next)
            gain += (end - at) / 3_600_000.0 * rate
            at = end
        }
        return gain.coerceAtMost(1.0)
    }

    /**
     * Returns the millisecond inside the first segment that covers what is still missing. From
     * 19:00 at 0.18, the missing 0.82 at 0.1 per hour takes 8.2 hours, so the result is 03:12.
     */
    fun chargeFullAt(start: Long, initial: Double): Long {
        var remaining = 1.0 - initial.coerceIn(0.0, 1.0)
        var at = start
        while (remaining > 0.000_000_001) {
            val (rate, next) = rateAndBoundary(at)
            val gain = (next - at) / 3_600_000.0 * rate
            if (gain + 0.000_000_001 >= remaining) {
                return at + kotlin.math.ceil(remaining / rate * 3_600_000).toLong()
            }
            remaining -= gain
            at = next
        }
        return at
    }

    fun manual(
        base: State, started: Long, initial: Double, now: Long, expires: Long,
        paused: Boolean = false,
    ): State {
        // A set expiry (0 is none) ends the session, and the clock's state applies again.
        if (started <= 0L || now < started || (expires > 0L && now >= expires)) return base
        if (paused) return State(initial.coerceIn(0.0, 1.0), false, base.night, "充电已暂停")
        val fraction = (initial.coerceIn(0.0, 1.0) + chargeGain(started, now)).coerceAtMost(1.0)
        return State(fraction, true, base.night, if (fraction < 1.0) "正在充电" else "电已充满")
    }

    fun at(hour: Int, minute: Int = 0): State {
        val time = hour + minute.coerceIn(0, 59) / 60.0
        if (time >= 7.0 && time < 19.0) return State(1.00 - ((time - 7) / 12 * 0.82), false, false, "")
        // Counts hours since 19:00, wrapping past midnight: 03:00 gives 8, so 0.18 + 0.8 = 0.98.
        val chargeHour = if (time >= 19) time - 19 else time + 5
        val fraction = (0.18 + chargeHour * (1.0 / 10.0)).coerceAtMost(1.0)
        return State(fraction, true, true, if (fraction < 1.0) "正在充电" else "电已充满")
    }

    /** Returns 1 for moving, 0 for still, -1 when uncertain or confidence is low. */
    fun activityEvidence(moving: Boolean, still: Boolean, confidence: Int): Int = when {
        // Confidence is checked first, and still wins over moving.
        confidence < 70 -> -1
        still -> 0
        moving -> 1
        else -> -1
    }

    /**
     * Moving means the last observation is under five minutes old and not in the future.
     */
    fun isMoving(now: Long, observedAt: Long) =
        observedAt > 0L && now >= observedAt && now - observedAt < 300_000

    fun manual(
        base: State,
        started: Long,
        initial: Double,
        now: Long,
        expires: Long,
    ): State = manual(base, started, initial, now, expires, paused = false)
}
