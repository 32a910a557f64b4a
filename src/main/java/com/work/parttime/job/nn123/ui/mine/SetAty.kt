/*
 * Builds the settings screen: title bar, version label, links to the agreement and privacy pages,
 * an update check and a notification switch icon. onCreate creates an UpdateManager and gives it a
 * listener that installs the reported file through the app's FileProvider authority. Every
 * onResume refreshes the switch icon from the system notification state, so changes made in system
 * settings show up after returning.
 */
package com.work.parttime.job.nn123.ui.mine

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationManagerCompat
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.appupdate.UpdateManager
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BaseAty

import java.io.File

class SetAty : BaseAty(){
    override fun getLayoutId(): Int {
        return R.layout.aty_set
    }
    /**
     * Stays null until onCreate assigns it, so the safe calls do nothing before then.
     */
    var updateManager: UpdateManager?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById<RelativeLayout>(R.id.relay_tt_top),findViewById<ImageView>(R.id.imgv_ttt),R.color.main_color)
        findViewById<TextView>(R.id.tv_title).text="设置"
        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.relay_01).setOnClickListener {

            startActivity(AboutAty::class.java)
        }
        findViewById<TextView>(R.id.tv_v_name).text="版本号："+ MyUtils.getVersionName(this)
        // This listener is attached before updateManager is assigned. It reads the field only when
        // clicked, and onCreate has set it by then.
        findViewById<RelativeLayout>(R.id.relay_02).setOnClickListener {
            updateManager?.check(true)
        }
        updateManager=UpdateManager()
        updateManager?.setCheckVersionListen(object : UpdateManager.checkVersionListen {
            override fun checkVerssion(file: File?) {
                // The authority is the package name plus ".FileProvider", so com.example.app gives
                // com.example.app.FileProvider. It has to match a FileProvider declared for the
                // app.
                updateManager?.installApk(file, application.packageName + ".FileProvider")
            }

        })
        findViewById<ImageView>(R.id.tuisong).setOnClickListener {
            openNoticePremition()
        }

        // Opens the same AboutAty screen as the relay_01 row.
        findViewById<LinearLayout>(R.id.linlay_service_agreement).setOnClickListener {
            startActivity(AboutAty::class.java)
        }
        findViewById<LinearLayout>(R.id.linlay_privacy_policy).setOnClickListener {
            startActivity(PrivacPolicyAty::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including coming back from the settings page opened
        // by the switch.
        checkNotifySetting()
    }

    /**
     * 检测消息通知是否开启，并更新开关图标
     */
    private fun checkNotifySetting() {
        // Reports whether the user allows notifications for this app as a whole, not per channel.
        var isOpened = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (isOpened) {
            findViewById<ImageView>(R.id.tuisong).setImageResource(R.drawable.dark_switch_on_3x)
        } else {
            findViewById<ImageView>(R.id.tuisong).setImageResource(R.drawable.dark_switch_off_3x)
        }

    }

    /**
     * 打开本应用的通知设置页面
     */
    private fun openNoticePremition() {
        // SDK 23 takes this branch. SDK 19 fails it and matches the next test. SDK 26 and above,
        // and 20 or below other than 19, fall to the last branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < 26) {
            //5.0以上到8.0以下
            var intent = Intent();
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS";
            //这种方案适用于 API 21——25，即 5.0——7.1 之间的版本可以使用
            intent.putExtra("app_package", getPackageName());
            // The package and uid extras tell the settings page which app's notifications to show
            // on these versions.
            intent.putExtra("app_uid", getApplicationInfo().uid);
            // The icon is updated by onResume on return, not from a result for request code 1.
            startActivityForResult(intent, 1)
        } else if (Build.VERSION.SDK_INT == 19) {
            //4.4
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.addCategory("android.intent.category.DEFAULT")
            // The "package:" URI names the app whose details page opens.
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, 1)
        } else {
            //其余版本打开应用详情页
            val intent = Intent()
            // Only this fallback branch adds NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            // fromParts builds the same "package:" URI form as the 4.4 branch.
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, 1)

        }
    }
}
