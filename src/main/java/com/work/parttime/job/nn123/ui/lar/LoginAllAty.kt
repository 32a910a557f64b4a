/*
 * Hosts the two login pages in a tabbed pager and starts WeChat authorization. onCreate creates
 * the WeChat API only when an app id is configured, then registers a local broadcast receiver.
 * When a broadcast carrying a code arrives, the code goes to Utils2. A map handed to getUtils2Data
 * is forwarded to whichever login page is on screen. onDestroy unregisters the same receiver
 * instance that onCreate stored.
 */
package com.work.parttime.job.nn123.ui.lar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.view.View

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.milatec.dink5.mylibrary.app.AppConfig
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.wxapi.Utils2
import com.rentatro.replugin.work_pay.BasFrg
import com.rentatro.replugin.work_pay.BaseAty

import kotlinx.android.synthetic.main.aty_loginall.*

class LoginAllAty : BaseAty() {
    // Tab titles, kept index-aligned with list_frg: position 0 is the password page and position 1
    // the quick login page.
    var listTab: ArrayList<String>? = null
    var list_frg: ArrayList<BasFrg>? = null
    var loginFrg: LoginFrg? = null
    var loginPhonFrg: LoginPhoneFrg? = null
    var utils2: Utils2? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_loginall
    }

    override fun initView() {
        list_frg = ArrayList<BasFrg>()
        listTab = ArrayList<String>()
        loginFrg = LoginFrg()
        loginPhonFrg = LoginPhoneFrg()
        list_frg?.add(loginFrg!!)
        list_frg?.add(loginPhonFrg!!)
        listTab?.add("密码登录")
        listTab?.add("快捷登录")
        viewpager!!.adapter = MyPagerAdapter(supportFragmentManager)
        layoutTab!!.setViewPager(viewpager)
        // Keeping as many offscreen pages as there are fragments (2) retains both pages, so
        // getUtils2Data can call either page's getData whichever tab is shown.
        viewpager!!.offscreenPageLimit = list_frg!!.size
        utils2 = Utils2()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no app id, api stays null and the safe call in onClickWeChatLogin sends nothing.
        if (!TextUtils.isEmpty(AppConfig.Wei_APPid_s)) {
            api = WXAPIFactory.createWXAPI(this@LoginAllAty, AppConfig.Wei_APPid_s, false)
            api?.registerApp(AppConfig.Wei_APPid_s)
        }
        SetTranslanteBar()
        initTopview(relay_tt_top, imgv_ttt)
        imgv_ttt.setBackgroundResource(R.drawable.q2)
        tv_title.text = "登录"
        tv_right.text = "注册"
        tv_right.visibility = View.VISIBLE
        relay_back.setOnClickListener { v: View? -> finish() }
        tv_right.setOnClickListener { v: View? -> startActivity(RegisterAty::class.java) }
        // The receiver is kept in locatiopnBroadcast so onDestroy can unregister exactly this
        // instance from LocalBroadcastManager.
        val receiver = LocatiopnBroadcast()
        locatiopnBroadcast = receiver
        val intentFilter = IntentFilter()
        intentFilter.addAction(BROADCAST_ACTION_DISC)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
    }

    fun getUtils2Data(map: HashMap<String, String>) {
        // Tab 0 is LoginFrg and tab 1 is LoginPhoneFrg, matching the order in which initView added
        // them.
        if (viewpager!!.currentItem == 0) {
            loginFrg?.getData(map)
        } else {
            loginPhonFrg?.getData(map)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val receiver = locatiopnBroadcast
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        }
    }

    private inner class MyPagerAdapter(mFragmentManager: FragmentManager) : FragmentPagerAdapter(mFragmentManager) {
        override fun getPageTitle(position: Int): CharSequence? {
            return listTab!![position]
        }

        override fun getItem(position: Int): Fragment {
            return list_frg!![position]
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed, so a notifyDataSetChanged
         * call rebuilds all pages.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        override fun getCount(): Int {
            return list_frg!!.size
        }
    }

    private var api: IWXAPI? = null
    // Shows a progress dialog, then sends a SendAuth request with the snsapi_userinfo scope; if
    // api is null the dialog is shown but no request goes out.
    fun onClickWeChatLogin() {
        startProgressDialog()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_xb_live_state"
        api?.sendReq(req)
    }

    private var locatiopnBroadcast: LocatiopnBroadcast? = null

    // 服务广播配置
    val BROADCAST_ACTION_DISC = "com.parttime.LocatiopnBroadcast"

    // service广播接收者
    inner class LocatiopnBroadcast : BroadcastReceiver() {
        /**
         * Reads the "data" string extra as a code and passes it, with this activity, to Utils2.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra("data")
            utils2?.start(this@LoginAllAty, code)
        }
    }
}
