/*
 * Custom view that turns a touch press into a timed recording: touch-down starts it, and a ticker
 * every 50 ms advances the progress ring and reports progress until release, cancel or the maximum
 * duration ends it. Release and timeout go through finish, which reports a short press or a
 * recording end by elapsed time; cancel only resets and reports onCancel.
 */
package com.obreno.ocr.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 录制按钮：按下即开始录制，进度到设定时长自动结束；按住不足 1 秒松开为短按
 */
class RecordButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * onPressStart and onRecordStart both fire on the same touch-down, in that order; each press
     * ends in exactly one of onShortPress, onRecordEnd or onCancel.
     */
    interface CaptureListener {
        fun onPressStart()
        fun onShortPress(duration: Long)
        fun onRecordStart()
        fun onRecordEnd(duration: Long)
        fun onCancel()
        fun onProgress(progress: Float)
    }

    private var captureListener: CaptureListener? = null
    private var maxDuration = 10_000L
    private var startTime = 0L
    private var recording = false
    private var progress = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Reschedules itself every 50 ms while recording; with 10000 ms maximum and 2500 ms elapsed
     * progress is 0.25, and at or past the maximum it finishes with the elapsed time.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!recording) return
            val elapsed = SystemClock.uptimeMillis() - startTime
            progress = (elapsed.toFloat() / maxDuration).coerceAtMost(1f)
            captureListener?.onProgress(progress)
            invalidate()
            if (elapsed >= maxDuration) finish(elapsed) else postDelayed(this, 50)
        }
    }

    fun setCaptureListener(listener: CaptureListener) {
        captureListener = listener
    }

    /** 录制总时长（秒） */
    fun setDuration(second: Int) {
        // Zero or negative seconds make the first tick finish the recording.
        maxDuration = second * 1000L
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (!recording) {
                recording = true
                startTime = SystemClock.uptimeMillis()
                captureListener?.onPressStart()
                captureListener?.onRecordStart()
                postDelayed(ticker, 50)
            }
            // Release ends by elapsed time: 800 ms is reported as a short press, 1000 ms or more
            // as a recording end.
            MotionEvent.ACTION_UP -> if (recording) finish(SystemClock.uptimeMillis() - startTime)
            MotionEvent.ACTION_CANCEL -> if (recording) {
                stop()
                captureListener?.onCancel()
            }
        }
        return true
    }

    /**
     * stop runs first so the ticker is removed and progress reset before listeners hear the
     * result.
     */
    private fun finish(duration: Long) {
        stop()
        if (duration < MIN_DURATION) captureListener?.onShortPress(duration) else captureListener?.onRecordEnd(duration)
    }

    private fun stop() {
        recording = false
        removeCallbacks(ticker)
        progress = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        paint.style = Paint.Style.FILL
        paint.color = if (recording) Color.RED else Color.WHITE
        // The dot turns red and shrinks from 0.7 to 0.5 of the radius while recording; the arc at
        // 0.9 radius sweeps clockwise from the top by progress times 360 degrees.
        canvas.drawCircle(cx, cy, radius * if (recording) 0.5f else 0.7f, paint)
        if (progress > 0f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = radius * 0.1f
            canvas.drawArc(cx - radius * 0.9f, cy - radius * 0.9f, cx + radius * 0.9f, cy + radius * 0.9f, -90f, 360f * progress, false, paint)
        }
    }

    companion object {
        private const val MIN_DURATION = 1000L
    }
}
