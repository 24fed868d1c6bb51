/*
 * Persists the PDF options globally and a file name per project in private SharedPreferences.
 * load() decodes the stored JSON through normalized() and returns defaults when the key is absent
 * or decoding fails. save() writes both keys in one synchronous commit and throws
 * IllegalStateException if the commit fails.
 */
package com.belsania.android.export.pdf

import android.content.Context
import android.content.SharedPreferences
import com.belsania.android.data.codec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class PdfOptionsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pdf-options", Context.MODE_PRIVATE)

    fun load(): PdfOptions =
        runCatching {
            prefs.getString("options", null)
                ?.let { codec.decodeFromString<PdfOptions>(it).normalized() }
                ?: PdfOptions()
        }.getOrDefault(PdfOptions())

    /**
     * Names are keyed by project id, so each project keeps its own last name while the options are
     * shared by all projects.
     */
    fun fileName(
        projectId: String,
        fallback: String,
    ): String = prefs.getString("name:$projectId", null) ?: fallback

    fun save(
        options: PdfOptions,
        projectId: String,
        fileName: String,
    ) {
        check(
            prefs.edit()
                .putString("options", codec.encodeToString(options.normalized()))
                .putString("name:$projectId", fileName)
                .commit(),
        ) { "PDF 配置保存失败" }
    }
}
