/*
 * Shows a paged list of money log entries for the "ex" kind in a one-column RecyclerView with
 * pull-to-refresh and load-more. initView creates the Mine requester and the row list.
 * requestDatas, the reload tip and the refresh listeners all call moneyLog with the current page,
 * and the reply arrives through onComplete or onExceptionType. The page counter and the row list
 * are shared state: refresh resets page to 1, and load-more raises it before asking. The adapter
 * reads the fragment's list directly, so every change to it is followed by notifyDataSetChanged or
 * a new adapter.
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
import kotlinx.android.synthetic.main.frg_outin.*
import org.xutils.http.RequestParams

class OutInFrg : BasFrg() {
    private var mine: Mine? = null

    /**
     * Rows shown by the adapter, one map per entry; it is created in initView, so the adapter's
     * item count depends on initView having run first.
     */
    var list: ArrayList<Map<String, String>>? = null

    var adapter: GoldRecyclerAdapter? = null
    /**
     * One-based page number for the next request; a reply is handled as a first page only while
     * this is 1.
     */
    var page = 1

    override fun initView() {
        mine = Mine()
        list = ArrayList()
    }


    override fun requestDatas() {
        super.requestDatas()

        // Only this path shows the full-screen loading tip; refresh and load-more go through
        // request(), which leaves the tip alone and relies on the refresh layout's own indicator.
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.moneyLog(this, "ex", page)
    }

    fun request() {
        mine?.moneyLog(this, "ex", page)

    }


    override fun getLayoutResource(): Int {
        return R.layout.frg_outin
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A span count of 1 lays the rows out as a single vertical list.
        var gridLayoutManager = GridLayoutManager(activity, 1)
        recyclerview.setLayoutManager(gridLayoutManager)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadmore(true)
        loadingTip.setOnReloadListener(object : LoadingTip.onReloadListener {
            override fun reload() {
                requestDatas()
            }
        })
        refreshLayout.setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            //下拉刷新
            override fun refreshStart() {
                page = 1
                request()
            }

            //上拉加载更多
            override fun loadMoreStart() {
                page++
                request()
            }

        })
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        // Both indicators are stopped whichever gesture started the request, so neither spinner is
        // left running.
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        if (type.equals("moneyLogg")) {
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            val dataMap = JSONUtils.parseDataToMap(result)
            // The rows sit under data["list"]["data"]; this local shadows the field, so the field
            // is written through this.list below.
            val list = JSONUtils.parseKeyAndValueToMapList(JSONUtils.parseKeyAndValueToMap(dataMap["list"])["data"])
            // On page 1 the old rows are dropped before the new ones are added, so a refresh
            // replaces the list instead of appending; with no rows, the empty tip replaces the
            // finish tip set above.
            if (page == 1) {
                this.list?.clear()
                if (list == null || list.size == 0) {
                    loadingTip.setLoadingTip(LoadingTip.LoadStatus.empty)
                } else {
                    this.list?.addAll(list)
                }

                // The adapter is built on the first successful first-page reply and reused after
                // that.
                if (adapter == null) {
                    adapter = GoldRecyclerAdapter(activity!!)
                    recyclerview.setAdapter(adapter)
                } else {
                    adapter?.notifyDataSetChanged()
                }
            } else {
                // A later page with a null result leaves the rows unchanged, and the page counter
                // keeps its raised value.
                if (list != null) {
                    this.list?.addAll(list)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onExceptionType(e: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(e, params, type)
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        // A failed later page keeps the rows already shown and is asked for again by the next
        // load-more. Only a first-page failure shows the error tip.
        if (page == 1)
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.error)
        else page--
    }

    /**
     * Inner class, so it reads the fragment's list field directly and holds no copy of the rows.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_outin, parent, false)
            return fGoldViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            holder as fGoldViewHolder
            if (list != null) {
                // The amount is shown with a "+￥" prefix; for example, money "12.50" becomes
                // "+￥12.50".
                holder.tv_money?.setText("+￥"+list!![position]["money"])
                holder.tv_time?.setText(list!![position]["create_time_text"])
                holder.tv_status?.setText(list!![position]["status_text"])
                holder.tv_beizhu?.setText(list!![position]["comment"])

            }
        }


        override fun getItemCount(): Int {
            return list!!.size
        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_money: TextView? = null
            var tv_status: TextView? = null
            var tv_time: TextView? = null
            var tv_beizhu: TextView? = null

            init {
                // Scales the row's views before they are looked up.
                AutoUtils.autoSize(itemView)
                tv_money = itemView.findViewById<TextView>(R.id.tv_money)
                tv_status = itemView.findViewById<TextView>(R.id.tv_status)
                tv_time = itemView.findViewById<TextView>(R.id.tv_time)
                tv_beizhu = itemView.findViewById<TextView>(R.id.tv_beizhu)
            }
        }
    }
}
