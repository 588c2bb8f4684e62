// Stand-in for CameraX's (1.0) VideoCapture: records the virtual camera's picture into the given
// file (a motion-JPEG stream, one frame every 200 ms) until stopped, then reports it saved.
package androidx.camera.core

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

class VideoCapture private constructor() : UseCase() {
    interface OnVideoSavedCallback {
        fun onVideoSaved(outputFileResults: OutputFileResults)
        fun onError(videoCaptureError: Int, message: String, cause: Throwable?)
    }

    class OutputFileResults(val savedUri: Uri?)

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    @Volatile
    private var recorder: Thread? = null

    fun startRecording(options: OutputFileOptions, executor: Executor, callback: OnVideoSavedCallback) {
        val fail = when {
            !active -> ERROR_INVALID_CAMERA to "Not bound to a started camera"
            recorder != null -> ERROR_RECORDING_IN_PROGRESS to "Recording in progress"
            else -> null
        }
        if (fail != null) {
            executor.execute { callback.onError(fail.first, fail.second, null) }
            return
        }
        recorder = Thread {
            val error = runCatching {
                options.file.outputStream().use { out ->
                    while (true) {
                        Sensor.picture()?.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            break
                        }
                    }
                }
            }.exceptionOrNull()
            executor.execute {
                if (error == null) callback.onVideoSaved(OutputFileResults(Uri.fromFile(options.file)))
                else callback.onError(ERROR_FILE_IO, error.message ?: "write failed", error)
            }
        }.apply { start() }
    }

    fun stopRecording() {
        recorder?.let {
            recorder = null
            it.interrupt()
            it.join()
        }
    }

    override fun onActive(active: Boolean) {
        if (!active) stopRecording()
    }

    class Builder {
        /**
         * Frame rate and bit rate are ignored here, and a JPEG frame at quality 80 is written
         * every 200 ms, where CameraX encodes video at the rates set.
         */
        fun setVideoFrameRate(rate: Int) = this
        fun setBitRate(bitRate: Int) = this
        fun build() = VideoCapture()
    }

    companion object {
        const val ERROR_RECORDING_IN_PROGRESS = 3
        const val ERROR_FILE_IO = 4
        const val ERROR_INVALID_CAMERA = 5
    }
}
