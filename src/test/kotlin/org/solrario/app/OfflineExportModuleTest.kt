/*
 * Calls the offline export module's exportFiles and cancel through the bridge helper. Each JSON
 * item names a source under filesDir, a target folder, a file name and a MIME type. The module
 * copies each item into Download/<folder> through MediaStore, or on SDK 28 into a folder picked
 * with ACTION_OPEN_DOCUMENT_TREE. Each reply is checked for its completed, skipped, failed and
 * cancelled counts, together with the files and pending records left behind.
 */
package org.solrario.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.solrario.app.Start.Companion.call
import org.solrario.app.Start.Companion.launch
import org.solrario.app.Start.Companion.reactContext
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineExportModuleTest {
  private val activity = launch().get()
  private val context = activity.reactContext
  private val module = context.getNativeModule("SolrarioOfflineExport") as OfflineExportModule
  /**
   * DownloadsProvider keeps a row's bytes under external storage at its RELATIVE_PATH, so exported
   * files can be read straight from disk here.
   */
  private val album = File(Environment.getExternalStorageDirectory(), "Download/Artist/Album")

  private fun file(name: String, text: String = "bytes of $name") = File(context.filesDir, name).apply { writeText(text) }.path
  private fun item(path: String, folder: String = "Artist/Album", name: String = File(path).name) =
    JSONObject().put("path", path).put("folder", folder).put("name", name).put("mime", "text/plain")
  /**
   * The items go in as a JSON string, which the call helper turns into a ReadableArray for the
   * module.
   */
  private fun export(vararg items: JSONObject) = context.call("SolrarioOfflineExport", "exportFiles", JSONArray(items).toString())
  private fun counts(reply: Start.Reply) = (reply.await().value as WritableMap).toHashMap().let { listOf(it["completed"], it["skipped"], it["failed"], it["cancelled"]) }

  @Test
  fun exportsIntoDownloadsAndSkipsWhatIsDone() {
    val events = mutableListOf<Any?>()
    // Every event sent to JavaScript lands here, and its first argument is the event name.
    context.javaScript = { _, args -> events.add(args[0]) }
    val items = arrayOf(item(file("a.txt")), item(file("b.txt")))
    assertEquals(listOf(2, 0, 0, false), counts(export(*items)))
    assertEquals("bytes of a.txt", File(album, "a.txt").readText())
    assertEquals("bytes of b.txt", File(album, "b.txt").readText())
    assertEquals("OfflineExportProgress", events.first())
    // A second run of unchanged items finds the earlier copies and skips both.
    assertEquals(listOf(0, 2, 0, false), counts(export(*items)))
  }

  @Test
  fun skipsOnlyWhileTheExportedCopyIsUnchanged() {
    assertEquals(listOf(1, 0, 0, false), counts(export(item(file("a.txt", "12345")))))
    assertEquals(listOf(1, 0, 0, false), counts(export(item(file("b.txt", "67890")))))
    File(album, "a.txt").writeText("changed elsewhere")
    // Once the exported a.txt has been changed elsewhere, the same item is copied again instead of
    // skipped.
    assertEquals(listOf(1, 0, 0, false), counts(export(item(File(context.filesDir, "a.txt").path))))
  }

  @Test
  fun rejectsBadInput() {
    val outside = File(context.cacheDir, "x.txt").apply { writeText("x") }.path
    // Each item breaks one rule: a source outside filesDir, an empty source, a folder climbing out
    // with "..", a blank name, or a name containing a slash.
    for (bad in listOf(item(outside), item(file("empty.txt", "")), item(file("a.txt"), folder = "Artist/../.."),
        item(file("a.txt"), name = " "), item(file("a.txt"), name = "a/b.txt"))) {
      assertEquals("EXPORT_FAILED", export(bad).await().code)
    }
  }

  @Test
  fun cancelStopsTheRunAndRemovesItsPendingCopy() {
    // Cancels on the first event JavaScript receives, so neither file is kept.
    context.javaScript = { _, _ -> module.cancel() }
    assertEquals(listOf(0, 0, 0, true), counts(export(item(file("a.txt")), item(file("b.txt")))))
    assertFalse(File(album, "a.txt").exists())
  }

  @Test
  fun removesPendingTargetOfAnInterruptedRun() {
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, "old.txt")
      put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Artist/Album/")
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val pending = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
    // Records the pending row as an interrupted run would have left it, under a "pending:" key.
    context.getSharedPreferences("offline_exports", 0).edit().putString("pending:old", pending.toString()).commit()
    // The next run must delete that row, and with it its file, and must also drop the record.
    assertEquals(listOf(1, 0, 0, false), counts(export(item(file("a.txt")))))
    assertFalse(File(album, "old.txt").exists())
    assertNull(context.getSharedPreferences("offline_exports", 0).getString("pending:old", null))
  }

  @Test
  fun onAndroid9ExportsIntoThePickedFolder() {
    // SDK 28 makes the module take its older path, which asks the user to pick a folder.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")
    val reply = export(item(file("a.txt")))
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    assertEquals("BUSY", export(item(file("b.txt"))).await().code)
    // Answering the picker with Download makes the item land in Download/Artist/Album.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
    assertEquals(listOf(1, 0, 0, false), counts(reply))
    val exported = album.listFiles()!!.single()
    // The exported name gets a hyphen and digits before the extension.
    assertTrue(exported.name, exported.name.matches(Regex("a-\\d+\\.txt")))
    assertEquals("bytes of a.txt", exported.readText())
    val cancelled = export(item(file("b.txt")))
    // Dismissing the picker ends the run as cancelled with nothing copied.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(listOf(0, 0, 0, true), counts(cancelled))
  }
}
