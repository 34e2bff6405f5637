package com.selmero.cncar

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A promise as JavaScript holds it: settled once, read after the main looper has run. */
class TestPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled = true
  }

  fun await(): TestPromise = apply { idleUntil { settled } }

  @Suppress("UNCHECKED_CAST")
  fun map(): Map<String, Any?> {
    await()
    check(code == null) { "Rejected $code: $message" }
    return (value as ReadableMap).toHashMap()
  }
}

/** Runs the main looper, and waits for background work, until the condition holds. */
fun idleUntil(seconds: Int = 20, condition: () -> Boolean) {
  val end = System.nanoTime() + seconds * 1_000_000_000L
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    check(System.nanoTime() < end) { "Timed out" }
    Thread.sleep(10)
  }
}

/** Android starts the app and its MainActivity; the host is the one that the activity started. */
class App {
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity get() = controller.get()
  val host: ReactHost = (RuntimeEnvironment.getApplication() as MainApplication).reactHost

  inline fun <reified T> module(): T = host.modules.filterIsInstance<T>().single()

  fun call(block: (TestPromise) -> Unit): TestPromise = TestPromise().also(block).await()
}

/** A local HTTPS server answering each path through the given routes. */
fun httpsServer(routes: (RecordedRequest) -> MockResponse): MockWebServer {
  val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
  val server = MockWebServer()
  server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
  server.dispatcher = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest) = routes(request)
  }
  server.start(InetAddress.getByName("localhost"), 0)
  val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
  HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
  return server
}

fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

/** Waits for the widgets' background refreshes, so that none outlives its server. */
fun awaitRefreshes() = idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("cncar-") && it.isAlive } }
