/*
 * Calls the local PDF module through the bridge helper and checks what generate returns. It covers
 * the output path and page count, reuse of a cached PDF, rebuilding of a broken one, sweeping of
 * old folders, a size cap, BUSY and cancellation, and each rejection code.
 */
package org.solrario.app

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.WritableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.solrario.app.Start.Companion.call
import org.solrario.app.Start.Companion.launch
import org.solrario.app.Start.Companion.reactContext
import org.solrario.stubs.ShadowArticleWebView
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class LocalPdfModuleTest {
  private val controller = launch()
  private val context = controller.get().reactContext
  private val html = "<h1>Notes</h1>"
  /**
   * This is the lowercase hex of the HTML's SHA-256, so the same HTML always maps to the same
   * folder whatever the id.
   */
  private val folder = File(context.cacheDir, "Share/local-article-" +
    MessageDigest.getInstance("SHA-256").digest(html.toByteArray()).joinToString("") { "%02x".format(it) })

  private fun generate(id: String, title: String = "Notes", html: String = this.html) = context.call("SolrarioLocalPdf", "generate", id, html, title)
  private fun result(id: String, title: String = "Notes") = (generate(id, title).await().value as WritableMap).toHashMap()
  private fun pages(file: File) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).pageCount }

  @After
  fun ready() { ShadowArticleWebView.readyAnswer = "1" }

  @Test
  fun generatesArticlePdfAndReusesIt() {
    val first = result("a")
    assertEquals(mapOf("filePath" to File(folder, "Notes.pdf").absolutePath, "pages" to 1, "cached" to false), first)
    assertEquals(1, pages(File(folder, "Notes.pdf")))
    // The same HTML and title under another id must return the same file, with only cached changed
    // to true.
    assertEquals(first + ("cached" to true), result("b"))
  }

  @Test
  fun namesFileByTitleCutTo48CodePoints() {
    // Each emoji is two UTF-16 chars, so the cut is counted in code points: 60 emoji become 48.
    assertEquals(File(folder, "😀".repeat(48) + ".pdf").absolutePath, result("a", "😀".repeat(60))["filePath"])
    assertEquals(File(folder, "Solrario article.pdf").absolutePath, result("b", " /:. ")["filePath"])
  }

  @Test
  fun rebuildsBadCacheSweepsOldFoldersAndCapsTheCache() {
    // Last modified one day and one millisecond ago, so it is just past a day old.
    val stale = File(context.cacheDir, "Share/local-article-old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 86_400_001L) }
    folder.mkdirs()
    File(folder, "Notes.pdf").writeText("not a PDF, only some text")
    assertEquals(false, result("a")["cached"])
    assertEquals(1, pages(File(folder, "Notes.pdf")))
    assertFalse(stale.exists())
    // The cache now exceeds 50 MiB by one byte, so generating another title must fail.
    RandomAccessFile(File(folder, "filler"), "rw").use { it.setLength(50L * 1024 * 1024 + 1) }
    assertEquals("PDF_GENERATION_FAILED", generate("b", "Other").await().code)
  }

  @Test
  fun rejectsBusyAndCancelsOnCancelOrPause() {
    ShadowArticleWebView.readyAnswer = "0"
    val first = generate("a")
    // The first job waits on readiness "0", so a second job is BUSY, and cancelling id b leaves
    // the first one pending.
    assertEquals("BUSY", generate("b").await().code)
    context.call("SolrarioLocalPdf", "cancel", "b")
    assertNull(first.code)
    context.call("SolrarioLocalPdf", "cancel", "a")
    assertEquals("CANCELLED", first.await().code)
    val second = generate("c")
    controller.pause()
    assertEquals("CANCELLED", second.await().code)
  }

  @Test
  fun rejectsEachLimitWithItsCode() {
    assertEquals("LIMIT", generate("a", html = " \n").await().code)
    assertEquals("LIMIT", generate("b", html = "x".repeat(1_000_001)).await().code)
    // At one page per 3,000 characters, 603,000 characters give 1 + 201 = 202 pages, which is
    // expected to exceed the page limit.
    assertEquals("PDF_LIMIT", generate("c", html = "x".repeat(603_000)).await().code)
    for ((answer, code) in listOf("-1" to "PDF_IMAGES_INCOMPLETE", "-2" to "PDF_LIMIT", "-3" to "PDF_LAYOUT_UNSUPPORTED")) {
      ShadowArticleWebView.readyAnswer = answer
      assertEquals(code, generate(answer).await().code)
    }
  }
}
