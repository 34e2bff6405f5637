/*
 * Reports whether access is allowed. check answers at once from DreamStorePolicy with fixed
 * arguments. checkBilling instead asks Google Play Billing for the account's country and passes it
 * to the same policy.
 */
package com.selmero.cncar

import android.content.Context
import android.os.Handler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams

object DreamPlayAccess {
    fun check(context: Context, complete: (Boolean) -> Unit) {
        complete(DreamStorePolicy.allFree("mainland", null))
    }

    private fun checkBilling(
        context: Context,
        handler: Handler,
        complete: (Boolean) -> Unit,
    ) {
        // The purchase listener ignores updates, because only the billing config is read.
        val client = BillingClient.newBuilder(context.applicationContext)
            .setListener { _, _ -> }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
        // finish runs at most once, cancelling the timeout and closing the client, and every path
        // reaches it on the handler's thread.
        var finished = false
        lateinit var timeout: Runnable
        fun finish(value: Boolean) {
            if (finished) return
            finished = true
            handler.removeCallbacks(timeout)
            client.endConnection()
            complete(value)
        }
        timeout = Runnable { finish(false) }
        // If no answer arrives within eight seconds, the result is false.
        handler.postDelayed(timeout, 8_000)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                handler.post {
                    if (finished) return@post
                    // A failed setup, a failed config request or a disconnect all yield false.
                    // Only an OK config whose country passes the policy yields true.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        finish(false)
                        return@post
                    }
                    client.getBillingConfigAsync(
                        GetBillingConfigParams.newBuilder().build()
                    ) { configResult, config ->
                        handler.post {
                            val sellable =
                                configResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                    DreamStorePolicy.allFree("play", config?.countryCode)
                            finish(sellable)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                handler.post { finish(false) }
            }
        })
    }
}
