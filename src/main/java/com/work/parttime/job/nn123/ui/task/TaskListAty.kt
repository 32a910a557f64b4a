/*
 * Shows a paged two-column grid of tasks for the flag_text passed in the intent and opens
 * TaskListDetailsAty when a card is tapped. initView reads the intent extras and creates the
 * request helper and the row list, and onCreate wires the grid, back button, reload and
 * pull-to-refresh/load-more listeners. Every fetch goes through Home.taskList with the current
 * page, and answers come back through onComplete or onExceptionType, which stop the refresh
 * indicators and set loadingTip. The adapter reads rows straight from the shared list, so list is
 * cleared on page 1 and appended on later pages before the adapter is notified.
 */
package com.work.parttime.job.nn123.ui.task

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
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Home
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils
import kotlinx.android.synthetic.main.aty_task_list.*

import org.xutils.http.RequestParams

class TaskListAty:BaseAty(){
    private var title: String?=null //标题
     var flag_text: String?=null //标识
    private var home: Home?=null
    /**
     * Page number of the next answer: refresh resets it to 1 and load-more increments it before
     * requesting.
     */
    private var page: Int=1
    var list: ArrayList<Map<String,String>>?=null //返回数据
    private var adapter:GoldRecyclerAdapter?=null
    override fun initView() {
        title=intent.getStringExtra("title")
        flag_text=intent.getStringExtra("flag_text")
        home= Home()
        list= ArrayList()
    }

    override fun requestData() {
        super.requestData()
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        // flag_text!! throws if the intent carried no "flag_text" extra.
        home?.taskList(this,page,flag_text!!)
    }

    //任务列表
    fun request() {
        // Unlike requestData it leaves loadingTip alone, since the refresh layout already shows
        // its own indicator.
        home?.taskList(this,page,flag_text!!)
    }

    override fun onExceptionType(ex: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(ex, params, type)
        // Both are finished because the caller may have been either a refresh or a load-more.
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.error)
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        refreshLayout.finishLoadmore()
        refreshLayout.finishRefreshing()
        // Only answers tagged "task.list" touch the list; other types just stop the indicators
        // above.
        if (type.equals("task.list") ){
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            val map = JSONUtils.parseDataToMap(result)
            var listdata = JSONUtils.parseKeyAndValueToMapList(map["data"])
            // Page 1 replaces everything, e.g. refreshing after pages 1 to 3 were loaded drops all
            // their rows before the new first page is added.
            if (page == 1){
                list?.clear()
                adapter?.notifyDataSetChanged()
            }
            // The empty state appears only when the first page returns no rows.
            if ( list!!.size == 0 && (listdata == null || listdata.size == 0 ) && page == 1){
                loadingTip.setLoadingTip(LoadingTip.LoadStatus.empty)
            }
            // A missing or empty later page returns here, so the rows already in the list stay on
            // screen.
            listdata ?: return
            if ( listdata.size == 0) return
            list?.addAll(listdata)
            // The adapter is created on the first non-empty answer, so the grid has none until
            // then.
            if (adapter == null) {
                adapter = GoldRecyclerAdapter(this)
                recyclerview.adapter=adapter
                if (list == null || list!!.size == 0){
                    loadingTip.setLoadingTip(LoadingTip.LoadStatus.empty)
                }
            } else if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.item_task_list, parent, false)
            return fGoldViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as fGoldViewHolder
            // Each card reads its fields by key from the row map at this position.
            ImagesUtils.disImg(this@TaskListAty, list!![position]["title_img"], holder.imgv)
            holder.tv_title?.text = list!![position]["title"]
            holder.tv_price?.text = list!![position]["unit_price"]
            // For example surplus "3" and total_num "10" show "3/10"; a missing key shows as
            // "null".
            holder.tv_num?.text = list!![position]["surplus"]+"/"+list!![position]["total_num"]
            //item点击
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val bundle = Bundle()
                    // position is captured when the card is bound, so the click opens the row
                    // bound at that moment.
                    bundle.putString("id",list!![position]["id"])
                    bundle.putString("flag_text",flag_text)
                    startActivity(TaskListDetailsAty::class.java,bundle)
                }
            })
        }

        override fun getItemCount(): Int {
            // Backed directly by list, so list must be changed before notifyDataSetChanged is
            // called.
            return list!!.size
        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_title: TextView? = null
            var tv_price: TextView? = null
            var tv_num: TextView? = null
            var imgv: ImageView? = null

            init {
                AutoUtils.autoSize(itemView)
                tv_title = itemView.findViewById(R.id.tv_title) as TextView?
                tv_price = itemView.findViewById(R.id.tv_price) as TextView?
                tv_num = itemView.findViewById(R.id.tv_num) as TextView?
                imgv = itemView.findViewById(R.id.imgv) as ImageView?
            }
        }
    }

    override fun getLayoutId(): Int=R.layout.aty_task_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(relay_tt_top,imgv_ttt,R.color.main_color)
        tv_title.text=title
        //返回键
        relay_back.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        loadingTip.setOnReloadListener(object:LoadingTip.onReloadListener{
            override fun reload() {
                // Goes through requestData so the loading state is shown again before retrying
                // with the current page.
                requestData()
            }
        })
        // Two cards per row.
        val layoutManager = GridLayoutManager(this,2)
        recyclerview.layoutManager=layoutManager
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadmore(true)
        refreshLayout.setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen(){

            override fun refreshStart() {
                // Resetting to 1 makes onComplete clear the old rows.
                page = 1
                request()
            }

            override fun loadMoreStart() {
                // The next page's rows are appended after the existing ones.
                page++
                request()
            }
        })
    }
}
