/*
 * The Dream Car widget. Each widget holds a car (dream_id_<id>), taken from the snapshot that the
 * app published when it has none. refresh fetches the car's detail and image off the main thread
 * into dream_data_<id>; update draws the car with its simulated battery, status line, nearby
 * address and moving state, locked unless a purchase, a grant or the free lists unlock it.
 */
package com.selmero.cncar

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Widget provider for the Dream Car widget. Each system update first redraws the given ids from
 * stored data, then starts a background fetch that redraws them again when it succeeds.
 */
class CNCDreamWidget : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    ids.forEach {
      // Drawing first shows the stored car, or the picker prompt, without waiting for the network.
      // The refresh after it redraws only if its fetch succeeds.
      update(context, it)
      refresh(context, it)
    }
  }

  companion object {
    /**
     * Every widget id this provider owns, as the launcher reports them.
     */
    fun ids(context: Context): List<Int> =
      AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, CNCDreamWidget::class.java)).toList()

    /** The widget's car, or "" when neither the widget nor the published snapshot names one. */
    private fun car(context: Context, id: Int): String {
      val preferences = CNCWidgetStore.prefs(context)
      // A stored non-empty id wins. An empty string counts as absent, so the lookup falls through
      // to the published snapshot.
      preferences.getString("dream_id_$id", "")?.takeIf(String::isNotEmpty)?.let { return it }
      // A malformed snapshot, or one without modelId, yields an empty id rather than an exception.
      val published = runCatching {
        JSONObject(preferences.getString("dream_state_v1", "{}").orEmpty()).optString("modelId")
      }.getOrNull().orEmpty()
      if (published.isNotEmpty()) {
        // The id is stored before refresh so its thread reads it. Later calls take the first
        // branch and no longer start a fetch on every draw.
        preferences.edit().putString("dream_id_$id", published).commit()
        refresh(context, id)
      }
      return published
    }

    /**
     * On a new thread, fetches the car's detail and caches its first image. It stores name,
     * category, image URL and brand in dream_data_<id>, then redraws on the main thread. The
     * application context is what the thread keeps.
     */
    fun refresh(context: Context, id: Int) {
      val app = context.applicationContext
      thread(name = "cncar-dream-refresh") {
        val preferences = CNCWidgetStore.prefs(app)
        val base = preferences.getString("base", "").orEmpty()
        val car = preferences.getString("dream_id_$id", "").orEmpty()
        // With no base URL configured or no car chosen there is nothing to fetch, and no redraw
        // happens.
        if (base.isBlank() || car.isBlank()) return@thread
        try {
          val detail = CNCWidgetStore.get(
            CNCWidgetStore.contentURL(app, "$base/models/${URLEncoder.encode(car, "UTF-8")}?platform=android"),
          ).getJSONObject("data").getJSONObject("detail")
          // The first non-blank entry of images is preferred. Without one, the detail's single
          // image field is used, which may itself be empty.
          val image = detail.optJSONArray("images")?.optString(0)?.takeIf(String::isNotBlank)
            ?: detail.optString("image")
          val model = JSONObject()
            .put("name", detail.optString("name"))
            .put("category", detail.optString("category"))
            .put("image", image)
            .put("brandId", detail.optString("brandId"))
          // files holds the local path returned by cachedImage. update decodes files[0], not the
          // remote URL.
          val data = JSONObject().put("model", model).put("files", JSONArray().put(CNCWidgetStore.cachedImage(app, image)))
          preferences.edit().putString("dream_data_$id", data.toString()).commit()
          // The redraw is posted to the main looper only after the data is committed, so update
          // reads the new values.
          Handler(Looper.getMainLooper()).post { update(app, id) }
        } catch (error: Exception) {
          Log.w("CNCDreamWidget", "Dream Car refresh failed", error)
        }
      }
    }

    /**
     * Any one source unlocks the car: the all-models purchase, an active review or gift grant, the
     * car id in dream_free_models, or its brand in dream_free_brands.
     */
    private fun unlocked(context: Context, car: String, brand: String): Boolean {
      val preferences = CNCWidgetStore.prefs(context)
      return preferences.getBoolean("purchase_all_models", false) ||
        DreamStoreAccess.reviewActive(context) ||
        DreamStoreAccess.giftActive(context) ||
        car in preferences.getStringSet("dream_free_models", emptySet()).orEmpty() ||
        brand in preferences.getStringSet("dream_free_brands", emptySet()).orEmpty()
    }

    /**
     * Builds the whole view on each call and pushes it with updateAppWidget. Reading car may store
     * the published id and start a refresh as a side effect.
     */
    fun update(context: Context, id: Int) {
      val preferences = CNCWidgetStore.prefs(context)
      val views = RemoteViews(context.packageName, R.layout.cnc_dream_widget)
      views.setOnClickPendingIntent(R.id.cnc_dream_root, CNCWidgetProvider.openApp(context))
      val car = car(context, id)
      if (car.isEmpty()) {
        views.setTextViewText(R.id.cnc_dream_name, CNCWidgetStrings.text(context, "在 App 中选择你的梦想车"))
        views.setViewVisibility(R.id.cnc_dream_details, View.GONE)
      } else {
        // Missing or malformed data gives a null model, so the name is blank and the photo null
        // until a refresh succeeds. The battery and status still draw.
        val data = runCatching { JSONObject(preferences.getString("dream_data_$id", "{}").orEmpty()) }.getOrNull()
        val model = data?.optJSONObject("model")
        val now = System.currentTimeMillis()
        val state = DreamEnergy.state(context, id, now)
        // The car counts as moving if activity recognition says so, or if DreamDrive judges the
        // last stored motion time recent. A value of 0 means no motion was stored.
        val moving = DreamActivityRecognition.moving(context, now) ||
          DreamDrive.isMoving(now, preferences.getLong("dream_motion_at", 0L))
        val address = preferences.getString("dream_address", "").orEmpty()
        val status = DreamDrive.statusLine(state, moving, address)
        // decodeFile yields null when the cached file is gone, and compose then gets null.
        val photo = data?.optJSONArray("files")?.optString(0)?.takeIf(String::isNotBlank)?.let(BitmapFactory::decodeFile)
        views.setImageViewBitmap(R.id.cnc_dream_image, DreamArtwork.compose(photo, appearance = DreamDrive.appearance(state, moving)))
        views.setTextViewText(R.id.cnc_dream_name, model?.optString("name").orEmpty())
        views.setViewVisibility(R.id.cnc_dream_details, View.VISIBLE)
        // The fraction becomes a whole percent: 0.5 gives 50%, and 0.186 gives 19%.
        views.setTextViewText(R.id.cnc_dream_battery, "${(state.fraction * 100).roundToInt()}%")
        // Band names map to red, amber and blue. Any other band, including one not listed, is
        // drawn green.
        views.setTextColor(
          R.id.cnc_dream_battery,
          when (DreamDrive.band(state.fraction)) {
            "red" -> Color.rgb(239, 83, 80)
            "yellow" -> Color.rgb(255, 202, 40)
            "blue" -> Color.rgb(66, 165, 245)
            else -> Color.rgb(102, 187, 106)
          },
        )
        // An address shown as the status is printed as is. Every other status line goes through
        // the translation table.
        views.setTextViewText(
          R.id.cnc_dream_status,
          if (DreamDrive.showsAddress(state, moving, address)) status else CNCWidgetStrings.text(context, status),
        )
        views.setTextViewText(R.id.cnc_dream_lock, CNCWidgetStrings.text(context, "解锁全部车型"))
        // The lock text is always set but shown only when unlocked finds no source. The brand
        // comes from the stored detail, so before the first refresh only the car id and the global
        // grants can unlock.
        views.setViewVisibility(
          R.id.cnc_dream_lock,
          if (unlocked(context, car, model?.optString("brandId").orEmpty())) View.GONE else View.VISIBLE,
        )
      }
      AppWidgetManager.getInstance(context).updateAppWidget(id, views)
    }
  }
}
