/*
 * Sets up the React Native runtime for the app process. The host supplies the autolinked packages
 * plus SolrarioAppInfoPackage, and loads the "index" JS module with developer support off and the
 * new architecture and Hermes on. reactHost is built from that host. onCreate initializes SoLoader
 * with the merged-library mapping before the entry point loads its native code.
 */
package org.solrario.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here.
          add(SolrarioAppInfoPackage())
        }

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = true
      override val isHermesEnabled: Boolean = true
    }

  /**
   * A getter, so getDefaultReactHost is called on each access, always with the same
   * reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Load the native entry point for this app.
    DefaultNewArchitectureEntryPoint.load()
  }
}
