/*
 * Lets the user bind an Alipay account, or view one that is already bound. initView copies the
 * alipay_account and realname extras into fields, and onCreate uses them to pick a mode. With both
 * present, the entries are filled and locked, and the right-hand button opens ModifyAlipayAty.
 * Otherwise the entries are editable, and the commit button sends the name and account through
 * Mine.saveCashWay. The reply arrives in onComplete, which shows its message and closes the screen
 * on code "1".
 */
package com.work.parttime.job.nn123.ui.mine.alipay

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BaseAty
import kotlinx.android.synthetic.main.aty_bind_alipay.*

import org.xutils.http.RequestParams

/**
 * 绑定支付宝
 */
class BindAlipayAty : BaseAty() {
    private var mine: Mine? = null
    override fun initView() {
        mine = Mine()
        // Each extra is copied only when present, so a missing key leaves its field null and the
        // screen opens in edit mode.
        if (intent.hasExtra("alipay_account")) {
            alipay_account = intent.getStringExtra("alipay_account")
        }
        if (intent.hasExtra("realname")) {
            realname = intent.getStringExtra("realname")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_bind_alipay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(relay_tt_top, imgv_ttt, R.color.main_color)
        tv_title.text = "绑定支付宝"
        relay_back.setOnClickListener { v: View? -> finish() }
        tv_right.visibility = View.VISIBLE
        tv_right.text = "编辑"
        // Both values must be non-empty for read-only mode, so an account that arrives with an
        // empty realname still opens editable.
        if (!TextUtils.isEmpty(alipay_account) && !TextUtils.isEmpty(realname)) {
            //设置显示
            edit_phone.setText(alipay_account)
            edit_name.setText(realname)
            tv_right.visibility = View.VISIBLE
            tv_commit.visibility = View.GONE
            //设置不可编辑
            edit_name.isEnabled = false
            edit_phone.isEnabled = false
            edit_name.setTextColor(resources.getColor(R.color.c_01))
            edit_phone.setTextColor(resources.getColor(R.color.c_01))
        } else {
            tv_right.visibility = View.GONE
            tv_commit.visibility = View.VISIBLE
            //可编辑
            edit_name.isEnabled = true
            edit_phone.isEnabled = true
            MyUtils.with().addEditTextListen(edit_name, ic_cancel)
            MyUtils.with().addEditTextListen(edit_phone, ic_cancel2)
        }
        tv_commit.setOnClickListener {
            // The name is checked before the account, so with both empty only the name message
            // appears; the text is not trimmed, so spaces pass.
            if (TextUtils.isEmpty(edit_name.text.toString())) {
                showShortToast("姓名不能为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edit_phone.text.toString())) {
                showShortToast("支付宝账号不能为空")
                return@setOnClickListener
            }
            startProgressDialog()
            // The progress dialog started here is closed in onComplete.
            mine?.saveCashWay(this, null, edit_name.text.toString(), edit_phone.text.toString(), null, null, null)
        }
        tv_right.setOnClickListener { startActivity(ModifyAlipayAty::class.java) }
    }

    /**
     * These are set only in initView and are not updated after a save.
     */
    private var alipay_account: String? = null
    private var realname: String? = null
    /**
     * Replies are not told apart by type. Any reply shows its msg, and only code "1" closes the
     * screen, so anything else leaves the entries in place for a retry.
     */
    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        stopProgressDialog()
        val map = JSONUtils.parseKeyAndValueToMap(result)
        showShortToast(map["msg"])
        if (map["code"] == "1") {
            finish()
        }
    }
}
