/*
 * Keeps downloaded images as files named after the hash of their URL, in an injected directory or
 * an app cache subfolder. lookup answers from disk only. get downloads on a pool of four threads
 * into a temporary file, renames it into place, and then evicts the oldest files until the total
 * is no more than 200 MiB. One lock serialises all file checks, renames and deletes. A generation
 * counter lets clear cancel downloads that started before it. readText returns the SVG text of a
 * cached file by its file URI.
 */
package com.selmero.cncar

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

class CNCImageCache(
  private val context: ReactApplicationContext,
  private val cacheDirectory: File? = null,
) : ReactContextBaseJavaModule(context) {
  /**
   * Only get and readText run on this pool; lookup, remove, size and clear run on the calling
   * thread while holding the lock.
   */
  private val executor = Executors.newFixedThreadPool(4)
  private val lock = Any()
  /**
   * Only clear increments this; get compares it before storing a file, so a download that spans a
   * clear is thrown away.
   */
  private var generation = 0

  private val directory: File
    get() = cacheDirectory ?: File(context.cacheDir, "cncar-image-cache")

  override fun getName(): String = "CNCImageCache"

  // Cache file name: hex SHA-256 of the URL.
  private fun key(url: String): String =
    MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
      .joinToString("") { "%02x".format(it) }

  @ReactMethod
  fun lookup(url: String, promise: Promise) {
    synchronized(lock) {
      val file = File(directory, key(url))
      // An empty file counts as a miss, the same as a missing one.
      if (!file.exists() || file.length() <= 0L) {
        promise.resolve(null)
        return
      }
      // Updating the modified time is how a hit becomes recent for eviction, which sorts by that
      // time.
      file.setLastModified(System.currentTimeMillis())
      promise.resolve(file.toURI().toString())
    }
  }

  @ReactMethod
  fun readText(uri: String, promise: Promise) {
    executor.execute {
      try {
        // Only file: URIs are accepted; canonicalFile resolves ".." and symbolic links before the
        // directory check below.
        val file = File(URI(uri).takeIf { it.scheme == "file" } ?: throw IllegalArgumentException("Invalid cached file")).canonicalFile
        // The trailing separator stops a sibling folder whose name only begins with the cache
        // folder's name from matching.
        require(file.path.startsWith(directory.canonicalPath + File.separator)) { "Invalid cached text" }
        val length = file.length()
        // The file must hold 1 to 2,097,152 bytes; an empty file or a larger one is rejected
        // before it is read.
        require(length in 1..(2 * 1024 * 1024)) { "Invalid cached text" }
        val value = file.readText(Charsets.UTF_8)
        // Case-insensitive, so "<SVG" also passes; the tag may appear anywhere in the text.
        require(value.contains("<svg", true)) { "Not an SVG" }
        promise.resolve(value)
      } catch (error: Exception) {
        promise.reject("image_cache", error.message, error)
      }
    }
  }

  @ReactMethod
  fun remove(url: String, promise: Promise) = synchronized(lock) {
    val file = File(directory, key(url))
    // A file that does not exist still resolves true.
    if (file.exists() && !file.delete()) promise.reject("image_cache", "Cannot remove image")
    else promise.resolve(true)
  }

  @ReactMethod
  fun get(url: String, promise: Promise) {
    // Captured before queueing, so a clear called after this point makes the task reject with
    // "Cache cleared".
    val current = synchronized(lock) { generation }
    executor.execute {
      var connection: HttpURLConnection? = null
      var temporary: File? = null
      try {
        require(url.startsWith("https://") || url.startsWith("http://")) { "Invalid image URL" }
        val output = File(directory, key(url))
        synchronized(lock) {
          if (output.exists() && output.length() > 0L) {
            output.setLastModified(System.currentTimeMillis())
            promise.resolve(output.toURI().toString())
            // Leaves the task early; finally still runs, with both connection and temporary still
            // null.
            return@execute
          }
          directory.mkdirs()
        }
        connection = (URL(url).openConnection() as HttpURLConnection).apply {
          connectTimeout = 10_000
          readTimeout = 20_000
        }
        // Reading responseCode sends the request.
        require(connection.responseCode in 200..299) { "Image request failed" }
        val type = connection.contentType ?: ""
        // A missing Content-Type becomes "" and fails this check.
        require(type.startsWith("image/") || type.startsWith("application/octet-stream")) { "Not an image" }
        // Created in the cache folder with a ".tmp" suffix, so the rename stays in one folder, and
        // size and eviction skip the file while it is written.
        temporary = File.createTempFile("download-", ".tmp", directory)
        var total = 0L
        connection.inputStream.use { input -> temporary.outputStream().use { out ->
          val buffer = ByteArray(8192)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The check runs before the write, so the download stops at the first chunk that takes
            // the total past 31,457,280 bytes.
            require(total <= 30 * 1024 * 1024) { "Image is too large" }
            out.write(buffer, 0, read)
          }
        }}
        require(total > 0) { "Empty image" }
        synchronized(lock) {
          if (generation != current) throw IllegalStateException("Cache cleared")
          // After a successful rename the temporary path no longer exists, so the delete in
          // finally does nothing.
          if (!temporary.renameTo(output)) throw IllegalStateException("Cannot store image")
          // Evict least recently used entries until the cache fits its size limit.
          val files = directory.listFiles()?.filter { !it.name.endsWith(".tmp") }?.sortedBy { it.lastModified() }.orEmpty()
          // The total includes the new file, which is never deleted even when it is the oldest.
          var used = files.sumOf { it.length() }
          for (file in files) {
            // For example, with 210 MB in use, deleting an oldest 15 MB file brings the total to
            // 195 MB, which is within 209,715,200 bytes, so the loop stops.
            if (used <= 200 * 1024 * 1024) break
            if (file != output) { used -= file.length(); file.delete() }
          }
          promise.resolve(output.toURI().toString())
        }
      } catch (error: Exception) {
        promise.reject("image_cache", error.message, error)
      } finally {
        connection?.disconnect()
        temporary?.delete()
      }
    }
  }

  @ReactMethod
  fun size(promise: Promise) = synchronized(lock) {
    // Temporary files from downloads in progress are not counted; the total is sent as a Double.
    promise.resolve(directory.listFiles()?.filter { !it.name.endsWith(".tmp") }?.sumOf { it.length() }?.toDouble() ?: 0.0)
  }

  @ReactMethod
  fun clear(promise: Promise) {
    synchronized(lock) {
      // Incremented before deleting, so any download still running fails its generation check
      // instead of storing its file.
      generation += 1
      // Temporary files of running downloads are deleted too; a failed delete counts as an error
      // only if the file still exists, and return skips the resolve.
      directory.listFiles()?.forEach { if (!it.delete() && it.exists()) return promise.reject("image_cache", "Cache could not be cleared") }
      promise.resolve(true)
    }
  }
}
