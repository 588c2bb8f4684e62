/*
 * A fun interface, so callers can pass a lambda taking cause and message.
 */
package app.analyzer

/** 相机与识别的异常回调 */
fun interface OcrErrorListener {
    fun onError(cause: Throwable?, message: String?)
}
