/*
 * Checks the share provider's register call and what other apps see through its handles. A handle
 * is a content URI of a token and a name. It answers the name, size and type given at registration
 * and streams the MediaStore file's bytes. It refuses every write and stops resolving once it is
 * unknown, renamed or expired. Registration also drops expired or unreadable records.
 */
package org.solrario.app

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.solrario.app.Start.Companion.launch
import org.solrario.app.Start.Companion.reactContext
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class OfflineShareProviderTest {
  private val context = launch().get().reactContext
  private val resolver = context.contentResolver
  /**
   * Registrations are stored here as JSON with an expires field, keyed by the token that forms the
   * handle's first path segment.
   */
  private val prefs = context.getSharedPreferences("offline_share_handles", 0)
  private val bytes = "shared bytes".toByteArray()
  /**
   * A MediaStore row in Download/Shared holds the bytes that every handle below points to.
   */
  private val original = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
    put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3")
    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Shared/")
  })!!.also { uri -> resolver.openOutputStream(uri)!!.use { it.write(bytes) } }

  private fun register(name: String = "Song.mp3") = OfflineShareProvider.register(context, original, name, bytes.size.toLong(), "audio/mpeg")

  @Test
  fun servesRegisteredFileToOtherApps() {
    val handle = register()
    // The token is the first path segment and the display name the last.
    assertEquals("content://org.solrario.app.offline-share/${handle.pathSegments[0]}/Song.mp3", handle.toString())
    resolver.query(handle, null, null, null, null)!!.use {
      it.moveToFirst()
      assertEquals("Song.mp3", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
      assertEquals(bytes.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
    }
    assertEquals("audio/mpeg", resolver.getType(handle))
    assertArrayEquals(bytes, resolver.openInputStream(handle)!!.use { it.readBytes() })
  }

  @Test
  fun unknownRenamedOrExpiredHandleIsNotFound() {
    val expired = register()
    val token = expired.pathSegments[0]
    // Setting expires to 1 puts it long in the past, so the handle is expired without waiting.
    prefs.edit().putString(token, JSONObject(prefs.getString(token, null)!!).put("expires", 1L).toString()).commit()
    // Swapping the name in a fresh handle keeps a valid token, so only the name mismatch can cause
    // the refusal.
    val renamed = Uri.parse(register().toString().replace("Song.mp3", "Other.mp3"))
    for (uri in listOf(expired, renamed, Uri.parse("content://org.solrario.app.offline-share/unknown/Song.mp3"))) {
      assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(uri) }
    }
  }

  @Test
  fun refusesWriting() {
    val handle = register()
    assertThrows(SecurityException::class.java) { resolver.openOutputStream(handle) }
    assertThrows(SecurityException::class.java) { resolver.insert(handle, ContentValues()) }
    assertThrows(SecurityException::class.java) { resolver.update(handle, ContentValues(), null, null) }
    assertThrows(SecurityException::class.java) { resolver.delete(handle, null, null) }
  }

  @Test
  fun registerPrunesExpiredHandlesAndRefusesItsOwn() {
    // One record is already expired and the other is not valid JSON.
    prefs.edit().putString("old", JSONObject().put("expires", 1L).toString()).putString("broken", "{").commit()
    val handle = register()
    assertFalse(prefs.contains("old") || prefs.contains("broken"))
    // Registering one of the provider's own handles as a source must be refused.
    assertThrows(IllegalArgumentException::class.java) { OfflineShareProvider.register(context, handle, "x", 1, "audio/mpeg") }
  }
}
