/*
 * Shows the user's tasks of one share type at a time. Three title tabs each load a TaskMyFrg keyed
 * by its type string into the content frame, and the first tab is clicked from code so a list is
 * on screen from the start.
 */
package com.work.parttime.job.nn123.ui.mine.task

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.work.parttime.job.nn123.R
import com.rentatro.replugin.work_pay.BaseAty

/**
 * 我的任务: one TaskMyFrg per task type (文字 / 图片 / 视频), switched by the tabs.
 */
class TaskMyAty : BaseAty() {
    override fun getLayoutId(): Int {
        return R.layout.aty_task_my
    }

    override fun getFragmentContainerId(): Int {
        return R.id.fralay_content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top), findViewById(R.id.imgv_ttt), R.color.main_color)
        findViewById<TextView>(R.id.tv_title).text = "我的任务"
        findViewById<View>(R.id.relay_back).setOnClickListener { finish() }
        val tabs = arrayOf<TextView>(findViewById(R.id.tv_01), findViewById(R.id.tv_02), findViewById(R.id.tv_03))
        val types = arrayOf("shareSrc", "sharePicture", "shareVideo")
        for (i in tabs.indices) {
            tabs[i].setOnClickListener {
                // Every tab is recoloured on each click, so only the clicked view carries the main
                // colour.
                for (tab in tabs) tab.setTextColor(resources.getColor(if (tab == it) R.color.main_color else R.color.mainnocheck))
                addFragment(TaskMyFrg::class.java, types[i], types[i])
            }
        }
        tabs[0].performClick()
    }
}
