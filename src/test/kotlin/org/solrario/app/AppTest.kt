/*
 * Launches the activity and checks the startup wiring: the application class, the theme, a
 * Fabric-enabled delegate, the three registered modules, and the app-info module's version
 * constants.
 */
package org.solrario.app

import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.solrario.app.Start.Companion.launch
import org.solrario.app.Start.Companion.reactContext

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val activity = launch().get()

  @Test
  fun startsTheAppWithItsModules() {
    assertTrue(activity.application is MainApplication)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val delegate = activity.reactActivityDelegate as DefaultReactActivityDelegate
    assertEquals("Fintunes", delegate.mainComponentName)
    assertTrue(delegate.fabricEnabled)
    assertSame(activity, activity.reactContext.currentActivity)
    for (name in listOf("SolrarioAppInfo", "SolrarioLocalPdf", "SolrarioOfflineExport")) {
      // The host stores each module under its getName(), so this checks that each module answers
      // to the name JavaScript uses.
      assertEquals(name, activity.reactContext.getNativeModule(name)?.getName())
    }
  }

  @Test
  fun appInfoGivesVersionAndBuild() {
    val module = activity.reactContext.getNativeModule("SolrarioAppInfo") as ReactContextBaseJavaModule
    // The build number is compared as an Int, so a Long or String constant would fail this check.
    assertEquals(mapOf("versionName" to "1.0.3", "buildNumber" to 8), module.getConstants())
  }
}
