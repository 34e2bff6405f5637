/*
 * Builds a widget background bitmap. A blurred, darkened copy of the source fills the frame, and a
 * sharp cover-scaled copy sits top right with feathered edges. Gradient overlays tinted by
 * appearance keep the left side dark for text. One Paint is reused for every pass, so its alpha,
 * shader and xfermode are reset after use.
 */
package com.selmero.cncar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader

import kotlin.math.max

object DreamArtwork {
  fun compose(
    source: Bitmap?,
    width: Int = 960,
    height: Int = 520,
    appearance: String = "parked",
    /** 灰尘蒙层的透明度，0 表示不画。 */
    dustAlpha: Int = 0,
  ): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
    val wash = when (appearance) {
      "driving" -> Color.rgb(146, 39, 43)
      "charging" -> Color.rgb(14, 102, 70)
      else -> null
    }
    val washRgb = when (appearance) {
      "charging" -> 0x0A2B20
      "driving" -> 0x32171C
      else -> 0x101A20
    }
    // With no wash the base is a fixed slate color; otherwise washRgb is made opaque.
    canvas.drawColor(if (wash == null) Color.rgb(23, 33, 38) else (0xFF000000.toInt() or washRgb))

    if (source != null) {
      // 缩小后盒模糊三遍作为背景。
      val blurW = 96
      val blurH = 64
      val blurred = Bitmap.createScaledBitmap(source, blurW, blurH, true)
        .copy(Bitmap.Config.ARGB_8888, true)
      val buffer = IntArray(blurW * blurH)
      blurred.getPixels(buffer, 0, blurW, 0, 0, blurW, blurH)
      repeat(3) {
        // Each pass reads from a snapshot, so pixels already averaged in this pass do not feed
        // their neighbours.
        val snap = buffer.copyOf()
        for (y in 0 until blurH) {
          for (x in 0 until blurW) {
            var r = 0
            var g = 0
            var b = 0
            var count = 0
            for (ky in -3..3) {
              for (kx in -3..3) {
                // Clamping repeats edge pixels outward, so count is always 49; Color.rgb makes
                // every blurred pixel opaque.
                val sx = (x + kx).coerceIn(0, blurW - 1)
                val sy = (y + ky).coerceIn(0, blurH - 1)
                val c = snap[sy * blurW + sx]
                r += Color.red(c); g += Color.green(c); b += Color.blue(c)
                count++
              }
            }
            buffer[y * blurW + x] = Color.rgb(r / count, g / count, b / count)
          }
        }
      }
      blurred.setPixels(buffer, 0, blurW, 0, 0, blurW, blurH)
      canvas.drawBitmap(blurred, null, bounds, paint)
      blurred.recycle()
      // 压暗模糊背景。
      canvas.drawColor(0x8C101A20.toInt())
      if (wash != null) canvas.drawColor((wash and 0x00FFFFFF) or 0x80000000.toInt())

      // 右侧画清晰原图，边缘再羽化。
      val saveLayer = canvas.saveLayer(bounds, null)
      val cleanRect = RectF(width * 0.39f, 0f, width * 1.03f, height * 0.79f)
      // Cover scaling: the larger ratio fills cleanRect and the clip crops the rest. At the
      // defaults cleanRect is 614.4 by 410.8, so a 1920 by 1080 source gets fit = 0.380 and a 730
      // by 411 image cropped left and right.
      val fit = max(cleanRect.width() / source.width, cleanRect.height() / source.height)
      val dw = source.width * fit
      val dh = source.height * fit
      canvas.save()
      canvas.clipRect(cleanRect)
      paint.alpha = 225
      canvas.drawBitmap(
        source,
        null,
        RectF(
          cleanRect.centerX() - dw / 2,
          cleanRect.centerY() - dh / 2,
          cleanRect.centerX() + dw / 2,
          cleanRect.centerY() + dh / 2,
        ),
        paint,
      )
      if (dustAlpha > 0) {
        paint.color = Color.rgb(0x85, 0x82, 0x78)
        paint.alpha = dustAlpha
        canvas.drawRect(cleanRect, paint)
      }
      canvas.restore()
      // 羽化：左沿、上沿与下沿渐隐。
      paint.alpha = 255
      // DST_IN scales the layer's alpha by the gradient: clear left of 38% of the width, kept from
      // 66%. The second pass keeps 15% to 57% of the height and is clear from 83% down.
      paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
      paint.shader = LinearGradient(
        0f, 0f, width.toFloat(), 0f,
        intArrayOf(0x00000000, 0x00000000, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt()),
        floatArrayOf(0f, 0.38f, 0.66f, 1f),
        Shader.TileMode.CLAMP,
      )
      canvas.drawRect(bounds, paint)
      paint.shader = LinearGradient(
        0f, 0f, 0f, height.toFloat(),
        intArrayOf(0x00000000, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0x00000000),
        floatArrayOf(0f, 0.15f, 0.57f, 0.83f),
        Shader.TileMode.CLAMP,
      )
      canvas.drawRect(bounds, paint)
      paint.shader = null
      paint.xfermode = null
      canvas.restoreToCount(saveLayer)
    }

    // 状态色蒙层。
    if (wash != null) {
      paint.shader = LinearGradient(
        0f, 0f, width.toFloat(), height.toFloat(),
        intArrayOf((wash and 0x00FFFFFF) or 0x60000000, (wash and 0x00FFFFFF) or 0x18000000),
        null, Shader.TileMode.CLAMP,
      )
      canvas.drawRect(bounds, paint)
    }
    // 保证文字可读：左深右浅。
    val tint = if (wash == null) 0x152027 else washRgb
    paint.shader = LinearGradient(
      0f, 0f, width.toFloat(), 0f,
      intArrayOf(0xB0000000.toInt() or tint, (tint and 0x00FFFFFF) or 0x40000000),
      null, Shader.TileMode.CLAMP,
    )
    canvas.drawRect(bounds, paint)
    paint.shader = LinearGradient(
      0f, 0f, 0f, height.toFloat(),
      intArrayOf(
        (washRgb and 0x00FFFFFF) or 0x05000000,
        (washRgb and 0x00FFFFFF) or 0x15000000,
        (washRgb and 0x00FFFFFF) or 0xE0000000.toInt(),
      ),
      floatArrayOf(0f, 0.6f, 1f),
      Shader.TileMode.CLAMP,
    )
    canvas.drawRect(bounds, paint)
    paint.shader = null
    return result
  }
}
