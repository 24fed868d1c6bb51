/*
 * Writes a project result to a PDF inside a fresh random subfolder of the cache directory and
 * returns that file.
 */
package com.belsania.android.export.pdf

import com.belsania.android.data.model.SavedResult
import java.io.File
import java.util.UUID

object ProjectPdf {
    fun export(
        cacheDir: File,
        name: String,
        result: SavedResult,
        display: PdfDisplayOptions = PdfDisplayOptions(),
        stackLayouts: Boolean = result.input.options.stackLayouts,
        options: PdfOptions = PdfOptions(),
    ): File {
        // A new UUID folder on each call keeps repeated exports with the same name from
        // overwriting each other; check throws if the folder cannot be created.
        val directory = File(cacheDir, "exports/${UUID.randomUUID()}").also { check(it.mkdirs()) }
        val file = File(directory, "${pdfFileBaseName(name)}.pdf")
        try {
            PdfReport(result, display, stackLayouts, options.normalized()).write(file)
        } catch (failure: Exception) {
            file.delete()
            directory.delete()
            throw failure
        }
        return file
    }
}
