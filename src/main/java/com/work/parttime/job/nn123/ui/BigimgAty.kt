/*
 * Shows a full-screen, swipeable gallery of images whose URLs come from the launching intent's
 * "list" extra. It opens at the page whose index arrives as text in the "key" extra. initView
 * reads both extras, and onCreate then wires the pager, a "current/total" title and the ways to
 * close. The inner adapter inflates one zoomable PhotoView page per URL on demand. Tapping the
 * back area or the background, or completing a pull gesture, finishes the activity.
 */
package com.work.parttime.job.nn123.ui

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.view.picBig.PullBackLayout
import com.work.parttime.job.nn123.view.picBig.ViewPagerFixed
import com.rentatro.replugin.work_pay.BaseAty

import java.util.ArrayList

import uk.co.senab.photoview.PhotoView

class BigimgAty : BaseAty() {
    /**
     * Image URLs, one pager page per entry; it is read with !!, so it must be filled before
     * onCreate's code and the adapter reach it.
     */
    var listExtra: ArrayList<String>? = null
    /**
     * Starting page index as decimal text, e.g. "2" opens the third image.
     */
    var key: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatus("#000000")
        initTopview(findViewById(R.id.relay_tt_top), findViewById(R.id.imgv_ttt),
                R.color.transparent)
        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        findViewById<ImageView>(R.id.imgv_ttt).setBackgroundColor(resources.getColor(R.color.black))
        val viewpagerFixed = findViewById<ViewPagerFixed>(R.id.viewpager)
        viewpagerFixed.setAdapter(DetailsBannerAdapter())
        // Integer.valueOf throws if key is null or not a number, so the launcher must pass a valid
        // index.
        viewpagerFixed.setCurrentItem(Integer.valueOf(key))
        findViewById<RelativeLayout>(R.id.linlay_bg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        // This runs after the black colour set above, so this colour is the one left on the view.
        findViewById<ImageView>(R.id.imgv_ttt).setBackgroundColor(resources.getColor(R.color.c_02))
        val pullBackLayout = findViewById<PullBackLayout>(R.id.pull_back_layout)
        // Only a completed pull closes the screen; progress, start and cancel do nothing.
        pullBackLayout.setCallback(object : PullBackLayout.Callback {
            override fun onPull(progress: Float) {

            }

            override fun onPullComplete() {
                finish()
            }

            override fun onPullCancel() {

            }

            override fun onPullStart() {

            }
        })
        findViewById<ViewPagerFixed>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Position is zero-based, so page 0 of 5 images shows "1/5".
                findViewById<TextView>(R.id.tv_title).setText((position + 1).toString() + "/" + listExtra!!.size)
            }

        })
        // The page listener was attached after setCurrentItem, so the starting title is set here:
        // key "2" with 5 images gives "3/5".
        findViewById<TextView>(R.id.tv_title).setText((Integer.parseInt(key) + 1).toString() + "/" + listExtra!!.size)
    }

    /**
     * Fills the two fields that onCreate and the adapter dereference with !!; a missing "list"
     * extra makes those reads throw.
     */
    override fun initView() {
        super.initView()
        listExtra = intent.getStringArrayListExtra("list")
        key = intent.getStringExtra("key")
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_bigimg
    }

    inner class DetailsBannerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return listExtra!!.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * Inflates a fresh page for each position and attaches it to the container. The returned
         * view is itself the key object, which is why isViewFromObject compares by identity and
         * destroyItem removes it directly.
         */
        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            val inflate = LayoutInflater.from(this@BigimgAty).inflate(R.layout.item_big_pic, null, false)
            val viewById = inflate.findViewById<PhotoView>(R.id.photo_touch_iv)
            ImagesUtils.disImg(this@BigimgAty, listExtra!![position], viewById, R.drawable.ic_empty_picture,
                    R.drawable.ic_image_loading)
            view.addView(inflate)
            return inflate
        }
    }
}
