// Stand-in for PdfRenderer (see README), whose native code Robolectric lacks: Apache PDFBox counts
// the pages, and a file that isn't a PDF throws IOException, as on a device.
package org.solrario.stubs

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  private var pageCount = 0

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    pageCount = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes()).use { it.numberOfPages }
  }

  @Implementation fun getPageCount() = pageCount

  /**
   * Does nothing, whereas PdfRenderer closes the descriptor it was given.
   */
  @Implementation fun close() = Unit
}
