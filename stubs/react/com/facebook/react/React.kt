// Stand-in for React Native's host classes (see README): the host builds one React context over the
// application with the modules of every package that it lists, and the activity's delegate hands
// the activity's lifecycle and results to that context.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

interface ReactHost

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

// What React Native's autolinking generates; no autolinked library is known, so it lists none.
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> get() = arrayListOf()
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>
  protected open fun getJSMainModuleName(): String = "index.android"
  abstract fun getUseDeveloperSupport(): Boolean

  val reactContext: ReactApplicationContext by lazy {
    ReactApplicationContext(application).apply {
      getPackages().flatMap { it.createNativeModules(this) }.forEach { modules[it.getName()] = it }
    }
  }
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val reactContext get() = (activity.application as ReactApplication).reactNativeHost.reactContext

  /**
   * Only builds the context and its modules; React Native also loads and runs the JavaScript
   * bundle at this point.
   */
  fun onCreate() { reactContext }
  fun onResume() = reactContext.onHostResume(activity)
  fun onPause() = reactContext.onHostPause()
  fun onDestroy() = reactContext.onHostDestroy()
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)
}
