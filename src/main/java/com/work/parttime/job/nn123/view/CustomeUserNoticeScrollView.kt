/*
 * Keeps a separate cursor view in step with scrolling: each scroll change maps the content height
 * and the scroll offset onto a bar length and top inside the cursor.
 */
package com.work.parttime.job.nn123.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

/**
 * A ScrollView that drives a CustomeUserNoticeCursor as its scroll bar.
 */
class CustomeUserNoticeScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private var cursor: CustomeUserNoticeCursor? = null

    fun setCursor(cursor: CustomeUserNoticeCursor?) {
        this.cursor = cursor
    }

    /**
     * Call once laid out: shows the cursor only when the content is taller than the view.
     */
    fun onMeasure2() {
        val content = getChildAt(0)?.height ?: 0
        cursor?.visibility = if (content > height) View.VISIBLE else View.INVISIBLE
        // Replays the current offset so the bar is placed before any scroll happens.
        onScrollChanged(scrollX, scrollY, scrollX, scrollY)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val cursor = cursor ?: return
        val content = getChildAt(0)?.height ?: return
        if (content <= height) return
        // The bar is the visible share of the cursor's height and moves with the scroll.
        val length = cursor.height * height / content.toFloat()
        // Example: a cursor of 300, a view of 600 and content of 1800 give a bar of 100. At t 600
        // of the 1200 scrollable, its top is 100; at t 1200 its top is 200.
        cursor.setBar((cursor.height - length) * t / (content - height), length)
    }
}
