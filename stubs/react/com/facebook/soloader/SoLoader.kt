// Stand-in for SoLoader (see README): no native library is loaded on the JVM; init is recorded.
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
  var initialized = false
    private set

  @JvmStatic fun init(context: Context, externalSoMapping: ExternalSoMapping) {
    // Only records the call; both arguments are ignored.
    initialized = true
  }
}
