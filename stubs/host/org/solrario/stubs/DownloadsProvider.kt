// Stand-in for Android's MediaStore Downloads provider (see README): rows in memory, bytes in files
// under external storage at the row's RELATIVE_PATH, SIZE and DATE_MODIFIED read from the file.
package org.solrario.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

/**
 * Keeps rows in memory only, under ids counted from 1, each tied to a file that insert creates
 * empty and delete removes.
 */
class DownloadsProvider : ContentProvider() {
  private class Row(val file: File, val values: ContentValues)
  private val rows = LinkedHashMap<Long, Row>()
  private var nextId = 1L

  override fun onCreate() = true

  @Synchronized
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values)
    val folder = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH) ?: "Download")
    val name = row.getAsString(MediaColumns.DISPLAY_NAME)
    // Like MediaStore, a name already taken in the folder gets " (1)", " (2)", … before its extension.
    val file = generateSequence(0) { it + 1 }
      .map { File(folder, if (it == 0) name else name.replaceFirst(Regex("(\\.[^.]*)?$"), " ($it)$1")) }
      .first { !it.exists() }
    folder.mkdirs()
    file.createNewFile()
    rows[nextId] = Row(file, row)
    return ContentUris.withAppendedId(uri, nextId++)
  }

  @Synchronized
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
    MatrixCursor(projection ?: arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.SIZE)).apply {
      val row = rows[ContentUris.parseId(uri)] ?: return@apply
      addRow(columnNames.map {
        when (it) {
          MediaColumns.DISPLAY_NAME -> row.file.name
          MediaColumns.SIZE -> row.file.length()
          MediaColumns.DATE_MODIFIED -> row.file.lastModified() / 1000
          else -> row.values.get(it)
        }
      })
    }

  @Synchronized
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
    val row = rows[ContentUris.parseId(uri)] ?: return 0
    // Unlike MediaStore, a new DISPLAY_NAME or RELATIVE_PATH here changes only the stored values,
    // not the file's name or folder.
    row.values.putAll(values)
    return 1
  }

  @Synchronized
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
    val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
    row.file.delete()
    return 1
  }

  override fun getType(uri: Uri) = synchronized(this) { rows[ContentUris.parseId(uri)]?.values?.getAsString(MediaColumns.MIME_TYPE) }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val row = synchronized(this) { rows[ContentUris.parseId(uri)] } ?: throw java.io.FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
  }
}
