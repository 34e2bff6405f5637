/*
 * Bridges Google Play Billing to React Native and keeps a local record of what is unlocked, which
 * the home-screen widgets read. Each JavaScript call posts its work to the main looper, so the
 * connection queue, the pending purchase promise and the cached product are only touched on that
 * thread. Store calls go through connect, which queues callbacks until the billing client is
 * ready. purchases then queries owned items and saves the unlocked flag before the widgets
 * refresh. A purchase needs offer to have cached the product details first, and onPurchasesUpdated
 * settles its promise later.
 */
package com.selmero.cncar

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Registered with the billing client as its purchase listener, so completed or cancelled billing
 * flows come back through onPurchasesUpdated.
 */
class CNCStore(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), PurchasesUpdatedListener {
    companion object {
        /**
         * The single one-time product this module sells; purchase results are filtered by this id.
         */
        const val PRODUCT = "dream_car_all_models"
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Success and failure callbacks from connect calls made while a connection attempt is in
     * progress; the attempt's result or its timeout drains them all at once.
     */
    private val waiting = mutableListOf<Pair<() -> Unit, (String) -> Unit>>()
    /**
     * True from the moment startConnection is issued until setup finishes or the timeout fires, so
     * overlapping connect calls share one attempt.
     */
    private var connecting = false
    /**
     * Holds the promise of the one billing flow in progress; a second purchase is rejected while
     * it is set.
     */
    private var pendingPurchase: Promise? = null
    /**
     * Set by offer and read by purchase, so purchase fails until a successful offer call has
     * cached the details.
     */
    private var product: ProductDetails? = null
    /**
     * Store queries, purchases, restore and review or gift grants run only when this is true;
     * otherwise those methods resolve with false, null or an empty array.
     */
    private val global = false
    /**
     * Pending one-time purchases are enabled, so a purchase can report a pending state that proof
     * passes on to JavaScript.
     */
    private val client = BillingClient
        .newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    override fun getName() = "CNCStore"

    /**
     * Exposed to JavaScript as a fixed constant when the module loads.
     */
    override fun getConstants(): Map<String, Any> =
        mutableMapOf("distributionChannel" to "mainland")

    /**
     * Every failure path rejects or fails with this one shared message rather than with billing
     * response codes.
     */
    private fun message(): String = CNCWidgetStrings.text(
        context,
        "商店暂不可用，请稍后重试。",
    )

    private fun emit() {
        // Skips the event when no React instance is running, because getJSModule needs a live
        // instance.
        if (!context.hasActiveReactInstance()) return
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("CNCStoreChanged", null)
    }

    /**
     * Records the unlocked flag and the time of the check. commit writes the data before the
     * widget loop below redraws each widget from it.
     */
    private fun cache(active: Boolean) {
        CNCWidgetStore.prefs(context).edit()
            .putBoolean("purchase_all_models", active)
            .putLong("purchase_checked_at", System.currentTimeMillis())
            .commit()
        for (id in CNCDreamWidget.ids(context)) {
            CNCDreamWidget.update(context, id)
        }
    }

    /**
     * Builds the status map from preferences, so it reflects whatever the latest cache call
     * stored. allModels is true if any one of paid, review or gift access holds.
     */
    private fun statusValue(allFree: Boolean): WritableMap = Arguments.createMap().apply {
        val paidModels = CNCWidgetStore.prefs(context).getBoolean("purchase_all_models", false)
        putBoolean("allFree", allFree)
        putBoolean("paidModels", paidModels)
        putBoolean(
            "allModels",
            paidModels ||
                DreamStoreAccess.reviewActive(context) ||
                DreamStoreAccess.giftActive(context),
        )
        // Purchasing is offered only when the store is enabled and the check has not already made
        // everything free.
        putBoolean("purchaseSupported", global && !allFree)
        putString("productId", PRODUCT)
    }

    @ReactMethod
    fun setReviewAccount(userId: String, promise: Promise) {
        main.post {
            val preferences = CNCWidgetStore.prefs(context)
            // Changing the user, or passing a blank id, clears both the review and the gift
            // expiry, so grants never carry over to another account.
            if (preferences.getString("review_user_id", "") != userId || userId.isBlank()) {
                preferences.edit()
                    .putString("review_user_id", userId)
                    .remove("review_access_until")
                    .remove("gift_access_until")
                    .commit()
                for (id in CNCDreamWidget.ids(context)) {
                    CNCDreamWidget.update(context, id)
                }
            }
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun applyReviewAccess(userId: String, expiresAt: Double, promise: Promise) {
        main.post {
            val preferences = CNCWidgetStore.prefs(context)
            // The user id must match the one stored by setReviewAccount, so that call has to come
            // first.
            if (!global || userId.isBlank() || preferences.getString("review_user_id", "") != userId) {
                promise.resolve(false)
                return@post
            }
            val now = System.currentTimeMillis()
            // Access is granted for at most one hour from now.
            val until = if (!expiresAt.isFinite() || expiresAt <= now) {
                0L
            } else {
                // Example: with now = 1,000,000 and expiresAt = 9,000,000, the cap 1,000,000 +
                // 3,600,000 gives 4,600,000.
                minOf(expiresAt.toLong(), now + (60 * 60 * 1_000))
            }
            preferences.edit().putLong("review_access_until", until).commit()
            for (id in CNCDreamWidget.ids(context)) {
                CNCDreamWidget.update(context, id)
            }
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun applyGiftAccess(userId: String, expiresAt: Double, promise: Promise) {
        main.post {
            val preferences = CNCWidgetStore.prefs(context)
            if (!global || userId.isBlank() || preferences.getString("review_user_id", "") != userId) {
                promise.resolve(false)
                return@post
            }
            val now = System.currentTimeMillis()
            // An expiry that is not finite or is already past stores 0, which reads as no access.
            val until = if (!expiresAt.isFinite() || expiresAt <= now) {
                0L
            } else {
                minOf(expiresAt.toLong(), now + (60 * 60 * 1_000))
            }
            // The write and the widget redraw are skipped when the stored expiry already equals
            // the new one.
            if (preferences.getLong("gift_access_until", 0L) != until) {
                preferences.edit().putLong("gift_access_until", until).commit()
                for (id in CNCDreamWidget.ids(context)) {
                    CNCDreamWidget.update(context, id)
                }
            }
            promise.resolve(true)
        }
    }

    /**
     * Runs success at once if the client is ready. Otherwise it queues the pair and starts at most
     * one connection attempt. A 15-second timeout fails every queued caller with message if setup
     * has not finished by then.
     */
    private fun connect(success: () -> Unit, failure: (String) -> Unit) {
        if (client.isReady) {
            success()
            return
        }
        waiting.add(success to failure)
        if (connecting) return
        connecting = true
        val timeout = Runnable {
            // Does nothing once setup has already finished and cleared connecting.
            if (!connecting) return@Runnable
            connecting = false
            // The queue is copied and cleared before the callbacks run, so callbacks that call
            // connect again add to a fresh queue.
            val work = waiting.toList()
            waiting.clear()
            work.forEach { it.second(message()) }
        }
        main.postDelayed(timeout, 15_000)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                main.post {
                    // Cancels the timeout so callers are not failed a second time.
                    main.removeCallbacks(timeout)
                    connecting = false
                    val work = waiting.toList()
                    waiting.clear()
                    work.forEach {
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            it.first()
                        } else {
                            it.second(message())
                        }
                    }
                }
            }

            // Reconnection is left to the client's automatic service reconnection; a later connect
            // call checks isReady again.
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    /**
     * Queries in-app purchases and always refreshes the cached unlocked flag before passing on
     * every entry for this product, including pending ones.
     */
    private fun purchases(success: (List<Purchase>) -> Unit, failure: (String) -> Unit) {
        connect({
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            ) { result, entries ->
                main.post {
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        failure(message())
                    } else {
                        val matches = entries.filter { PRODUCT in it.products }
                        // Ids listed by rejectPurchase are excluded from unlocking, keyed by
                        // orderId or by purchaseToken when orderId is null.
                        val denied = CNCWidgetStore.prefs(context).getStringSet("purchase_denied_ids", emptySet()).orEmpty()
                        cache(
                            matches.any {
                                it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    it.isAcknowledged &&
                                    (it.orderId ?: it.purchaseToken) !in denied
                            },
                        )
                        // Callers get all matching entries, not just those that passed the unlock
                        // test.
                        success(matches)
                    }
                }
            }
        }, failure)
    }

    @Suppress("DEPRECATION")
    private fun proof(item: Purchase): WritableMap = Arguments.createMap().apply {
        putString("proof", item.purchaseToken)
        putString("productId", PRODUCT)
        // orderId can be null, so the purchase token stands in as the id. finish and
        // rejectPurchase accept either form.
        putString("transactionId", item.orderId ?: item.purchaseToken)
        // Any state other than PURCHASED is reported as pending.
        putString("state", if (item.purchaseState == Purchase.PurchaseState.PURCHASED) "purchased" else "pending")
    }

    @ReactMethod
    fun status(promise: Promise) {
        main.post {
            // The value passed to the check callback becomes allFree. If the store is off or
            // access is already granted, the status is built without querying purchases.
            DreamPlayAccess.check(context) { access ->
                if (!global || access) {
                    promise.resolve(statusValue(access))
                    return@check
                }
                // Both branches resolve the same way. The query's effect is the cache it
                // refreshes, which statusValue then reads, so a failed query leaves the last
                // stored flag in place.
                purchases({
                    promise.resolve(statusValue(false))
                }, {
                    promise.resolve(statusValue(false))
                })
            }
        }
    }

    @ReactMethod
    fun setFreeAccess(brandIds: ReadableArray, modelIds: ReadableArray, promise: Promise) {
        main.post {
            // Null entries are dropped and duplicates collapse in the set.
            val brands = (0 until brandIds.size()).mapNotNull { brandIds.getString(it) }.toSet()
            val models = (0 until modelIds.size()).mapNotNull { modelIds.getString(it) }.toSet()
            CNCWidgetStore.prefs(context).edit()
                .putStringSet("dream_free_brands", brands)
                .putStringSet("dream_free_models", models)
                .commit()
            for (id in CNCDreamWidget.ids(context)) {
                CNCDreamWidget.update(context, id)
            }
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun offer(promise: Promise) {
        main.post {
            if (!global) {
                promise.resolve(null)
                return@post
            }
            // When access is already granted, the cached product is cleared so a later purchase
            // call fails.
            DreamPlayAccess.check(context) { access ->
                if (access) {
                    product = null
                    promise.resolve(null)
                    return@check
                }
                connect({
                    val params = QueryProductDetailsParams.newBuilder().setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        ),
                    ).build()
                    client.queryProductDetailsAsync(params) { result, details ->
                        main.post {
                            val item = details.productDetailsList.firstOrNull { it.productId == PRODUCT }
                            val offer = item?.oneTimePurchaseOfferDetailsList?.firstOrNull()
                            // A missing product, a missing one-time offer or a non-OK response all
                            // resolve null and clear the cache.
                            if (result.responseCode != BillingClient.BillingResponseCode.OK || item == null || offer == null) {
                                product = null
                                promise.resolve(null)
                            } else {
                                product = item
                                promise.resolve(
                                    Arguments.createMap().apply {
                                        putString("productId", PRODUCT)
                                        putString("price", offer.formattedPrice)
                                        putString("currency", offer.priceCurrencyCode)
                                    },
                                )
                            }
                        }
                    }
                }) { promise.reject("E_STORE", it) }
            }
        }
    }

    @ReactMethod
    fun purchase(promise: Promise) {
        main.post {
            val item = product
            val offer = item?.oneTimePurchaseOfferDetailsList?.firstOrNull()
            // Checked before connecting: store enabled, no flow in progress, a foreground
            // activity, and product details from offer.
            if (!global || pendingPurchase != null || context.currentActivity == null || item == null || offer == null) {
                promise.reject("E_STORE", message())
                return@post
            }
            DreamPlayAccess.check(context) { access ->
                if (access) {
                    product = null
                    promise.reject("E_STORE", message())
                    return@check
                }
                connect({
                    val activity = context.currentActivity
                    // Checked again after connecting, because the activity or another purchase can
                    // change while the connection is pending.
                    if (activity == null || pendingPurchase != null) {
                        promise.reject("E_STORE", message())
                        return@connect
                    }
                    val detailBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item)
                    offer.offerToken?.let { detailBuilder.setOfferToken(it) }
                    val detail = detailBuilder.build()
                    // Set before launching, so that onPurchasesUpdated can find this promise.
                    pendingPurchase = promise
                    val result = client.launchBillingFlow(
                        activity,
                        BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(detail)).build(),
                    )
                    // An OK launch leaves the promise open for onPurchasesUpdated; any other code
                    // settles it here and frees the slot.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        pendingPurchase = null
                        // If the item is already owned, the promise resolves with the proof of the
                        // first purchased entry, or null when none is purchased yet.
                        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            purchases({ entries ->
                                val owned = entries.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                                promise.resolve(owned?.let { proof(it) })
                            }) { promise.reject("E_STORE", it) }
                        } else {
                            promise.reject("E_STORE", message())
                        }
                    }
                }) { promise.reject("E_STORE", it) }
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        main.post {
            // Takes the pending promise and clears the slot before settling it, so the next
            // purchase can start. Updates with no pending promise still emit on OK.
            val waiting = pendingPurchase
            pendingPurchase = null
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Resolves null when the update holds no entry for this product.
                    val purchase = purchases?.firstOrNull { PRODUCT in it.products }
                    waiting?.resolve(purchase?.let { proof(it) })
                    // Tells JavaScript to re-read status, since ownership may have changed.
                    emit()
                }
                // Cancellation resolves instead of rejecting, with only a state field.
                BillingClient.BillingResponseCode.USER_CANCELED -> waiting?.resolve(
                    Arguments.createMap().apply { putString("state", "cancelled") },
                )
                else -> waiting?.reject("E_STORE", message())
            }
        }
    }

    /**
     * Same result as restore.
     */
    @ReactMethod
    fun receipts(promise: Promise) = restore(promise)

    @ReactMethod
    fun rejectPurchase(transactionId: String, promise: Promise) {
        main.post {
            val preferences = CNCWidgetStore.prefs(context)
            // A copy of the stored set is edited and written back, rather than the set that
            // preferences returned.
            val denied = preferences.getStringSet("purchase_denied_ids", emptySet()).orEmpty()
                .toMutableSet()
            denied.add(transactionId)
            preferences.edit().putStringSet("purchase_denied_ids", denied).commit()
            // Clears the unlocked flag at once; the next purchases query recomputes it with this
            // id excluded.
            cache(false)
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun restore(promise: Promise) {
        main.post {
            if (!global) {
                promise.resolve(Arguments.createArray())
                return@post
            }
            // Resolves one proof map for each owned entry of this product, pending ones included.
            purchases({ entries ->
            promise.resolve(Arguments.createArray().also { rows ->
                entries.forEach { rows.pushMap(proof(it)) }
            })
            }) { promise.reject("E_STORE", it) }
        }
    }

    @ReactMethod
    fun finish(transactionId: String, promise: Promise) {
        main.post {
            val preferences = CNCWidgetStore.prefs(context)
            val denied = preferences.getStringSet("purchase_denied_ids", emptySet()).orEmpty()
                .toMutableSet()
            // Removing the id undoes an earlier rejectPurchase before confirmation runs.
            denied.remove(transactionId)
            preferences.edit().putStringSet("purchase_denied_ids", denied).commit()
            // Three retries means up to four queries, about 2.25 seconds of waiting in all.
            confirm(promise, transactionId, 3)
        }
    }

    /**
     * Resolves true once an acknowledged, purchased entry matches the id by orderId or token.
     * Otherwise it re-queries every 750 ms until retries reaches 0, then resolves false. Each pass
     * also refreshes the cached flag.
     */
    private fun confirm(promise: Promise, transactionId: String, retries: Int) {
        purchases({ entries ->
            val okay = entries.any {
                it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    it.isAcknowledged &&
                    (it.orderId == transactionId || it.purchaseToken == transactionId)
            }
            if (!okay && retries > 0) {
                main.postDelayed({ confirm(promise, transactionId, retries - 1) }, 750)
            } else {
                promise.resolve(okay)
            }
        }) { promise.reject("E_STORE", it) }
    }

    override fun invalidate() {
        // Posted to the main looper so it runs after work already queued there. It closes the
        // client, fails queued connect callers and rejects any open purchase.
        main.post {
            client.endConnection()
            waiting.forEach { it.second(message()) }
            waiting.clear()
            pendingPurchase?.reject("E_STORE", message())
            pendingPurchase = null
        }
        // Called at once, without waiting for the posted cleanup.
        super.invalidate()
    }

    /**
     * These two no-ops accept the listener calls made by the JavaScript event emitter; emit sends
     * events either way.
     */
    @ReactMethod
    fun addListener(name: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit
}
