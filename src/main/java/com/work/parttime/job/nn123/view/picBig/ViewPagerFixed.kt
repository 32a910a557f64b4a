/*
 * Wraps ViewPager's touch handling so that an IllegalArgumentException from a touch event is
 * dropped instead of crashing.
 */
package com.work.parttime.job.nn123.view.picBig

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that ignores the "pointerIndex out of range" error PhotoView's pinch can cause.
 */
class ViewPagerFixed(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // A failed event counts as unhandled; in onInterceptTouchEvent, false leaves the event
            // to the child.
            false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
