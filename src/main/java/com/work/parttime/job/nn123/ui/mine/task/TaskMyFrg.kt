/*
 * Hosts four TaskMyListFrg pages in a ViewPager with a tab strip. The type received through
 * initrefreshData is passed to every page together with a status code. Tab titles are matched to
 * pages by their shared index in listTab and list_frg.
 */
package com.work.parttime.job.nn123.ui.mine.task

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import com.work.parttime.job.nn123.R
import com.rentatro.replugin.work_pay.BasFrg
import kotlinx.android.synthetic.main.frg_task_my.*

/**
 * 我的任务
 */
class TaskMyFrg : BasFrg() {
    var listTab: ArrayList<String>? = null
    var list_frg: ArrayList<TaskMyListFrg>? = null
    var type :String?=null

    override fun initrefreshData(data: Any?) {
        type=data as String?
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        list_frg = ArrayList()
        listTab = ArrayList()
        // Status codes run 1, 2, 4, 3 so that each lines up with the title at the same index
        // below; type must already be set here, or every page gets null.
        list_frg?.add(TaskMyListFrg.getInstance(type,"1"))
        list_frg?.add(TaskMyListFrg.getInstance(type,"2"))
        list_frg?.add(TaskMyListFrg.getInstance(type,"4"))
        list_frg?.add(TaskMyListFrg.getInstance(type,"3"))
        listTab?.add("进行中")
        listTab?.add("审核中")
        listTab?.add("已完成")
        listTab?.add("未通过")
        viewpager.adapter = MyPagerAdapter(childFragmentManager)
        layoutTab.setViewPager(viewpager)
        // The limit equals the page count, so all four pages stay alive while swiping.
        viewpager.offscreenPageLimit = list_frg!!.size
    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_task_my
    }

    private inner class MyPagerAdapter(mFragmentManager: FragmentManager) : FragmentPagerAdapter(mFragmentManager) {

        override fun getCount(): Int {
            return list_frg!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return listTab!![position]
        }

        override fun getItem(position: Int): Fragment {
            return list_frg!![position]
        }

        override fun getItemPosition(`object`: Any): Int {
            // Every page is reported as changed, so notifyDataSetChanged makes the pager rebuild
            // them.
            return PagerAdapter.POSITION_NONE
        }
    }
}
