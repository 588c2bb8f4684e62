/*
 * Wraps the orhanobut Logger. setLogConfig replaces every adapter with one pretty-format adapter
 * that debugEnable switches on or off as a whole, and the log methods forward to it.
 */
package app.image

import android.text.TextUtils
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.PrettyFormatStrategy
import com.orhanobut.logger.Logger as LogPrinter

object Logger {
    val instance get() = this

    fun logVerbose(msg: String) {
        // logVerbose and logInfo both go through LogPrinter.d, so they are not told apart.
        LogPrinter.d(msg)
    }

    fun logError(msg: String) {
        LogPrinter.e(msg)
    }

    fun logInfo(msg: String) {
        LogPrinter.d(msg)
    }

    fun setLogConfig(
        debugEnable: Boolean,
        tag: String?
    ) {
        // A null or empty tag falls back to http-->.
        val tag: String? = if (TextUtils.isEmpty(tag)) "http-->" else tag
        // Clearing first stops repeated calls from stacking adapters and printing each message
        // more than once.
        LogPrinter.clearLogAdapters()
        val config = PrettyFormatStrategy.newBuilder().showThreadInfo(false).methodCount(0).tag(tag).build()
        LogPrinter.addLogAdapter(LogFilter(config, debugEnable))
    }

    /** 按 debugEnable 决定是否输出日志 */
    internal class LogFilter(config: FormatStrategy, val debugEnable: Boolean) : AndroidLogAdapter(config) {
        /**
         * Level and tag are ignored, so with debugEnable false even errors are dropped.
         */
        override fun isLoggable(level: Int, tag: String?): Boolean {
            return debugEnable
        }
    }
}
