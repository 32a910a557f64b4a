/*
 * Builds a screen with a title bar and a tabbed ViewPager of three GroupMyFrg pages, created with
 * the level arguments "1", "2" and "3". initView fills list_frg and listTab in matching order, so
 * index i of both lists describes the same page. MyPagerAdapter reads both lists by that shared
 * position, and a SlidingTabLayout bound to the pager shows the titles. onCreate handles the
 * status bar, the top bar image and the back button, which closes the screen.
 */
package com.work.parttime.job.nn123.ui.mine.group

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.flyco.tablayout.SlidingTabLayout
import com.work.parttime.job.nn123.R
import com.rentatro.replugin.work_pay.BaseAty

class GroupMyAty : BaseAty() {
    /**
     * Pages in tab order; index i must match index i of listTab, since the adapter reads both by
     * the same position.
     */
    var list_frg: ArrayList<GroupMyFrg>? = null
    var listTab: ArrayList<String>? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_group_my
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SetTranslanteBar()

        initTopview(findViewById<RelativeLayout>(R.id.relay_tt_top), findViewById<ImageView>(R.id.imgv_ttt))
        findViewById<TextView>(R.id.tv_title).text = "我的团队"
        findViewById<View>(R.id.relay_back).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.imgv_ttt).setBackgroundResource(R.drawable.q2)
    }

    override fun initView() {
        list_frg = ArrayList()
        listTab = ArrayList()
        list_frg?.add(GroupMyFrg.getInstance("1"))
        list_frg?.add(GroupMyFrg.getInstance("2"))
        list_frg?.add(GroupMyFrg.getInstance("3"))
        listTab?.add("一级团队")
        listTab?.add("二级团队")
        listTab?.add("三级团队")

        findViewById<ViewPager>(R.id.viewpager).adapter = MyPagerAdapter(supportFragmentManager)
        // The adapter has to be set on the pager first, because the tab layout takes its page
        // count and titles from it.
        findViewById<SlidingTabLayout>(R.id.layoutTab).setViewPager(findViewById<ViewPager>(R.id.viewpager))
        // With three pages and a limit of 3, every page stays within the limit of the current one,
        // so no page fragment is destroyed while swiping and each keeps its loaded list.
        findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = list_frg!!.size

    }


    private inner class MyPagerAdapter(mFragmentManager: FragmentManager) : FragmentPagerAdapter(mFragmentManager) {
        override fun getCount(): Int {
            // The count comes from list_frg alone, so listTab must be at least as long or
            // getPageTitle fails for the last pages.
            return list_frg!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return listTab!![position]
        }

        override fun getItem(position: Int): Fragment {
            return list_frg!![position]
        }

        override fun getItemPosition(`object`: Any): Int {// 刷新ViewPager。
            // Returning POSITION_NONE makes the pager drop and re-add every page whenever
            // notifyDataSetChanged is called, instead of keeping them in place.
            return PagerAdapter.POSITION_NONE
        }

    }
}
