/*
 * Dialog that reports which share choice was tapped through ShareListen and then closes itself.
 */
package com.work.parttime.job.nn123.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.work.parttime.job.nn123.R

/**
 * Share choices: "1" WeChat friend, "2" timeline, "3" copy the text or save the files.
 */
class ShareDialog(context: Context) : Dialog(context) {
    interface ShareListen {
        fun returnClick(type: String?)
    }

    private var shareListen: ShareListen? = null

    fun setShareListen(shareListen: ShareListen?) {
        this.shareListen = shareListen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android throws when a window feature is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_share)
        // After the content is set, widens the window to full width with its height fitted to the
        // content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        for ((id, type) in arrayOf(R.id.tv_wei to "1", R.id.tv_wei2 to "2", R.id.tv_save to "3")) {
            findViewById<View>(id).setOnClickListener {
                // The listener runs before dismiss; with no listener set, a tap only closes the
                // dialog.
                shareListen?.returnClick(type)
                dismiss()
            }
        }
        // Cancel closes the dialog without any callback.
        findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }
}
