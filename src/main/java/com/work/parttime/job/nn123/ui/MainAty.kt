/*
 * Hosts the app's three bottom tabs and starts background work when the screen is created.
 * onCreate gathers the three tab labels and icons into parallel arrays and shows TaskFrg first. It
 * then wires each tab row to do three things: record its index in position, restyle the tabs
 * through setSelector, and swap in that tab's fragment through addFragment. It also starts an
 * update check whose downloaded file goes straight to installApk, and asks OpenInstall for install
 * data from which a share code is stored.
 */
package com.work.parttime.job.nn123.ui

import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppInstallAdapter
import com.fm.openinstall.model.AppData
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.appupdate.UpdateManager
import com.work.parttime.job.nn123.ui.mine.MineFrg
import com.work.parttime.job.nn123.ui.rank.RankFrg
import com.work.parttime.job.nn123.ui.task.TaskFrg
import com.work.parttime.job.nn123.utils.PermissonUtils
import com.rentatro.replugin.work_pay.BaseAty
import java.io.File

class MainAty : BaseAty() {


    override fun getFragmentContainerId(): Int {
        return R.id.fralay_content
    }

    override fun requestData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_main
    }

    override fun initPresenter() {
    }

    override fun initView() {
    }

    /**
     * Parallel arrays: index i in list_tv and list_imgv is the same tab, which setSelector relies
     * on when it picks icons by index.
     */
    var list_tv: Array<TextView>? = null
    var list_imgv: Array<ImageView>? = null
    /**
     * Index of the tab last tapped, 0 to 2; written by the click listeners below and not read
     * anywhere in this class.
     */
    var position = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SetTranslanteBar()
        setBackTwo(true)
        list_tv = arrayOf(findViewById(R.id.tv_01), findViewById(R.id.tv_02), findViewById(R.id.tv_03))
        list_imgv = arrayOf(findViewById(R.id.imgv_01), findViewById(R.id.imgv_02), findViewById(R.id.imgv_03))
        PermissonUtils.with().initPermisson(this)
        // Shows the first tab's fragment on launch; setSelector is not called here, so the tabs
        // keep the selected look the layout gives them.
        addFragment(TaskFrg::class.java,null)
        findViewById<LinearLayout>(R.id.linlay_01).setOnClickListener{
            position = 0
            // Both arrays are filled earlier in onCreate, before any click can be delivered, so
            // this check passes and the !! below holds.
            if ((list_tv!=null) and (list_imgv!=null)) {
                setSelector(findViewById(R.id.tv_01), list_tv!!,list_imgv!!)
            }
            addFragment(TaskFrg::class.java,null)
        }
        findViewById<LinearLayout>(R.id.linlay_02).setOnClickListener {
            position = 1

            if ((list_tv!=null) and (list_imgv!=null)) {
                setSelector(findViewById(R.id.tv_02), list_tv!!,list_imgv!!)
            }

            addFragment(RankFrg::class.java,null)
        }
        findViewById<LinearLayout>(R.id.linlay_03).setOnClickListener {
            position = 2

            if ((list_tv!=null) and (list_imgv!=null)) {
                setSelector(findViewById(R.id.tv_03), list_tv!!,list_imgv!!)
            }
            addFragment(MineFrg::class.java,null)
        }
        updateManager=UpdateManager()
        // The listener gets the downloaded file and installs it through a FileProvider authority
        // built from the package name, so package a.b gives the authority a.b.FileProvider.
        updateManager?.setCheckVersionListen(
        object : UpdateManager.checkVersionListen {
            override fun checkVerssion(file: File?) {
                updateManager?.installApk(file, application.packageName +".FileProvider")
            }
        })
        updateManager?.check(false)

        initYqm()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends Tinker's other processes for this app and then this process itself, so leaving the
        // main screen ends the app rather than only this Activity.
        ShareTinkerInternals.killAllOtherProcess(applicationContext)
        Process.killProcess(Process.myPid())
    }

    /**
     * Colours the tab whose label is tv with main_color and its checked icon, and every other tab
     * with mainnocheck and its normal icon. Matching is by view identity: tapping linlay_02 passes
     * tv_02, so i = 1 gets ic_main_tab2_checked while 0 and 2 get their normal icons. Only indexes
     * 0 to 2 have icons, so any further tab would change text colour only.
     */
    private fun setSelector(tv: TextView,list_tv: Array<TextView>, list_imgv: Array<ImageView>) {
        val length =list_tv.size
        for (i in 0 until length) {
            if (tv== list_tv[i]) {
                list_tv[i].setTextColor(resources.getColor(R.color.main_color))
                when(i){
                    0->list_imgv[i].setImageResource(R.drawable.ic_main_tab1_checked)
                    1->list_imgv[i].setImageResource(R.drawable.ic_main_tab2_checked)
                    2-> list_imgv[i].setImageResource(R.drawable.ic_main_tab3_checked)
                }
            } else {
                list_tv[i].setTextColor(resources.getColor(R.color.mainnocheck))
                when(i){
                    0->list_imgv[i].setImageResource(R.drawable.ic_main_tab1_normal)
                    1->list_imgv[i].setImageResource(R.drawable.ic_main_tab2_normal)
                    2->list_imgv[i].setImageResource(R.drawable.ic_main_tab3_normal)
                }
            }
        }
    }
    /**
     * Created in onCreate and read again inside the version listener, so it is kept as a field
     * rather than a local.
     */
    var updateManager: UpdateManager?=null

    /**
     * Asks OpenInstall for data attached to this install. When that data is non-empty, it is
     * parsed as key/value JSON and its share_code value is saved under host_share_ypm. Empty data
     * stores nothing.
     */
    private fun initYqm() {
        OpenInstall.getInstall(object : AppInstallAdapter() {
            override fun onInstall(appData: AppData) {
                if(!TextUtils.isEmpty(appData.getData())){
                   val map= JSONUtils.parseKeyAndValueToMap(appData.getData())
                    PreferencesUtils.putString(this@MainAty,"host_share_ypm", map["share_code"])
                }



            }
        })
    }

}
