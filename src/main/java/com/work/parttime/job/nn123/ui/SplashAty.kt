/*
 * Keeps the splash screen up while it gets permissions, checks the network, loads remote settings
 * and then picks the next screen. PermissonUtils either calls onDialog, which shows
 * PermissonDialog, or onSuccess, which starts NetCheck. NetCheck answers through getCode, where
 * code 200 stores the host URL and asks Mine for settings. The settings reply reaches onComplete
 * as type getWeSet; it is saved to preferences and AppConfig, and goNext then opens GuideAty or
 * MainAty. startTime, set in onCreate, keeps the splash visible for at least two seconds on both
 * the success and exception paths.
 */
package com.work.parttime.job.nn123.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.widget.TextView
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.AppStatusManager
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.dialog.PermissonDialog
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.utils.NetCheck
import com.work.parttime.job.nn123.utils.PermissonUtils
import com.rentatro.replugin.work_pay.BaseAty
import org.xutils.http.RequestParams

class SplashAty : BaseAty(), NetCheck.UrlListen, PermissonUtils.PermissionListen {
    private var checkNet: NetCheck? = null
    private var dialog: PermissonDialog? = null
    private var mine: Mine? = null
    var permissonUtils: PermissonUtils? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_splash
    }

    override fun initPresenter() {
    }

    override fun requestData() {
    }

    override fun initView() {
        // checkNet and mine are created here; later calls go through ?., so they do nothing while
        // these are still null.
        mine = Mine()

        checkNet = NetCheck(this)
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so any status read during the base class's creation
        // already sees 1.
        AppStatusManager.getInstance().appStatus = 1
        super.onCreate(savedInstanceState)
        startTime = System.currentTimeMillis()
        SetTranslanteBar()

        // Registers this Activity as the listener so onSuccess or onDialog can reach it; the
        // returned instance is kept so onDialogPermissonAgree can request again.
        permissonUtils = PermissonUtils.with().setPermissionsListen(this).initPermisson(this)
        checkNet?.setUrlListen(this)
        findViewById<TextView>(R.id.tv_des).setOnClickListener {
            // The label doubles as state: a tap retries only while it shows the failure text set
            // by getCode, so taps during a check or after success do nothing.
            if (findViewById<TextView>(R.id.tv_des).text.toString() == "网络配置失败，点击重试") {
                findViewById<TextView>(R.id.tv_des).text = "检查网络配置.."
                checkNet?.check()
            }
        }
    }
    /**
     * Set false by any denied permission in onRequestPermissionsResult and never set back, so the
     * network check is skipped from then on.
     */
    private var isEndbleOpen = true

    /**
     * index is not used here. Only code "200" counts as success; anything else, null included,
     * shows the retry text.
     */
    override fun getCode(code: String?, index: Int) {
        if (code == "200") {
            findViewById<TextView>(R.id.tv_des).text = "网络配置成功"
            AppConfig.Host_Url = checkNet?.dataUrl
            mine?.getSet(this)
        } else {
            findViewById<TextView>(R.id.tv_des).text = "网络配置失败，点击重试"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each denied result for request 101 blocks the network check, finishes the splash and
        // shows a toast. When the system will no longer show a rationale for that permission, the
        // app's settings page is opened first so the permission can be granted there.
        if (requestCode == 101) {
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                    isEndbleOpen = false
                    if (!showRationale) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", this.packageName, null)
                        intent.data = uri
                        this@SplashAty.startActivity(intent)
                    }
                    this.finish()
                    showShortToast("权限被拒绝")
                }
            }
        }
        // Runs for any request code, not only 101, as long as no denial has been seen.
        if (isEndbleOpen) checkNet?.check()
    }


    private var startTime: Long = 0
    /**
     * A null or empty carousel list goes straight to MainAty. Otherwise GuideAty opens while the
     * FirstG0 preference reads false, and it receives the raw carousel JSON as the str extra. In
     * every case the splash then finishes.
     */
    private fun goNext(list: ArrayList<Map<String, String>>?, str: String?) {

        if ((list == null || list.size == 0)) {
            startActivity(MainAty::class.java)

        } else {
            if (!PreferencesUtils.getBoolean(this, "FirstG0")) {
                val bundle = Bundle()
                bundle.putString("str", str)
                startActivity(GuideAty::class.java, bundle)

            } else {
                startActivity(MainAty::class.java)
            }
        }

        finish()
    }


    override fun onComplete(params: RequestParams?, data: String?, type: String?) {
        super.onComplete(params, data, type)

        // Only the getWeSet reply is handled; other types get just the base class call above.
        if (type == "getWeSet") {
            val dataMap = JSONUtils.parseDataToMap(data)
            val wechatMap = JSONUtils.parseKeyAndValueToMap(dataMap["wechat"])
            // appid and appsecret go both to preferences and to AppConfig. qqList is saved only
            // when present, so a missing key leaves any earlier stored value as it was.
            PreferencesUtils.putString(this, "appid", wechatMap["appid"])
            PreferencesUtils.putString(this, "appsecret", wechatMap.get("appsecret"))
            PreferencesUtils.putString(this, "kfService", dataMap["kfService"])
            AppConfig.Wei_APPid_s = wechatMap["appid"]
            AppConfig.Wei_Aappsecret_s = wechatMap.get("appsecret")
            if (dataMap["qqList"] != null) {
                PreferencesUtils.putString(this, "qqList", dataMap["qqList"])

            }
            // Keeps the splash up for at least two seconds: a reply after 700 ms posts goNext with
            // a 1300 ms delay, while one after 2500 ms calls it at once.
            val end = System.currentTimeMillis() - startTime

            if (end >= 2 * 1000) {

                goNext(JSONUtils.parseKeyAndValueToMapList(dataMap["carousel"]), dataMap["carousel"])

            } else {

                val handler = Handler()
                handler.postDelayed({
                    goNext(JSONUtils.parseKeyAndValueToMapList(dataMap["carousel"]), dataMap["carousel"])

                }, 2 * 1000 - end)
            }


        }
    }

    /**
     * A failed settings request still leaves the splash, with the same two-second minimum, and
     * goes to MainAty because there is no carousel.
     */
    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(throwable, params, type)
        val end = System.currentTimeMillis() - startTime
        if (end >= 2 * 1000) {
            goNext(null, null)
        } else {
            Handler().postDelayed({
                goNext(null, null)
            }, 2 * 1000 - end)
        }
    }

    /**
     * Errors skip the minimum delay and go straight to MainAty.
     */
    override fun onError(error: Int, params: RequestParams?) {
        super.onError(error, params)
        goNext(null, null)
    }

    /**
     * Reached once permissions are in place: starts the network check and closes the permission
     * dialog if one was shown.
     */
    override fun onSuccess() {
        checkNet?.check()
        dialog?.dismiss()
    }

    /**
     * Keeps one dialog instance, so repeated prompts show the same dialog again.
     */
    override fun onDialog() {
        if (dialog == null) {
            dialog = PermissonDialog(this)
            dialog?.show()
        } else {
            dialog?.show()
        }

    }

    /**
     * Refusing closes the dialog and ends the splash, so the app goes no further.
     */
    fun onDialogPermissonRefuse() {
        dialog?.dismiss()
        finish()
    }
    /**
     * Agreeing asks for the permissions again through the PermissonUtils kept in onCreate.
     */
    fun onDialogPermissonAgree() {
        dialog?.dismiss()
        permissonUtils?.requestPermission()
    }

}
