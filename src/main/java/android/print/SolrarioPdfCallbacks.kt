/*
 * Wraps the print framework's layout and write result callbacks in plain Kotlin lambdas, so each
 * stage has one success path and one failure path. A null error text is replaced by a fixed
 * message.
 */
package android.print

object SolrarioPdfCallbacks {
  fun layout(
    done: (PrintDocumentInfo) -> Unit,
    failed: (String) -> Unit,
  ): PrintDocumentAdapter.LayoutResultCallback =
    object : PrintDocumentAdapter.LayoutResultCallback() {
      // The changed flag is dropped, so done receives only the document info.
      override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
        done(info)
      }

      override fun onLayoutFailed(error: CharSequence?) {
        failed(error?.toString() ?: "PDF layout failed")
      }

      override fun onLayoutCancelled() {
        // Cancellation goes through the failure lambda, so callers can tell it apart only by the
        // string "CANCELLED".
        failed("CANCELLED")
      }
    }

  fun write(done: () -> Unit, failed: (String) -> Unit): PrintDocumentAdapter.WriteResultCallback =
    object : PrintDocumentAdapter.WriteResultCallback() {
      // The written page ranges are discarded, because done takes no arguments.
      override fun onWriteFinished(pages: Array<PageRange>) {
        done()
      }

      override fun onWriteFailed(error: CharSequence?) {
        failed(error?.toString() ?: "PDF write failed")
      }

      override fun onWriteCancelled() {
        failed("CANCELLED")
      }
    }
}
