/*
 * Exposes fixed app version constants to React Native JavaScript under the module name
 * SolrarioAppInfo.
 */
package org.solrario.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class SolrarioAppInfoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SolrarioAppInfo"

  override fun getConstants(): MutableMap<String, Any> {
    // These are literals, not read from the installed package, so they change only when edited
    // here.
    return mutableMapOf(
      "versionName" to "1.0.3",
      "buildNumber" to 8,
    )
  }
}
