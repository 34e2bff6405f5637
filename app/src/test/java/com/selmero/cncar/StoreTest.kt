package com.selmero.cncar

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
  private val app = App()
  private val store = app.module<CNCStore>()
  private val prefs = CNCWidgetStore.prefs(app.activity)
  private val later = System.currentTimeMillis() + 60_000

  private fun status() = app.call { store.status(it) }.map()

  @Test
  fun statusComesFromThePolicyTheCachedPurchaseAndTheGrants() {
    assertEquals(
      mapOf(
        "allFree" to false,
        "paidModels" to false,
        "allModels" to false,
        "purchaseSupported" to false,
        "productId" to CNCStore.PRODUCT,
      ),
      status(),
    )
    prefs.edit().putLong("gift_access_until", later).putLong("review_access_until", later - 120_000).commit()
    assertEquals(true, status()["allModels"])
    // Set by the test alone: the billing stand-in never answers paid.
    prefs.edit().remove("gift_access_until").putBoolean("purchase_all_models", true).commit()
    assertEquals(listOf(true, true), status().let { listOf(it["paidModels"], it["allModels"]) })
  }

  @Test
  fun anotherReviewAccountClearsTheGrantsThatTheClosedStoreCannotGive() {
    app.call { store.setReviewAccount("u1", it) }
    prefs.edit().putLong("review_access_until", later).putLong("gift_access_until", later).commit()
    assertTrue(DreamStoreAccess.reviewActive(app.activity) && DreamStoreAccess.giftActive(app.activity))
    app.call { store.setReviewAccount("u2", it) }
    assertFalse(DreamStoreAccess.reviewActive(app.activity) || DreamStoreAccess.giftActive(app.activity))
    assertEquals(false, app.call { store.applyReviewAccess("u2", later.toDouble(), it) }.value)
    assertEquals(false, app.call { store.applyGiftAccess("u2", later.toDouble(), it) }.value)
    assertFalse(DreamStoreAccess.reviewActive(app.activity) || DreamStoreAccess.giftActive(app.activity))
  }

  @Test
  fun closedStoreOffersNothingAndRestoresNothing() {
    assertNull(app.call { store.offer(it) }.value)
    assertEquals("E_STORE", app.call { store.purchase(it) }.code)
    assertEquals(0, (app.call { store.restore(it) }.value as ReadableArray).size())
    assertEquals(0, (app.call { store.receipts(it) }.value as ReadableArray).size())
  }

  @Test
  fun rejectAndFinishAPurchase() {
    prefs.edit().putBoolean("purchase_all_models", true).commit()
    assertEquals(true, app.call { store.rejectPurchase("order-1", it) }.value)
    assertEquals(setOf("order-1"), prefs.getStringSet("purchase_denied_ids", null))
    assertFalse(prefs.getBoolean("purchase_all_models", true))
    app.call { app.module<CNCWidgets>().configureDreamLocale("ar", it) }
    val finished = app.call { store.finish("order-1", it) }
    assertEquals("E_STORE", finished.code)
    assertEquals("المتجر غير متاح. يرجى المحاولة لاحقًا.", finished.message)
    assertEquals(emptySet<String>(), prefs.getStringSet("purchase_denied_ids", null))
  }

  @Test
  fun billingUpdatesReachJavaScript() {
    store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), emptyList())
    idleUntil { app.host.events.any { it.name == "CNCStoreChanged" && it.viewTag == -1 } }
  }
}
