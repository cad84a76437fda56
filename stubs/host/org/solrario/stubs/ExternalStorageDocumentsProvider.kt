// Stand-in for Android's external-storage documents provider (see README), which serves a folder
// picked with ACTION_OPEN_DOCUMENT_TREE: document ids are "primary:<path under external storage>";
// it creates, renames, deletes, lists and opens documents.
package org.solrario.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageDocumentsProvider : ContentProvider() {
  override fun onCreate() = true

  private fun file(id: String) = File(Environment.getExternalStorageDirectory(), id.removePrefix("primary:"))
  private fun id(file: File) = "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path
  private fun uri(parent: Uri, file: File) = DocumentsContract.buildDocumentUriUsingTree(parent, id(file))

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
    val target = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
    val file = file(DocumentsContract.getDocumentId(target))
    // As on a device, a slash can't stand in a name.
    val name = extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty().replace('/', '_')
    val result = when (method) {
      "android:createDocument" -> File(file, name).also {
        // A name that already exists in the folder fails here, whereas the Android provider picks
        // a unique name with a numbered suffix.
        if (if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) !it.mkdirs() else !it.createNewFile()) throw IllegalStateException("Cannot create $it")
      }
      "android:renameDocument" -> File(file.parentFile, name).also { if (!file.renameTo(it)) throw IllegalStateException("Cannot rename $file") }
      "android:deleteDocument" -> file.also { if (!it.deleteRecursively()) throw IllegalStateException("Cannot delete $file") }
      else -> throw UnsupportedOperationException(method)
    }
    return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri(target, result)) }
  }

  // Answers a document's own row, or its children's rows for a .../children URI.
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
    MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
      val file = file(DocumentsContract.getDocumentId(uri))
      val files = if (uri.lastPathSegment == "children") file.listFiles().orEmpty().toList() else listOf(file).filter(File::exists)
      for (each in files) addRow(columnNames.map {
        when (it) {
          Document.COLUMN_DOCUMENT_ID -> id(each)
          Document.COLUMN_DISPLAY_NAME -> each.name
          // Every file is reported as application/octet-stream, whereas the Android provider
          // derives the type from the file's extension.
          Document.COLUMN_MIME_TYPE -> if (each.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
          Document.COLUMN_SIZE -> each.length()
          else -> null
        }
      })
    }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = file(DocumentsContract.getDocumentId(uri))
    if (!file.isFile) throw FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
  }

  /**
   * Always returns null, whereas the Android provider returns the document's MIME type.
   */
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = throw UnsupportedOperationException()
}
