/*
 * Launches the app from its manifest and replays the calls in the calls system property. It prints
 * constants, promise results, JavaScript events and share reads, then copies any files left in the
 * Share cache and Download folders under target/start. The companion's launch, reactContext and
 * call helpers and the Reply class are shared with the other tests. The call helper converts
 * string arguments to a @ReactMethod's parameter types, invokes the method and idles the main
 * looper; Reply.await then keeps idling until the promise settles.
 */
package org.solrario.app

import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.solrario.stubs.installHostStandIns
import java.io.File

/**
 * The start (see README): the host launches the app from the manifest, then this does the JavaScript
 * side's part of each call in -Dcalls, calls separated by " ; ": `Module` prints its constants,
 * `Module.member args…` calls a @ReactMethod, and `OfflineShareProvider.register file mime` shares a file.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = launch().get()
    val context = activity.reactContext
    println("started ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName} (${activity.reactActivityDelegate.mainComponentName})")
    context.javaScript = { _, args -> println("event ${args.joinToString(" ")}") }
    // Calls are split only on a semicolon with whitespace on both sides, so a semicolon inside a
    // word stays. With no property set, only the app-info constants are printed.
    for (call in System.getProperty("calls", "SolrarioAppInfo").trim().split(Regex("\\s+;\\s+"))) {
      // A double-quoted word keeps its spaces and loses its quotes: Foo.bar "a b" c gives Foo.bar,
      // a b and c.
      val words = Regex("\"([^\"]*)\"|\\S+").findAll(call).map { it.groups[1]?.value ?: it.value }.toList()
      // The appended dot guarantees two parts: "SolrarioAppInfo." gives an empty member, so its
      // constants are printed, and "SolrarioLocalPdf.generate." gives generate.
      val (module, member) = (words[0] + ".").split('.')
      when {
        member.isEmpty() -> println("$module constants ${(context.getNativeModule(module) as ReactContextBaseJavaModule).getConstants()}")
        module == "OfflineShareProvider" -> share(context, File(words[1]), words[2])
        else -> println("${words[0]} ${context.call(module, member, *words.drop(1).toTypedArray()).await()}")
      }
    }
    // Output of an earlier start is removed first, so only this run's files are copied.
    File("target/start").deleteRecursively()
    for ((from, name) in listOf(File(context.cacheDir, "Share") to "Share", File(Environment.getExternalStorageDirectory(), "Download") to "Download")) {
      // Copies overwrite existing files, and folders that are missing or empty are not reported.
      if (!from.list().isNullOrEmpty()) println("files left: " + File("target/start/$name").also { from.copyRecursively(it, true) }.absolutePath)
    }
  }

  /** Puts a file behind a MediaStore URI, registers a share handle for it and reads it back as another app. */
  private fun share(context: ReactApplicationContext, source: File, mime: String) {
    val resolver = context.contentResolver
    val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, source.name); put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Shared/") }
    val original = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
    resolver.openOutputStream(original)!!.use { it.write(source.readBytes()) }
    val handle = OfflineShareProvider.register(context, original, source.name, source.length(), mime)
    println("OfflineShareProvider.register $handle")
    // The query has no projection, so the result is read by index, taking name first and size
    // second.
    resolver.query(handle, null, null, null, null)!!.use { it.moveToFirst(); println("query: name ${it.getString(0)}, size ${it.getLong(1)}") }
    println("type: ${resolver.getType(handle)}; read ${resolver.openInputStream(handle)!!.use { it.readBytes().size }} bytes")
  }

  companion object {
    /** Installs the host stand-ins and starts the manifest's launcher activity. */
    fun launch(): ActivityController<MainActivity> {
      // Providers are registered before the activity is built, so the app can reach MediaStore
      // from its first start.
      installHostStandIns()
      val app = RuntimeEnvironment.getApplication()
      val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
      @Suppress("UNCHECKED_CAST")
      return Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<MainActivity>, launcher).setup()
    }

    /**
     * This is the host's lazily built context, so every activity of the application gets the same
     * one.
     */
    val Activity.reactContext get() = (application as ReactApplication).reactNativeHost.reactContext

    /**
     * Calls a module's @ReactMethod by name, as the bridge does: a word that names a file becomes
     * its content, JSON for an array, and a relative "path" in it is first copied into filesDir.
     */
    fun ReactApplicationContext.call(module: String, member: String, vararg args: Any?): Reply {
      val target = getNativeModule(module) ?: error("No module $module")
      val method = target.javaClass.methods.first { it.name == member && it.isAnnotationPresent(ReactMethod::class.java) }
      val reply = Reply()
      val values = method.parameterTypes.mapIndexed { index, type ->
        val arg = args.getOrNull(index)
        when {
          // Arguments are matched by parameter index, so the Promise parameter, wherever it sits,
          // receives the Reply.
          type == Promise::class.java -> reply
          arg !is String -> arg
          type == ReadableArray::class.java -> ReadableArray(JSONArray(arg).apply {
            for (i in 0 until length()) optJSONObject(i)?.let { item ->
              val path = File(item.optString("path"))
              // A relative path to an existing file is copied into filesDir with its modification
              // time kept, and the item then names the copy.
              if (!path.isAbsolute && path.isFile) item.put("path", path.copyTo(File(filesDir, path.name), true).apply { setLastModified(path.lastModified()) }.path)
            }
          })
          type == Double::class.javaPrimitiveType -> arg.toDouble()
          // Any other string that names an existing file is replaced by that file's text, so long
          // text can be passed as a path.
          File(arg).isFile -> File(arg).readText()
          else -> arg
        }
      }
      method.invoke(target, *values.toTypedArray())
      // A method without a Promise parameter has its Reply resolved with null at once, so await
      // still returns.
      if (reply !in values) reply.resolve(null)
      shadowOf(Looper.getMainLooper()).idle()
      return reply
    }
  }

  /** What JavaScript gets back from a promise. */
  class Reply : Promise {
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    /**
     * A module may settle the promise from another thread while await polls, hence the volatile
     * flag.
     */
    @Volatile var settled = false

    override fun resolve(value: Any?) { this.value = value; settled = true }
    override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled = true }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"

    /** Runs the main looper, as the app's main thread would, until the promise settles. */
    fun await(): Reply {
      val end = System.currentTimeMillis() + 60_000
      // Gives up after 60 seconds and returns the Reply unsettled, with value and code still null.
      while (!settled && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
      return this
    }
  }
}
