/*
 * Shows a paged ranking list. onActivityCreated sets up the title, the reload tip, the recycler
 * and the refresh layout. requestDatas and request call home.cashRanking with the current page,
 * and the reply comes back through onComplete or onExceptionType, tagged with the type
 * "cashIndex". onComplete fills the shared list, which the inner adapter reads directly, while the
 * refresh listener moves page before each request. Until initView runs, home and list are null and
 * their safe calls do nothing; every handler uses view!!, so it throws if the view is gone.
 */
package com.work.parttime.job.nn123.ui.rank

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.milatec.dink5.mylibrary.view.MyRefreshAndLoadListen
import com.milatec.dink5.mylibrary.view.MySmoothRefreshLayout
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Home
import com.rentatro.replugin.work_pay.BasFrg
import com.zhy.autolayout.utils.AutoUtils
import org.xutils.http.RequestParams

class RankFrg : BasFrg() {
    private var adapter : GoldRecyclerAdapter ?= null
    private var home : Home?= null
    /**
     * A 1-based page cursor sent with each request: 1 means a fresh load that replaces the rows,
     * and higher values append to them.
     */
    private var page = 1
    /**
     * Each row maps a field name to its string value, as parsed from the response.
     */
    private var list : ArrayList<Map<String, String>>?= null
    override fun initView() {
        home = Home()
        list = ArrayList()
    }

    override fun requestDatas() {
        // Reload from the error tip comes here too, without resetting page; the error tip is only
        // ever set while page is 1.
        view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        home?.cashRanking(this, page)
    }

    /**
     * Same request without the loading tip, used by pull-to-refresh and load-more, whose own
     * indicators show progress.
     */
    fun request(){
        home?.cashRanking(this, page)
    }

    override fun onExceptionType(ex: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(ex, params, type)
        // Both indicators are stopped whichever one started the request.
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        // Only a failed first page replaces the list with the error tip. A failed load-more keeps
        // the rows already shown, and the next load-more asks for the same page again.
        if(type != null && type == "cashIndex" && page == 1) view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)
        else if (page > 1) page--
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        stopProgressDialog()
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        // Only "cashIndex" is handled; any other type just stops the dialog and the indicators.
        when(type){
            "cashIndex" -> {
                view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.finish)
                // If the body does not parse into a map, nothing else changes and the tip stays on
                // finish.
                val map = JSONUtils.parseDataToMap(result)
                if (null != map) {
                    val data = JSONUtils.parseKeyAndValueToMapList(map["data"])
                    if (null != data) {
                        // For example, a refresh after three pages of 10 rows leaves 10 rows,
                        // while loading page 2 after page 1 gives 20.
                        if (page == 1) {
                            list?.clear()
                            list?.addAll(data)
                            adapter?.notifyDataSetChanged()
                        } else {
                            list?.addAll(data)
                            adapter?.notifyDataSetChanged()
                        }

                        // This check runs after the merge, so the empty tip only shows when the
                        // whole list is empty, such as when page 1 returns no rows.
                        if(list != null && list?.size == 0){
                            view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.empty)
                        }
                    } else {
                        // On a later page, missing data keeps the existing rows, and page keeps
                        // its incremented value.
                        if (page == 1) {
                            view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.empty)
                        }
                    }
                }
            }
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTopview(view!!.findViewById<RelativeLayout>(R.id.relay_tt_top), view!!.findViewById<ImageView>(R.id.imgv_ttt), R.color.main_color)
        view!!.findViewById<RelativeLayout>(R.id.relay_back).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_title).text = "提现排行"
        view!!.findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener(object : LoadingTip.onReloadListener{
            override fun reload() {
                requestDatas()
            }
        })
        // A span count of 1 gives a single-column list.
        view!!.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = GridLayoutManager(activity, 1)
        // The fragment field must be set here, or onComplete's adapter?.notifyDataSetChanged()
        // would skip the refresh of the view.
        adapter = GoldRecyclerAdapter(activity!!)
        // Inside run, the bare name adapter means the RecyclerView's own property, so the fragment
        // field is qualified with this@RankFrg.
        view!!.findViewById<RecyclerView>(R.id.recyclerview).run {
            adapter = this@RankFrg.adapter
        }

        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(true)
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen(){
            override fun loadMoreStart() {
                // The page advances before the request; onExceptionType steps it back if the
                // request fails.
                page++
                request()
            }

            override fun refreshStart() {
                // Resetting to 1 makes onComplete clear and replace the list rather than append.
                page = 1
                request()
            }

        })

    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_rank
    }


    /**
     * An inner class, so it binds straight from the fragment's list and is notified by onComplete.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return fGoldViewHolder(inflater.inflate(R.layout.item_rank, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as fGoldViewHolder

            // Each view is set only when its key is present in that row's map.
            list?.run {
                this.get(position)["avatar"]?.run {
                    ImagesUtils.disImgCircleNo(activity, this, viewHolder.imgv_head)
                }

                this.get(position)["nickname"]?.run {
                    viewHolder.tv_name.text = this
                }

                this.get(position)["spread_num"]?.run {
                    viewHolder.tv_name2.text = "推广总数: ${this}"
                }
                this.get(position)["cash_total_money"]?.run {
                    viewHolder.tv_money.text = this
                }

            }

        }

        override fun getItemCount(): Int {

            // Reports no rows while list is still null.
            return list?.size ?: 0
        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            var imgv_head = itemView.findViewById(R.id.imgv_head)as ImageView
            var tv_name = itemView.findViewById(R.id.tv_name) as TextView
            var tv_name2 = itemView.findViewById(R.id.tv_name2) as TextView
            var tv_money = itemView.findViewById(R.id.tv_money) as TextView

            init {
                AutoUtils.autoSize(itemView)
            }

        }
    }
}
