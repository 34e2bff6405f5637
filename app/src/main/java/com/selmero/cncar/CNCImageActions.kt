/*
 * Exposes a React Native module that downloads or reads a photo, fixes its EXIF orientation,
 * renders it either as a branded 1080×1440 card or with a corner watermark, writes a JPEG into the
 * app cache, and then shares it through a chooser or copies it into the gallery. Both bridge
 * methods funnel into processImage, which validates input on the calling thread and then does all
 * decoding, drawing and I/O on a single worker thread. A shared busy flag admits one job at a
 * time, and every path that settles the promise clears it.
 */
package com.selmero.cncar

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CNCImageActions(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    /**
     * Text for the card layout; bridge fields that are missing or null become empty strings, which
     * then draw as blank lines.
     */
    private data class DeliveryCard(
        val title: String,
        val details: String,
        val plate: String,
        val simulation: String,
    )

    /**
     * A single thread, so even a job accepted alongside another would run in order rather than in
     * parallel.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read on the bridge thread and written on the worker or UI thread, hence volatile. It is set
     * before a job is queued and cleared when the promise is settled.
     */
    @Volatile private var busy = false

    override fun getName() = "CNCImageActions"

    override fun invalidate() {
        // A job already queued still runs; the idle thread then ends with the module.
        worker.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun process(url: String, modelId: String, action: String, promise: Promise) {
        processImage(url, modelId, action, null, promise)
    }

    @ReactMethod
    fun shareDreamDelivery(url: String, modelId: String, card: ReadableMap, promise: Promise) {
        processImage(
            url, modelId, "share",
            DeliveryCard(
                title = card.getString("title").orEmpty(),
                details = card.getString("details").orEmpty(),
                plate = card.getString("plate").orEmpty(),
                simulation = card.getString("simulation").orEmpty(),
            ),
            promise,
        )
    }

    /**
     * The photo fills a 1080×892 top band using cover scaling and cropping. Text lines, a divider,
     * a rounded logo and the simulation label sit below it, and every right edge ends at x=1012.
     */
    private fun drawDelivery(photo: Bitmap, card: DeliveryCard): Bitmap {
        val bitmap = Bitmap.createBitmap(1_080, 1_440, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(26, 33, 38))
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // Takes the larger ratio so both sides cover the band. A 4000×3000 photo gives max(0.27,
        // 0.2973)=0.2973, which draws it 1189×892 from x=−54.7. The clip trims the overflow evenly
        // from both sides.
        val scale = maxOf(1_080f / photo.width, 892f / photo.height)
        val photoWidth = photo.width * scale
        val photoHeight = photo.height * scale
        canvas.save()
        canvas.clipRect(0f, 0f, 1_080f, 892f)
        canvas.drawBitmap(
            photo,
            null,
            RectF(
                (1_080f - photoWidth) / 2f,
                (892f - photoHeight) / 2f,
                (1_080f + photoWidth) / 2f,
                (892f + photoHeight) / 2f,
            ),
            paint,
        )
        canvas.restore()

        val soft = Color.rgb(188, 202, 209)
        // Draws one ellipsized line whose layout bottom lands on the given y. When trailing is
        // true, it right-aligns within [x, x+width] using forced LTR, so 416+596 ends at 1012.
        fun line(
            text: String,
            size: Float,
            bottom: Float,
            color: Int,
            x: Float = 68f,
            width: Int = 944,
            trailing: Boolean = false,
        ) {
            paint.color = color
            paint.textSize = size
            // Ellipsizing first keeps an overlong title from wrapping, so setMaxLines(1) never
            // needs to cut visible text.
            val displayText = TextUtils.ellipsize(text, paint, width.toFloat(), TextUtils.TruncateAt.END)
            val layout = StaticLayout.Builder.obtain(displayText, 0, displayText.length, paint, width)
                .setTextDirection(
                    if (trailing) TextDirectionHeuristics.LTR
                    else TextDirectionHeuristics.FIRSTSTRONG_LTR,
                )
                .setAlignment(
                    if (trailing) Layout.Alignment.ALIGN_OPPOSITE
                    else Layout.Alignment.ALIGN_NORMAL,
                )
                .setMaxLines(1)
                .setIncludePad(false)
                .build()
            canvas.save()
            canvas.translate(x, bottom - layout.height)
            layout.draw(canvas)
            canvas.restore()
        }
        line("MY DREAM CAR", 26f, 973f, soft)
        line(card.title, 66f, 1_083f, Color.WHITE)
        line(card.details, 35f, 1_158f, soft)
        line(card.plate, 32f, 1_230f, Color.WHITE)

        paint.color = Color.rgb(69, 81, 88)
        canvas.drawRect(68f, 1_274f, 1_012f, 1_276f, paint)
        // A missing asset makes open throw, which fails the whole job. An undecodable one just
        // skips the logo.
        context.assets.open("DreamCNCWatermark.png").use { stream ->
            BitmapFactory.decodeStream(stream)?.let { watermark ->
                val watermarkRect = RectF(68f, 1_312f, 126f, 1_370f)
                canvas.save()
                val clipPath = Path().apply { addRoundRect(watermarkRect, 13f, 13f, Path.Direction.CW) }
                canvas.clipPath(clipPath)
                canvas.drawBitmap(watermark, null, watermarkRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                canvas.restore()
                watermark.recycle()
            }
        }
        // The brand and the trailing simulation text share a baseline zone. Their x ranges
        // (146–392, 416–1012) do not overlap.
        line("电车画报", 30f, 1_358f, Color.WHITE, x = 146f, width = 246)
        line(card.simulation, 23f, 1_355f, soft, x = 416f, width = 596, trailing = true)
        return bitmap
    }

    /**
     * Keeps the image at full size, with the brand text at the bottom-right and a circular logo at
     * the bottom-left, both inset by the same margin.
     */
    private fun drawPhotoWatermark(image: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The white fill shows through any transparent pixels, since JPEG output has no alpha.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(image, 0f, 0f, null)

        val shortSide = minOf(image.width, image.height).toFloat()
        // Sizes scale with the short side but are clamped. For 3000×4000, 150 clamps to 128, so
        // the text is 89.6, the margin 105 and the logo 268.8 square.
        val textSize = (shortSide * 0.05f).coerceIn(24f, 128f)
        val textWidth = textSize * 0.7f
        val margin = shortSide * 0.035f
        val typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textWidth
            this.typeface = typeface
            setShadowLayer(textWidth * 0.2f, 0f, 1f, Color.BLACK)
        }
        // The localized brand name is used unless the stored locale is exactly "en".
        val brand = if (CNCWidgetStore.locale(context) == "en") "CNCAR" else "电车画报"
        canvas.drawText(brand, image.width - margin - paint.measureText(brand), image.height - margin, paint)

        context.assets.open("CNCWatermark.png").use { stream ->
            BitmapFactory.decodeStream(stream)?.let { mark ->
                val size = textSize * 2.1f
                val destination = RectF(margin, image.height - margin - size, margin + size, image.height - margin)
                val clip = Path().apply { addOval(destination, Path.Direction.CW) }
                canvas.save()
                canvas.clipPath(clip)
                canvas.drawBitmap(mark, null, destination, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                canvas.restore()
                mark.recycle()
            }
        }
        return result
    }

    /**
     * Validation rejects synchronously and leaves busy untouched. Everything after busy=true must
     * end with busy cleared, whether by resolve, reject, or the UI-thread share callback.
     */
    private fun processImage(url: String, modelId: String, action: String, delivery: DeliveryCard?, promise: Promise) {
        if (busy) {
            promise.reject("busy", CNCWidgetStrings.text(context, "图片正在处理中"))
            return
        }
        val localFile = if (url.startsWith("file:")) File(URI(url)) else null
        // Local files are only accepted from inside the app's image cache.
        val isLocal = localFile != null &&
            localFile.canonicalPath.startsWith(File(context.cacheDir, "cncar-image-cache").canonicalPath + File.separator)
        // A file: URL outside the cache has isLocal false and no http prefix, so it is rejected
        // here, as is any action other than save or share.
        if ((!isLocal && !url.startsWith("https://") && !url.startsWith("http://")) ||
            action !in listOf("save", "share")
        ) {
            promise.reject("invalid", CNCWidgetStrings.text(context, "图片地址或操作无效"))
            return
        }
        busy = true
        worker.execute {
        // Any exception thrown in the worker, including the error() calls below, falls through to
        // the outer catch, which clears busy and rejects with the exception's message.
        try {
            val bytes = if (isLocal) {
                localFile!!.readBytes()
            } else {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 20_000
                }
                try {
                    connection.inputStream.use { it.readBytes() }
                } finally {
                    connection.disconnect()
                }
            }
            // The size cap is checked only after the bytes are fully read into memory.
            if (bytes.size > 30 * 1_024 * 1_024) {
                error(CNCWidgetStrings.text(context, "图片体积过大"))
            }
            // A bounds-only pass reads the dimensions without allocating pixels, so inSampleSize
            // can be chosen first.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // Halve the decode size until the longest side fits within 4096 px.
            var sample = 1
            // Integer division with power-of-two steps. A 10000 px side tries 10000, then 5000,
            // then 2500, giving sample 4. If the bounds decode fails, outWidth is −1, so sample
            // stays 1 and the full decode returns null.
            while (maxOf(options.outWidth, options.outHeight) / sample > 4_096) sample *= 2
            val rawBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error(CNCWidgetStrings.text(context, "无法读取这张图片"))
            val orientation = ByteArrayInputStream(bytes).use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            // Transpose and transverse orientations are not handled and leave an identity matrix,
            // so those images are not rotated.
            val matrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                }
            }
            // With an identity matrix this can return rawBitmap itself. The identity check before
            // recycling keeps it from being recycled twice.
            val bitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true)
            val output = if (delivery != null) drawDelivery(bitmap, delivery) else drawPhotoWatermark(bitmap)
            // Earlier outputs are deleted on every run, so the cache holds at most the current
            // job's files with this prefix.
            val directory = File(context.cacheDir, "cncar_images").also {
                it.mkdirs()
                it.listFiles()?.filter { file -> file.name.startsWith("cncar_") }?.forEach { old -> old.delete() }
            }
            // Strips anything outside [A-Za-z0-9_-] and caps the result at 80 characters, so "A
            // B/c!" becomes "ABc". An empty result falls back to "image". The timestamp keeps
            // names distinct between runs.
            val safeModelId = modelId.replace(Regex("[^a-zA-Z0-9_-]"), "").take(80).ifEmpty { "image" }
            val file = File(directory, "cncar_${safeModelId}_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { stream ->
                if (!output.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                    error(CNCWidgetStrings.text(context, "无法生成图片"))
                }
            }
            output.recycle()
            if (bitmap !== rawBitmap) bitmap.recycle()
            rawBitmap.recycle()

            // The share branch settles the promise on the UI thread, so busy is cleared there
            // rather than in the worker.
            if (action == "share") {
                val activity = context.currentActivity ?: error(CNCWidgetStrings.text(context, "分享面板暂不可用"))
                // The authority must match a FileProvider declared with "<package>.files" that
                // covers this cache subfolder, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.runOnUiThread {
                    try {
                        activity.startActivity(Intent.createChooser(intent, CNCWidgetStrings.text(context, "分享车型图片")))
                        promise.resolve(Arguments.createMap().apply { putBoolean("presented", true) })
                    } catch (error: Exception) {
                        promise.reject("share", CNCWidgetStrings.text(context, "分享失败，请稍后重试"), error)
                    } finally {
                        busy = false
                    }
                }
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // On Q and later the row is written under Pictures/CNCAR and stays pending,
                    // hidden from other apps, until the copy completes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/CNCAR",
                        )
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error(CNCWidgetStrings.text(context, "相册暂不可用"))
                try {
                    // A null stream from the resolver is treated the same as a failed write.
                    context.contentResolver.openOutputStream(uri)?.use { stream ->
                        file.inputStream().use { it.copyTo(stream) }
                    } ?: error(CNCWidgetStrings.text(context, "无法写入相册"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        context.contentResolver.update(uri, ContentValues().apply {
                            put(MediaStore.Images.Media.IS_PENDING, 0)
                        }, null, null)
                    }
                    busy = false
                    promise.resolve(Arguments.createMap().apply { putBoolean("completed", true) })
                } catch (error: Exception) {
                    context.contentResolver.delete(uri, null, null)
                    throw error
                }
            }
        } catch (error: Exception) {
            busy = false
            promise.reject("image", error.message ?: CNCWidgetStrings.text(context, "图片处理失败"), error)
        }
        }
    }
}
