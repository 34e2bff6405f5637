/*
 * Reports the review and gift grants that CNCStore.applyReviewAccess and applyGiftAccess store as
 * expiry times: each is active while its time is later than now.
 */
package com.selmero.cncar

import android.content.Context

object DreamStoreAccess {
  fun reviewActive(context: Context): Boolean = active(context, "review_access_until")

  fun giftActive(context: Context): Boolean = active(context, "gift_access_until")

  private fun active(context: Context, key: String): Boolean =
    CNCWidgetStore.prefs(context).getLong(key, 0L) > System.currentTimeMillis()
}
