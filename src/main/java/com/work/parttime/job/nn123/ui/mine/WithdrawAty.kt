/*
 * Shows a withdrawal screen where the user picks one preset amount and submits it as a cash
 * request. Loading is chained: requestData fetches user info, the getUserInfo response stores and
 * shows the balance and then asks for the cash settings, and the getSetting response fills the
 * amount list and the adapter. The inner adapter reads the activity's list, money, list_check,
 * preIndex and cheIndex directly, so those fields are shared state between the callbacks, the row
 * clicks and the commit button. After a submit returns code "1", the chain runs again from user
 * info.
 */
package com.work.parttime.job.nn123.ui.mine

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.milatec.dink5.mylibrary.view.MyRefreshAndLoadListen
import com.milatec.dink5.mylibrary.view.MySmoothRefreshLayout
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils

import org.xutils.http.RequestParams

class WithdrawAty : BaseAty() {

    var list: java.util.ArrayList<String>? = null
    private var adapter: GoldRecyclerAdapter? = null
    private var mine: Mine? = null
    var money: String? = null
    /**
     * One selection flag per entry of list, kept at the same size and index order.
     */
    var list_check: java.util.ArrayList<Boolean>? = null
    /**
     * Index of the row selected before the current click, or -1; the click handler uses it to
     * clear that row's flag.
     */
    var preIndex = -1
    /**
     * Index of the amount that the commit button submits; -1 means nothing is chosen yet.
     */
    var cheIndex = -1

    override fun getLayoutId(): Int {

        return R.layout.aty_withdraw

    }

    override fun initView() {
        mine = Mine()
        list_check = java.util.ArrayList()

    }

    override fun requestData() {
        super.requestData()
        // The tip stays in its loading state until the getSetting response arrives, since the user
        // info step only leads on to it.
        findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.getUserInfo(this)
    }

    fun request() {
        mine?.getUserInfo(this)
    }

    /**
     * Every response, of any type, first ends a running pull-to-refresh, then is routed by its
     * type string.
     */
    override fun onComplete(params: RequestParams?, data: String?, type: String?) {

        super.onComplete(params, data, type)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        if (type == "getSetting") {

            stopProgressDialog()
            findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.finish)

            val map = JSONUtils.parseDataToMap(data)
            if (map != null) {

                list = JSONUtils.parseToArrayList(map["cash_money"])

            }

            // Both indexes are cleared on each settings load, so a reload drops any earlier
            // choice.
            preIndex = -1
            cheIndex = -1
            if (list != null) {

                // The adapter is created only once; it reads list at bind time, so later loads
                // only need a notify.
                if (null == adapter) {

                    adapter = GoldRecyclerAdapter(this@WithdrawAty)
                    val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
                    recyclerview.adapter = adapter

                } else if (adapter != null) {

                    adapter?.notifyDataSetChanged()

                }
                list_check?.clear()

                // This adds one false per amount; for an empty list the range 1..0 is empty and no
                // flags are added.
                for (i in 1..(list?.size ?: 0)) {

                    list_check?.add(false)

                }
            }
        }
        if (type == "getUserInfo") {

            val map = JSONUtils.parseDataToMap(data)
            val userinfo_str = map["userinfo"]
            val userMap = JSONUtils.parseKeyAndValueToMap(userinfo_str)
            money = userMap!!["money"]
            val tv_money = this.findViewById<TextView>(R.id.tv_money)
            tv_money.text = "可用余额：" + money
            // Settings are requested only after the balance is known, so rows are never bound
            // against a missing balance from this chain.
            mine?.getCashSetting(this)

        }
        if (type == "addCash") {
            stopProgressDialog()
            val map = JSONUtils.parseKeyAndValueToMap(data)
            showShortToast(map["msg"])
            // On success the whole chain reloads, so the balance, the amounts and the selection
            // are refreshed together.
            if (map["code"] == "1") {

                mine?.getUserInfo(this)
            }
        }
    }

    override fun onExceptionType(t: Throwable?, params: RequestParams?, type: String?) {

        super.onExceptionType(t, params, type)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        // Only the two loading request types move the tip to its error state, where its reload
        // listener is offered.
        if (type == "getSetting") {

            findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)

        }
        if (type == "getUserInfo") {

            findViewById<LoadingTip>(R.id.loadingTip).setLoadingTip(LoadingTip.LoadStatus.error)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        initTopview(findViewById<RelativeLayout>(R.id.relay_tt_top), findViewById<ImageView>(R.id.imgv_ttt), R.color.main_color)
        val tv_title = this.findViewById<TextView>(R.id.tv_title)
        tv_title.text = "提现"
        val relay_back = this.findViewById<RelativeLayout>(R.id.relay_back)
        relay_back.setOnClickListener { finish() }
        findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener(object : LoadingTip.onReloadListener {
            override fun reload() {
                requestData()
            }
        })

        // A grid with one column, so each amount takes a full-width row.
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = GridLayoutManager(this, 1)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(false)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).loadMoreReturn()
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {

            override fun refreshStart() {

                // Pull-to-refresh reruns the user info step, and through it the settings step,
                // without showing the full loading tip.
                request()
            }

            override fun loadMoreStart() {

            }
        })
        findViewById<TextView>(R.id.tv_commit).setOnClickListener {
            if (cheIndex == -1) {
                showShortToast("请选择提现金额")
                return@setOnClickListener
            }

            startProgressDialog()
            // The chosen amount string at cheIndex is sent with the fixed method "alipay"; the
            // progress dialog is stopped in the addCash response branch.
            mine?.addCash(this, "alipay", list!![cheIndex])

        }
    }

    /**
     * Binds one row per amount: it shows the amount in two text views, marks amounts above the
     * balance, and handles single selection.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater
        init {
            inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val view = inflater.inflate(R.layout.item_withdraw, parent, false)

            return fGoldViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            (holder as fGoldViewHolder).let {

                list?.let {

                    it[position]?.let {

                        holder.tv_money?.text = it

                    }
                }
                list?.let {

                    it[position]?.let {

                        holder.tv_money2?.text = it

                    }
                }
                list?.let {

                    // With a balance of "50.00" and a row of "100", 50.0 < 100.0, so imgv_01 is
                    // shown for that row.
                    money?.let { money ->

                        // Amounts above the available balance are marked as unavailable
                        if (money.toDouble() < it[position].toDouble()) {

                            holder.imgv_01?.visibility = View.VISIBLE
                            holder.imgv_check?.visibility = View.GONE
                        } else {

                            holder.imgv_01?.visibility = View.GONE
                            holder.imgv_check?.visibility = View.INVISIBLE

                        }
                    }

                }

                holder.imgv_check?.visibility = View.INVISIBLE
                // The row's flag chooses the checked icon and the c_03 background, or the
                // unchecked icon and white.
                if (list_check!![position]) {

                    holder.imgv_check?.setImageResource(R.drawable.ic_19)
                    holder.linlay_bg?.setBackgroundColor(resources.getColor(R.color.c_03))

                } else {

                    holder.imgv_check?.setImageResource(R.drawable.ic_18)
                    holder.linlay_bg?.setBackgroundColor(resources.getColor(R.color.white))

                }

                holder.itemView.setOnClickListener {

                   if (list==null) return@setOnClickListener

                    money?.let { money ->

                        if (list!![position].toDouble()  >money.toDouble() ){return@setOnClickListener}

                    }

                    holder.imgv_check?.let {
                        if (it.visibility == View.INVISIBLE) {

                            // The earlier row's flag is cleared before the toggle. Example: with
                            // row 2 selected, a click on row 4 clears flag 2 and sets flag 4. A
                            // second click on row 2 clears flag 2 and then flips it back to true,
                            // so the row stays selected.
                            if (preIndex != -1) {

                                list_check!![preIndex] = false
                            }
                            list_check!![position] = !list_check!![position]
                            if (list_check!![position]) {

                                // Both indexes follow the new selection, so the next click can
                                // clear this row and the commit button sends this amount.
                                preIndex = position
                                cheIndex = position

                            }
                            // A full rebind redraws both the row that was cleared and the row that
                            // was selected.
                            notifyDataSetChanged()
                        }
                    }
                }

            }
        }

        override fun getItemCount(): Int {

            // The count comes from list, which is set before the adapter is created.
            return list!!.size

        }

        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var tv_money2: TextView? = null
            var tv_money: TextView? = null
            var imgv_check: ImageView? = null
            var imgv_01: ImageView? = null
            var linlay_bg: LinearLayout? = null

            init {

                // AutoUtils scales the inflated row before its child views are looked up.
                AutoUtils.autoSize(itemView)

                tv_money2 = itemView.findViewById<TextView>(R.id.tv_money2)
                tv_money = itemView.findViewById<TextView>(R.id.tv_money)
                imgv_check = itemView.findViewById<ImageView>(R.id.imgv_check)
                imgv_01 = itemView.findViewById<ImageView>(R.id.imgv_01)
                linlay_bg = itemView.findViewById<LinearLayout>(R.id.linlay_bg)

            }
        }
    }
}
