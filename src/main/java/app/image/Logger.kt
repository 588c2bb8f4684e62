package app.image

import android.text.TextUtils
import nd.a_2
import nd.b_2
import nd.f_2
import nd.h_2

object Logger {
    fun logVerbose(msg: String) {
        // logVerbose and logInfo both go through f_2.c, so they are not told apart.
        f_2.c(msg)
    }

    fun logError(e: String) {
        f_2.e(e)
    }

    fun logInfo(msg: String) {
        f_2.c(msg)
    }

    fun setLogConfig(
        debugEnable: Boolean,
        tag: String?
    ) {
        // A null or empty tag falls back to "http-->".
        val tag: String? = if (TextUtils.isEmpty(tag)) "http-->" else tag
        f_2.b()
        val config = h_2.k().c(false).b(0).d(tag).a()
        f_2.a(LogFilter(config, debugEnable))
    }

    /** 按 debugEnable 决定是否输出日志 */
    internal class LogFilter(config: b_2?, val debugEnable: Boolean) : a_2(config) {
        /**
         * Level and tag are ignored, so all messages are passed or dropped together according to
         * debugEnable.
         */
        override fun b(level: Int, tag: String?): Boolean {
            return debugEnable
        }
    }
}
