// Stand-in for the WebView renderer (see README), which Robolectric lacks: a loaded page reports
// onPageFinished, the readiness script gets `readyAnswer`, and the print adapter writes a blank PDF
// of one page per 3,000 characters of the loaded HTML with Apache PDFBox.
package org.solrario.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream

@Implements(WebView::class)
class ShadowArticleWebView : ShadowWebView() {
  @field:RealObject private lateinit var view: WebView
  private val handler = Handler(Looper.getMainLooper())

  @Implementation
  override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    handler.post { webViewClient?.onPageFinished(view, baseUrl) }
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    // The script is never run: every call answers readyAnswer, whereas a WebView evaluates the
    // script and passes back its JSON result.
    val answer = readyAnswer
    handler.post { callback?.onReceiveValue(answer) }
  }

  @Implementation
  fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
    // The page count comes from the HTML's length alone, with no layout: 7,000 characters give 1 +
    // 2 = 3 pages.
    private val pages = 1 + lastLoadDataWithBaseURL.data.length / 3000
    private var size = PrintAttributes.MediaSize.ISO_A4

    override fun onLayout(old: PrintAttributes?, new: PrintAttributes, signal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
      size = new.mediaSize ?: size
      callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).setPageCount(pages).build(), true)
    }

    override fun onWrite(ranges: Array<PageRange>, destination: ParcelFileDescriptor, signal: CancellationSignal?, callback: WriteResultCallback) {
      val bytes = ByteArrayOutputStream()
      PDDocument().use { document ->
        // Media sizes are in thousandths of an inch, PDF pages in points (1/72 inch).
        repeat(pages) { document.addPage(PDPage(PDRectangle(size.widthMils * 0.072f, size.heightMils * 0.072f))) }
        document.save(bytes)
      }
      FileOutputStream(destination.fileDescriptor).write(bytes.toByteArray())
      callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }
  }

  companion object {
    /** What the readiness script answers: "1" when ready; a test may set another, and sets it back. */
    @JvmStatic var readyAnswer = "1"
  }
}
