/*
 * Runs analysis tasks one after another on a single daemon thread, catching anything a task
 * throws.
 */
package app.analyzer

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** 相机分析的后台线程，任务异常交给 listener */
class ImageAnalysisExecutor(private val listener: OcrErrorListener?) : Executor {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "image-analysis").apply { isDaemon = true } }

    override fun execute(command: Runnable) = worker.execute {
        try {
            command.run()
        } catch (e: Throwable) {
            // The listener gets the throwable's cause and message, not the throwable; a throwable
            // without a cause arrives as null.
            listener?.onError(e.cause, e.message)
        }
    }
}
