/*
 * Keeps the car widgets' settings, the cached pool of featured cars and their downloaded images in
 * one private preferences file, and fetches fresh data over HTTPS. The configuration methods write
 * their settings and, when the server or content scope changes, drop cached data and re-render
 * every widget. refresh builds a new pool of up to eight cars from the list and detail endpoints,
 * storing a local image file for each through cachedImage, which downloads with bytes. The pool is
 * written only inside a block synchronized on this object, the same lock configure and
 * configureContent hold, so a refresh started under an older server or scope cannot overwrite
 * newer settings.
 */
package com.selmero.cncar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object CNCWidgetStore {
    private const val preferenceFile = "cncar_widgets"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)

    fun ids(context: Context): IntArray {
        val manager = AppWidgetManager.getInstance(context)
        // Both providers' ids are concatenated, so the array covers the standard and wide widgets
        // together.
        return manager.getAppWidgetIds(ComponentName(context, CNCWidgetProvider::class.java)) +
            manager.getAppWidgetIds(ComponentName(context, CNCWideWidgetProvider::class.java))
    }

    /**
     * A per-widget key falls back to the global "mode", then to "hourly", so an unconfigured
     * widget follows the global setting.
     */
    fun mode(context: Context, id: Int? = null): String =
        prefs(context).getString(if (id == null) "mode" else "mode_$id", prefs(context).getString("mode", "hourly")) ?: "hourly"

    fun pool(context: Context): JSONArray = try { JSONArray(prefs(context).getString("pool", "[]")) } catch (_: Exception) { JSONArray() }

    /**
     * Picks which pool entry to show by counting elapsed hours or days, wrapping over at most 8
     * entries. Example: hourly, count 10, hour number 50 gives 50 mod 8 = 2.
     */
    fun index(mode: String, count: Int, now: Long = System.currentTimeMillis()): Int {
        if (count <= 0) return 0
        // Daily slots roll over at midnight UTC+8.
        val time = if (mode == "daily") now + 8 * 3_600_000L else now
        val slot = if (mode == "daily") 86_400_000L else 3_600_000L
        return Math.floorMod(Math.floorDiv(time, slot), minOf(count, 8).toLong()).toInt()
    }

    @Synchronized
    fun configure(context: Context, base: String, environment: String) {
        require(base.startsWith("https://"))
        val preferences = prefs(context)
        // Any change to server or environment invalidates everything cached from the previous one.
        val changed = preferences.getString("base", "") != base.trimEnd('/') || preferences.getString("environment", "") != environment
        val edit = preferences.edit()
            .putString("base", base.trimEnd('/'))
            .putString("environment", environment)
        if (changed) {
            // The pool, its timestamp and every dream widget's data are removed, so nothing
            // fetched from the old server remains on screen.
            edit.remove("pool").remove("savedAt").remove("dream_motion_at")
                .remove("dream_location").remove("dream_location_time")
                .remove("dream_address").remove("dream_address_time")
            for (id in CNCDreamWidget.ids(context)) {
                edit.remove("dream_data_$id").remove("charge_start_$id")
                    .remove("charge_fraction_$id").remove("charge_expiry_$id")
                    .remove("charge_paused_$id")
            }
        }
        // commit() writes synchronously, so the renders below read the new values.
        edit.commit()
        if (changed) {
            CNCWidgetProvider.renderAll(context)
            for (id in CNCDreamWidget.ids(context)) {
                CNCDreamWidget.update(context, id)
                CNCDreamWidget.refresh(context, id)
            }
        }
    }

    fun locale(context: Context): String =
        prefs(context).getString("locale", null)
            ?: if (Locale.getDefault().language == "zh") "zh-Hans" else "en"

    fun market(context: Context): String =
        prefs(context).getString("market", "CN") ?: "CN"

    fun scope(context: Context): String = "${locale(context)}:${market(context)}"

    fun contentURL(context: Context, url: String): String {
        val separator = if (url.contains('?')) "&" else "?"
        return "$url${separator}lang=${locale(context)}&market=${market(context)}"
    }

    @Synchronized
    fun configureContent(context: Context, locale: String, market: String) {
        // Only these locale and market combinations are accepted; anything else throws
        // IllegalArgumentException.
        require(locale in listOf("zh-Hans", "en") && market in listOf("CN", "AU", "MY"))
        val current = prefs(context)
        val changed = current.getString("locale", null) != locale ||
            current.getString("market", null) != market
        val edit = current.edit()
            .putString("locale", locale)
            .putString("market", market)
        if (changed) {
            // A scope change clears the pool and each dream widget's data but keeps location and
            // charge entries.
            edit.remove("pool").remove("savedAt")
            for (id in CNCDreamWidget.ids(context)) {
                edit.remove("dream_data_$id")
            }
        }
        edit.commit()
        if (changed) {
            CNCWidgetProvider.renderAll(context)
            for (id in CNCDreamWidget.ids(context)) {
                CNCDreamWidget.update(context, id)
                CNCDreamWidget.refresh(context, id)
            }
        }
    }

    fun setMode(context: Context, value: String, id: Int? = null) {
        require(value == "hourly" || value == "daily")
        val edit = prefs(context).edit()
            .putString(if (id == null) "mode" else "mode_$id", value)
        // Setting the global mode also overwrites every widget's own mode, so an earlier
        // per-widget choice does not survive.
        if (id == null) {
            for (widgetId in ids(context)) edit.putString("mode_$widgetId", value)
        }
        edit.commit()
        CNCWidgetProvider.renderAll(context)
    }

    fun imageFile(context: Context, source: String): File {
        // The file name is the 64-character SHA-256 hex of the source URL, so one URL always maps
        // to the same cached file.
        val hash = MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(context.filesDir, "cncar-widget-images").apply { mkdirs() }, "$hash.jpg")
    }

    private fun bytes(url: String, accept: String, apiRequest: Boolean = false): ByteArray {
        require(url.startsWith("https://"))
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", accept)
            if (apiRequest) {
                setRequestProperty("X-Distribution-Channel", "mainland")
            }
        }
        try {
            // A non-2xx status throws IllegalStateException, which callers treat as a failed
            // fetch.
            check(connection.responseCode in 200..299)
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Responses are capped at 8 MiB.
                    check(output.size() + read <= 8_388_608)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            // disconnect runs whether the read succeeds or throws.
            connection.disconnect()
        }
    }

    fun get(url: String): JSONObject =
        JSONObject(bytes(url, "application/json", apiRequest = true).decodeToString()).also {
            // A missing "code" reads as -1, so only a response whose code is exactly 0 passes.
            check(it.optInt("code", -1) == 0)
        }

    /**
     * Returns the absolute path of a local JPEG, or "" for a blank source or any failure; an
     * existing file is returned without touching the network.
     */
    fun cachedImage(context: Context, source: String): String {
        if (source.isBlank()) return ""
        val file = imageFile(context, source)
        if (file.exists()) return file.absolutePath
        return try {
            val host = URL(source).host.lowercase(Locale.ROOT)
            val alist = host == "pics-a.example" || host == "pics-b.example"
            val processedOrSigned = source.contains("imageView2") || source.contains("imageMogr2") ||
                Regex("[?&](token|sign|signature|e|expires)=", RegexOption.IGNORE_CASE).containsMatchIn(source)
            val relayed = Regex("^https://gallery\\.example/(?:rn/)?(?:cars|brands|journal)/[a-z0-9]+(?:-[a-z0-9]+)*/[a-f0-9]{8}/original\\.(?:jpg|png|webp|gif)$")
                .matches(source)
            val url =
                if (relayed) {
                    // A relayed "original" URL has its last path segment replaced by 960.png for
                    // PNG sources and 960.jpg otherwise.
                    source.substringBeforeLast('/') + if (source.endsWith(".png")) "/960.png" else "/960.jpg"
                } else if (alist && !processedOrSigned && !source.contains(Regex("\\.svg([?#]|$)", RegexOption.IGNORE_CASE)))
                    // For the two listed hosts, a URL without processing or signature parameters
                    // and not pointing at an SVG gets an imageView2 segment ending in w/1024
                    // appended; every other source is fetched as given.
                    source + (if (source.contains('?')) "&" else "?") + "imageView2/2/w/1024" else source
            val data = bytes(url, "image/*")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Downsample until the longer side is at most 1536 px.
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1_536) options.inSampleSize *= 2
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return ""
            val temporary = File(file.parentFile, "${file.name}.tmp")
            // The image is written to a .tmp file and then renamed, so a partial write never
            // appears under the final name that the exists check trusts.
            temporary.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            bitmap.recycle()
            check(temporary.renameTo(file))
            file.absolutePath
        } catch (_: Exception) { "" }
    }

    fun refresh(context: Context, cancelled: () -> Boolean) {
        val preferences = prefs(context)
        val base = preferences.getString("base", "") ?: ""
        // && binds tighter than ||, so the fetch is skipped when no server is set, or when the
        // pool is under 30 minutes old and not empty.
        if (base.isBlank() || System.currentTimeMillis() - preferences.getLong("savedAt", 0L) < 1_800_000L && pool(context).length() > 0) return
        val scope = scope(context)
        val current = pool(context)
        // Maps each cached car's id to its index, so a failed detail fetch can reuse the earlier
        // config and image.
        val oldByID = (0 until current.length()).associate { current.getJSONObject(it).optString("id") to it }
        val cars = get(contentURL(context, "$base/models/hot?limit=8&platform=android")).getJSONArray("data")
        // An empty list returns without touching the stored pool.
        if (cars.length() == 0) return
        val ready = JSONArray()
        for (index in 0 until minOf(8, cars.length())) {
            // Cancelling mid-loop discards all work; nothing is saved.
            if (cancelled()) return
            val car = cars.getJSONObject(index)
            val id = car.optString("id")
            // Cars without an id or name are skipped, so the pool may hold fewer than eight
            // entries.
            if (id.isBlank() || car.optString("name").isBlank()) continue
            val old = oldByID[id]?.let { current.getJSONObject(it) }
            var config = old?.optString("config").orEmpty()
            var image = car.optString("image")
            try {
                val detail = get(contentURL(context, "$base/models/${URLEncoder.encode(id, "UTF-8")}?platform=android"))
                    .getJSONObject("data").getJSONObject("detail")
                // The first detail image replaces the list image when it is not blank.
                detail.optJSONArray("images")?.optString(0)?.takeIf(String::isNotBlank)?.let { image = it }
                val payload = detail.optJSONArray("config") ?: JSONArray()
                // Takes at most the first two config entries, accepting plain strings or objects
                // with a non-blank "value", joined with " · ".
                config = buildList {
                    for (item in 0 until minOf(2, payload.length())) {
                        val value = when (val raw = payload.opt(item)) {
                            is String -> raw.takeIf(String::isNotBlank)
                            is JSONObject -> raw.optString("value").takeIf(String::isNotBlank)
                            else -> null
                        }
                        if (value != null) add(value)
                    }
                }.joinToString(" · ")
            } catch (_: Exception) {
                // On failure the earlier cached image is kept, along with the earlier config set
                // above; a new car falls back to its list image and an empty config.
                old?.optString("image")?.let { image = it }
            }
            ready.put(JSONObject()
                .put("id", id)
                .put("name", car.optString("name"))
                .put("config", config)
                .put("image", image)
                .put("file", cachedImage(context, image)))
        }
        synchronized(this) {
            // Under the lock, the server and scope are checked against the values read at the
            // start, so a pool fetched for settings changed since then is dropped.
            if (cancelled()
                || preferences.getString("base", "") != base
                || CNCWidgetStore.scope(context) != scope
                || ready.length() <= 0
            ) return
            preferences.edit()
                .putString("pool", ready.toString())
                .putLong("savedAt", System.currentTimeMillis())
                .commit()
            // Files still referenced by the new pool or by any dream widget's "files" are kept.
            val keep = (0 until ready.length()).map { ready.getJSONObject(it).optString("file") }.toMutableSet()
            for (id in CNCDreamWidget.ids(context)) {
                try {
                    val files = JSONObject(preferences.getString("dream_data_$id", "{}") ?: "{}")
                        .optJSONArray("files")
                    for (item in 0 until (files?.length() ?: 0)) keep.add(files!!.optString(item))
                } catch (_: Exception) {}
            }
            File(context.filesDir, "cncar-widget-images").listFiles()?.filter {
                // Other files are deleted only once more than 172,800,000 ms (48 hours) old.
                it.absolutePath !in keep && System.currentTimeMillis() - it.lastModified() > 172_800_000L
            }?.forEach(File::delete)
        }
    }
}
