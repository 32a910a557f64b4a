/*
 * Shows one level of the team as a paged, refreshable list fetched through Mine.getUserLevel.
 * getInstance stores the level in the arguments, and initView reads it back and creates the shared
 * list. requestDatas shows the loading tip and asks for the current page. Pull-to-refresh resets
 * page to 1 and load-more advances it. Replies arrive in onComplete, which replaces the list for
 * page 1 and appends to it for later pages. onExceptionType handles failures. The adapter reads
 * the fragment's list directly, so each change to it is followed by a notify or a new adapter.
 */
package com.work.parttime.job.nn123.ui.mine.group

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
import com.rentatro.replugin.work_pay.BasFrg
import com.zhy.autolayout.utils.AutoUtils

import org.xutils.http.RequestParams

class GroupMyFrg : BasFrg() {
    private var mine: Mine? = null
    /**
     * One-based page number. Page 1 means replace the rows and any higher page means append.
     * onExceptionType rolls it back after a failed later page.
     */
    var page = 1
    private var level: String? = null

    /**
     * Used by refresh and load-more, where the refresh layout shows progress, so the loading tip
     * is left as it is.
     */
    fun request() {
        mine?.getUserLevel(this, level, page)
    }

    override fun initView() {
        mine = Mine()
        level = arguments?.getString("level")
        // onComplete and the adapter dereference list, so it must exist before any reply arrives.
        list = ArrayList()
    }


    /**
     * Also run by the reload button on the loading tip. page is not reset here, so it asks again
     * for whatever page is current, which is still 1 after a failed first page.
     */
    override fun requestDatas() {
        super.requestDatas()
        view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.getUserLevel(this, level, page)
    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_group_my
    }

    var adapter: GoldRecyclerAdapter? = null
    var list: ArrayList<Map<String, String>>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerview)
        // A grid with one column lays the rows out as a plain vertical list.
        val gridLayoutManager = GridLayoutManager(activity, 1)
        recyclerView.layoutManager = gridLayoutManager

        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(true)

        view!!.findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener { requestDatas() }
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            override fun refreshStart() {
                page = 1
                request()
            }

            override fun loadMoreStart() {
                // For example, page 2 becomes 3. If that request fails, onExceptionType takes it
                // back to 2.
                page++
                request()
            }

        })

    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        // Both spinners are stopped on every reply, whichever gesture started the request.
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()


        if (type == "getUserLevel") {
            view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.finish)

            // The reply's "data" entry is parsed into a list of string maps, one per team member,
            // whose keys the adapter reads.
            val dataInfo = JSONUtils.parseDataToMap(result)
            val listTemp = JSONUtils.parseKeyAndValueToMapList(dataInfo["data"])
            if (page == 1) {
                list?.clear()
                // A null or empty first page leaves the list empty and switches the tip to the empty state.
                if (listTemp == null || listTemp.size == 0) {
                    view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.empty)
                } else {
                    list?.addAll(listTemp)
                }

                // The adapter is created on the first page-1 reply, even an empty one, and later
                // page-1 replies only redraw it.
                if (adapter == null) {
                    adapter = GoldRecyclerAdapter(activity!!)
                    val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerview)
                    recyclerView.adapter = adapter
                } else adapter?.notifyDataSetChanged()
            } else {
                // A later page is added to the end. With 10 rows shown and 10 returned, the list
                // grows to 20 before the redraw.
                if (listTemp != null) {
                    list?.addAll(listTemp)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }


    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(throwable, params, type)
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        view!!.findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        // Only a failed first page shows the error tip. A failed later page keeps the rows already
        // shown, and the next load-more asks for it again.
        if (page == 1) {
            view!!.findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)
        } else page--
    }

    /**
     * Keeps no data of its own and binds rows straight from the fragment's list.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = inflater.inflate(R.layout.item_group_my, parent, false)
            return fGoldViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as fGoldViewHolder
            ImagesUtils.disImgCircleNo(activity, list!![position]["avatar"], holder.imgv_head)
            holder.tv_nickname?.text = list!![position]["nickname"]
            // A missing total_money key gives "null" before the suffix, since a nullable String
            // plus a String yields the text "null".
            holder.tv_money?.text = list!![position]["total_money"] + "元"

            // share_user holds a nested JSON object, and its nickname fills the second name line.
            val shareUserMap = JSONUtils.parseKeyAndValueToMap(list!![position]["share_user"])
            holder.tv_nickname2!!.text = shareUserMap["nickname"]
        }

        override fun getItemCount(): Int {
            return list!!.size
        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_money: TextView? = null
            var tv_nickname: TextView? = null
            var tv_nickname2: TextView? = null
            var imgv_head: ImageView? = null

            init {
                // Scales the row's views for the screen before they are looked up.
                AutoUtils.autoSize(itemView)
                tv_money = itemView.findViewById(R.id.tv_money)
                tv_nickname = itemView.findViewById(R.id.tv_nickname)
                tv_nickname2 = itemView.findViewById(R.id.tv_nickname2)
                imgv_head = itemView.findViewById(R.id.imgv_head)

            }
        }

        init {
            inflater = LayoutInflater.from(context)
        }
    }


    companion object {
        /**
         * The level goes into the arguments Bundle, which Android restores with the fragment, so
         * initView still finds it after the fragment is recreated.
         */
        fun getInstance(level: String?): GroupMyFrg {
            val fragment = GroupMyFrg()
            val bundle = Bundle()
            bundle.putString("level", level)
            fragment.arguments = bundle
            return fragment
        }
    }
}
