/*
 * View that paints solid black while openCamera is false; otherwise it draws an optional warning
 * line near the top and a shrinking focus ring. Setting the warning text, color or size refreshes
 * the text paint and redraws, and each new warning clears itself after two seconds. Single-finger
 * taps are detected here and reported to overlayClickListener with their coordinates, and
 * startFocus animates the ring at a given point.
 */
package com.obreno.ocr.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.obreno.ocr.R
import app.image.dpToPx
import kotlin.math.sqrt

/**
 * 叠加层
 */
class OcrFaceOverlay : View {

    private var _warnStr: String? = null
    private var _warnColor: Int = Color.RED
    private var _warnSize: Float = 14f

    //预警提示语
    var warnStr: String?
        get() = _warnStr
        set(value) {
            // A null value also goes through refreshPaint and restarts the hide timer.
            _warnStr = value
            refreshPaint()

            //启动一个定时任务，两秒后自动消失
            startWarnHideJob()
        }

    var warnHideJob: Job? = null


    //预警颜色
    var warnColor: Int
        get() = _warnColor
        set(value) {
            _warnColor = value
            refreshPaint()
        }

    //预警字体大小
    var warnSize: Float
        get() = _warnSize
        set(value) {
            _warnSize = value
            refreshPaint()
        }

    /**
     * postInvalidate lets this flag be set from any thread; the next onDraw chooses between the
     * black fill and the overlay content.
     */
    var openCamera = false
        set(value) {
            field = value
            postInvalidate()
        }

    private var contentWidth = 0
    private var contentHeight = 0
    private var pressTime = 0L
    private var tapCandidate = false

    private var pressX = 0f
    private var pressY = 0f
    private var warnWidth = 0f
    private var warnBottom = 0f
    private var focusRadius = 0f
    private var focusX = 0f
    private var focusY = 0f

    /**
     * 无用动画的高度
     */
    var uselessAnimHeight = 600

    private val textPaint by lazy {
        TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.LEFT
        }
    }
    private val focusPaint by lazy {
        TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            style = Paint.Style.STROKE
            color = Color.RED
            textSize = 15f.dpToPx()
        }
    }

    /**
     * Drives focusRadius from 100 px down to 0 over 600 ms, fast at first and then slowing.
     * Example: at an animated value of 0.5 the outer ring is 50 px and the inner ring 25 px. The
     * last value is exactly 0, which hides the ring again.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
        interpolator = DecelerateInterpolator()
        duration = 600
        repeatMode = ValueAnimator.RESTART
        repeatCount = 0
        addUpdateListener {
            focusRadius = it.animatedValue.toString().toFloat() * 100
            invalidate()
        }
    }

    constructor(context: Context) : super(context) {
        initAttrs(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttrs(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttrs(attrs, defStyle)
    }

    fun startFocus(x: Float, y: Float) {
        focusX = x
        focusY = y
        animator.start()
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val x = (x1 - x2)
        val y = (y1 - y2)
        return sqrt(x * x + y * y)
    }

    private fun drawFocusRing(canvas: Canvas) {
        // The radius is zero before the first startFocus and after the animation ends, so nothing
        // is drawn then.
        if (focusRadius == 0f) return
        canvas.drawCircle(focusX, focusY, focusRadius, focusPaint)
        canvas.drawCircle(focusX, focusY, focusRadius * 0.5f, focusPaint)
    }

    private fun handleTouch(event: MotionEvent) {
        //不允许多手指
        if (event.pointerCount == 1) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                tapCandidate = true
                pressX = event.x
                pressY = event.y
                pressTime = System.currentTimeMillis()
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // Re-evaluated on every move, so moving back near the start restores the
                // candidate. Example: a move of 12 px across and 16 px down is 20 px, which is not
                // under 20, so the touch stops counting as a tap.
                tapCandidate = distance(pressX, pressY, event.x, event.y) < 20f
            } else if (event.action == MotionEvent.ACTION_UP) {
                // A tap needs the finger released within 150 ms of the press; the listener
                // receives the release coordinates, not the press coordinates.
                if (tapCandidate && (pressTime + 150 > System.currentTimeMillis())) {
                    overlayClickListener?.invoke(event.x, event.y)
                }
            }
        }
    }

    private fun initAttrs(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.OcrFaceOverlay, defStyle, 0
        )

        _warnStr = typedArray.getString(R.styleable.OcrFaceOverlay_warnStr)
        // The defaults come from the current backing values, red and 14; getDimension returns
        // pixels, so the default size is 14 px with no dp scaling.
        _warnColor = typedArray.getColor(R.styleable.OcrFaceOverlay_warnColor, warnColor)
        _warnSize = typedArray.getDimension(R.styleable.OcrFaceOverlay_warnSize, warnSize)
        typedArray.recycle()

        refreshPaint()
    }

    private fun refreshPaint() {
        textPaint.apply {
            textSize = warnSize
            color = warnColor
            // Width is 0 when there is no warning text.
            warnWidth = _warnStr?.let { measureText(it) } ?: 0f
            warnBottom = fontMetrics.bottom
            bgColor = Color.argb(30, 30, 30, 30)
        }
        postInvalidate()
    }

    fun startWarnHideJob() {
        // Cancelling the previous job restarts the countdown for each new warning. Example:
        // warnings set at 0 s and again at 1.5 s clear at 3.5 s, not at 2 s.
        warnHideJob?.cancel()
        warnHideJob = null
        warnHideJob = CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.LAZY) {
            delay(2000)
            // Writes the backing field directly, so clearing the text does not go through the
            // setter and start another timer.
            _warnStr = null
            postInvalidate()
        }
        warnHideJob?.start()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!openCamera) {
            canvas.drawColor(Color.BLACK)
            return
        } else {
            _warnStr?.let {
                canvas.save()
                // Shifts the text down by the top padding plus one text size. The layout spans the
                // full view width with centred alignment, so the warning is centred horizontally
                // and wraps when it is too long.
                canvas.translate(0f, paddingTop + warnSize)
                StaticLayout(it, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false).draw(canvas)
                canvas.restore()
            }
            //绘制焦点标志
            drawFocusRing(canvas)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        contentWidth = width - paddingLeft - paddingRight
        contentHeight = height - paddingTop - paddingBottom
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every non-null event is consumed so that move and up events keep arriving; the return
        // inside let exits onTouchEvent with true.
        return event?.let {
            handleTouch(it)
            return true
        } ?: super.onTouchEvent(event)
    }

    var overlayClickListener: ((x: Float, y: Float) -> Unit)? = null

    companion object
}
