/*
 * Turns a user-entered name into a PDF file stem: it strips path separators and control
 * characters, drops a .pdf suffix, and caps the UTF-8 length.
 */
package com.belsania.android.export.pdf

fun pdfFileBaseName(value: String): String {
    val clean = value.replace(Regex("[/\\\\:\\p{Cntrl}]"), "").trim()
    // The check ignores case, so "Plan.PDF" becomes "Plan" and the ".pdf" added by ProjectPdf is
    // not doubled.
    val stem = if (clean.endsWith(".pdf", ignoreCase = true)) clean.dropLast(4) else clean
    val result = StringBuilder()
    // Keeps whole code points while the UTF-8 length stays within 250 bytes.
    var encodedLength = 0
    for (codePoint in stem.codePoints().toArray()) {
        val glyph = String(Character.toChars(codePoint))
        val glyphLength = glyph.toByteArray(Charsets.UTF_8).size
        if (encodedLength + glyphLength > 250) {
            break
        }
        result.append(glyph)
        encodedLength += glyphLength
    }
    // Trimming runs again after the cut; a name that ends up blank, such as one made only of
    // slashes, falls back to "Project".
    return result.toString().trim().ifBlank { "Project" }
}
