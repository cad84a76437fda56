// Stand-in for React Native's defaults (see README): the new-architecture entry point, which needs
// SoLoader first, and the default host, host object and activity delegate.
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.soloader.SoLoader

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var fabricEnabled = false
    private set

  @JvmStatic fun load() {
    check(SoLoader.initialized) { "SoLoader.init must run before the entry point loads" }
    fabricEnabled = true
  }
}

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
  open val isHermesEnabled: Boolean = true
}

object DefaultReactHost {
  /**
   * Ignores both arguments and returns an empty ReactHost, whereas React Native builds one from
   * the given host's packages.
   */
  @JvmStatic fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost = object : ReactHost {}
}

class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)
