/*
 * Saves the chosen PDF options, renders a saved result to a PDF in the app cache directory, and
 * opens the system share sheet for that file. While it works it sets a shared exporting flag, and
 * it reports failures through a shared error state.
 */
package com.belsania.android.results

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.belsania.android.data.model.SavedResult
import com.belsania.android.export.pdf.PdfDisplayOptions
import com.belsania.android.export.pdf.PdfOptions
import com.belsania.android.export.pdf.PdfOptionsStore
import com.belsania.android.export.pdf.ProjectPdf
import com.belsania.android.export.pdf.pdfFileBaseName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAndShare(
    context: Context,
    exporting: MutableState<Boolean>,
    pdfStore: PdfOptionsStore,
    options: PdfOptions,
    projectId: String,
    requestedName: String,
    result: SavedResult,
    stackLayouts: Boolean,
    name: String,
    labelSize: MutableFloatState,
    colors: MutableState<Boolean>,
    dimensions: MutableState<Boolean>,
    order: MutableState<Boolean>,
    rotated: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    exporting.value = true
    try {
        // Saving and rendering run on the IO dispatcher, and the options are saved before
        // rendering. A blank requested name such as "  " falls back to name.
        val file = withContext(Dispatchers.IO) {
            pdfStore.save(
                options,
                projectId,
                pdfFileBaseName(requestedName.ifBlank { name }),
            )
            ProjectPdf.export(
                context.cacheDir,
                requestedName.ifBlank { name },
                result,
                PdfDisplayOptions(
                    labelSize.floatValue,
                    colors.value,
                    dimensions.value,
                    order.value,
                    rotated.value,
                ),
                stackLayouts,
                options,
            )
        }
        // getUriForFile throws if no provider with this authority covers the file, and that error
        // lands in the generic catch.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant, the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "分享 PDF"))
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing an error message.
        throw exception
    } catch (exception: Exception) {
        error.value = "导出失败：${exception.message}"
    } finally {
        // This runs on success, failure and cancellation, so the flag never stays set.
        exporting.value = false
    }
}
