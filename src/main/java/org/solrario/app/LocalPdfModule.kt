/*
 * Turns an HTML article into a PDF in the app cache by loading it into an offscreen WebView and
 * driving that view's print adapter by hand, then resolves a React promise with the file path and
 * page count. The path runs from generate (cache lookup, WebView setup) through onPageFinished and
 * checkReady polling, then print (layout), write (to a partial file), and finally validation and
 * rename. Only one Job exists at a time, held in job, and every asynchronous callback compares job
 * with its own Job so that late callbacks from an ended job do nothing. Every ending goes through
 * complete or fail, and both call cleanup, which releases the view, adapter, descriptor, queued
 * callbacks and partial file.
 */
package org.solrario.app

import android.graphics.pdf.PdfRenderer
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.print.SolrarioPdfCallbacks
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.security.MessageDigest

class LocalPdfModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {

  /**
   * Work is posted to the main looper, so job is only touched on the main thread, and each Job
   * doubles as the token for its delayed callbacks.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var job: Job? = null

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName(): String = "SolrarioLocalPdf"
  override fun getConstants(): MutableMap<String, Any> = mutableMapOf("enabled" to true)

  @ReactMethod
  fun generate(id: String, html: String, title: String, promise: Promise) { handler.post {
    // A second request is rejected, not queued.
    if (job != null) return@post promise.reject("BUSY", "Another PDF is being prepared")
    if (html.length > 1_000_000 || html.isBlank()) return@post promise.reject("LIMIT", "Article too large or empty")
    val root = File(context.cacheDir, "Share").apply { mkdirs() }
    // The SHA-256 of the HTML becomes 64 hex characters, so identical HTML always maps to the same
    // cache directory.
    val digest = MessageDigest.getInstance("SHA-256").digest(html.toByteArray()).joinToString("") { "%02x".format(it) }
    val dir = File(root, "local-article-$digest")
    // Control characters and file-name-reserved characters become spaces, then outer spaces and
    // dots are trimmed; for example "a/b: c." becomes "a b  c".
    val safe = title.replace(Regex("[\\p{Cntrl}\\\\/:*?\"<>|]"), " ").trim(' ', '.')
    // The title is cut at 48 code points rather than chars so a surrogate pair is never split.
    val end = safe.offsetByCodePoints(0, minOf(48, safe.codePointCount(0, safe.length)))
    val fileName = (if (safe.substring(0, end).isBlank()) "Solrario article" else safe.substring(0, end)) + ".pdf"
    val file = File(dir, fileName)
    // Output goes to preparing.partial and only reaches the final name after validation.
    val current = Job(id, promise, File(dir, "preparing.partial"))
    job = current
    try {
      // Article directories untouched for over 24 hours (86,400,000 ms) are removed; reused ones
      // get fresh timestamps below so they survive.
      root.listFiles()?.filter { it.name.startsWith("local-article-") && it.lastModified() < System.currentTimeMillis() - 86_400_000L }?.forEach { it.deleteRecursively() }
      // A cached file is reused only if it is larger than 16 bytes and PdfRenderer reports at
      // least one page; otherwise it is deleted and rebuilt.
      if (file.exists() && file.length() > 16) {
        val count = pages(file)
        if (count > 0) {
          file.setLastModified(System.currentTimeMillis())
          dir.setLastModified(System.currentTimeMillis())
          return@post complete(current, file, count, true)
        }
        file.delete()
      }
      // Counts every file under all article directories and refuses new work above 50 MiB, after
      // expired directories have been pruned.
      if ((root.listFiles()?.filter { it.name.startsWith("local-article-") }?.sumOf { it.walkTopDown().filter(File::isFile).sumOf(File::length) } ?: 0L) > 50L * 1024 * 1024)
        throw IllegalStateException("PDF cache is full; try again later")
      if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("Unable to create PDF cache")
      val view = WebView(currentActivity ?: context)
      current.view = view
      // 340 x 605 dp converted to pixels, e.g. 680 x 1210 at density 2.0; explicit measure and
      // layout give the detached view a size.
      val width = (340 * context.resources.displayMetrics.density).toInt(); val height = (605 * context.resources.displayMetrics.density).toInt()
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
      view.layout(0, 0, width, height)
      view.settings.apply { javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false; textZoom = 100; setDefaultTextEncodingName("UTF-8"); cacheMode = WebSettings.LOAD_DEFAULT }
      view.webViewClient = object : WebViewClient() {
        // Returning true blocks every navigation away from the loaded HTML.
        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true
        override fun onPageFinished(v: WebView, url: String) { if (job == current && !current.printing) checkReady(current, file) }
        // Returning true keeps the app alive after the renderer dies; fail then destroys the view.
        override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean { fail(current, "PDF_RENDER_FAILED", "PDF renderer stopped"); return true }
      }
      // Tagged with the Job so cleanup removes this timeout together with pending polls.
      handler.postAtTime({ fail(current, "PDF_TIMEOUT", "PDF generation timed out") }, current, SystemClock.uptimeMillis() + 60_000)
      view.loadDataWithBaseURL("https://solrario-export.invalid/", html, "text/html", "UTF-8", null)
    } catch (error: Exception) { fail(current, "PDF_GENERATION_FAILED", error.message ?: "PDF generation failed") }
  } }

  // Polls the page: 1 means ready to print, 0 still loading, negative values are fatal.
  private fun checkReady(current: Job, target: File) {
    // Rechecked inside the callback because evaluation is asynchronous.
    if (job != current || current.printing) return
    current.view?.evaluateJavascript("(function(){var a=Array.from(document.images);if(a.some(function(i){return !i.complete;}))return 0;if(a.some(function(i){return !i.naturalWidth;}))return -1;if(document.body.scrollHeight>250000)return -2;if(Array.from(document.querySelectorAll('main tr')).some(function(r){return r.getBoundingClientRect().height>540||r.scrollWidth>r.clientWidth+2;}))return -3;return 1;})()") { result ->
      if (job != current || current.printing) return@evaluateJavascript
      // Results arrive as JSON strings, so the number 1 is "1"; 0 or anything unexpected polls
      // again after 150 ms.
      when (result) { "1" -> print(current, target); "-1" -> fail(current, "PDF_IMAGES_INCOMPLETE", "Some article images could not be loaded"); "-2" -> fail(current, "PDF_LIMIT", "Article exceeds local export limit"); "-3" -> fail(current, "PDF_LAYOUT_UNSUPPORTED", "Table exceeds printable area"); else -> handler.postAtTime({ checkReady(current, target) }, current, SystemClock.uptimeMillis() + 150) }
    }
  }

  private fun print(current: Job, target: File) {
    try {
      // Set first so later page-finished events or poll results cannot start a second print.
      current.printing = true
      val adapter = current.view!!.createPrintDocumentAdapter("Solrario article"); current.adapter = adapter
      // Media size is in thousandths of an inch: 3543 x 6299 is about 90 x 160 mm, at 300 dpi with
      // no margins.
      val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize("SOLRARIO", "Solrario", 3543, 6299)).setResolution(PrintAttributes.Resolution("pdf", "PDF", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build()
      adapter.onStart()
      // The first lambda receives layout info and fails above 200 pages, otherwise writes; the
      // second receives a failure message.
      adapter.onLayout(null, attributes, current.cancellation, SolrarioPdfCallbacks.layout({ info -> if (job != current) return@layout; if (info.pageCount > 200) fail(current, "PDF_LIMIT", "Article exceeds 200 pages") else write(current, target) }, { fail(current, "PDF_LAYOUT_FAILED", it) }), null)
    } catch (error: Exception) { fail(current, "PDF_PRINT_FAILED", error.message ?: "Print failed") }
  }

  private fun write(current: Job, target: File) {
    try {
      // Truncation overwrites any leftover partial; the descriptor is stored so cleanup can close
      // it mid-write.
      val fd = ParcelFileDescriptor.open(current.file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE); current.descriptor = fd
      current.adapter!!.onWrite(arrayOf(PageRange.ALL_PAGES), fd, current.cancellation, SolrarioPdfCallbacks.write({
        // Closes the descriptor before reading back, accepts only 1 to 200 pages and at most 20
        // MiB, then renames onto the target.
        if (job != current) return@write
        try { fd.close(); current.descriptor = null; val count = pages(current.file); if (count !in 1..200 || current.file.length() > 20L * 1024 * 1024) throw IllegalStateException("Invalid or oversized PDF"); if (!current.file.renameTo(target)) throw IllegalStateException("Unable to publish PDF"); complete(current, target, count, false) }
        catch (error: Exception) { fail(current, "PDF_VALIDATION_FAILED", error.message ?: "Invalid PDF") }
      }, { fail(current, "PDF_WRITE_FAILED", it) }))
    } catch (error: Exception) { fail(current, "PDF_WRITE_FAILED", error.message ?: "PDF write failed") }
  }

  /**
   * Any open or parse error yields 0, which callers treat as invalid.
   */
  private fun pages(file: File) = try { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).use(PdfRenderer::getPageCount) } } catch (_: Exception) { 0 }
  /**
   * cleanup runs before resolving; after the rename the partial file no longer exists, so deleting
   * it leaves the published PDF intact.
   */
  private fun complete(current: Job, file: File, pages: Int, cached: Boolean) { if (job != current) return; val result = Arguments.createMap().apply { putString("filePath", file.absolutePath); putInt("pages", pages); putBoolean("cached", cached) }; cleanup(current); current.promise.resolve(result) }
  private fun fail(current: Job, code: String, message: String) { if (job != current) return; cleanup(current); current.promise.reject(code, message) }
  /**
   * job is cleared first so callbacks triggered by cancelling or onFinish hit their guards and
   * return.
   */
  private fun cleanup(current: Job) { job = null; handler.removeCallbacksAndMessages(current); current.cancellation.cancel(); runCatching { current.adapter?.onFinish() }; runCatching { current.descriptor?.close() }; runCatching { current.view?.apply { stopLoading(); destroy() } }; current.file.delete() }
  /**
   * Ids not matching the active job are ignored.
   */
  @ReactMethod fun cancel(id: String) { handler.post { job?.takeIf { it.id == id }?.let { fail(it, "CANCELLED", "Cancelled") } } }
  override fun onHostResume() = Unit
  /**
   * Pausing the host cancels the active job regardless of its id.
   */
  override fun onHostPause() { handler.post { job?.let { fail(it, "CANCELLED", "Cancelled") } } }
  override fun onHostDestroy() = onHostPause()
  override fun invalidate() { context.removeLifecycleEventListener(this); onHostPause(); super.invalidate() }
  /**
   * One CancellationSignal is shared by the layout and write calls, and cleanup cancels it.
   */
  private class Job(val id: String, val promise: Promise, val file: File) { val cancellation = CancellationSignal(); var view: WebView? = null; var adapter: PrintDocumentAdapter? = null; var descriptor: ParcelFileDescriptor? = null; var printing = false }
}
