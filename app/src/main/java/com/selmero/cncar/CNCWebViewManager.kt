/*
 * React Native view manager for CNCWebView that keeps WebViews on a host allowlist. Allowed URLs
 * load inline. A blocked main-frame navigation opens the external browser when it is
 * user-initiated; otherwise it emits blocked. Requests to the portal hosts are routed through
 * CNCReaderTransport. Page progress reaches JS as onStateChange with loading, ready, error or
 * blocked. After a main-frame failure, later loading and ready events from that view are
 * suppressed.
 */
package com.selmero.cncar

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.Locale

class CNCWebViewManager : SimpleViewManager<WebView>() {
  /** Popups that have not yet handed on a URL, with their parent, which destroys them when dropped. */
  private val popups = mutableMapOf<WebView, WebView>()

  override fun getName() = "CNCWebView"

  /**
   * Portal hosts must use https; the other hosts also allow http and match exactly or as a
   * subdomain, so cdn.dbankcloud.cn passes while xdbankcloud.cn fails because the suffix needs a
   * leading dot.
   */
  internal fun allowed(url: String): Boolean {
    val parsed = Uri.parse(url)
    val host = parsed.host?.lowercase(Locale.ROOT) ?: return false
    if (host == "portal.example" || host == "www.portal.example") return parsed.scheme == "https" && parsed.userInfo == null
    return parsed.scheme in listOf("http", "https") &&
      parsed.userInfo == null &&
      listOf("mirror-a.example", "mirror-b.example", "dbankcloud.cn", "localhost", "127.0.0.1").any { host == it || host.endsWith(".$it") }
  }

  /**
   * Checks only the scheme, a non-blank host and the absence of user info; decides whether an
   * address may be handed to an external browser.
   */
  private fun browserUrl(address: String): Boolean {
    val parsed = Uri.parse(address)
    return parsed.scheme in listOf("http", "https") &&
      !parsed.host.isNullOrBlank() &&
      parsed.userInfo == null
  }

  @ReactProp(name = "url")
  fun setUrl(view: WebView, url: String?) {
    // Null or disallowed URLs are ignored and the current page stays.
    if (url != null && allowed(url)) {
      view.loadUrl(url)
    }
  }

  @ReactProp(name = "dark")
  fun setDark(view: WebView, dark: Boolean) {
    view.setBackgroundColor(
      if (dark) Color.rgb(24, 32, 29) else Color.rgb(246, 245, 241),
    )
  }

  override fun createViewInstance(context: ThemedReactContext): WebView {
    val view = WebView(context)
    view.setBackgroundColor(context.getColor(R.color.launch_background))
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      cacheMode = WebSettings.LOAD_DEFAULT
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // Required for onCreateWindow to be called for window.open and target=_blank links.
      setSupportMultipleWindows(true)
    }
    view.webChromeClient = object : WebChromeClient() {
      override fun onCreateWindow(
        parent: WebView,
        dialog: Boolean,
        user: Boolean,
        message: Message,
      ): Boolean {
        // Popups not triggered by a user gesture are refused.
        if (!user) return false
        // The popup is never displayed; it only captures the first real URL the new window tries
        // to load, then hands it to the parent or the browser.
        val popup = WebView(context)
        popups[popup] = parent
        var handled = false
        fun navigate(address: String) {
          // handled makes only the first URL count, and about:blank is skipped because new windows
          // may start there before their real target.
          if (handled || address == "about:blank") return
          handled = true
          popups.remove(popup)
          if (allowed(address)) parent.loadUrl(address)
          else openBrowser(context, view, address)
          popup.stopLoading()
          // Destroy is posted so it runs after the current popup callback returns.
          popup.post { popup.destroy() }
        }
        popup.webViewClient = object : WebViewClient() {
          override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
          ): Boolean {
            navigate(request.url.toString())
            return true
          }

          override fun onPageStarted(
            view: WebView,
            address: String,
            icon: Bitmap?,
          ) {
            navigate(address)
          }
        }
        (message.obj as WebView.WebViewTransport).webView = popup
        message.sendToTarget()
        return true
      }
    }
    view.webViewClient = object : WebViewClient() {
      // failed is never reset, so the suppression lasts for the life of this view.
      private var failed = false

      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
      ): WebResourceResponse? = CNCReaderTransport.intercept(request)

      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
      ): Boolean {
        // Returning true cancels the load, so blocked subframe navigations are dropped without an
        // event.
        val blocked = !allowed(request.url.toString())
        if (blocked && request.isForMainFrame) {
          if (request.hasGesture() && browserUrl(request.url.toString())) {
            openBrowser(context, view, request.url.toString())
          } else {
            emit(context, view, "blocked")
          }
        }
        return blocked
      }

      override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
        if (!failed) emit(context, view, "loading")
      }

      override fun onPageFinished(view: WebView, url: String) {
        if (!failed) emit(context, view, "ready")
      }

      override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
      ) {
        // Subresource and iframe failures do not mark the page as failed.
        if (!request.isForMainFrame) return
        Log.w("CNCWeb", "Main-frame load failed: code=${error.errorCode}, host=${request.url.host}")
        failed = true
        emit(context, view, "error")
      }

      override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
      ) {
        // Only main-frame responses with status 400 or above count as errors.
        if (!request.isForMainFrame || response.statusCode < 400) return
        Log.w("CNCWeb", "Main-frame HTTP failure: status=${response.statusCode}, host=${request.url.host}")
        failed = true
        emit(context, view, "error")
      }
    }
    return view
  }

  private fun emit(context: ThemedReactContext, view: WebView, state: String) {
    // When no dispatcher is found for the view's tag, the event is dropped.
    UIManagerHelper.getEventDispatcherForReactTag(context, view.id)?.dispatchEvent(
      WebStateEvent(UIManagerHelper.getSurfaceId(view), view.id, state),
    )
  }

  /**
   * Emits blocked when the address is not a browser URL or startActivity throws, for example when
   * no activity can handle it.
   */
  private fun openBrowser(context: ThemedReactContext, view: WebView, address: String) {
    if (!browserUrl(address)) {
      emit(context, view, "blocked")
      return
    }
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(address))
          .addCategory(Intent.CATEGORY_BROWSABLE)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    } catch (_: Exception) {
      emit(context, view, "blocked")
    }
  }

  /**
   * Registers the bubbling event so JS receives topStateChange as the onStateChange prop.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> =
    mapOf(
      "topStateChange" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onStateChange")),
    )

  /**
   * Loading is stopped before destroy so the view is torn down with no load in progress. Popups
   * still waiting for a URL go with it.
   */
  override fun onDropViewInstance(view: WebView) {
    popups.filterValues { it === view }.keys.forEach { popups.remove(it); it.destroy() }
    view.stopLoading()
    view.destroy()
    super.onDropViewInstance(view)
  }
}
