/*
 * Storage keyed by owner id, where saving null clears that owner's pending purchase.
 */
package com.belsania.android.billing

interface PendingPurchases {
    fun read(owner: String): PendingPurchase?
    fun save(owner: String, pending: PendingPurchase?)
}
