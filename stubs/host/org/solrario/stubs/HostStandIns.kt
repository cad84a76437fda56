// Installs the host stand-ins that are providers (see README) for the start and the tests; the
// shadows are listed in robolectric.properties.
package org.solrario.stubs

import android.provider.MediaStore
import org.robolectric.Robolectric

fun installHostStandIns() {
  // Every MediaStore URI, not only the Downloads collection, is sent to DownloadsProvider.
  Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
  Robolectric.setupContentProvider(ExternalStorageDocumentsProvider::class.java, "com.android.externalstorage.documents")
}
