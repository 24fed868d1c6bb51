/*
 * Keeps one DxfOptions as JSON under a single key in a private preferences file.
 */
package com.belsania.android.export.dxf

import android.content.Context
import com.belsania.android.data.codec

/** [DxfOptions] 的 SharedPreferences JSON 持久化；损坏值取默认，保存失败抛出。 */
class DxfOptionsStore(context: Context) {
    private val prefs = context.getSharedPreferences("dxf-options", Context.MODE_PRIVATE)

    fun load(): DxfOptions = runCatching {
        // A missing key also yields default options.
        prefs.getString("options", null)?.let { codec.decodeFromString<DxfOptions>(it) } ?: DxfOptions()
    }.getOrDefault(DxfOptions())

    fun save(options: DxfOptions) {
        // commit writes synchronously, and a false result makes check throw IllegalStateException.
        check(prefs.edit().putString("options", codec.encodeToString(options)).commit()) { "DXF 配置保存失败" }
    }
}
