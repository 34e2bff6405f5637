/*
 * Decides whether a distribution channel and store country make every model free. None does by
 * itself: access comes from a purchase, a grant or the free lists.
 */
package com.selmero.cncar

object DreamStorePolicy {
  @Suppress("UNUSED_PARAMETER")
  fun allFree(channel: String, country: String?): Boolean = false
}
