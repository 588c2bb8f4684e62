/*
 * Draws a filled bar across its width in proportion to a 0 to 100 progress. Its pixel height is
 * read from the companion at each measure, while the color is parsed once per instance.
 */
package com.zenvetix.android.sandbox.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 网页加载进度条：颜色 WEB_PROGRESS_COLOR，高度 WEB_PROGRESS_DEFAULT_HEIGHT（px），在创建前设置
 */
class WebProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint().apply { color = Color.parseColor(WEB_PROGRESS_COLOR) }
    private var progress = 0

    fun setWebProgress(newProgress: Int) {
        // Clamped: 120 draws a full bar, -5 an empty one.
        progress = newProgress.coerceIn(0, 100)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), WEB_PROGRESS_DEFAULT_HEIGHT)
    }

    override fun onDraw(canvas: Canvas) {
        // E.g. a width of 720 px at 45 fills 324 px.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }

    companion object {
        var WEB_PROGRESS_COLOR = "#2483D9"
        var WEB_PROGRESS_DEFAULT_HEIGHT = 6
    }
}
