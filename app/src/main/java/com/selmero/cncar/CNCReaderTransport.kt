/*
 * Serves GET requests for three fixed HTTPS hosts by fetching them natively instead of letting the
 * WebView load them. intercept filters by method and by accepts, then fetch follows up to five
 * redirects by hand and re-checks every hop with accepts. The final connection's stream is wrapped
 * in a WebResourceResponse. Any exception, including a redirect to another host, becomes an empty
 * 502 response.
 */
package com.selmero.cncar

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

object CNCReaderTransport {
  private val hosts = setOf("portal.example", "www.portal.example", "media.portal.example")
  private val removedHeaders = setOf(
    "connection",
    "transfer-encoding",
    "content-length",
    "content-encoding",
    "set-cookie",
  )

  internal fun accepts(address: String): Boolean {
    return try {
      val parsed = URL(address)
      parsed.protocol == "https" &&
        parsed.host.lowercase(Locale.ROOT) in hosts &&
        parsed.userInfo == null &&
        (parsed.port == -1 || parsed.port == 443)
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Returning null lets the WebView load the request itself, so non-GET requests and other hosts
   * are left alone.
   */
  fun intercept(request: WebResourceRequest): WebResourceResponse? {
    if (request.method != "GET" || !accepts(request.url.toString())) return null
    return fetch(request.url.toString())
  }

  private fun fetch(address: String): WebResourceResponse {
    var connection: HttpsURLConnection? = null
    return try {
      var current = URL(address)
      // Each pass either returns a response, throws, or moves current to the redirect target; a
      // sixth hop is never tried and control falls to the error below.
      repeat(5) {
        if (!accepts(current.toString())) error("Reader redirect left trusted HTTPS origin")
        val active = (current.openConnection() as HttpsURLConnection).apply {
          connectTimeout = 15_000
          readTimeout = 15_000
          instanceFollowRedirects = false
          setRequestProperty("Accept-Encoding", "identity")
        }
        connection = active
        val status = active.responseCode
        if (status in setOf(301, 302, 303, 307, 308)) {
          // Location is resolved against current, so relative redirects work, and the spent
          // connection is closed before the next hop.
          current = URL(current, active.getHeaderField("Location") ?: error("Missing redirect target"))
          active.disconnect()
          return@repeat
        }
        // 1xx and unlisted 3xx codes take the 502 fallback.
        if (status !in 200..299 && status !in 400..599) error("Unsupported reader response")
        val type = active.contentType.orEmpty()
        // For "text/html; charset=\"utf-8\"" this yields mime text/html, and the regex gives
        // charset utf-8; with no charset parameter it stays null.
        val mime = type.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        val charset = Regex("charset=\"?([^;\"\\s]+)", RegexOption.IGNORE_CASE)
          .find(type)
          ?.groupValues
          ?.get(1)
        val headers = active.headerFields
          .filterKeys { it != null && it.lowercase(Locale.ROOT) !in removedHeaders }
          .mapValues { it.value.joinToString(", ") }
        // Disconnecting in close keeps the connection open until the WebView has finished reading
        // the body.
        val body = object : FilterInputStream(
          (if (status >= 400) active.errorStream else active.inputStream) ?: ByteArrayInputStream(ByteArray(0)),
        ) {
          override fun close() {
            try {
              super.close()
            } finally {
              active.disconnect()
            }
          }
        }
        return WebResourceResponse(
          mime,
          charset,
          status,
          active.responseMessage?.takeIf { it.isNotBlank() } ?: "Response",
          headers,
          body,
        )
      }
      error("Too many reader redirects")
    } catch (_: Exception) {
      // connection refers to the last opened hop, if any.
      connection?.disconnect()
      WebResourceResponse(
        "text/plain",
        "UTF-8",
        502,
        "Reader unavailable",
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
      )
    }
  }
}
