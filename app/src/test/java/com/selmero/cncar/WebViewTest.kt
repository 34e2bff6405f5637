package com.selmero.cncar

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
  private val app = App()
  private val manager = app.host.viewManagers.filterIsInstance<CNCWebViewManager>().single()
  private val view = app.host.createView(11, "CNCWebView", mapOf("url" to "https://portal.example/news", "dark" to true)) as WebView
  private val client = shadowOf(view).webViewClient

  private fun request(url: String, main: Boolean = true, gesture: Boolean = false, method: String = "GET") =
    object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = main
      override fun isRedirect() = false
      override fun hasGesture() = gesture
      override fun getMethod() = method
      override fun getRequestHeaders() = emptyMap<String, String>()
    }

  private val error = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "lookup"
  }

  private fun states() = app.host.events.filter { it.name == "topStateChange" && it.viewTag == 11 }
    .map { (it.data as ReadableMap).getString("state") }

  private fun browser(): Intent? = shadowOf(app.activity.application).nextStartedActivity

  @Test
  fun propsLoadAllowedUrlsAndSetTheBackground() {
    assertEquals("https://portal.example/news", shadowOf(view).lastLoadedUrl)
    assertEquals(Color.rgb(24, 32, 29), shadowOf(view).backgroundColor)
    app.host.setProp(manager, view, "url", "https://elsewhere.example/")
    assertEquals("https://portal.example/news", shadowOf(view).lastLoadedUrl)
    app.host.setProp(manager, view, "url", "https://cdn.dbankcloud.cn/page")
    assertEquals("https://cdn.dbankcloud.cn/page", shadowOf(view).lastLoadedUrl)
  }

  @Test
  fun pageStatesReachJavaScriptUntilTheMainFrameFails() {
    assertEquals(
      mapOf("topStateChange" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onStateChange"))),
      manager.getExportedCustomBubblingEventTypeConstants(),
    )
    client.onPageStarted(view, "https://portal.example/news", null)
    client.onPageFinished(view, "https://portal.example/news")
    client.onReceivedError(view, request("https://portal.example/frame", main = false), error)
    assertEquals(listOf("loading", "ready"), states())
    client.onReceivedError(view, request("https://portal.example/news"), error)
    client.onPageStarted(view, "https://portal.example/news", null)
    client.onPageFinished(view, "https://portal.example/news")
    assertEquals(listOf("loading", "ready", "error"), states())
  }

  @Test
  fun blockedNavigationsOpenTheBrowserOrEmitBlocked() {
    assertFalse(client.shouldOverrideUrlLoading(view, request("https://www.portal.example/a")))
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/a", gesture = true)))
    assertEquals(Intent.ACTION_VIEW, browser()!!.action)
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/b")))
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/c", main = false)))
    assertEquals(listOf("blocked"), states())
    assertNull(browser())
  }

  private fun popup(user: Boolean): WebView? {
    val transport = view.WebViewTransport()
    val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
    if (!shadowOf(view).webChromeClient.onCreateWindow(view, false, user, message)) return null
    return transport.webView
  }

  @Test
  fun popupsHandTheirFirstUrlToTheParentOrTheBrowser() {
    assertNull(popup(user = false))
    val allowed = popup(user = true)!!
    shadowOf(allowed).webViewClient.onPageStarted(allowed, "about:blank", null)
    shadowOf(allowed).webViewClient.shouldOverrideUrlLoading(allowed, request("https://mirror-a.example/story"))
    shadowOf(allowed).webViewClient.shouldOverrideUrlLoading(allowed, request("https://other.example/later"))
    assertEquals("https://mirror-a.example/story", shadowOf(view).lastLoadedUrl)
    assertNull(browser())
    val blocked = popup(user = true)!!
    shadowOf(blocked).webViewClient.onPageStarted(blocked, "https://other.example/ad", null)
    assertEquals(Uri.parse("https://other.example/ad"), browser()!!.data)
  }

  @Test
  fun portalRequestsGoThroughTheReaderTransport() {
    assertNull(client.shouldInterceptRequest(view, request("https://mirror-a.example/a.js")))
    assertNull(client.shouldInterceptRequest(view, request("https://portal.example/form", method = "POST")))
    assertEquals(502, client.shouldInterceptRequest(view, request("https://portal.example/unreachable"))!!.statusCode)
  }

  @Test
  fun allowlistRules() {
    assertTrue(manager.allowed("https://portal.example/"))
    assertFalse(manager.allowed("http://portal.example/"))
    assertFalse(manager.allowed("https://user@www.portal.example/"))
    assertTrue(manager.allowed("http://img.mirror-b.example/a.png"))
    assertFalse(manager.allowed("https://xdbankcloud.cn/"))
    assertFalse(manager.allowed("ftp://localhost/"))
    assertFalse(manager.allowed("https://user@localhost/"))
    assertFalse(manager.allowed("not a url"))

    assertTrue(CNCReaderTransport.accepts("https://media.portal.example:443/a.jpg"))
    assertFalse(CNCReaderTransport.accepts("http://portal.example/"))
    assertFalse(CNCReaderTransport.accepts("https://portal.example:8443/"))
    assertFalse(CNCReaderTransport.accepts("https://user:pass@portal.example/"))
    assertFalse(CNCReaderTransport.accepts("https://sub.portal.example/"))
  }
}
