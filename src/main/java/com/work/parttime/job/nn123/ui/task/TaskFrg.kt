/*
 * Shows a single-column list of entries fetched through Home and opens a follow-up screen for the
 * tapped entry. onActivityCreated wires the loading tip's reload to requestDatas and
 * pull-to-refresh to request, and both pass this fragment to Home.requestData. Responses are
 * handled in onComplete and onExceptionType, which stop the refresh and load-more indicators
 * before anything else. Only responses typed "index" replace the list field. The inner adapter
 * reads that field on every bind and count, so replacing the list and notifying the adapter is
 * enough to redraw.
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

class TaskFrg : BasFrg() {


    /**
     * Shared with GoldRecyclerAdapter, which reads this field directly rather than holding its own
     * copy. Each non-null "index" response replaces it rather than changing it in place.
     */
    var list: ArrayList<Map<String, String>>?=null
    private var adapter: GoldRecyclerAdapter? = null
    private var home: Home? =null

    override fun onActivityCreated(savedInstanceState: Bundle?){
        super.onActivityCreated(savedInstanceState)
        initTopview(requireView().findViewById(R.id.relay_tt_top),requireView().findViewById(R.id.imgv_ttt),R.color.main_color)
        requireView().findViewById<RelativeLayout>(R.id.relay_back).setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.tv_title).setText("赚分享")
        requireView().findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener(object : LoadingTip.onReloadListener{
            override fun reload() {
                requestDatas()
            }

        })

        // A span count of 1 makes the grid a single vertical column.
        val layoutManager = GridLayoutManager(activity, 1)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(layoutManager)


        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(true)
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).loadMoreReturn()
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen(){
            override fun refreshStart() {
                request()
            }

            override fun loadMoreStart() {

            }

        })
    }



    override fun initView() {
        list=ArrayList()
        home= Home()
    }

    /**
     * Called by the loading tip's reload. Unlike request, it also switches the tip to its loading
     * state. Both skip the call if initView has not yet created home.
     */
    override fun requestDatas() {
        super.requestDatas()
        requireView().findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        if (home!=null)
            home!!.requestData(this)
    }


    fun request(){
        if (home!=null)
            home!!.requestData(this)
    }

    override fun onExceptionType(ex: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(ex, params, type)
        // The indicators are stopped for every failed request type, but only an "index" failure
        // shows the error tip. A null type never equals "index", so it leaves the tip unchanged.
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        if (type.equals("index",ignoreCase = false))
            requireView().findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)
    }


    override fun onComplete(params: RequestParams?, data: String?, type: String?) {
        super.onComplete(params, data, type)
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        requireView().findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        if (type.equals("index",ignoreCase = false)){
            requireView().findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.finish)
            // A null parse result becomes an empty list, so the size check and getItemCount never
            // see null.
            list=JSONUtils.parseDataToMapList(data) ?: ArrayList()
            // On a null or empty result no adapter is created; one that exists is told its rows are gone.
            if (list!!.size==0) {
                adapter?.notifyDataSetChanged()
                return
            }
            // The adapter is built on the first non-empty result and reused afterwards. The
            // activity supplies the context for its inflater.
            if (adapter==null){
                adapter=GoldRecyclerAdapter(activity!!)
                requireView().findViewById<RecyclerView>(R.id.recyclerview).setAdapter(adapter)
            }else adapter!!.notifyDataSetChanged()

        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_task
    }



    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater

        init {
            this.inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = inflater.inflate(R.layout.item_home, parent, false)
            return fGoldViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as fGoldViewHolder
            // Each row is read from the fragment's current list at bind time, using the keys
            // image, name and keywords.
            ImagesUtils.disImg(getActivity(), list!![position]["image"], holder.imgv)
            if (holder.tv_title != null) {
                holder.tv_title!!.text = list!![position]["name"]
            }
            if (holder.tv_content != null) {
                holder.tv_content!!.text = list!![position]["keywords"]
            }
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The position captured at bind time is looked up in whatever list is current
                    // when the click happens.
                    val flag=list!![position]["flag_text"]

                    // Routing works as follows. "shareHelp" opens HelpListAty, "Src" opens
                    // nothing, and any other value, null included, opens TaskListAty. For example,
                    // a row without flag_text gives null, which fails both equals checks and goes
                    // to TaskListAty. Both screens receive the row's name as title and the flag
                    // itself.
                    if (flag.equals("shareHelp",ignoreCase = false)){
                        val bundle=Bundle()
                        bundle.putString("title", list!![position]["name"])
                        bundle.putString("flag_text", flag)
                        startActivity(HelpListAty::class.java,bundle)
                    }else if (!flag.equals("Src",ignoreCase = false)){
                        val bundle=Bundle()
                        bundle.putString("title", list!![position]["name"])
                        bundle.putString("flag_text", flag)
                        startActivity(TaskListAty::class.java,bundle)
                    }
                }

            })
        }

        override fun getItemCount(): Int {
            // list is non-null here because the adapter is only created after onComplete has
            // assigned it.
            return list!!.size
        }

        /**
         * The view fields are nullable because findViewById may find nothing. Binding checks title
         * and content for null but passes imgv on unchecked.
         */
        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_content: TextView? = null
            var imgv: ImageView? = null
            var tv_title: TextView? = null

            init {
                AutoUtils.autoSize(itemView)
                imgv = itemView.findViewById(R.id.imgv)
                tv_title = itemView.findViewById(R.id.tv_title)
                tv_content = itemView.findViewById(R.id.tv_content)

            }
        }
    }
}
