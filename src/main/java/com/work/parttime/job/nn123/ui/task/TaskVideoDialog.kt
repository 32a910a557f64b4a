/*
 * A dialog that plays a video from a URL: it loads and starts the stream each time it is shown,
 * and it stops playback whenever it is dismissed, by the close button or otherwise.
 */
package com.work.parttime.job.nn123.ui.task

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.VideoView
import com.work.parttime.job.nn123.R

/**
 * Plays the task video while shown; closing stops it.
 */
class TaskVideoDialog(context: Context, private var url: String?) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_task_video)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.tv_close).setOnClickListener { dismiss() }
        setOnDismissListener { findViewById<VideoView>(R.id.videoview).stopPlayback() }
    }

    override fun onStart() {
        super.onStart()
        setVideoUrl(url)
    }

    /**
     * This needs the content view, so it works only once onCreate has run.
     */
    fun setVideoUrl(url: String?) {
        this.url = url
        val videoView = findViewById<VideoView>(R.id.videoview)
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }
}
