/*
 * Writes a saved result as a DXF file into the app cache and hands it to the system share chooser,
 * keeping exporting true meanwhile and reporting failures other than cancellation through error.
 */
package com.belsania.android.results

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import com.belsania.android.data.model.SavedResult
import com.belsania.android.export.dxf.DxfOptions
import com.belsania.android.export.dxf.DxfOptionsStore
import com.belsania.android.export.dxf.ProjectDxf

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportDxf(
    context: Context,
    exporting: MutableState<Boolean>,
    dxfStore: DxfOptionsStore,
    options: DxfOptions,
    requestedName: String,
    result: SavedResult,
    fallbackName: String,
    error: MutableState<String?>
) {
    exporting.value = true
    try {
        val file = withContext(Dispatchers.IO) {
            // Options are saved first, so they persist even if the export then fails.
            dxfStore.save(options)
            // A blank or whitespace-only requested name, such as "  ", falls back to fallbackName.
            val name = requestedName.ifBlank { fallbackName }
            ProjectDxf.export(context.cacheDir, name, result, options)
        }
        // The authority must match the app's declared FileProvider, or getUriForFile throws into
        // the error path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/dxf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享 DXF"))
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an export failure.
        throw e
    } catch (e: Exception) {
        error.value = "导出失败：${e.message}"
    } finally {
        exporting.value = false
    }
}
