/*
 * Runs a guide pager built from a JSON string in the "str" intent extra, parsed into maps whose
 * "image" and "href" entries drive each page. initView must fill list and the page views before
 * onCreate's code uses them. onCreate then adds one indicator dot per page, measures the dot
 * spacing after layout, and attaches the adapter and page listener. As pages scroll, the listener
 * slides the red_point view across the dots and shows the start button only on the last page.
 * goMainPage records the "FirstG0" preference, opens MainAty and closes this screen.
 */
package com.work.parttime.job.nn123.ui

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils

import java.util.ArrayList

class GuideAty : BaseAty() {

    /**
     * Prebuilt page views, index-aligned with list; the adapter hands out these same instances
     * instead of creating new ones.
     */
    private var mImageViewList: ArrayList<ImageView>? = null
    private var list: ArrayList<Map<String, String>>? = ArrayList()
    /**
     * Pixel distance between the left edges of two neighbouring dots; it stays 0 until layout has
     * run, and permanently when there is only one page.
     */
    private var mPointWidth: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.aty_guide
    }

    override fun initView() {
        mImageViewList = ArrayList()
        // Every later use dereferences list with !!, so it relies on the parser returning a
        // non-null list.
        list = JSONUtils.parseKeyAndValueToMapList(intent.getStringExtra("str"))

        for (i in list!!.indices) {

            val image = ImageView(this@GuideAty)

            ImagesUtils.disImg(this@GuideAty, list!![i]["image"], image)

            image.scaleType = ImageView.ScaleType.FIT_XY
            mImageViewList!!.add(image)

            // Each loop pass has its own i, so each listener knows its page: the last page ends
            // the guide, and the others pass their "href" to MyUtils.browerUpdate.
            image.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if (i == list!!.size - 1){
                        goMainPage()
                    }else{
                        MyUtils.browerUpdate(list!![i]["href"])
                    }
                }

            })


        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SetTranslanteBar()
        for (i in list!!.indices) {
            val point = View(this@GuideAty)
            point.setBackgroundResource(R.drawable.yuan_white)

            // Each dot is 20 units square, scaled by AutoUtils to the screen width; every dot
            // after the first gets a 40-unit left margin.
            val layoutParams = LinearLayout.LayoutParams(AutoUtils.getPercentWidthSize(20), AutoUtils.getPercentWidthSize(20))

            if (i > 0) {
                layoutParams.leftMargin = AutoUtils.getPercentWidthSize(40)
            }
            point.layoutParams = layoutParams
            findViewById<LinearLayout>(R.id.lin_group).addView(point)
        }

        // Measuring needs a second dot, so with zero or one page no listener is added and
        // mPointWidth stays 0.
        if (list!!.size > 1) {
            val linGroup = findViewById<LinearLayout>(R.id.lin_group)
            linGroup.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call, so the spacing is measured
                    // only once.
                    findViewById<LinearLayout>(R.id.lin_group).viewTreeObserver.removeGlobalOnLayoutListener(this)
                    // distance between two adjacent indicator points
                    mPointWidth = findViewById<LinearLayout>(R.id.lin_group).getChildAt(1).left - findViewById<LinearLayout>(R.id.lin_group).getChildAt(0).left
                }
            })
        }

        findViewById<ViewPager>(R.id.vp_guide).adapter = GuideAdapter()

        findViewById<ViewPager>(R.id.vp_guide).setOnPageChangeListener(GuidePageListener())

        findViewById<TextView>(R.id.btn_start).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                goMainPage()
            }

        })

    }





    private fun goMainPage() {

        // Stores "FirstG0" as true, then opens MainAty; finish() takes the guide off the back
        // stack.
        PreferencesUtils.putBoolean(this@GuideAty, "FirstG0", true)
        startActivity(MainAty::class.java)
        finish()
    }

    private inner class GuideAdapter : PagerAdapter() {


        override fun getCount(): Int {
            return list!!.size
        }

        /**
         * Adds the prebuilt view for this position and returns it as the key object. destroyItem
         * only detaches it, so the same view can be added again later.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(mImageViewList?.get(position))
            return mImageViewList!![position]
        }


        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }


        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

    }

    private inner class GuidePageListener : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {

        }

        /**
         * Moves the red point in step with the swipe: with mPointWidth 60, position 1 and
         * positionOffset 0.5, the margin is 60 + 30 = 90 pixels, halfway between the second and
         * third dots. The cast requires red_point to sit inside a RelativeLayout.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val leftMargin = position * mPointWidth + (positionOffset * mPointWidth).toInt()
            val layoutParams = findViewById<View>(R.id.red_point)?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.leftMargin = leftMargin
            findViewById<View>(R.id.red_point).layoutParams = layoutParams
        }

        override fun onPageSelected(position: Int) {
            // The start button shows only on the last page; e.g. with 4 pages, only position 3
            // shows it.
            if (position == list!!.size - 1) {
                findViewById<TextView>(R.id.btn_start).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.btn_start).visibility = View.GONE
            }
        }

    }

}
