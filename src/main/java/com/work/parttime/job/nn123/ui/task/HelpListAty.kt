/*
 * Lists help topics a page at a time in a single-column RecyclerView with pull-to-refresh and
 * load-more. The page field drives paging: refresh resets it to 1, load-more increments it, and
 * both call Home.helpList with it, while requestData does the same but first shows the loading
 * tip. onComplete handles only results of type "helpSubTitle" and merges each page into the shared
 * list, which the inner adapter reads by position. Tapping a row opens HelpDetailsAty with that
 * row's "id".
 */
package com.work.parttime.job.nn123.ui.task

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
import com.work.parttime.job.nn123.ui.interface_.Home
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils
import kotlinx.android.synthetic.main.aty_help_list.*
import org.xutils.http.RequestParams

class HelpListAty : BaseAty() {

    private var title: String? = null
    private var flag_text: String? = null
    var page = 1
    /**
     * Rows keyed by "title", "sub_title" and "id". The list is created in initView and read
     * directly by the adapter, so it must exist before any binding.
     */
    var list: ArrayList<Map<String, String>>? = null
    private var adapter: GoldRecyclerAdapter? = null

    private var home: Home? = null

    override fun getLayoutId(): Int
        = R.layout.aty_help_list

    override fun initView() {
        title = intent.getStringExtra("title")
        flag_text = intent.getStringExtra("flag_text")
        list = ArrayList()
        home = Home()
    }

    override fun requestData() {
        super.requestData()
        loadingTip!!.setLoadingTip(LoadingTip.LoadStatus.loading)
        home?.helpList(this, page)
    }

    fun request() {
        home?.helpList(this, page)
    }

    override fun onExceptionType(e: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(e, params, type)
        // Both the load-more and refresh indicators are stopped on every result or failure, since
        // either one may have started the request.
        refreshLayout!!.finishLoadmore()
        refreshLayout!!.finishRefreshing()
        loadingTip!!.setLoadingTip(LoadingTip.LoadStatus.error)
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        refreshLayout!!.finishLoadmore()
        refreshLayout!!.finishRefreshing()

        // On a nullable String, equals is Kotlin's null-safe extension, so a null type is ignored.
        // Any other type only stops the indicators.
        if (type.equals("helpSubTitle")) {
            loadingTip!!.setLoadingTip(LoadingTip.LoadStatus.finish)
            // Page 1 replaces the list; later pages append to it. A missing or empty later page
            // returns before the list is touched, so the current items stay shown.
            if (page == 1) {
                // For page 1 the clear happens before parsing, so a first page with no data leaves
                // an empty list instead of the old rows.
                if (null != list)
                    list!!.clear()
                // Until the first non-empty page arrives, the adapter is still null and this call
                // does nothing.
                adapter?.notifyDataSetChanged()
            }
            val pageList = JSONUtils.parseKeyAndValueToMapList(JSONUtils.parseDataToMap(result)["data"]) ?: return
            if (pageList.size == 0)
                return
            list?.addAll(pageList)
            // The adapter is made lazily on the first page with rows. Attaching it makes the
            // RecyclerView read the list, so only later pages need notifyDataSetChanged.
            if (null == adapter) {
                adapter = GoldRecyclerAdapter(this)
                recyclerview!!.adapter = adapter
            } else {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(relay_tt_top!!, imgv_ttt!!, R.color.main_color)
        tv_title!!.text = title
        relay_back!!.setOnClickListener { finish() }
        loadingTip!!.setOnReloadListener { requestData() }
        recyclerview!!.layoutManager = GridLayoutManager(this, 1)

        refreshLayout!!.setEnableRefresh(true)
        refreshLayout!!.setEnableLoadmore(true)
        refreshLayout!!.setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            override fun refreshStart() {
                page = 1
                request()
            }

            override fun loadMoreStart() {
                // For example, after pages 1 and 2 are shown this sends page 3. A later refresh
                // sets it back to 1, and that result replaces the list.
                page++
                request()
            }
        })
    }

    /**
     * adapter
     */
    internal inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater

        override fun getItemCount(): Int {
            // The adapter holds no data of its own; the count and every row come from the
            // activity's list.
            return list!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val root = inflater.inflate(R.layout.item_help_list, parent, false)
            return fGoldViewHolder(root)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val mholder = holder as fGoldViewHolder
            if (null != mholder.tv_title) {
                mholder.tv_title!!.text = list!![position]["title"]
            }
            if (null != mholder.tv_content) {
                mholder.tv_content!!.text = list!![position]["sub_title"]
            }

            // The listener reads list[position] at tap time, using the position captured at this
            // bind.
            mholder.itemView.setOnClickListener {
                val bundle = Bundle()
                // HelpDetailsAty reads this value as its "id" extra.
                bundle.putString("id", list!![position]["id"])
                startActivity(HelpDetailsAty::class.java, bundle)
            }
        }

        internal inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_title: TextView? = null
            var tv_content: TextView? = null

            init {
                AutoUtils.autoSize(itemView)
                // The casts are nullable, so a layout without these ids leaves the fields null,
                // and onBindViewHolder then skips them.
                tv_title = itemView.findViewById(R.id.tv_title) as TextView?
                tv_content = itemView.findViewById(R.id.tv_content) as TextView?
            }
        }

        init {
            inflater = LayoutInflater.from(context)
        }
    }
}
