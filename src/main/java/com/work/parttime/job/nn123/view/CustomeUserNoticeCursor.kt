/*
 * Draws a single full-width bar whose top and length, in this view's own pixels, are set from
 * outside. Until setBar is called both are 0, and nothing visible is drawn.
 */
package com.work.parttime.job.nn123.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.work.parttime.job.nn123.R

/**
 * The scroll bar of CustomeUserNoticeScrollView: a bar drawn inside this view's height.
 */
class CustomeUserNoticeCursor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = resources.getColor(R.color.main_color) }
    private var barTop = 0f
    private var barLength = 0f

    fun setBar(top: Float, length: Float) {
        barTop = top
        barLength = length
        // Invalidating makes the new position appear on the next frame.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, barTop, width.toFloat(), barTop + barLength, paint)
    }
}
