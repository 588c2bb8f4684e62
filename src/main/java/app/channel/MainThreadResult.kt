/*
 * Wraps a Flutter MethodChannel.Result so that, whatever thread replies, the reply runs on the
 * main looper through one Handler shared by all instances. The replied flag lets only the first of
 * notImplemented, success or error through, and later calls on the same instance return at once.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainThreadResult(private val result: MethodChannel.Result, val call: MethodCall) {

  init {
    mainHandler.hasMessages(0)
  }

  /**
   * Set before the post is queued, so a second reply call returns even while the first is still
   * pending on the main thread.
   */
  private var replied = false

  fun notImplemented() {
    if (replied) return
    replied = true
    mainHandler.post { postNotImplemented(result) }
  }

  fun success(result: Any?) {
    if (replied) return
    replied = true
    mainHandler.post { postSuccess(this.result, result) }
  }

  fun error(code: String, errorMessage: String? = null, errorDetails: Any? = null) {
    if (replied) return
    replied = true
    mainHandler.post { postError(this.result, code, errorMessage, errorDetails) }
  }

  private fun postNotImplemented(result: MethodChannel.Result) {
    result.notImplemented()
  }

  private fun postSuccess(result: MethodChannel.Result, value: Any?) {
    // Only success catches IllegalStateException; notImplemented and error let it propagate.
    try {
      result.success(value)
    } catch (e: IllegalStateException) {
      // the reply could not be delivered; ignored
    }
  }

  private fun postError(result: MethodChannel.Result, code: String, msg: String?, details: Any?) {
    result.error(code, msg, details)
  }

  companion object {
    val mainHandler = Handler(Looper.getMainLooper())
  }
}
