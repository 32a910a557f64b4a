/*
 * Hosts two record pages in a ViewPager: InoutFrg at position 0 and OutInFrg at position 1. tv_in
 * and tv_out act as tab labels. list_frg holds the fragment instances that the pager adapter hands
 * out by position, so it must be filled before onCreate sets the adapter. Tapping a label only
 * changes the current item, and the page-change listener restyles both labels, so their looks
 * follow both taps and swipes.
 */
package com.work.parttime.job.nn123.ui.mine.income

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.rentatro.replugin.work_pay.BasFrg
import com.rentatro.replugin.work_pay.BaseAty
import kotlinx.android.synthetic.main.aty_outin.*

class OutInAty : BaseAty() {

    private var mine: Mine? = null

    var list_frg: ArrayList<BasFrg>? = null

    override fun initView() {
        mine = Mine()
        list_frg = ArrayList()
        list_frg?.add(InoutFrg())
        list_frg?.add(OutInFrg())
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_outin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initTopview(relay_tt_top, imgv_ttt, R.color.main_color)
        tv_title.text = "我的记录"
        relay_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        viewpager.adapter = MyPagerAdapter(supportFragmentManager)
        // The limit equals the page count, which is two here, so both fragments stay alive and
        // keep their loaded rows when the user switches between them.
        viewpager.offscreenPageLimit= list_frg!!.size
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Position 0 highlights tv_in, and any other position highlights tv_out, by swapping
            // backgrounds and text colors.
            override fun onPageSelected(position: Int) {
                if(position==0){
                    tv_in.setBackgroundResource(R.drawable.shape_a_2)
                    tv_out.setBackgroundResource(R.drawable.shape_a_1)
                    tv_in.setTextColor(resources.getColor(R.color.white))
                    tv_out.setTextColor(resources.getColor(R.color.main_color))
                }else{
                    tv_in.setBackgroundResource(R.drawable.shape_a_3)
                    tv_out.setBackgroundResource(R.drawable.shape_a_4)
                    tv_in.setTextColor(resources.getColor(R.color.main_color))
                    tv_out.setTextColor(resources.getColor(R.color.white))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        tv_in.setOnClickListener{
            viewpager.setCurrentItem(0)
        }
        tv_out.setOnClickListener {
            viewpager.setCurrentItem(1)
        }
    }


    // Returns the same fragment instances kept in list_frg, and reports every page as
    // POSITION_NONE so that a data-set change makes the pager rebuild its pages.
    private inner class MyPagerAdapter(mFragmentManager: FragmentManager) : FragmentPagerAdapter(mFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return list_frg!![position]
        }

        override fun getCount(): Int {
            return list_frg!!.size
        }

        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }


    }

}
