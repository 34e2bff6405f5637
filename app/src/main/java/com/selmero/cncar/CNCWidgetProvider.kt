/*
 * The standard featured-car widget. Every featured-car widget, standard or wide, shows the pool
 * entry that CNCWidgetStore.index picks for its mode: name, config and cached image, or a waiting
 * text while the pool is empty. schedule keeps one refresh alarm pending for the next full hour
 * and runs CNCWidgetStore.refresh off the main thread, then renders every widget on the main
 * thread; a refresh started later marks the earlier one cancelled.
 */
package com.selmero.cncar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

open class CNCWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    render(context, manager, ids)
    schedule(context)
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == REFRESH) schedule(context, true) else super.onReceive(context, intent)
  }

  companion object {
    private const val REFRESH = "com.selmero.cncar.WIDGET_REFRESH"
    private val generation = AtomicInteger()

    /** Opens the app; every widget's tap uses it. */
    fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
      context,
      0,
      Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    /** Renders the given ids from one read of the pool. */
    private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
      val pool = CNCWidgetStore.pool(context)
      val wide = manager.getAppWidgetIds(ComponentName(context, CNCWideWidgetProvider::class.java))
      for (id in ids) {
        val views = RemoteViews(context.packageName, if (id in wide) R.layout.cnc_widget_wide else R.layout.cnc_widget)
        val entry = pool.optJSONObject(CNCWidgetStore.index(CNCWidgetStore.mode(context, id), pool.length()))
        views.setTextViewText(R.id.cnc_widget_name, entry?.optString("name") ?: CNCWidgetStrings.text(context, "正在获取车型"))
        views.setTextViewText(R.id.cnc_widget_config, entry?.optString("config").orEmpty())
        val image = entry?.optString("file")?.takeIf(String::isNotBlank)?.let(BitmapFactory::decodeFile)
        if (image != null) views.setImageViewBitmap(R.id.cnc_widget_image, image)
        else views.setImageViewResource(R.id.cnc_widget_image, 0)
        views.setOnClickPendingIntent(R.id.cnc_widget_root, openApp(context))
        manager.updateAppWidget(id, views)
      }
    }

    fun renderAll(context: Context) = render(context, AppWidgetManager.getInstance(context), CNCWidgetStore.ids(context))

    /** Without force, a refresh runs only while the pool is empty; the alarm's refresh is forced. */
    fun schedule(context: Context, force: Boolean = false) {
      val app = context.applicationContext
      val hour = 3_600_000L
      app.getSystemService(AlarmManager::class.java).set(
        AlarmManager.RTC,
        (System.currentTimeMillis() / hour + 1) * hour,
        PendingIntent.getBroadcast(
          app,
          0,
          Intent(app, CNCWidgetProvider::class.java).setAction(REFRESH),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
      )
      if (!force && CNCWidgetStore.pool(app).length() > 0) return
      val run = generation.incrementAndGet()
      thread(name = "cncar-widget-refresh") {
        try {
          CNCWidgetStore.refresh(app) { generation.get() != run }
        } catch (error: Exception) {
          Log.w("CNCWidget", "Widget refresh failed", error)
        }
        Handler(Looper.getMainLooper()).post { renderAll(app) }
      }
    }
  }
}
