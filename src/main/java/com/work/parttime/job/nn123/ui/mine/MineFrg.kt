/*
 * Drives the "mine" screen, a fragment whose tap handlers open the account, income, task, group
 * and support screens, and which sends a logged-out user to the login screen for most of them.
 * Requests made through the Mine helper come back to onComplete, which branches on the type
 * string. That method fills the views, keeps the parsed user info in userinfoMap for later taps
 * and writes some fields to preferences. onResume first repaints from those preferences and then
 * asks for fresh user info. onPause stops the flipping cash-log text that onComplete or onResume
 * started.
 */
package com.work.parttime.job.nn123.ui.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.milatec.dink5.mylibrary.view.MyRefreshAndLoadListen
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.lar.BindPhoneAty
import com.work.parttime.job.nn123.ui.lar.LoginAllAty
import com.work.parttime.job.nn123.ui.mine.alipay.BindAlipayAty
import com.work.parttime.job.nn123.ui.mine.group.GroupMyAty
import com.work.parttime.job.nn123.ui.mine.income.OutInAty
import com.work.parttime.job.nn123.ui.mine.task.TaskMyAty
import com.work.parttime.job.nn123.ui.task.ReviewUserAty
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BasFrg

import kotlinx.android.synthetic.main.frg_mine.*
import org.xutils.http.RequestParams

class MineFrg : BasFrg() {
    /**
     * Request helper, created only in initView; until then every mine?. call in this class does
     * nothing.
     */
    private var mine: Mine? = null
    override fun initView() {
        mine = Mine()
    }

    /**
     * Holds the last "userinfo" object parsed from a getUserInfo response. It stays null until one
     * arrives, and the alipay, invite-code and WeChat handlers return early while it is null, so
     * those taps do nothing before the first response.
     */
    private var userinfoMap: Map<String, String>? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (relay_mine.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(MineInfoAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        })

        (tv_inout.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(OutInAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        })

        (relay_01.setOnClickListener {
            startActivity(HowMakeAty::class.java)
        })

        ImagesUtils.disImgCircleNo(activity, R.drawable.ic_head, imgv_head)

        imgv_set.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(SetAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        }

        linlay_my_group.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(GroupMyAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        }

        // Only pull-to-refresh is active: refreshStart below reloads through requestDatas, and
        // loadMoreStart stays empty because load-more is disabled here.
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadmore(false)
        refreshLayout.setIsPinContentView(true)
        refreshLayout.loadMoreReturn()

        //绑定支付宝
        relay_bind_alipay.setOnClickListener{
            if (!Config.isLogin()) {
                startActivity(LoginAllAty::class.java)

                return@setOnClickListener
            }else{
                if (userinfoMap==null){
                    return@setOnClickListener
                }
                // Only the exact value "2" passes; any other value, including a missing key, shows
                // the toast and stops.
                if (userinfoMap!!["mob_verify"]!="2"){
                    showShortToast("请先绑定手机号")
                    return@setOnClickListener
                }
            }

            val bundle=Bundle()
            // The "alipay" field is parsed as a nested key/value map. If it does not parse, the
            // bind screen opens empty; otherwise it is prefilled, and missing keys are sent as "".
            var alipayMap=JSONUtils.parseKeyAndValueToMap(userinfoMap!!["alipay"])
            if (alipayMap==null){
                startActivity(BindAlipayAty::class.java)
            }else{
                bundle.putString("alipay_account", alipayMap["alipay_account"]?:"")
                bundle.putString("realname", alipayMap["realname"]?:"")
                startActivity(BindAlipayAty::class.java,bundle)
            }
        }

        //绑定手机
        relay_bind_phone.setOnClickListener{
            if (!Config.isLogin()) {
                startActivity(LoginAllAty::class.java)

                return@setOnClickListener
            }

            // This reads the preference written by saveLoginInfo, not userinfoMap, so it reflects
            // the last saved response. Any value other than "1" or "2", including an empty one
            // before any response, makes the tap do nothing.
            val mob_verify=PreferencesUtils.getString(activity, "mob_verify")
            if (mob_verify=="1"){
                startActivity(BindPhoneAty::class.java)
            }else if (mob_verify=="2"){
                showShortToast("您已经绑定手机号了")
            }
        }

        //求认证
        relay_level.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(ReviewUserAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        }

        tv_tixian.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(WithdrawAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        }

        //我的任务
        linlay_my_task.setOnClickListener {
            if (Config.isLogin()) {
                startActivity(TaskMyAty::class.java)
            } else {
                startActivity(LoginAllAty::class.java)
            }
        }

        refreshLayout.setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            override fun loadMoreStart() {

            }

            override fun refreshStart() {
                requestDatas()
            }
        })

        relay_kf.setOnClickListener {

            // An empty kfService value shows the toast and the next check returns. Otherwise the
            // stored value is handed to MyUtils.browerUpdate.
            if (TextUtils.isEmpty(PreferencesUtils.getString(activity, "kfService"))) {
                showShortToast("暂不可用")
            }
            if (TextUtils.isEmpty(PreferencesUtils.getString(activity, "kfService"))) {
                return@setOnClickListener
            }

            //kfService
            MyUtils.browerUpdate(PreferencesUtils.getString(activity, "kfService"))
        }

        //绑定邀请码
        relay_bind_yqm.setOnClickListener {
            if (!Config.isLogin()) {
                startActivity(LoginAllAty::class.java)

                return@setOnClickListener
            }

            // Nothing happens while user info is missing. The bind screen opens when share_user
            // does not parse or its share_code is empty; otherwise the toast reports an existing
            // binding.
            if (userinfoMap != null) {
                var share_userMap= JSONUtils.parseKeyAndValueToMap(userinfoMap!!["share_user"])
                if (share_userMap==null){
                    startActivity(BindYqmAty::class.java)
                }else{
                    if (TextUtils.isEmpty(share_userMap!!["share_code"])){
                        startActivity(BindYqmAty::class.java)
                    }else{
                        showShortToast("您已经绑定邀请码")
                    }
                }
            }
        }

        //qq
        relay_qq.setOnClickListener {
            if (Config.isLogin()) {
                // qqList is the preference cached from a getWeSet response. If it is empty, the
                // tap only asks for settings and returns, so the user must tap again once the data
                // has arrived.
                var qqObjStr = PreferencesUtils.getString(activity, "qqList")
                if (TextUtils.isEmpty(qqObjStr)) {
                    //获取数据
                    mine?.getSet(this)

                    return@setOnClickListener
                }

                var qqList = JSONUtils.parseToArrayList(qqObjStr)
                if (qqList == null || qqList.size == 0) {
                    return@setOnClickListener
                }

                // Picks one entry uniformly: for a list of three, (0 until 3).random() yields 0, 1
                // or 2.
                var qqno = qqList[(0 until qqList.size).random()]
                // The mqqwpa URI opens a chat with the chosen number in the QQ app; without the
                // app, a toast asks the user to install it.
                if (MyUtils.isQQClientAvailable()) {
                    val url =
                        "mqqwpa://im/chat?chat_type=wpa&uin=" + qqno + "&version=1"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    Toast.makeText(activity, "请安装QQ客户端", Toast.LENGTH_SHORT).show()
                }

            }
        }

        //微信
        relay_wei.setOnClickListener {
            // A logged-out tap goes to login; a logged-in tap before user info has loaded does
            // nothing.
            if (Config.isLogin()) {
                if (userinfoMap==null){
                    return@setOnClickListener
                }

                val bundle = Bundle()
                bundle.putString("qr_code_src", userinfoMap!!.get("qr_code_src"))
                bundle.putString("share_href", userinfoMap!!.get("share_href"))

                startActivity(GroupInviAty::class.java, bundle)
            } else {
                startActivity(LoginAllAty::class.java)
            }

        }

        linlay_service_agreement.setOnClickListener {
            //服务协议
            startActivity(AboutAty::class.java)
        }

        //隐私权政策
        linlay_privacy_policy.setOnClickListener {
            startActivity(PrivacPolicyAty::class.java)
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.frg_mine
    }

    /**
     * Two requests are sent; their results come back to onComplete with the types "getUserInfo"
     * and "cash.log".
     */
    override fun requestDatas() {
        super.requestDatas()

        mine?.getUserInfo(this)
        mine?.cashLog(this)
    }

    public var list: ArrayList<Map<String, String>>? = null
    /**
     * Every response, whatever its type, ends the refresh and load-more indicators before the
     * type-specific branch runs.
     */
    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        refreshLayout.finishRefreshing()
        refreshLayout.finishLoadmore()
        if (type == "getUserInfo") {

            val dataMap = JSONUtils.parseDataToMap(result)
            // If "userinfo" does not parse, userinfoMap becomes null. The views keep their old
            // text, and the handlers that need user info go quiet again.
            userinfoMap = JSONUtils.parseKeyAndValueToMap(dataMap["userinfo"])
            if (userinfoMap != null) {
                var pass_verifyMap =
                    JSONUtils.parseKeyAndValueToMap(userinfoMap!!["pass_verify"])
                tv_nickname.text = userinfoMap!!["nickname"]

                tv_money.text = userinfoMap!!["money"]
                tv_total_money.text = userinfoMap!!["total_money"]
                tv_spread_num.text = userinfoMap!!["spread_num"]
                tv_phone.text = userinfoMap!!["mobile"]
                tv_group.text = userinfoMap!!["team_num"]
                tv_today_money.text = userinfoMap!!["day_income"]

                // The account is shown only when ali_verify is "2". If it is "2" but "alipay" does
                // not parse, tv_alipay keeps its previous text.
                if (userinfoMap!!["ali_verify"]=="2"){
                    var alipayMap=JSONUtils.parseKeyAndValueToMap(userinfoMap!!["alipay"])
                    if (alipayMap!=null) {
                        tv_alipay.text = alipayMap["alipay_account"]
                    }
                }else{
                    tv_alipay.text = ""
                }

                var share_userMap = JSONUtils.parseKeyAndValueToMap(userinfoMap!!["share_user"])
                if (share_userMap==null){

                    // The filled form reads "邀请人: nick  (code)", with two spaces before the
                    // bracket.
                    tv_nickname_yq.text = "邀请人:"
                }else{
                    // The nickname decides the filled form. If share_code is absent, the string
                    // template prints "null" inside the brackets.
                    if (!TextUtils.isEmpty(share_userMap!!["nickname"])) {
                        tv_nickname_yq.text =
                            "邀请人: ${share_userMap!!["nickname"]}  (${share_userMap!!["share_code"]})"
                    } else {
                        tv_nickname_yq.text =
                            "邀请人:"
                    }
                }


                // Level and status update only when pass_verify parses; otherwise they keep their
                // earlier text.
                if (pass_verifyMap != null) {
                    tv_level.text = pass_verifyMap["level"]

                    tv_statue.text = pass_verifyMap["status_text"]
                }

                val avatar = userinfoMap!!["avatar"]!!
                // Only a value that starts with "http:" is loaded as a remote image; any other
                // value, for example one beginning "https:", shows the bundled ic_head.
                if (avatar.startsWith("http:")) {
                    ImagesUtils.disImgCircleNo(activity, avatar, imgv_head)
                } else {
                    ImagesUtils.disImgCircleNo(activity, R.drawable.ic_head, imgv_head)
                }
                // Persists the fields that onResume and the bind-phone handler read back.
                saveLoginInfo(userinfoMap!!)
            }
        }
        // The cached qqList feeds the relay_qq handler and is written only when the response
        // contains it.
        if (type == "getWeSet") {
            var sysMap = JSONUtils.parseDataToMap(result)
            var qqList = sysMap["qqList"]
            if (qqList != null) {
                PreferencesUtils.putString(activity, "qqList", qqList!!)
            }
        }

        // A null or empty list leaves the flipper as it was. Here setData gets true, while
        // onResume passes false with the same list.
        if (type == "cash.log") {
            list = JSONUtils.parseDataToMapList(result)
            if (list != null) {
                if (list!!.size > 0) {

                    flip_textview.setData(list, true)
                    flip_textview.startPlay()
                }
            }
        }
    }

    /**
     * Writes six keys from the top-level user map. share_code is taken from that map, not from the
     * nested share_user object.
     */
    private fun saveLoginInfo(map: Map<String, String>) {
        PreferencesUtils.putString(activity, "nickname", map["nickname"])
        PreferencesUtils.putString(activity, "mobile", map["mobile"])
        PreferencesUtils.putString(activity, "avatar", map["avatar"])
        PreferencesUtils.putString(activity, "ali_verify", map["ali_verify"])
        PreferencesUtils.putString(activity, "share_code", map["share_code"])
        PreferencesUtils.putString(activity, "mob_verify", map["mob_verify"])
    }

    /**
     * On failure only the refresh indicators are stopped; the views and userinfoMap keep their
     * previous values.
     */
    override fun onExceptionType(error: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(error, params, type)
        refreshLayout.finishRefreshing()
        refreshLayout.finishLoadmore()
    }

    /**
     * When logged in, the cached avatar and nickname are shown at once and a fresh getUserInfo
     * follows. When logged out, every field is reset to a placeholder and the default ic_4 head is
     * shown.
     */
    override fun onResume() {
        super.onResume()
        if (Config.isLogin()) {
            var avatar = PreferencesUtils.getString(activity, "avatar")
            if (avatar.startsWith("http:")) {
                ImagesUtils.disImgCircleNo(activity, avatar, imgv_head)
            } else {
                ImagesUtils.disImgCircleNo(activity, R.drawable.ic_head, imgv_head)
            }
            tv_nickname.text = PreferencesUtils.getString(activity, "nickname")
            mine?.getUserInfo(this)
        } else {
            ImagesUtils.disImgCircleNo(activity, R.drawable.ic_4, imgv_head)
            tv_nickname.text = "未登录"

            tv_nickname_yq.text = "邀请人："
            tv_statue.text = ""
            tv_level.text = ""
            tv_group.text = "-"
            tv_money.text = "-"
            tv_today_money.text = "-"
            tv_total_money.text = "-"
            tv_spread_num.text = "-"
            tv_alipay.text = ""
            tv_phone.text=""
        }
        // Restarts the flipper with the last cash-log list, pairing with stopPlay in onPause.
        if (list != null) {
            if (list!!.size > 0) {

                flip_textview.setData(list, false)
                flip_textview.startPlay()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        flip_textview.stopPlay()
    }

}
