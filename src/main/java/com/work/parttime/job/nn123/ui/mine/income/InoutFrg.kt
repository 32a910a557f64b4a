/*
 * Shows a paged list of income money-log entries together with a total amount. Each request goes
 * through Mine.moneyLog with the type "inc" and the current page. Its reply arrives in onComplete,
 * which fills the shared list that the inner adapter reads directly by position. A refresh resets
 * page to 1 and replaces the rows, and a load-more advances page and appends to them. mine and
 * list are created in initView, and the adapter needs list to be set before it is used.
 */
package com.work.parttime.job.nn123.ui.mine.income

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.milatec.dink5.mylibrary.view.MyRefreshAndLoadListen
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.rentatro.replugin.work_pay.BasFrg
import com.zhy.autolayout.utils.AutoUtils
import kotlinx.android.synthetic.main.frg_inout.*
import org.xutils.http.RequestParams

class InoutFrg : BasFrg() {
    private var mine: Mine? = null
    var adapter: GoldRecyclerAdapter? = null

    var page = 1
    var list: ArrayList<Map<String, String>>? = null



    override fun initView() {
        mine = Mine()
        list = ArrayList()
    }

    /**
     * Asks for the current page rather than page 1, because the reload listener calls it after a
     * failed first page, when page is still 1. It also switches the tip to its loading state.
     */
    override fun requestDatas() {
        super.requestDatas()
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.moneyLog(this, "inc", page)
    }

    /**
     * Sends the same request without touching the loading tip, so during pull gestures only the
     * refresh layout's own indicators show.
     */
    fun request(){
        mine?.moneyLog(this, "inc", page)

    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val gridLayoutManager = GridLayoutManager(activity, 1)
        recyclerview.setLayoutManager(gridLayoutManager)

        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadmore(true)
        loadingTip.setOnReloadListener { requestDatas() }
        refreshLayout.setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            override fun refreshStart() {
                // Setting page to 1 makes onComplete clear the old rows instead of appending to
                // them.
                page = 1
                request()
            }

            override fun loadMoreStart() {
                // page is advanced before the request and handed back on failure. For example, 2
                // becomes 3 for the request, and if it fails onExceptionType sets it back to 2.
                page++
                request()
            }
        })

    }


    override fun onComplete(params: RequestParams?, data: String?, type: String?) {
        super.onComplete(params, data, type)
        // A single handler serves both gestures, so both indicators are stopped whatever started
        // the request.
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        if(type.equals("moneyLogg")){
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            // The reply is parsed in three steps: the data map holds "total" and "list", "list"
            // holds "data", and "data" is the row list. Each row carries create_time_text, money
            // and memo.
            val map = JSONUtils.parseDataToMap(data)
            tv_total_money.text = "${map["total"]}元"
            val listMap = JSONUtils.parseKeyAndValueToMap(map["list"])
            val list= JSONUtils.parseKeyAndValueToMapList(listMap.get("data"))
            // A first page replaces everything. If it holds no rows, the list stays empty and the
            // tip switches to its empty state.
            if(page==1){
                this.list?.clear()
                if (list == null || list.size == 0) loadingTip.setLoadingTip(LoadingTip.LoadStatus.empty) else {
                    this.list?.addAll(list)
                }
                // The adapter is created only once. It reads this.list directly, so later changes
                // need only a notify.
                if(adapter==null){
                    adapter = GoldRecyclerAdapter(activity!!)
                    recyclerview.adapter = adapter
                }else {
                    adapter?.notifyDataSetChanged()
                }

            }else{
                // A null later page leaves the rows already shown unchanged.
                if(list!=null){
                    this.list?.addAll(list)
                    adapter?.notifyDataSetChanged()
                }
            }

        }


    }

    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(throwable, params, type)
        // Failures also stop both refresh indicators, whichever gesture started the request.
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        // Only a failed first page switches to the error view. A failed later page keeps the rows
        // already shown, and the next load-more asks for it again.
        if(page==1){
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.error)
        }else page--

    }



    /**
     * Keeps no rows of its own. Every count and bind reads the fragment's list, so replacing or
     * appending to that list followed by a notify is enough to update it.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater
        init {
            inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_inout, parent, false)
            return fGoldViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each row fills three labels from fixed keys. A key missing from the row map gives
            // null text.
            with(holder as fGoldViewHolder) {
                tv_time?.run {
                    text = list!![position]["create_time_text"]
                }
                tv_money?.run {
                    text = list!![position]["money"]
                }
                tv_title?.run {
                    text = list!![position]["memo"]

                }

            }
        }

        override fun getItemCount(): Int {
            return list!!.size
        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_time: TextView? = null
            var tv_money: TextView? = null
            var tv_title: TextView? = null
            init {
                // The item view is scaled before its child views are looked up.
                AutoUtils.autoSize(itemView)
                tv_time = itemView.findViewById(R.id.tv_time) as TextView?
                tv_money = itemView.findViewById(R.id.tv_money) as TextView?
                tv_title = itemView.findViewById(R.id.tv_title) as TextView?


            }
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_inout
    }
}
