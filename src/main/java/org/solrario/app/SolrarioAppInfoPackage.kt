/*
 * Gives React Native the app's three native modules. Each is built over the single application
 * context it receives, so JavaScript can find each one by name.
 */
package org.solrario.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the app's own native modules, which autolinking cannot find.
 */
class SolrarioAppInfoPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(SolrarioAppInfoModule(reactContext), LocalPdfModule(reactContext), OfflineExportModule(reactContext))
}
