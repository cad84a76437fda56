/*
 * Copies app-private files chosen by the JavaScript side into shared storage, with two routes: on
 * Android Q and later into the Downloads collection through MediaStore, and on older versions into
 * a folder tree the user picks in the system document picker. exportFiles validates every entry,
 * then either starts the copy at once or parks the items and promise until onActivityResult
 * receives the picked tree. runExport copies on one background thread, emits OfflineExportProgress
 * events and resolves with completed, skipped and failed counts. The busy and cancelled flags are
 * shared by the bridge calls, the activity callback and the worker. SharedPreferences records
 * finished targets so repeats can be skipped, and unfinished targets so they can be cleaned up
 * later.
 */
package org.solrario.app

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class OfflineExportModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * One validated entry: the canonical source path, a slash-separated destination subfolder, the
     * file name and the MIME type.
     */
    private data class Item(val path: String, val folder: String, val name: String, val mime: String)
    /**
     * A single worker thread, so the copy loops of separate runs execute one after another on it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by exportFiles and cleared on every terminal path (rejection, a declined picker, the end
     * of runExport), which keeps one export in flight at a time.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Reset at the start of each exportFiles call and checked between items and before every
     * buffer read.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Holds three key kinds: the fingerprint mapped to the final URI, "signature:" plus the
     * fingerprint mapped to a metadata signature, and "pending:" plus the fingerprint mapped to an
     * unfinished target.
     */
    private val prefs = context.getSharedPreferences("offline_exports", Context.MODE_PRIVATE)
    /**
     * Matched in onActivityResult to recognise the picker's result among other activity results.
     */
    private val requestCode = 7439
    /**
     * Set only between launching the picker and receiving its result on pre-Q devices.
     */
    private var pendingPromise: Promise? = null
    private var pendingItems: List<Item>? = null

    init {
        context.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity?, request: Int, result: Int, data: Intent?) {
                // Results for other request codes are ignored, and without a parked promise there
                // is nothing to complete.
                if (request != requestCode) return
                val promise = pendingPromise ?: return
                val items = pendingItems ?: emptyList()
                // The parked state is cleared before exporting, so a second result for the same
                // request finds no promise.
                pendingPromise = null
                pendingItems = null
                val tree = if (result == Activity.RESULT_OK) data?.data else null
                // A declined picker, or a cancel while the picker is open, resolves as cancelled
                // with zero counts instead of rejecting.
                if (tree == null || cancelled.get()) {
                    busy.set(false)
                    promise.resolve(resultMap(0, 0, 0, true))
                    return
                }
                try {
                    // Persisting the grant is best effort: a SecurityException is swallowed and
                    // the export still proceeds with the tree URI from the result.
                    context.contentResolver.takePersistableUriPermission(
                        tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {
                }
                runExport(items, tree, promise)
            }
        })
    }

    override fun getName() = "SolrarioOfflineExport"

    /**
     * addListener and removeListeners exist for React Native's NativeEventEmitter, which calls
     * them when JavaScript subscribes; events are emitted regardless.
     */
    @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") event: String) {}

    @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) {}

    /**
     * Only raises the flag. The worker sees it at its next check, and its finally block removes
     * the half-written target.
     */
    @ReactMethod fun cancel() { cancelled.set(true) }

    @ReactMethod fun exportFiles(input: ReadableArray, promise: Promise) {
        // A second call while a run is active is rejected immediately and leaves the running
        // export untouched.
        if (!busy.compareAndSet(false, true)) {
            promise.reject("BUSY", "已有导出任务正在进行")
            return
        }
        cancelled.set(false)
        try {
            val items = (0 until input.size()).map { index ->
                val item = input.getMap(index)
                    ?: throw IOException("无效的导出文件")
                // Canonicalising resolves ".." and links before the prefix check, so a path like
                // filesDir/../x cannot pass as lying inside filesDir.
                val path = File(item.getString("path").orEmpty()).canonicalFile
                val allowed = listOfNotNull(context.filesDir, context.getExternalFilesDir(null))
                    .map { it.canonicalPath + File.separator }
                // Empty files are rejected along with missing or non-regular ones.
                if (allowed.none { path.path.startsWith(it) } || !path.isFile || path.length() <= 0) {
                    throw IOException("本地文件缺失或不可读取")
                }
                val folder = item.getString("folder").orEmpty()
                val name = item.getString("name").orEmpty()
                // Every folder segment must be non-blank and not "." or "..". "Album/Disc 1"
                // passes, while "a//b", a trailing slash and an empty folder all fail, because
                // "".split('/') yields one blank segment.
                if (folder.split('/').any { it.isBlank() || it == "." || it == ".." } ||
                    name.isBlank() ||
                    name.contains('/') ||
                    name.contains('\\')
                ) {
                    throw IOException("无效的导出文件名")
                }
                // A missing MIME type falls back to a generic binary type.
                Item(path.path, folder, name, item.getString("mime") ?: "application/octet-stream")
            }
            // On Q and later no picker is needed; a null tree selects the MediaStore route
            // throughout runExport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runExport(items, null, promise)
                return
            }
            // A foreground activity is required only to launch the picker.
            val activity = currentActivity ?: throw IOException("请返回应用后重试")
            pendingItems = items
            pendingPromise = promise
            // startActivityForResult is posted to the UI thread. If launching fails, the parked
            // state is undone here, because onActivityResult will never run.
            activity.runOnUiThread {
                try {
                    activity.startActivityForResult(
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                        requestCode,
                    )
                } catch (error: Exception) {
                    pendingItems = null
                    pendingPromise = null
                    busy.set(false)
                    promise.reject("EXPORT_FAILED", "无法打开系统文件选择器", error)
                }
            }
        } catch (error: Exception) {
            // Any invalid entry rejects the whole batch before anything is copied.
            busy.set(false)
            promise.reject("EXPORT_FAILED", error.message, error)
        }
    }

    private fun resultMap(completed: Int, skipped: Int, failed: Int, cancelled: Boolean) = Arguments.createMap().apply {
        putInt("completed", completed)
        putInt("skipped", skipped)
        putInt("failed", failed)
        putBoolean("cancelled", cancelled)
    }

    /**
     * Byte counts are sent as doubles because the bridge map has no long type.
     */
    private fun emit(completed: Int, total: Int, bytes: Long, totalBytes: Long, name: String) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
            "OfflineExportProgress",
            Arguments.createMap().apply {
                putInt("completed", completed)
                putInt("total", total)
                putDouble("bytes", bytes.toDouble())
                putDouble("totalBytes", totalBytes.toDouble())
                putString("name", name)
            },
        )
    }

    private fun runExport(items: List<Item>, tree: Uri?, promise: Promise) {
        executor.execute {
            val resolver = context.contentResolver
            // Computed once up front from the sources' current sizes, as the denominator for byte
            // progress.
            val total = items.sumOf { File(it.path).length() }
            try {
                var completed = 0
                var skipped = 0
                var failed = 0
                var reportedBytes = 0L
                var lastError: String? = null
                // Runs before any copying so that targets left by an interrupted earlier run are
                // removed first.
                cleanupPending()
                for (item in items) {
                    // Cancelling stops before the next item; the remaining items are counted in
                    // none of the totals.
                    if (cancelled.get()) break
                    val source = File(item.path)
                    // Key identifying this source file and destination, used to skip repeated exports
                    val fingerprint = MessageDigest.getInstance("SHA-256").digest(
                        "${item.path}|${source.length()}|${source.lastModified()}|${item.folder}|${item.name}|$tree"
                            .toByteArray(Charsets.UTF_8),
                    ).joinToString("") { "%02x".format(it) }
                    val existing = prefs.getString(fingerprint, null)
                    // Skipping applies only to the MediaStore route, and only when the recorded
                    // URI still resolves to a file of the same size whose stored signature
                    // matches. For example, a file in Downloads edited after export has a new
                    // DATE_MODIFIED, so it is copied again.
                    if (tree == null && existing != null && exportedFileMatches(Uri.parse(existing), source.length(), fingerprint)) {
                        skipped += 1
                        reportedBytes += source.length()
                        emit(completed + skipped + failed, items.size, reportedBytes, total, item.name)
                        continue
                    }
                    var success = false
                    var pendingTarget: Uri? = null
                    var pendingKey: String? = null
                    try {
                        if (tree == null) {
                            // The free-space check applies only to the MediaStore route; the
                            // source size plus a fixed margin must fit.
                            val available = Environment.getExternalStorageDirectory().usableSpace
                            if (available < source.length() + 8_388_608L) throw IOException("可用存储空间不足")
                        }
                        // The tree route writes a timestamped ".partial" document inside the
                        // created folders, while the MediaStore route inserts a row with
                        // IS_PENDING set until the copy is finished.
                        val target = if (tree != null) {
                            DocumentsContract.createDocument(
                                resolver,
                                createFolders(tree, item.folder),
                                item.mime,
                                "${System.currentTimeMillis()}_${item.name}.partial",
                            )
                        } else {
                            val values = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, item.name)
                                put(MediaStore.MediaColumns.MIME_TYPE, item.mime)
                                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/${item.folder}/")
                                put(MediaStore.MediaColumns.IS_PENDING, 1)
                            }
                            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        } ?: throw IOException("无法创建导出文件")
                        pendingTarget = target
                        // Remember the unfinished target so an interrupted run can be cleaned up later
                        pendingKey = "pending:$fingerprint"
                        // commit is synchronous, so the pending record is on disk before any bytes
                        // are written and survives a crash during the copy.
                        prefs.edit().putString(pendingKey, target.toString()).commit()
                        val copied = FileInputStream(source).use { input ->
                            resolver.openOutputStream(target, "w")?.use { output ->
                                val buffer = ByteArray(128 * 1024)
                                var copied = 0L
                                var lastEmit = 0L
                                while (true) {
                                    // A cancel aborts mid-file through the per-item catch, which
                                    // leaves deletion of the target to the finally block.
                                    if (cancelled.get()) throw IOException("")
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    copied += read
                                    val now = System.currentTimeMillis()
                                    // Progress is throttled to one event per 500 ms. lastEmit
                                    // starts at zero, so the first chunk always emits.
                                    if (now - lastEmit >= 500L) {
                                        emit(completed + skipped + failed, items.size, reportedBytes + copied, total, item.name)
                                        lastEmit = now
                                    }
                                }
                                output.flush()
                                copied
                            } ?: throw IOException("无法写入所选目录")
                        }
                        if (cancelled.get()) throw IOException("")
                        // A short copy counts as a failure, and the finally block deletes the
                        // partial target.
                        if (copied != source.length()) throw IOException("导出文件不完整")
                        // Clearing IS_PENDING publishes the download; the update must affect
                        // exactly one row.
                        val finalTarget = if (tree == null) {
                            val updated = resolver.update(
                                target,
                                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                                null,
                                null,
                            )
                            if (updated != 1) throw IOException("系统未能完成文件保存，请重试")
                            target
                        } else {
                            // The tree route renames the ".partial" document to a timestamped name
                            // from availableName rather than to item.name.
                            DocumentsContract.renameDocument(resolver, target, availableName(item.name))
                                ?: throw IOException("无法完成文件保存")
                        }
                        success = true
                        // The final URI, its signature and the removal of the pending key are
                        // written together in one synchronous commit.
                        prefs.edit()
                            .putString(fingerprint, finalTarget.toString())
                            .putString("signature:$fingerprint", exportedSignature(finalTarget))
                            .remove(pendingKey)
                            .commit()
                        completed += 1
                        reportedBytes += copied
                    } catch (error: Exception) {
                        lastError = error.message
                        // Exceptions raised by a cancel are not counted as failures, though their
                        // message still replaces lastError.
                        if (!cancelled.get()) failed += 1
                    } finally {
                        // removed is true when the unfinished target was deleted or the item
                        // succeeded. Otherwise the pending key stays, so a later cleanupPending
                        // can retry.
                        val removed = if (!success && pendingTarget != null) {
                            try {
                                if (tree == null) {
                                    resolver.delete(pendingTarget, null, null) >= 0
                                } else {
                                    DocumentsContract.deleteDocument(resolver, pendingTarget)
                                }
                            } catch (_: Exception) {
                                false
                            }
                        } else {
                            success
                        }
                        if (removed) pendingKey?.let { prefs.edit().remove(it).apply() }
                    }
                    emit(completed + skipped + failed, items.size, reportedBytes, total, item.name)
                }
                // error carries the message of the most recent failing item, even when later items
                // succeed, and is null if none failed.
                promise.resolve(resultMap(completed, skipped, failed, cancelled.get()).apply {
                    putString("error", lastError)
                })
            } catch (error: Exception) {
                // Reached only for exceptions outside the per-item try block; the counts gathered
                // so far are then lost.
                promise.reject("EXPORT_FAILED", error.message, error)
            } finally {
                // busy is cleared on every outcome, so exportFiles can start again.
                busy.set(false)
            }
        }
    }

    /**
     * Builds "size|modified|name|relative path" from MediaStore columns, and returns null when the
     * row is gone or the query throws.
     */
    private fun exportedSignature(uri: Uri): String? = try {
        context.contentResolver.query(
            uri,
            arrayOf(
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
            ),
            null,
            null,
            null,
        )?.use {
            if (!it.moveToFirst()) {
                null
            } else {
                "${it.getLong(0)}|${it.getLong(1)}|${it.getString(2)}|${it.getString(3)}"
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * The size prefix must equal the source length, and the whole signature must equal the one
     * stored when the export finished.
     */
    private fun exportedFileMatches(uri: Uri, bytes: Long, fingerprint: String) = try {
        val signature = exportedSignature(uri)
        signature != null &&
            signature.startsWith("$bytes|") &&
            signature == prefs.getString("signature:$fingerprint", null)
    } catch (_: Exception) {
        false
    }

    /**
     * Walks each folder segment from the tree root, reusing an existing child directory with
     * exactly that name or creating one. For "A/B" it finds or creates A under the root, then B
     * under A, and returns B.
     */
    @Throws(IOException::class)
    private fun createFolders(tree: Uri, path: String): Uri {
        var current = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        for (name in path.split('/')) {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(
                current,
                DocumentsContract.getDocumentId(current),
            )
            val existing = context.contentResolver.query(
                children,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                var result: Uri? = null
                while (cursor.moveToNext()) {
                    // Only a directory counts as a match, so a file with the same name leads to a
                    // new directory being created.
                    if (cursor.getString(1) == name && cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                        result = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0))
                        break
                    }
                }
                result
            }
            // If the provider cannot create the directory, the item fails.
            current = existing ?: DocumentsContract.createDocument(
                context.contentResolver,
                current,
                DocumentsContract.Document.MIME_TYPE_DIR,
                name,
            ) ?: throw IOException("无法创建专辑目录")
        }
        return current
    }

    /**
     * Inserts a timestamp before the last extension: "cover.jpg" becomes "cover-<millis>.jpg",
     * "a.tar.gz" becomes "a.tar-<millis>.gz", and "notes" becomes "notes-<millis>".
     */
    private fun availableName(name: String): String {
        val ext = name.substringAfterLast('.', "")
        val base = if (ext.isEmpty()) name else name.substringBeforeLast('.')
        return "$base-${System.currentTimeMillis()}${if (ext.isEmpty()) "" else ".$ext"}"
    }

    /**
     * Handles every "pending:" record and drops a record only once its target is known to be gone
     * or finished.
     */
    private fun cleanupPending() {
        val resolver = context.contentResolver
        for ((key, value) in prefs.all.filterKeys { it.startsWith("pending:") }) {
            val clean = try {
                val uri = Uri.parse(value as String)
                // A MediaStore row is deleted only while it is still pending; a published row is
                // kept and its record dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.authority == MediaStore.AUTHORITY) {
                    resolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)?.use {
                        if (it.moveToFirst() && it.getInt(0) == 1) resolver.delete(uri, null, null) >= 0 else true
                    } ?: false
                } else {
                    // A document is deleted only while its name still ends in ".partial", so a
                    // document that was already renamed survives.
                    resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use {
                        if (it.moveToFirst() && it.getString(0).endsWith(".partial")) {
                            DocumentsContract.deleteDocument(resolver, uri)
                        } else {
                            true
                        }
                    } ?: false
                }
            } catch (_: Exception) {
                // A failed query or delete keeps the record, so the next run retries it.
                false
            }
            if (clean) prefs.edit().remove(key).apply()
        }
    }
}
