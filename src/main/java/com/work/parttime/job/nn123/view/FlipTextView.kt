/*
 * An auto-flipping ticker of withdrawal lines. setData builds one full-size single-line TextView
 * per map, and startPlay cycles them with fades every 3 seconds.
 */
package com.work.parttime.job.nn123.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import android.widget.ViewFlipper
import com.work.parttime.job.nn123.R

/**
 * Flips through withdrawal lines ("nickname 成功提现 money元"), one every 3 seconds.
 */
class FlipTextView(context: Context, attrs: AttributeSet?) : ViewFlipper(context, attrs) {
    init {
        flipInterval = 3000
        setInAnimation(context, android.R.anim.fade_in)
        setOutAnimation(context, android.R.anim.fade_out)
    }

    /**
     * refresh true rebuilds the lines from new data; false keeps the lines already built.
     */
    fun setData(list: ArrayList<Map<String, String>>?, refresh: Boolean) {
        // With refresh false, any existing lines are kept and the list is ignored. A null list
        // with refresh true leaves the ticker empty.
        if (!refresh && childCount > 0) return
        removeAllViews()
        list?.forEach {
            val textView = TextView(context)
            // A missing key shows as the text null.
            textView.text = "${it["nickname"]} 成功提现 ${it["money"]}元"
            textView.setTextColor(resources.getColor(R.color.c_02))
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setSingleLine()
            addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    fun startPlay() {
        // With one line or none there is nothing to flip, so flipping is not started.
        if (childCount > 1) startFlipping()
    }

    fun stopPlay() {
        stopFlipping()
    }
}
