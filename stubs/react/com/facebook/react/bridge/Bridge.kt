// Stand-in for React Native's bridge (see README): the context keeps the modules by name, the
// current activity and the listeners, and hands calls on JavaScript modules to `javaScript`; maps
// and arrays are plain JSON-backed values.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) = Unit
}

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
  override fun invalidate() = Unit
  protected val currentActivity: Activity? get() = reactContext.currentActivity
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal val modules = LinkedHashMap<String, NativeModule>()
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
  var currentActivity: Activity? = null
    private set
  /** Receives each call on a JavaScript module: its method's name and arguments. */
  var javaScript: (String, List<Any?>) -> Unit = { _, _ -> }

  fun getNativeModule(name: String): NativeModule? = modules[name]
  /**
   * Only stores the listener, whereas React Native also calls onHostResume right away on a
   * listener added while the host is already resumed.
   */
  fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.add(listener) }
  fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.remove(listener) }
  fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }

  /**
   * Each call on the proxy goes straight to javaScript on the calling thread and returns null,
   * with no JavaScript runtime or bridge queue behind it as in React Native.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> javaScript(method.name, args.orEmpty().toList()); null },
  )

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    lifecycleListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  fun putString(key: String, value: String?) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun toHashMap() = HashMap(values)
  override fun toString() = JSONObject(values as Map<*, *>).toString()
}

class ReadableArray(private val items: JSONArray) {
  fun size() = items.length()
  /**
   * An index out of range or an entry that is not an object gives null here, where React Native
   * throws.
   */
  fun getMap(index: Int) = items.optJSONObject(index)?.let(::ReadableMap)
}

class ReadableMap(private val values: JSONObject) {
  fun getString(name: String): String? = values.optString(name, null)
}
