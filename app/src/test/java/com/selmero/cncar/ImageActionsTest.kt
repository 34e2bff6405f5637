package com.selmero.cncar

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageActionsTest {
  private val server = MockWebServer().apply { start() }
  private val app = App()
  private val actions = app.module<CNCImageActions>()
  private val cache = app.module<CNCImageCache>()

  @After
  fun stop() = server.shutdown()

  /** A 200x100 red JPEG whose EXIF says to turn it 90 degrees. */
  private fun rotatedJpeg(): ByteArray {
    val file = File.createTempFile("photo", ".jpg")
    file.outputStream().use {
      Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        .compress(Bitmap.CompressFormat.JPEG, 95, it)
    }
    ExifInterface(file.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    return file.readBytes()
  }

  private fun image(bytes: ByteArray, type: String = "image/jpeg") =
    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

  private fun output(): File = File(app.activity.cacheDir, "cncar_images").listFiles()!!.single()

  @Test
  fun saveWritesAnUprightWatermarkedPhotoIntoTheGallery() {
    server.enqueue(image(rotatedJpeg()))
    val saved = app.call { actions.process(server.url("/photo.jpg").toString(), "A B/c!", "save", it) }
    assertEquals(mapOf("completed" to true), saved.map())

    val file = output()
    assertTrue(file.name.startsWith("cncar_ABc_"))
    val bitmap = BitmapFactory.decodeFile(file.path)
    assertEquals(100, bitmap.width)
    assertEquals(200, bitmap.height)
    // The brand logo is drawn in its corner, the photo elsewhere.
    val logo = bitmap.getPixel(28, 171)
    assertTrue(Color.green(logo) > 100 && Color.red(logo) < 80)
    val photo = bitmap.getPixel(50, 50)
    assertTrue(Color.red(photo) > 200 && Color.green(photo) < 60)

    val insert = shadowOf(app.activity.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
    assertEquals(file.name, insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    assertEquals("Pictures/CNCAR", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
  }

  @Test
  fun shareStartsAChooserWithACachedPhotoAndADeliveryCard() {
    server.enqueue(image(rotatedJpeg()))
    val cached = app.call { cache.get(server.url("/cached.jpg").toString(), it) }.value as String
    val shared = app.call { actions.process(cached, "m1", "share", it) }
    assertEquals(mapOf("presented" to true), shared.map())
    val stream = sharedStream()
    assertEquals("content", stream.scheme)
    assertEquals("com.selmero.cncar.files", stream.authority)

    server.enqueue(image(rotatedJpeg()))
    val card = Arguments.createMap().apply {
      putString("title", "Dream Car")
      putString("details", "Long range")
      putString("plate", "CNC 001")
      putString("simulation", "Simulation only")
    }
    assertEquals(true, app.call { actions.shareDreamDelivery(server.url("/card.jpg").toString(), "m1", card, it) }.map()["presented"])
    sharedStream()
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(output().path, options)
    assertEquals(1080, options.outWidth)
    assertEquals(1440, options.outHeight)
  }

  private fun sharedStream(): Uri {
    val chooser = shadowOf(app.activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    @Suppress("DEPRECATION")
    return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
  }

  @Test
  fun badRequestsAreRejectedWithTheLocalisedMessage() {
    val widgets = app.module<CNCWidgets>()
    app.call { widgets.configureContent("en", "CN", it) }
    val print = app.call { actions.process(server.url("/a.jpg").toString(), "m1", "print", it) }
    assertEquals("invalid", print.code)
    assertEquals("Invalid image address or action", print.message)
    app.call { widgets.configureContent("zh-Hans", "CN", it) }
    assertEquals("图片地址或操作无效", app.call { actions.process(server.url("/a.jpg").toString(), "m1", "print", it) }.message)
    app.call { widgets.configureDreamLocale("ar", it) }
    assertEquals("عنوان الصورة أو الإجراء غير صالح", app.call { actions.process(server.url("/a.jpg").toString(), "m1", "print", it) }.message)

    val outside = File(app.activity.filesDir, "photo.jpg").apply { writeBytes(rotatedJpeg()) }
    assertEquals("invalid", app.call { actions.process(Uri.fromFile(outside).toString(), "m1", "save", it) }.code)

    server.enqueue(image(rotatedJpeg()).setBodyDelay(1, TimeUnit.SECONDS))
    val first = TestPromise().also { actions.process(server.url("/slow.jpg").toString(), "m1", "save", it) }
    assertEquals("busy", app.call { actions.process(server.url("/b.jpg").toString(), "m1", "save", it) }.code)
    first.await()

    server.enqueue(image("not an image".toByteArray()))
    val broken = app.call { actions.process(server.url("/c.jpg").toString(), "m1", "save", it) }
    assertEquals("image", broken.code)
    assertEquals("تعذرت قراءة هذه الصورة", broken.message)
  }

  @Test
  fun imageCacheDownloadsLooksUpRemovesAndClears() {
    val png = ByteArrayOutputStream().also {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val url = server.url("/car.png").toString()
    assertEquals(null, app.call { cache.lookup(url, it) }.value)
    server.enqueue(image(png, "image/png"))
    val stored = app.call { cache.get(url, it) }.value as String
    assertEquals(stored, app.call { cache.lookup(url, it) }.value)
    assertEquals(stored, app.call { cache.get(url, it) }.value)
    assertEquals(1, server.requestCount)
    assertEquals(png.size.toDouble(), app.call { cache.size(it) }.value)
    assertEquals(true, app.call { cache.remove(url, it) }.value)
    assertEquals(null, app.call { cache.lookup(url, it) }.value)

    server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html/>"))
    assertEquals("Not an image", app.call { cache.get(server.url("/page").toString(), it) }.message)

    server.enqueue(image(png, "image/png").setBodyDelay(1, TimeUnit.SECONDS))
    val spanning = TestPromise().also { cache.get(server.url("/slow.png").toString(), it) }
    assertEquals(true, app.call { cache.clear(it) }.value)
    assertEquals("Cache cleared", spanning.await().message)
    assertEquals(0.0, app.call { cache.size(it) }.value)
  }

  @Test
  fun imageCacheReadsOnlyCachedSvgText() {
    server.enqueue(image("<svg xmlns=\"http://www.w3.org/2000/svg\"/>".toByteArray(), "image/svg+xml"))
    server.enqueue(image("plain text".toByteArray(), "application/octet-stream"))
    val svg = app.call { cache.get(server.url("/logo.svg").toString(), it) }.value as String
    val text = app.call { cache.get(server.url("/notes.bin").toString(), it) }.value as String
    assertEquals("<svg xmlns=\"http://www.w3.org/2000/svg\"/>", app.call { cache.readText(svg, it) }.value)
    assertEquals("Not an SVG", app.call { cache.readText(text, it) }.message)
    val outside = File(app.activity.filesDir, "logo.svg").apply { writeText("<svg/>") }
    assertEquals("Invalid cached text", app.call { cache.readText(Uri.fromFile(outside).toString(), it) }.message)
  }

  @Test
  fun imageCacheEvictsTheOldestFilesPastItsSize() {
    val directory = File(app.activity.cacheDir, "cncar-image-cache").apply { mkdirs() }
    fun sparse(name: String, mebibytes: Long, age: Long) = File(directory, name).apply {
      java.io.RandomAccessFile(this, "rw").use { it.setLength(mebibytes * 1024 * 1024) }
      setLastModified(System.currentTimeMillis() - age)
    }
    val oldest = sparse("oldest", 120, 60_000)
    val older = sparse("older", 100, 30_000)
    server.enqueue(image(rotatedJpeg()))
    app.call { cache.get(server.url("/new.jpg").toString(), it) }
    assertTrue(!oldest.exists() && older.exists())
  }
}
