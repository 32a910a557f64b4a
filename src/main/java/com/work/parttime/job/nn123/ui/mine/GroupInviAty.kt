/*
 * Shows the team-invitation screen. It renders rule HTML fetched through Mine.spreadRule in a web
 * view and offers actions on the QR code and link taken from the launching intent. Each WeChat
 * button checks that the client is installed, then calls shareWei. shareWei checks the stored
 * phone-binding flag, loads the QR bitmap on a worker thread and posts it to updateUi on the main
 * thread, which sends it as an image message to a chat or to the timeline. The link button copies
 * share_href to the clipboard, and tapping the QR code opens it full-size in BigimgAty.
 */
package com.work.parttime.job.nn123.ui.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.BigimgAty
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.lar.BindPhoneAty
import com.work.parttime.job.nn123.utils.AppUtils
import com.work.parttime.job.nn123.utils.MyUtils
import com.work.parttime.job.nn123.utils.Util
import com.work.parttime.job.nn123.view.SimpleWebView
import com.rentatro.replugin.work_pay.BaseAty

import org.xutils.http.RequestParams

class GroupInviAty : BaseAty() {


    /**
     * Created only when the configured app id is non-empty; while it is null, updateUi falls back
     * to MyUtils.shareImg instead of the WeChat SDK.
     */
    private var api: IWXAPI? = null

    private var mine: Mine? = null


    /**
     * Both are read from the launching intent's extras in initView and stay null if those extras
     * are absent; qr_code_src is the source passed to GetLocalOrNetBitmap and to BigimgAty.
     */
    var qr_code_src:String? = null
    var share_href:String? = null

    /**
     * Reused buffer for the image viewer; it is cleared before each launch so the viewer receives
     * a single entry, the QR source.
     */
    private var list: ArrayList<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!TextUtils.isEmpty(AppConfig.Wei_APPid_s))
            api = WXAPIFactory.createWXAPI(this, AppConfig.Wei_APPid_s, false)

        initTopview(findViewById(R.id.relay_tt_top),findViewById(R.id.imgv_ttt),R.color.main_color)
        findViewById<TextView>(R.id.tv_title).setText("邀请团队")
        findViewById<View>(R.id.relay_back).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.imgv_wei).setOnClickListener {
            // This is the WeChat client's package name; if it is not installed, the share is
            // refused with a toast.
            if (!AppUtils.isInstall(this,"com.tencent.mm")){
                showShortToast("请先安装微信")
                return@setOnClickListener
            }
            // "1" selects a chat session in updateUi; any other value, here "2", selects the
            // timeline.
            shareWei("1")

        }

        findViewById<View>(R.id.imgv_wei2).setOnClickListener {
            if (!AppUtils.isInstall(this,"com.tencent.mm")){
                showShortToast("请先安装微信")
                return@setOnClickListener
            }
            shareWei("2")

        }

        findViewById<View>(R.id.imgv_link).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(share_href, share_href)
            clipboard.primaryClip = clip
            showShortToast("复制成功")
        }

        findViewById<View>(R.id.imgv_crode).setOnClickListener {
            if (TextUtils.isEmpty((qr_code_src))) return@setOnClickListener

            qr_code_src?.let { src ->
                list?.clear()
                list?.add(src)
                val bundle = Bundle()
                bundle.putStringArrayList("list",list)
                bundle.putString("key","0")
                startActivity(BigimgAty::class.java,bundle)
            }
        }
    }


    override fun initView() {
        mine = Mine()
        list = ArrayList()

        qr_code_src = intent.getStringExtra("qr_code_src")
        share_href = intent.getStringExtra("share_href")
    }

    override fun requestData() {
        super.requestData()
        mine?.spreadRule(this)

    }
    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        // No response type is checked, so every completed request here is taken as the rule page,
        // and its "data" value is rendered as HTML.
        val map = JSONUtils.parseKeyAndValueToMap(result)
        findViewById<SimpleWebView>(R.id.webview).loadDataWithBaseURL(null,map["data"],"text/html","UTF-8",null)
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_group_invi
    }


    fun shareWei(type : String) {
        // Sharing continues only when the stored "mob_verify" preference equals "2"; otherwise the
        // user is sent to bind a phone number and nothing is shared.
        if (PreferencesUtils.getString(this,"mob_verify","") != "2"){
            showShortToast("未绑定手机号")
            startActivity(BindPhoneAty::class.java)
            return
        }

        // load the QR code off the main thread, then share it on the main thread
        Thread(Runnable {
            // The local or network read runs off the main thread; a null bitmap ends the share
            // silently, with no toast.
            val bitmap: Bitmap? = AppUtils.GetLocalOrNetBitmap(qr_code_src)
            bitmap?.let {
                val handler = Handler(Looper.getMainLooper())
                // updateUi uses the SDK and the activity, so it is posted back to the main looper.
                handler.post { updateUi(type, it) }
            }
        }).start()

    }

    fun updateUi(type : String,bmp :Bitmap?) {
        if (api == null){
            MyUtils.shareImg(this,bmp)
            return
        }
        val imgObj = WXImageObject(bmp)

        val msg = WXMediaMessage()
        msg.mediaObject = imgObj

        // The message carries a separate small preview; the full bitmap is scaled to exactly
        // 150x150 for it, whatever its aspect ratio.
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true)

        val req = SendMessageToWX.Req()
        // The tag is the label plus the current milliseconds, e.g. "imgshareappdata" at 1234 ms
        // gives "imgshareappdata1234", so repeated shares get distinct ids; a null label yields
        // only the millisecond string.
        req.transaction = buildTransaction("imgshareappdata")
        req.message = msg
        if (type == "1"){
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        api?.sendReq(req)
    }

    private fun buildTransaction(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }


}
