// Stand-in for android.graphics.pdf.PdfDocument's native PDF renderer, which Robolectric lacks.
// Each page is drawn by Robolectric's native canvas onto a white bitmap; the written PDF holds one
// image per page. src/test/resources/robolectric.properties turns it on for every run.
package com.belsania.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class StandInPdfDocument {
    /**
     * Document handles are counters starting at 1, not native pointers; each is only a key into
     * the maps below.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = ids.incrementAndGet()

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        val page = drawing.remove(document)!!
        val pixels = IntArray(page.width * page.height)
        page.getPixels(pixels, 0, page.width, 0, 0, page.width, page.height)
        val rgb = ByteArrayOutputStream()
        DeflaterOutputStream(rgb).use { out ->
            out.write(ByteArray(pixels.size * 3) { (pixels[it / 3] shr (16 - it % 3 * 8)).toByte() })
        }
        images.getOrPut(document) { mutableListOf() } += Triple(page.width, page.height, rgb.toByteArray())
    }

    /**
     * The chunk buffer goes unused: the whole PDF is built in memory and given to out in one
     * write, while Android's PdfDocument streams its native output through that buffer.
     */
    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pages = images[document].orEmpty()
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun add(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        add("<< /Type /Catalog /Pages 2 0 R >>")
        add("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        pages.forEachIndexed { index, (width, height, rgb) ->
            val page = 3 + index * 3
            val draw = "q $width 0 0 $height 0 0 cm /Im Do Q".toByteArray()
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << /XObject << /Im ${page + 2} 0 R >> >> /Contents ${page + 1} 0 R >>")
            add("<< /Length ${draw.size} >>", draw)
            add("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size} >>", rgb)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    /**
     * Closing only forgets the page bitmap and images kept for the document.
     */
    @Implementation
    protected fun nativeClose(document: Long) {
        drawing.remove(document)
        images.remove(document)
    }

    companion object {
        private val ids = AtomicLong()
        // The page being drawn, per document.
        private val drawing = mutableMapOf<Long, Bitmap>()
        private val images = mutableMapOf<Long, MutableList<Triple<Int, Int, ByteArray>>>()
        private val initRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
            .apply { isAccessible = true }

        // The page's native canvas is made without a Java owner, so only PdfCanvas frees it.
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            drawing[document] = page
            return initRaster.invoke(null, page.nativeInstance) as Long
        }
    }
}
