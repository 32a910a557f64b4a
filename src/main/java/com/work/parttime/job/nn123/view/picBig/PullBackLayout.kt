/*
 * A drag-to-dismiss container. A ViewDragHelper lets any child be dragged downward only and
 * reports start, progress and release to a Callback. On a short pull it settles the child back to
 * the top through computeScroll.
 */
package com.work.parttime.job.nn123.view.picBig

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Its child can be dragged down; released past a quarter of the height the pull completes,
 * otherwise it springs back.
 */
class PullBackLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface Callback {
        fun onPullStart()
        fun onPull(progress: Float)
        fun onPullCancel()
        fun onPullComplete()
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Created on first touch; the callback refers back to this helper to settle the child.
     */
    private val dragHelper: ViewDragHelper by lazy { ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = true

        // The top never goes above 0. The horizontal clamp keeps its default of 0, so the child
        // moves vertically only.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = Math.max(0, top)

        // A non-zero range lets the helper take drags that start on clickable children.
        override fun getViewVerticalDragRange(child: View) = height

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            callback?.onPullStart()
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            // Progress is top over height, capped at 1: a top of 200 out of 800 gives 0.25.
            // Settling back reports too, down to 0.
            callback?.onPull(Math.min(1f, top.toFloat() / height))
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // With a height of 800, the child's top must be past 200. On complete, the child is
            // left where it was dropped.
            if (releasedChild.top > height / 4) {
                callback?.onPullComplete()
            } else {
                callback?.onPullCancel()
                dragHelper.settleCapturedViewAt(0, 0)
                invalidate()
            }
        }
    }) }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here even when no child consumes it.
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this)
    }
}
