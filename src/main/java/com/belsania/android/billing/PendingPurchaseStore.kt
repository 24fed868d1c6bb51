/*
 * Keeps at most one pending purchase per owner id in private shared preferences, stored as an
 * encoded string. Saving null deletes the entry, and read returns null when no entry exists.
 */
package com.belsania.android.billing

import android.content.Context
import android.content.SharedPreferences
import com.belsania.android.data.codec

class PendingPurchaseStore(context: Context) : PendingPurchases {
    private val prefs = context.getSharedPreferences("pending-purchases", Context.MODE_PRIVATE)

    override fun read(owner: String) = prefs.getString(owner, null)?.let { codec.decodeFromString<PendingPurchase>(it) }

    override fun save(owner: String, pending: PendingPurchase?) {
        val ready = prefs.edit().apply {
            if (pending == null) remove(owner) else putString(owner, codec.encodeToString(pending))
        }.commit()
        // commit writes synchronously and returns false on failure, so the check throws and the
        // caller stops before payment continues.
        check(ready) { "无法保存订单，请勿继续付款" }
    }
}
