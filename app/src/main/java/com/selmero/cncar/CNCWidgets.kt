/*
 * Exposes widget and Dream Car controls to React Native JavaScript as the native module
 * CNCWidgets, and every method settles the Promise it is given. Most methods read or write the
 * shared preferences from CNCWidgetStore.prefs and then redraw every Dream widget id through
 * CNCDreamWidget.update, so values are written before the redraw that reads them. Lifecycle
 * callbacks registered at construction resume or pause DreamActivityRecognition along with the
 * host. locate makes a one-shot network location request on the main looper, records a motion
 * timestamp, reverse-geocodes on a worker thread and stores a short place name, while the volatile
 * locating flag keeps a second request from starting during the first.
 */
package com.selmero.cncar

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

@Suppress("unused")
class CNCWidgets(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Set while a location request is outstanding and cleared in finish, so an overlapping locate
     * call resolves null instead of registering a second listener.
     */
    @Volatile
    private var locating = false

    init {
        // Pause and destroy both pause recognition, so it runs only while the host is in the
        // foreground.
        context.addLifecycleEventListener(object : LifecycleEventListener {
            override fun onHostResume() {
                DreamActivityRecognition.resume(context)
            }

            override fun onHostPause() {
                DreamActivityRecognition.pause(context)
            }

            override fun onHostDestroy() {
                DreamActivityRecognition.pause(context)
            }
        })
    }

    override fun getName(): String = "CNCWidgets"

    @ReactMethod
    fun configureDreamLocale(locale: String, promise: Promise) {
        // Only the three listed tags are stored; any other value leaves the saved locale
        // unchanged, yet the promise still resolves true.
        if (setOf("zh-Hans", "en", "ar").contains(locale))
            CNCWidgetStore.prefs(context).edit().putString("dream_ui_locale", locale).apply()
        promise.resolve(true)
    }

    @ReactMethod
    fun configuredDreamCar(modelId: String, promise: Promise) {
        val preferences = CNCWidgetStore.prefs(context)
        // Pairs each Dream widget id with its stored car id, dropping widgets whose dream_id_
        // entry is missing or empty.
        val cars = CNCDreamWidget.ids(context).mapNotNull { id ->
            preferences.getString("dream_id_$id", "")?.takeIf(String::isNotEmpty)?.let { id to it }
        }
        // An empty modelId falls back to the widgets' car only when every widget shows the same
        // car: two widgets both on car A pick A, while widgets on A and B give an empty id that
        // matches nothing, so the result is null.
        val requestedId = modelId.ifEmpty { cars.map { it.second }.distinct().singleOrNull().orEmpty() }
        // When several widgets show the car, the first match's dream_data_ JSON supplies name,
        // category and image; a missing or unparsable model yields empty strings rather than an
        // error.
        val car = cars.firstOrNull { it.second == requestedId }?.let { (id, item) ->
            val model = runCatching {
                JSONObject(preferences.getString("dream_data_$id", "{}").orEmpty()).optJSONObject("model")
            }.getOrNull()
            Arguments.createMap().apply {
                putString("id", item)
                putString("name", model?.optString("name").orEmpty())
                putString("category", model?.optString("category").orEmpty())
                putString("image", model?.optString("image").orEmpty())
            }
        }
        // Resolves null when no widget holds the requested car.
        promise.resolve(car)
    }

    @ReactMethod
    fun publishDreamState(value: String, promise: Promise) {
        val preferences = CNCWidgetStore.prefs(context)
        // An identical snapshot is skipped, so repeated publishes cause no redraws.
        if (preferences.getString("dream_state_v1", "") != value) {
            // commit writes synchronously, so the widgets redrawn just after it read the new
            // snapshot; a failed write rejects and leaves the widgets untouched.
            if (!preferences.edit().putString("dream_state_v1", value).commit()) {
                promise.reject("E_DREAM_STATE", "Could not save Dream Car widget snapshot")
                return
            }
            CNCDreamWidget.ids(context).forEach { CNCDreamWidget.update(context, it) }
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun openPlayStoreListing(promise: Promise) {
        promise.resolve(false)
    }

    private fun openPlayStoreListingOnActivity(activity: Activity, promise: Promise) {
        val packageName = "com.example.app"
        val listingUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, listingUri).setPackage("com.android.vending")
        try {
            activity.startActivity(intent)
            promise.resolve(true)
        } catch (_: ActivityNotFoundException) {
            promise.resolve(false)
        } catch (_: SecurityException) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun openMainlandStoreReview(promise: Promise) {
        // Starting another app needs an activity, so the call rejects when there is no foreground
        // activity.
        val activity = reactApplicationContext.currentActivity ?: run {
            promise.reject("E_WIDGET_REVIEW", "No foreground activity")
            return
        }
        activity.runOnUiThread {
            val packageName = "com.example.app"
            // Each entry pairs a listing URI with the store package that must handle it; a null
            // package lets any app that handles the URI respond.
            val attempts = when ("official") {
                "xiaomi" -> listOf("market://details?id=$packageName" to "com.xiaomi.market")
                "oppo" -> listOf(
                    "market://details?id=$packageName" to "com.heytap.market",
                    "market://details?id=$packageName" to "com.oppo.market",
                )
                "vivo" -> listOf(
                    "vivomarket://details?id=$packageName" to "com.bbk.appstore",
                    "market://details?id=$packageName" to "com.bbk.appstore",
                )
                "honor" -> buildList {
                    // The comment page is tried first only when supportsHonorReviews accepts the
                    // installed store's version; the details page is always added after it.
                    if (activity.supportsHonorReviews("com.hihonor.appmarket"))
                        add("market://comment?id=$packageName" to "com.hihonor.appmarket")
                    add("market://details?id=$packageName" to "com.hihonor.appmarket")
                }
                "yingyongbao" -> listOf(
                    "tmast://appdetails?pname=$packageName" to "com.tencent.android.qqdownloader",
                    "https://sj.qq.com/appdetail/$packageName" to null,
                )
                else -> listOf(
                    "market://details?id=$packageName" to null,
                    "https://app.example/" to null,
                )
            }
            // Attempts run in list order and stop at the first activity that starts; a missing
            // store or a refused intent falls through to the next entry, and the promise is
            // rejected only when every entry fails.
            for ((uri, storePackage) in attempts) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(storePackage)
                try {
                    activity.startActivity(intent)
                    promise.resolve(true)
                    return@runOnUiThread
                } catch (_: ActivityNotFoundException) {
                } catch (_: SecurityException) {
                }
            }
            promise.reject("E_WIDGET_REVIEW", "No store activity could open the app listing")
        }
    }

    private fun Activity.supportsHonorReviews(packageName: String): Boolean = try {
        // Uses the long version code for the comparison; a store that is not installed counts as
        // unsupported.
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)) >= 160_036_301
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    @ReactMethod
    fun configureContent(locale: String, market: String, promise: Promise) {
        // Errors from CNCWidgetStore reject with the exception's message and cause.
        try { CNCWidgetStore.configureContent(context, locale, market); CNCWidgetProvider.schedule(context); promise.resolve(true) }
        catch (error: Exception) { promise.reject("E_WIDGET_CONTEXT", error.message, error) }
    }

    @ReactMethod
    fun configure(base: String, environment: String, promise: Promise) {
        try {
            CNCWidgetStore.configure(context, base, environment)
            // Scheduling happens only after configure succeeds; an exception from either call
            // rejects.
            CNCWidgetProvider.schedule(context)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("E_WIDGET", error.message, error)
        }
    }

    @ReactMethod
    fun status(promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            putString("mode", CNCWidgetStore.mode(context))
            // The count adds the ids of both widget kinds.
            putInt("count", CNCWidgetStore.ids(context).size + CNCDreamWidget.ids(context).size)
            putBoolean("motionSupported", DreamActivityRecognition.supported(context))
            putBoolean("motionEnabled", DreamActivityRecognition.enabled(context))
            putString("motionState", DreamActivityRecognition.status(context))
            putBoolean("canPin", AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported)
        })
    }

    @ReactMethod
    fun setMode(mode: String, promise: Promise) {
        try { CNCWidgetStore.setMode(context, mode); promise.resolve(true) }
        catch (error: Exception) { promise.reject("E_WIDGET", error.message, error) }
    }

    @ReactMethod
    fun setMotionEnabled(enabled: Boolean, promise: Promise) {
        // DreamActivityRecognition settles the promise itself.
        DreamActivityRecognition.setEnabled(context, enabled, promise)
    }

    @ReactMethod
    fun refresh(promise: Promise) {
        // Recognition is restored before the forced schedule and the per-widget update and refresh
        // calls.
        DreamActivityRecognition.restore(context)
        CNCWidgetProvider.schedule(context, true)
        CNCDreamWidget.ids(context).forEach {
            CNCDreamWidget.update(context, it)
            CNCDreamWidget.refresh(context, it)
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun refreshAddress(promise: Promise) {
        val preferences = CNCWidgetStore.prefs(context)
        val hasDreamCar = CNCDreamWidget.ids(context).isNotEmpty()
        // An address stamped under fifteen minutes (900,000 ms) ago counts as fresh; with no stamp
        // the default 0 makes the age huge, so it is stale.
        val freshMotion = System.currentTimeMillis() - preferences.getLong("dream_address_time", 0L) < 15L * 60L * 1000L
        // With no Dream widget or a fresh address, the call resolves null without asking for a
        // location.
        if (!hasDreamCar || freshMotion) {
            promise.resolve(null)
            return
        }
        locate(promise)
    }

    @ReactMethod
    fun locate(promise: Promise) {
        // All work is posted to the main looper, so the locating check and set cannot interleave
        // between calls.
        Handler(Looper.getMainLooper()).post {
            // Without coarse location permission the call resolves null rather than rejecting.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                promise.resolve(null)
                return@post
            }
            if (locating) {
                promise.resolve(null)
                return@post
            }
            locating = true
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Shared by the listener, the timeout and the geocoding callback so the promise is
            // settled once.
            var finished = false
            val mainHandler = Handler(Looper.getMainLooper())
            val listener = object : LocationListener {
                // Whichever comes first of geocode result, timeout, disabled provider or stale fix
                // settles the promise; later calls return at once. It also clears locating and
                // unregisters the listener.
                fun finish(value: String?) {
                    if (finished) return
                    finished = true
                    locating = false
                    try { manager.removeUpdates(this) } catch (_: Exception) {}
                    promise.resolve(value)
                }

                override fun onLocationChanged(location: Location) {
                    // A fix older than five minutes is discarded and resolves null.
                    if (System.currentTimeMillis() - location.time > 5L * 60L * 1000L) {
                        finish(null)
                        return
                    }
                    // The fix time counts as recent motion only when speed and accuracy are
                    // present and DreamDrive.motionIsReliable accepts the speed, the accuracy, the
                    // age in seconds and the speed accuracy, with -1 passed when none is reported;
                    // otherwise 0 is stored.
                    val observedMotionAt = if (
                        location.hasSpeed() &&
                        location.hasAccuracy() &&
                        DreamDrive.motionIsReliable(
                            location.speed.toDouble(),
                            location.accuracy.toDouble(),
                            (System.currentTimeMillis() - location.time) / 1000.0,
                            if (location.hasSpeedAccuracy()) {
                                location.speedAccuracyMetersPerSecond.toDouble()
                            } else {
                                -1.0
                            },
                        )
                    ) location.time else 0L
                    // Store the motion time before geocoding starts.
                    CNCWidgetStore.prefs(context).edit().putLong("dream_motion_at", observedMotionAt).apply()
                    // Redraws at once with the new motion time, before any address is known.
                    CNCDreamWidget.ids(context).forEach { CNCDreamWidget.update(context, it) }
                    // The delay is the time left in the window: for a fix taken two minutes ago
                    // the redraw comes about three minutes later, and coerceAtLeast keeps the
                    // delay from going negative.
                    if (observedMotionAt > 0L) {
                        // Update the widgets again once the five-minute motion window has passed.
                        mainHandler.postDelayed({
                            CNCDreamWidget.ids(context).forEach { CNCDreamWidget.update(context, it) }
                        }, (observedMotionAt + 5L * 60L * 1000L - System.currentTimeMillis()).coerceAtLeast(0L))
                    }
                    // Once a fix arrives no further updates are needed.
                    manager.removeUpdates(this)
                    // Reverse-geocode off the main thread into a short place name, skipping
                    // house numbers and names that only repeat the road, city or province.
                    val executor = Executors.newSingleThreadExecutor()
                    // A new single-thread executor runs one lookup with the simplified Chinese
                    // locale and is shut down at the end of its own task.
                    executor.execute {
                        // If the feature name is rejected, the sub-locality and road are joined;
                        // when that is blank, the sub-locality or else the locality is used. A
                        // missing geocoder, no result or any exception gives null.
                        val value = try {
                            @Suppress("DEPRECATION")
                            if (!Geocoder.isPresent()) null else Geocoder(context, Locale.SIMPLIFIED_CHINESE)
                                .getFromLocation(location.latitude, location.longitude, 1)
                                ?.firstOrNull()
                                ?.let { address ->
                                    val place = address.featureName
                                        ?.takeIf { it.length > 1 && !it.matches(Regex("[0-9号\\-]+")) }
                                        ?.takeIf { it != address.thoroughfare && it != address.locality && it != address.adminArea }
                                        ?: listOfNotNull(address.subLocality, address.thoroughfare).distinct().joinToString("")
                                            .ifBlank { address.subLocality ?: address.locality }
                                    // A name longer than 24 characters is cut before the nearby
                                    // suffix is added; a null place leaves the value null.
                                    place?.take(24)?.plus("附近")
                                }
                        } catch (_: Exception) {
                            null
                        }
                        // Back on the main looper, a result that arrives after the timeout or
                        // after another finish is dropped.
                        mainHandler.post {
                            if (!finished) {
                                if (value != null) {
                                    // A non-null name replaces the stored address, stamps the time
                                    // that refreshAddress checks, and removes dream_location and
                                    // dream_location_time before the widgets are redrawn.
                                    CNCWidgetStore.prefs(context).edit()
                                        .putString("dream_address", value)
                                        .putLong("dream_address_time", System.currentTimeMillis())
                                        .remove("dream_location")
                                        .remove("dream_location_time")
                                        .apply()
                                    CNCDreamWidget.ids(context).forEach { CNCDreamWidget.update(context, it) }
                                }
                                finish(value)
                            }
                        }
                        executor.shutdown()
                    }
                }

                @Deprecated("Legacy callback")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                // If the network provider is turned off while waiting, the request ends with null.
                override fun onProviderDisabled(provider: String) = finish(null)
            }
            try {
                // Only the network provider is asked, for one update delivered on the main looper;
                // if nothing settles within 15 seconds, the timeout resolves null.
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper())
                mainHandler.postDelayed({ listener.finish(null) }, 15_000L)
            } catch (_: Exception) {
                // If the request throws, finish still resets locating and resolves null.
                listener.finish(null)
            }
        }
    }

    @ReactMethod
    fun pin(promise: Promise) {
        val manager = AppWidgetManager.getInstance(context)
        // Where the launcher cannot pin widgets, the call resolves false instead of rejecting.
        if (!manager.isRequestPinAppWidgetSupported) {
            promise.resolve(false)
            return
        }
        // Resolves with whether the pin request for the CNCWidgetProvider widget was accepted,
        // passing no extras and no success callback.
        promise.resolve(manager.requestPinAppWidget(ComponentName(context, CNCWidgetProvider::class.java), null, null))
    }
}
