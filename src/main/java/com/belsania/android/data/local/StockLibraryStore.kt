/*
 * Persists the whole panel list as one encoded string in private shared preferences, and load
 * returns an empty list when nothing is stored.
 */
package com.belsania.android.data.local

import android.content.Context
import com.belsania.android.data.codec
import com.belsania.android.data.model.Panel

class StockLibraryStore(context: Context) {
    private val preferences = context.getSharedPreferences("stock-library", Context.MODE_PRIVATE)

    fun load(): List<Panel> = preferences.getString(KEY_PANELS, null)
        ?.let { codec.decodeFromString<List<Panel>>(it) }
        ?: emptyList()

    fun save(value: List<Panel>) {
        // commit writes synchronously and reports success, and check turns a failed write into an
        // IllegalStateException.
        val success = preferences.edit()
            .putString(KEY_PANELS, codec.encodeToString<List<Panel>>(value))
            .commit()
        check(success) { "板材库保存失败" }
    }

    private companion object {
        const val KEY_PANELS = "panels"
    }
}
