// Stand-in for CameraX's ImageAnalysis: while bound and started, each frame of the virtual camera
// goes to the analyzer on its executor; with KEEP_ONLY_LATEST no new frame comes until the last
// one is closed. A frame still queued when its analyzer is replaced is dropped.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor(private val backgroundExecutor: Executor?) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    override fun onFrame() {
        if (!active || analyzer == null || !frameOpen.compareAndSet(false, true)) return
        val produce = Runnable {
            var handed = false
            try {
                val current = analyzer ?: return@Runnable
                // a phone's back sensor stands a quarter turn left of upright, its front one a quarter turn right
                val rotation = if (lensFacing == CameraSelector.LENS_FACING_FRONT) 270 else 90
                val proxy = FrameProxy(Sensor.frame(rotation) ?: return@Runnable, rotation) { frameOpen.set(false) }
                // a frame whose analyzer was replaced before it ran is dropped
                current.first.execute { if (analyzer === current) current.second.analyze(proxy) else proxy.close() }
                handed = true
            } finally {
                if (!handed) frameOpen.set(false)
            }
        }
        try {
            (backgroundExecutor ?: Executor { it.run() }).execute(produce)
        } catch (e: Throwable) {
            frameOpen.set(false)
        }
    }

    class Builder {
        private var executor: Executor? = null
        fun setTargetResolution(size: Size) = this
        fun setTargetRotation(rotation: Int) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun setBackgroundExecutor(executor: Executor) = apply { this.executor = executor }
        fun build() = ImageAnalysis(executor)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
