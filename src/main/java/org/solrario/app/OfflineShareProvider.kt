package org.solrario.app

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.json.JSONObject
import java.io.FileNotFoundException
import java.util.UUID

class OfflineShareProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * The URI must be exactly token/name, and the name must equal the stored one:
     * .../abc/photo.jpg resolves only if record "abc" has name "photo.jpg". Because of <=, a
     * record stops resolving at its exact expiry millisecond.
     */
    private fun record(uri: Uri): JSONObject {
        val context = context ?: throw FileNotFoundException()
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != context.packageName + ".offline-share" || uri.pathSegments.size != 2) {
            throw FileNotFoundException()
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(uri.pathSegments[0], null) ?: throw FileNotFoundException()
        val record = JSONObject(raw)
        if (record.getLong("expires") <= System.currentTimeMillis()) throw FileNotFoundException()
        if (record.getString("name") != uri.lastPathSegment) throw FileNotFoundException()
        return record
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val record = record(uri)
        // With no projection, returns display name and size. Any other requested column gets null,
        // so the single row always matches the column count.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        cursor.addRow(columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> record.getString("name")
                OpenableColumns.SIZE -> record.getLong("bytes")
                else -> null
            }
        }.toTypedArray())
        return cursor
    }

    override fun getType(uri: Uri): String = record(uri).getString("mime")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" passes, so "rw" or "w" throw SecurityException.
        if (mode != "r") throw SecurityException("只允许读取分享文件")
        val record = record(uri)
        val original = Uri.parse(record.getString("original"))
        // Open the original with this app's own permissions, not the caller's.
        val identity = Binder.clearCallingIdentity()
        return try {
            context!!.contentResolver.openFileDescriptor(original, "r") ?: throw FileNotFoundException()
        } finally {
            // Restored in finally so the caller's identity comes back even when opening the
            // original throws.
            Binder.restoreCallingIdentity(identity)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw SecurityException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw SecurityException("Read only")

    companion object {
        private const val PREFS = "offline_share_handles"
        private const val LIFETIME_MS = 24L * 60L * 60L * 1000L

        // Locks the companion, so within this process the cleanup, insert and commit of one
        // registration never interleave with another's.
        @Synchronized
        fun register(context: Context, original: Uri, name: String, bytes: Long, mime: String): Uri {
            // Throws IllegalArgumentException unless the original is a content URI owned by
            // another authority, so a handle can never wrap another handle from this provider.
            require(original.scheme == ContentResolver.SCHEME_CONTENT && original.authority != context.packageName + ".offline-share")
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val editor = prefs.edit()
            // Drop expired or unreadable handles before adding a new one.
            prefs.all.forEach { (key, raw) ->
                val expires = runCatching { JSONObject(raw as String).getLong("expires") }.getOrDefault(0L)
                if (expires <= now) editor.remove(key)
            }
            val token = UUID.randomUUID().toString()
            // The removals and the new record go out in one synchronous commit. A failed write
            // surfaces as an exception before any URI is returned.
            val committed = editor.putString(token, JSONObject()
                .put("original", original.toString())
                .put("name", name)
                .put("bytes", bytes)
                .put("mime", mime)
                .put("expires", now + LIFETIME_MS)
                .toString()).commit()
            if (!committed) throw FileNotFoundException("无法准备分享文件")
            // The name is added as its own path segment, which is what record later compares
            // against lastPathSegment.
            return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.packageName + ".offline-share").appendPath(token).appendPath(name).build()
        }
    }
}
