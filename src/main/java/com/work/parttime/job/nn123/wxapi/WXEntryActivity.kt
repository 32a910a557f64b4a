/*
 * An activity with no layout that WeChat opens to return results. It hands the intent to the SDK,
 * which calls onResp, and it finishes whenever there is nothing more to handle.
 */
package com.work.parttime.job.nn123.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.milatec.dink5.mylibrary.app.AppConfig
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat's callback: a granted sign-in sends its code to LoginAllAty by an in-app broadcast.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, AppConfig.Wei_APPid_s, false)
        if (api?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced so that getIntent matches the result now being handled.
        setIntent(intent)
        if (api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only a successful auth response is broadcast; cancelled or denied sign-ins send
            // nothing. The broadcast stays within this process, and a receiver must use this exact
            // action and read the code from extra data.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.parttime.LocatiopnBroadcast").putExtra("data", resp.code))
        }
        finish()
    }
}
