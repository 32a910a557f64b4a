/*
 * Shows a pull-to-refresh, paged list of the user's tasks for one type and status, which arrive as
 * fragment arguments. Each request goes through Mine.getUserTaskList with this fragment passed in,
 * and replies are handled in the onComplete and onExceptionType overrides. Both handlers stop the
 * refresh layout's spinners and update the loading tip. The page field is the shared state:
 * refresh sets it to 1, load-more increments it, and onComplete uses it to choose between
 * replacing and appending to list. The inner adapter reads list directly, and tapping a row opens
 * TaskListDetailsAty.
 */
package com.work.parttime.job.nn123.ui.mine.task

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.milatec.dink5.mylibrary.view.MyRefreshAndLoadListen
import com.milatec.dink5.mylibrary.view.MySmoothRefreshLayout
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.task.TaskListDetailsAty
import com.rentatro.replugin.work_pay.BasFrg
import com.zhy.autolayout.utils.AutoUtils
import kotlinx.android.synthetic.main.frg_task_my_list.*
import org.xutils.http.RequestParams

/**
 * Paged list of tasks for the given type and status, loaded through Mine.getUserTaskList (type "getTaskList").
 */
class TaskMyListFrg : BasFrg() {
    var mine: Mine? = null
    var type: String? = null
    var status: String? = null
    var adapter: GoldRecyclerAdapter? = null
    /**
     * Shared backing store for GoldRecyclerAdapter, which indexes into it on every bind and count,
     * so it must be created before any adapter exists.
     */
    var list: ArrayList<Map<String, String>>? = null
    /**
     * One-based page sent with every request; onComplete and onExceptionType read it to decide
     * between replace and append.
     */
    var page = 1
    override fun initView() {
        super.initView()
        mine = Mine()
        list = ArrayList()
        // Filled by getInstance; either value stays null if the fragment was built without those
        // arguments.
        type = arguments?.getString("type")
        status = arguments?.getString("status")
    }

    /**
     * First load and error-view reload both use the current page and show the loading state first.
     */
    override fun requestDatas() {
        super.requestDatas()
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.getUserTaskList(this, type, status, page)
    }

    /**
     * Used by pull gestures, where the refresh layout already shows progress, so the loading tip
     * is left alone.
     */
    fun request() {
        mine?.getUserTaskList(this, type, status, page)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerview.run {
            // A span count of 1 gives a single-column list.
            layoutManager = GridLayoutManager(activity, 1)
        }
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadmore(true)
        loadingTip.setOnReloadListener(object : LoadingTip.onReloadListener {
            override fun reload() {
                requestDatas()
            }
        })
        refreshLayout.setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            override fun refreshStart() {
                // Resetting to 1 makes onComplete clear list instead of appending.
                page = 1
                request()
            }

            override fun loadMoreStart() {
                // Incremented before the request, so after the first page the next call asks for
                // page 2 and its rows are appended.
                page++
                request()
            }
        })
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        // Here type is the request tag parameter, which shadows the fragment's type field; only
        // "getTaskList" replies are handled.
        if (type.equals("getTaskList")) {
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            // The reply is unwrapped in three steps: the body's "msg" value is parsed as a map,
            // its "data" value is parsed into a list of maps, and each map is one row.
            var data = JSONUtils.parseKeyAndValueToMapList(JSONUtils.parseKeyAndValueToMap(JSONUtils.parseKeyAndValueToMap(result)["msg"])["data"])
            if (page == 1) {
                list?.clear()
                if (data == null || data.size == 0) {
                    // An empty first page shows the empty view but still goes on to create or
                    // refresh the adapter, so stale rows from an earlier refresh disappear.
                    loadingTip.setLoadingTip(LoadingTip.LoadStatus.empty2)
                } else {
                    list?.addAll(data!!)
                }
                // The adapter is created lazily on the first reply; later first-page replies reuse
                // it and only notify.
                if (adapter == null) {
                    adapter = GoldRecyclerAdapter(activity!!)
                    recyclerview.adapter = adapter
                } else {
                    adapter?.notifyDataSetChanged()
                }
            } else {
                // A null page adds nothing and leaves page at its incremented value.
                if (data != null) {
                    list?.addAll(data!!)
                    adapter?.notifyDataSetChanged()
                }
            }
        }

    }

    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(throwable, params, type)
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        // A failed later page keeps the rows already shown and is asked for again by the next
        // load-more; only a first-page failure switches to the error view, whose reload calls
        // requestDatas.
        if (page == 1) {
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.error)
        } else page--
    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_task_my_list
    }

    companion object {
        /**
         * Stores both values under the same keys that initView reads back.
         */
        fun getInstance(type: String?, status: String?): TaskMyListFrg {
            val fragment = TaskMyListFrg()
            val bundle = Bundle()
            bundle.putString("type", type)
            bundle.putString("status", status)
            fragment.arguments = bundle
            return fragment
        }
    }

    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_task_my, parent, false)
            return fGoldViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as fGoldViewHolder
            // Each row keeps its task details as a JSON string under "spread_news", parsed again
            // on every bind.
            val map = JSONUtils.parseKeyAndValueToMap(list?.get(position)!!["spread_news"])

            if (map != null) {
                ImagesUtils.disImg(activity, map["title_img"], viewHolder.imgv)
                viewHolder.tv_title?.setText(map["title"])
                // The price gets the 元 suffix, so a unit_price of "5" shows as "5元".
                viewHolder.tv_money?.setText(map["unit_price"] + "元")
            }

            viewHolder.tv_time?.setText(list?.get(position)!!["create_time_text"])

            // The listener reads the row by position at click time and forwards its spread_id as
            // "id", plus the fragment's type as "flag_text".
            viewHolder.itemView.setOnClickListener {
                var bundle=Bundle()
                bundle.putString("id",list?.get(position)!!["spread_id"])
                bundle.putString("flag_text",type)
                startActivity(TaskListDetailsAty::class.java,bundle)

            }
        }

        override fun getItemCount(): Int {
            return list?.size!!
        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_title: TextView? = null
            var tv_time: TextView? = null
            var tv_money: TextView? = null
            var imgv:ImageView?=null
            init {
                // autoSize runs on the freshly inflated row before its child views are looked up.
                AutoUtils.autoSize(itemView)
                tv_title = itemView.findViewById(R.id.tv_title)
                tv_time = itemView.findViewById(R.id.tv_time)
                tv_money = itemView.findViewById(R.id.tv_money)
                imgv=itemView.findViewById(R.id.imgv)
            }
        }

    }
}
