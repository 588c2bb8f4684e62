/*
 * Draws a ring of twelve round-capped strokes, each more opaque than the one before, and turns the
 * ring one stroke position per animation step. An infinite animator counts from 0 to 11 every 600
 * ms. Its listener stores the count and invalidates, and onDraw rotates the ring by that count
 * times 30 degrees. Attaching or showing the view starts the animator, and detaching or hiding
 * cancels and discards it.
 */
package com.zenvetix.android.update.update

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.zenvetix.android.update.R

class UpdateLoadingView : View {

  private val lineCount = 12

  private val degreePerLine: Int = (360 / lineCount)

  private var mPaint: Paint? = null

  private var mAnimator: ValueAnimator? = null

  private var mAnimateValue: Int = 0

  private var mSize: Int = 0

  private var mPaintColor: Int = 0

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    val array = context.obtainStyledAttributes(attrs, R.styleable.UpdateLoadingView, defStyle, 0)
    // Size is in pixels and falls back to 64 when the attribute is absent; it also fixes the
    // view's measured width and height.
    mSize = array.getDimensionPixelSize(R.styleable.UpdateLoadingView_update_loading_size, 64)
    mPaintColor = array.getInt(R.styleable.UpdateLoadingView_update_loading_color, Color.WHITE)
    array.recycle()
    initPaint()
  }

  private fun drawLoading(canvas: Canvas, rotateDegrees: Int) {
    // Integer division: at the default 64 px, strokes are 5 px wide and 10 px long.
    val strokeWidth = mSize / 12
    val lineLength = mSize / 6

    mPaint?.strokeWidth = strokeWidth.toFloat()
    // Turns the whole ring about the view centre by the animation step, e.g. step 3 gives 90
    // degrees; onDraw restores the canvas afterwards.
    canvas.rotate(rotateDegrees.toFloat(), (mSize / 2).toFloat(), (mSize / 2).toFloat())
    canvas.translate((mSize / 2).toFloat(), (mSize / 2).toFloat())
    for (i in 0 until lineCount) {
      canvas.rotate(degreePerLine.toFloat())
      // The first stroke gets alpha 21 (255 / 12) and the twelfth gets the full 255, which gives
      // the fading tail.
      mPaint?.alpha = (255f * (i + 1) / lineCount).toInt()
      // Moves out to the rim less half a stroke (30 px at size 64) and draws inward toward the
      // centre. It then moves back so that the next rotation pivots on the centre again.
      canvas.translate(0f, (-mSize / 2 + strokeWidth / 2).toFloat())
      canvas.drawLine(0f, 0f, 0f, lineLength.toFloat(), mPaint!!)
      canvas.translate(0f, (mSize / 2 - strokeWidth / 2).toFloat())
    }
  }

  private fun initPaint() {
    mPaint = Paint().apply {
      color = mPaintColor
      isAntiAlias = true
      strokeCap = Paint.Cap.ROUND
    }
  }

  private val mUpdateListener = object : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
      mAnimateValue = animation.animatedValue as Int
      invalidate()
    }

  }

  private fun start() {
    if (mAnimator == null) {
      mAnimator = ValueAnimator.ofInt(0, lineCount - 1).apply {
        addUpdateListener(mUpdateListener)
        duration = 600
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
      }
      mAnimator?.start()
    } else if (!mAnimator!!.isStarted) {
      mAnimator!!.start()
    }
  }

  private fun stop() {
    mAnimator?.removeUpdateListener(mUpdateListener)
    mAnimator?.removeAllUpdateListeners()
    mAnimator?.cancel()
    mAnimator = null
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    start()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stop()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
    drawLoading(canvas, mAnimateValue * degreePerLine)
    canvas.restoreToCount(count)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Ignores the parent's constraints and always takes an mSize square.
    setMeasuredDimension(mSize, mSize)
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    if (visibility == View.VISIBLE) start()
    else stop()
  }
}
