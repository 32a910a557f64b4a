/*
 * Shows one task's details and lets the user claim it, submit proof images for review, and share
 * or save the task's text, pictures or video. The "flag_text" extra chooses which share section is
 * visible and what the share and save taps do. The details response fills map_data and
 * user_task_map, and these set the bottom button label; receiveTask later dispatches on that
 * label. Proof images live in list_img with an empty "" entry as the add tile. list_img_url
 * gathers remote URLs until it has one per image, and then the proof is submitted. Share actions
 * go to WeChat when an app id is configured and to MyUtils helpers otherwise.
 */
package com.work.parttime.job.nn123.ui.task

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.lzy.okgo.db.DownloadManager
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.app.LogDownloadListener
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.milatec.dink5.mylibrary.view.MyRefreshAndLoadListen
import com.milatec.dink5.mylibrary.view.MySmoothRefreshLayout
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.ShareDialog
import com.work.parttime.job.nn123.ui.WebAty
import com.work.parttime.job.nn123.ui.BigimgAty
import com.work.parttime.job.nn123.ui.interface_.Home
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.lar.BindPhoneAty
import com.work.parttime.job.nn123.ui.lar.LoginAllAty
import com.work.parttime.job.nn123.ui.mine.alipay.BindAlipayAty
import com.work.parttime.job.nn123.utils.AppUtils
import com.work.parttime.job.nn123.utils.FileCompressUtil
import com.work.parttime.job.nn123.utils.MyUtils
import com.work.parttime.job.nn123.utils.Util
import com.work.parttime.job.nn123.view.SimpleWebView
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils

import java.io.File

import org.xutils.common.util.LogUtil
import org.xutils.http.RequestParams

/**
 * @Description : 任务列表详情
 */
class TaskListDetailsAty : BaseAty(), ShareDialog.ShareListen {
    /**
     * Used for the task requests: details, claiming, image upload and proof submission.
     */
    private var home: Home? = null
    /**
     * Read only by shareNetWork, for a share-info request.
     */
    private var mine: Mine? = null
    /**
     * Created on the first tap on the video area; later taps reuse it and only set a new URL.
     */
    private var taskVideoDialgo: TaskVideoDialog? = null
    /**
     * Share images from the details response; GoldRecyclerAdapter reads it, and it is passed whole
     * to BigimgAty.
     */
    var list: ArrayList<String>? = null
    /**
     * Proof images as local file paths or http URLs; while they can still be edited, the last
     * entry is "", which the grid shows as the add tile. It starts as [""], so a size of 1 means
     * no image has been picked yet.
     */
    var list_img: ArrayList<String>? = null
    /**
     * From the "id" intent extra; with no id, no details request is ever sent.
     */
    private var taskId: String? = null
    /**
     * Data object of the details response; it stays null until that response arrives, and the
     * share and copy handlers read it.
     */
    private var map_data: Map<String, String>? = null
    /**
     * Key of the video download task, built from title and id when details arrive.
     */
    var tag: String? = null
    private var video_url: String? = null
    private var api: IWXAPI? = null
    /**
     * Adapter of the proof-image grid, created in initView's caller onCreate via initImg so
     * response handlers can notify it.
     */
    var adapterImg: GoldRecyclerAdapter2? = null
    /**
     * The user's own record for this task, parsed from "user_task"; null means the task is not
     * claimed yet, which selects the claim branch.
     */
    private var user_task_map: Map<String, String>? = null
    /**
     * Remote URLs of proof images, either already http or returned by uploads; submission happens
     * once its size equals list_img.size - 1, one URL per image without the add tile.
     */
    private var list_img_url: ArrayList<String>? = null
    /**
     * From the "flag_text" extra: "shareSrc" for text, "sharePicture" for images, "shareVideo" for
     * video; any other value matches no branch, so the layout and handlers keep their defaults.
     */
    private var flag_text: String? = null
    override fun getLayoutId(): Int {
        return R.layout.aty_tasklist_details
    }
    /**
     * Reads the extras and creates the lists; list_img is only seeded when it is null, so the add
     * tile exists before any response.
     */
    override fun initView() {
        this.home = Home()
        mine = Mine()
        taskId = intent.getStringExtra("id")
        flag_text = intent.getStringExtra("flag_text")
        if (list_img == null) {
            list_img = ArrayList()
            list_img?.add("")
        }
        list = ArrayList()
        list_img_url = ArrayList()
    }

    /**
     * First load and the reload tap use the full-screen loading view; request() below uses a
     * progress dialog instead, for reloads after an action.
     */
    override fun requestData() {
        taskId?.let {
            findViewById<LoadingTip>(R.id.loadingTip)
                    .setLoadingTip(LoadingTip.LoadStatus.loading)
            home?.getTaskDetails(this, it)
        }
    }

    /**
     * Re-fetches details behind a progress dialog; it returns the task id, or null when there is
     * none, and the shown callers ignore that value.
     */
    private fun request() : String? {
        taskId?.let {
            startProgressDialog()
            home?.getTaskDetails(this, it)
            return it
        }
        return null
    }

    /**
     * Any failure ends both refresh gestures; only a failed details request switches the loading
     * view to its error state, whose reload tap calls requestData.
     */
    override fun onExceptionType(ex: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(ex, params, type)
        if (type == "task.list.details") {
            findViewById<LoadingTip>(R.id.loadingTip)
                    .setLoadingTip(LoadingTip.LoadStatus.error)
        }
        val refreshLayout = findViewById<MySmoothRefreshLayout>(R.id.refreshLayout)

        refreshLayout.finishLoadmore()

        refreshLayout.finishRefreshing()
    }

    /**
     * One handler for every response; the branches are separate ifs on the type string, and at
     * most one matches.
     */
    public override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)

        val refreshLayout = findViewById<MySmoothRefreshLayout>(R.id.refreshLayout)

        refreshLayout.finishLoadmore()

        refreshLayout.finishRefreshing()

        // Saving a task: the message is shown, and code "1" reloads the details.
        if (type == "saveTask") {
            stopProgressDialog()
            val map = JSONUtils.parseKeyAndValueToMap(result)
            if (map != null) {
                map["msg"]?.let { showShortToast(it) }
                val code = map["code"]
                if (code != null) {
                    if (code == "1") {
                        request()
                    }
                }
            }
        }
        if (type == "task.list.details") {
            stopProgressDialog()

            findViewById<LoadingTip>(R.id.loadingTip)
                    .setLoadingTip(LoadingTip.LoadStatus.finish)
            // Kept in the field for the share handlers and listeners; the local copy is what lets
            // the null check narrow it.
            this.map_data = JSONUtils.parseDataToMap(result)
            val map_data = this.map_data
            if (map_data != null) {
                MyUtils.with()
                        .setTv(map_data["share_text"], findViewById<TextView>(R.id.tv_share))
                findViewById<SimpleWebView>(R.id.tv_explain).loadDataWithBaseURL(null, map_data["explain"], "text/html", "UTF-8", null)
                findViewById<SimpleWebView>(R.id.tv_rule).loadDataWithBaseURL(null, map_data["rule"], "text/html", "UTF-8", null)
                val list = JSONUtils.parseToArrayList(map_data["share_img"])
                // An empty image list (a video or text task) leaves the image grid alone and goes on.
                if (list != null && list.size > 0) {
                    this.list?.clear()
                    this.list?.addAll(list)
                    val recyclerView: RecyclerView = findViewById(R.id.recyclerview)
                    // A new adapter is set on each response and reads this.list, which was just
                    // refilled; the first image also becomes the link preview.
                    recyclerView.adapter = GoldRecyclerAdapter(this)
                    ImagesUtils.disImg(this, list[0], findViewById<ImageView>(R.id.imgv_link))
                }

                video_url = map_data["share_video"]
                // Dots are removed from the key. For example, title "Ad v1.2" with id "7" gives
                // "Ad v12_7".
                tag = (map_data["title"] + "_" + map_data["id"]).replace(".", "")


                when (flag_text) {
                    "sharePicture" -> {
                        // One share image can be shared directly, while several can only be saved.
                        // For example, share_img with 3 URLs gives "保存图片".
                        if (this.map_data != null) {
                            val shareImgList = JSONUtils.parseToArrayList(this.map_data!!["share_img"])
                            if (shareImgList != null) {
                                findViewById<TextView>(R.id.tv_save).text =
                                        if (shareImgList.size == 1) "分享图片" else "保存图片"
                            }
                        }
                    }
                    "shareVideo" -> {
                        MyUtils.fileIsExists(tag)
                        findViewById<TextView>(R.id.tv_save).text = "分享视频"
                    }
                }


                // An empty share_title leaves the layout's own link text in place.
                if (!TextUtils.isEmpty(map_data["share_title"])) {
                    findViewById<TextView>(R.id.tv_link_desc).text = map_data["share_title"]
                }

                // Null when the user has not claimed the task; the branch below depends on it.
                user_task_map = JSONUtils.parseKeyAndValueToMap(map_data["user_task"])
            }
            // Unclaimed: the button offers claiming unless surplus has reached total_num. For
            // example, total_num "50" and surplus "50" give the grey "任务已上限" label. receiveTask
            // has no case for that label, so taps then do nothing.
            if (user_task_map == null) {
                val totalNum = this.map_data!!["total_num"]!!.toInt()
                val surplus = this.map_data!!["surplus"]!!.toInt()


                findViewById<TextView>(R.id.tv_next).text = "领取任务"
                findViewById<TextView>(R.id.tv_next).setBackgroundColor(resources.getColor(R.color.main_color))
                findViewById<RecyclerView>(R.id.recyclerview2).visibility = View.GONE
                if (surplus >= totalNum) {
                    findViewById<TextView>(R.id.tv_next).text = "任务已上限"
                    findViewById<TextView>(R.id.tv_next).setBackgroundColor(resources.getColor(R.color.c_01))
                }
            } else {
                // Defaults are a hidden proof grid and a grey button; only statuses "1" and "3"
                // bring back the main color and an editable grid.
                val status = user_task_map!!["status"]
                // 提交审核、审核中、未通过、已完成
                findViewById<RecyclerView>(R.id.recyclerview2).visibility = View.GONE
                findViewById<TextView>(R.id.tv_next).setBackgroundColor(resources.getColor(R.color.c_01))

                when (status) {
                    "1" -> {
                        findViewById<TextView>(R.id.tv_next).text = "提交审核"
                        findViewById<RecyclerView>(R.id.recyclerview2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_next).setBackgroundColor(resources.getColor(R.color.main_color))
                    }
                    "2" -> {
                        findViewById<TextView>(R.id.tv_next).text = "审核中"
                        // Under review: the server's images replace the grid without a trailing ""
                        // entry. The adapter therefore shows no add tile and no delete buttons,
                        // which makes the grid read-only.
                        val data = JSONUtils.parseToArrayList(user_task_map!!["auth_img"])
                        if (user_task_map != null) {
                            list_img?.clear()
                            list_img_url?.clear()
                            list_img?.addAll(data)
                            adapterImg?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerview2).visibility = View.VISIBLE
                        }
                    }
                    "3" -> {
                        findViewById<TextView>(R.id.tv_next).text = "未通过"
                        findViewById<RecyclerView>(R.id.recyclerview2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_next).setBackgroundColor(resources.getColor(R.color.main_color))
                        // Rejected: the server's images go back both as images and as
                        // already-remote URLs, plus the "" add tile, so the user can edit and
                        // resubmit.
                        val data = JSONUtils.parseToArrayList(user_task_map!!["auth_img"])
                        if (user_task_map != null) {
                            list_img?.clear()
                            list_img_url?.clear()
                            list_img?.addAll(data)
                            list_img_url?.addAll(data)
                            list_img?.add("")

                            adapterImg?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerview2).visibility = View.VISIBLE
                        }
                    }
                    "4" -> {
                        // Completed keeps the grey button and the hidden grid; receiveTask has no
                        // case for this label.
                        findViewById<TextView>(R.id.tv_next).text = "已完成"
                    }
                }
            }
        }

        // Claim response: the message is always shown; code "1" reloads details, and "-1", "-2"
        // and "-3" open the review, Alipay-binding and phone-binding screens.
        if (type == "task.list.details.addTask") {
            stopProgressDialog()
            val map = JSONUtils.parseKeyAndValueToMap(result)
            showShortToast(map["msg"])
            val code = map["code"]
            if (code != null) {
                when (code) {
                    // 请求数据
                    "1" -> request()
                    "-1" -> startActivity(ReviewUserAty::class.java)
                    "-2" -> startActivity(BindAlipayAty::class.java)
                    "-3" -> startActivity(BindPhoneAty::class.java)
                }
            }
        }


        // Each upload response is checked separately. On success its URL is added, and once the
        // count covers every image the proof is submitted. Example: list_img [p1, p2, ""] has size
        // 3, so the second success makes list_img_url size 2 and triggers submitAuth. On failure
        // the dialog closes and the message is shown; nothing is retried.
        if (type == "upload") {
            val uploadMap = JSONUtils.parseKeyAndValueToMap(result)
            val map = JSONUtils.parseDataToMap(result)
            if (uploadMap["code"] == "1") {
                val url = map["url"]
                if (url != null) {
                    list_img_url!!.add(url)
                }
                if (list_img_url!!.size == list_img!!.size - 1) {
                    // 全部上传完成  开始提交任务
                    home?.submitAuth(this, user_task_map!!["id"], list_img_url)
                }
            } else {
                stopProgressDialog()
                showShortToast(uploadMap["msg"])
            }
        }
    }

    /**
     * Called back by ShareDialog with the chosen target: "1" and "2" go to the share methods,
     * which map "1" to a chat and anything else to the timeline; "3" copies or saves.
     */
    override fun returnClick(type: String?) {
        when (flag_text) {
            "shareSrc" -> {


                val str = map_data!!["share_text"]



                when (type) {
                    "1", "2" -> {
                        shareText(type!!, str)
                    }
                    "3" -> {
                        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The share text serves as both the clip label and its content.
                        cm.setPrimaryClip(ClipData.newPlainText(str, str))
                        showShortToast("复制成功")
                    }
                }

            }
            "sharePicture" -> {




                // Parsed again from map_data on each tap, so it always matches the latest details.
                val data = JSONUtils.parseToArrayList(map_data!!["share_img"])


                when (type) {
                    "1", "2" -> {
                        // The bitmap may come from the network, so it is fetched on a worker
                        // thread and the share is posted back to the main thread. A null bitmap
                        // ends the thread with no message. Only the first image is shared.
                        val thread = Thread {
                            val bitmap = AppUtils.GetLocalOrNetBitmap(data[0]) ?: return@Thread
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {


                                updateUi(type!!, bitmap)
                            }
                        }
                        thread.start()
                    }
                    "3" ->{
                        // Each image is saved as title_id_index_img plus the extension after the
                        // URL's last dot. For example, ".../a.png" at index 0 with title "T" and
                        // id "9" gives "T_9_0_img" and ".png".
                        for (i in data.indices) {

                            val size = data.size
                            val s = data.get(i)
                            MyUtils.saveFile(i,size,s,map_data!!["title"]+"_"+map_data!!["id"]+"_"+i+"_img",data.get(i).substring(data.get(i).lastIndexOf(".")))

                        }
                    }
                }

            }
            "shareVideo" -> {




                val str = map_data!!["share_video"]


                when (type) {
                    "1", "2" -> {
                        // The worker thread only posts shareVideo to the main thread; nothing else
                        // runs on it.
                        val thread = Thread {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {


                                shareVideo(type!!, str)
                            }
                        }
                        thread.start()
                    }
                    "3" ->{
                        // An existing file ends the save with a message. Otherwise the old tag is
                        // cleared and the video is queued under tag. This must come before
                        // registerDown, which looks the task up by that tag.
                        val fileIsExists = MyUtils.fileIsExists(tag)
                        if (fileIsExists) {
                            showShortToast("视频已存在")
                            return
                        } else {
                            MyUtils.removeVideoTag(tag)
                            MyUtils.saveVideo(str,tag)
                            registerDown()
                        }
                    }
                }

            }

        }
    }

    /**
     * The WeChat API is created only when an app id is configured; while api stays null, updateUi,
     * shareVideo and shareText use the MyUtils fallbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        if (!TextUtils.isEmpty(AppConfig.Wei_APPid_s)) {
            api = WXAPIFactory.createWXAPI(this, AppConfig.Wei_APPid_s, false)
        }


        val relay_tt_top: RelativeLayout = findViewById(R.id.relay_tt_top)
        val imgv_ttt: ImageView = findViewById(R.id.imgv_ttt)
        initTopview(relay_tt_top, imgv_ttt, R.color.main_color)

        findViewById<TextView>(R.id.tv_title).text = "任务详情"


        findViewById<RelativeLayout>(R.id.relay_back).setOnClickListener { finish() }



        // The error view's reload tap repeats the full-screen first load.
        findViewById<LoadingTip>(R.id.loadingTip).setOnReloadListener { requestData() }


        // Share images in three columns; nested scrolling is off, so the grid scrolls with the
        // page.
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false

        initImg()



        // Logged-out users go to login first; a logged-in tap is dispatched by the button label in
        // receiveTask.
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if (Config.isLogin()) {
                receiveTask()
            } else {
                startActivity(LoginAllAty::class.java)
            }
        }




        // Pull-to-refresh only, with load-more turned off; refreshStart re-requests details
        // without a dialog, and onComplete or onExceptionType end the gesture.
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(false)
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).loadMoreReturn()
        findViewById<MySmoothRefreshLayout>(R.id.refreshLayout).setMyRefreshAndLoadListen(object : MyRefreshAndLoadListen() {
            override fun refreshStart() {
                //实现刷新的逻辑
                taskId?.let {


                    home?.getTaskDetails(this@TaskListDetailsAty, it)



                }
            }

            override fun loadMoreStart() {
            }
        })

        // Sets which sections are visible and the default save label for the chosen kind of share
        // material.
        when (flag_text) {
            "shareSrc" -> {
                MyUtils.with().setGone(findViewById<RecyclerView>(R.id.recyclerview))
                        .setGone(findViewById<RelativeLayout>(R.id.relay_video))
                        .setGone(findViewById<TextView>(R.id.tv_vide_des))


                        .setVisible(findViewById<RelativeLayout>(R.id.relay_link))
                findViewById<TextView>(R.id.tv_save).text = "分享"

            }
            "sharePicture" -> {
                MyUtils.with().setVisible(findViewById<RecyclerView>(R.id.recyclerview))
                        .setGone(findViewById<RelativeLayout>(R.id.relay_video))
                        .setGone(findViewById<TextView>(R.id.tv_vide_des))
                        .setGone(findViewById<RelativeLayout>(R.id.relay_link))
                .setGone(findViewById<View>(R.id.v_video_des))
                findViewById<TextView>(R.id.tv_save).text = "保存图片"

            }
            "shareVideo" -> {
                MyUtils.with().setGone(findViewById<RecyclerView>(R.id.recyclerview))
                        .setVisible(findViewById<RelativeLayout>(R.id.relay_video))
                        .setVisible(findViewById<TextView>(R.id.tv_vide_des))
                        .setGone(findViewById<RelativeLayout>(R.id.relay_link))
                        .setVisible(findViewById<View>(R.id.v_video_des))
                findViewById<TextView>(R.id.tv_save).text = "保存视频"
            }
        }


        // With no video URL, only a message appears. Otherwise the one dialog is shown if it is
        // hidden and pointed at the current URL.
        findViewById<View>(R.id.v_video).setOnClickListener {

            if (video_url != null) {

                if (taskVideoDialgo != null) {
                    if (!taskVideoDialgo!!.isShowing) {
                        taskVideoDialgo!!.show()

                    }
                    taskVideoDialgo!!.setVideoUrl(video_url)
                    return@setOnClickListener

                }

                taskVideoDialgo = TaskVideoDialog(this, video_url)
                taskVideoDialgo?.window?.setGravity(Gravity.CENTER)
                taskVideoDialgo?.show()
            } else {
                showShortToast("播放地址为空")
            }
        }




        // Downloads go to a folder under external storage.
        OkDownload.getInstance().setFolder(Environment.getExternalStorageDirectory().absolutePath + "/分享赚/")




        // Saved download tasks are restored and then all paused, so none resumes just because this
        // screen opened; only registerDown starts this video's task.
        OkDownload.restore(DownloadManager.getInstance().all)

        OkDownload.getInstance().pauseAll()


        // What the save/share button does depends on flag_text and, for pictures, on its current
        // label.
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            when (flag_text) {
                "shareSrc" -> {
                    if (map_data != null) {
                        val dialog = ShareDialog(this)
                        dialog.setShareListen(this)
                        dialog.window!!.setGravity(Gravity.BOTTOM)
                        dialog.show()
                    }
                }
                "sharePicture" -> {



                if (map_data != null) {
                    val data = JSONUtils.parseToArrayList(map_data!!["share_img"])
                    val textView = findViewById<TextView>(R.id.tv_save)
                    // "保存图片" saves every image; any other label, such as the single-image "分享图片",
                    // opens the share dialog.
                    when (textView.text.toString()) {
                        "保存图片" -> {
                            for (i in data.indices) {

                                val size = data.size
                                val s = data.get(i)
                                MyUtils.saveFile(i,size,s,map_data!!["title"]+"_"+map_data!!["id"]+"_"+i+"_img",data.get(i).substring(data.get(i).lastIndexOf(".")))

                            }
                        }
                        else -> {
                            if (map_data != null) {
                                val dialog = ShareDialog(this)
                                dialog.setShareListen(this)
                                dialog.window!!.setGravity(Gravity.BOTTOM)
                                dialog.show()
                            }
                        }
                    }
                }




                }
                "shareVideo" -> {
                    if (video_url != null) {
                        val dialog = ShareDialog(this)
                        dialog.setShareListen(this)
                        dialog.window!!.setGravity(Gravity.BOTTOM)
                        dialog.show()
                    }

                }
            }
        }

        // Opens the task's share_href in WebAty; before details arrive, the tap does nothing.
        findViewById<TextView>(R.id.tv_link_desc).setOnClickListener {
            if(map_data!=null) {
                var bundle = Bundle()
                bundle.putString("url", map_data!!.get("share_href"))
                startActivity(WebAty::class.java, bundle)
            }
        }

        // Copies the share text; before details arrive, the tap does nothing.
        findViewById<TextView>(R.id.tv_share2).setOnClickListener {
            if (map_data != null) {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(map_data!!["share_text"], map_data!!["share_text"]))
                showShortToast("复制成功")
            }
        }

    }


    /**
     * Starts the task stored under tag and attaches two listeners: a UI listener keyed by
     * video_url, which onDestroy removes, and a logging one.
     */
    private fun registerDown() {
        val task = OkDownload.getInstance().getTask(tag)

        task.start()
        task.register(ListDownloadListener(video_url))
                .register(LogDownloadListener())
    }


    override fun onDestroy() {
        super.onDestroy()
        // The download may go on without this screen, so its UI listener is let go.
        OkDownload.getInstance().getTask(tag)?.unRegister(video_url)
    }

    /**
     * Only progress updates reach the UI through refresh; errors just print the stack trace, and
     * start, finish and remove do nothing here.
     */
    private inner class ListDownloadListener internal constructor(tag: Any?) : DownloadListener(tag) {
        override fun onStart(progress: Progress) {
        }

        override fun onProgress(progress: Progress) {
            refresh(progress)
        }

        override fun onError(progress: Progress) {
            progress.exception?.printStackTrace()
        }

        override fun onFinish(file: File, progress: Progress) {
        }

        override fun onRemove(progress: Progress) {
        }
    }

    private fun shareNetWork(flag: String) {
        startProgressDialog()
        mine?.getShareInfo(this, flag)
    }

    /**
     * The bar runs from 0 to 10000 for finer steps than percent. For example, fraction 0.4567
     * gives progress 4567 and the label "分享视频 ...45%". FINISH fills the bar and restores the plain
     * label.
     */
    fun refresh(progress: Progress) {
        when (progress.status) {

            Progress.LOADING -> {
                val pbProgress = findViewById<ProgressBar>(R.id.pbProgress)
                pbProgress.max = 10000
                pbProgress.progress = (progress.fraction * 10000).toInt()
                findViewById<TextView>(R.id.tv_save).text = "分享视频 ..." + (progress.fraction * 100).toInt() + "%"
                LogUtil.e("下载进度---" + (progress.fraction * 10000).toInt())

            }
            Progress.FINISH -> {
                val pbProgress = findViewById<ProgressBar>(R.id.pbProgress)
                pbProgress.progress = 10000
                findViewById<TextView>(R.id.tv_save).text = "分享视频"
                showShortToast("视频已保存"+ MyUtils.getVideoPath(tag))
            }
        }
    }


    /**
     * The proof grid and its adapter are set up in onCreate, before any response, so
     * notifyDataSetChanged calls from onComplete and onActivityResult reach a bound adapter.
     */
    private fun initImg() {
        findViewById<RecyclerView>(R.id.recyclerview2).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recyclerview2).isNestedScrollingEnabled = false
        adapterImg = GoldRecyclerAdapter2(this)
        findViewById<RecyclerView>(R.id.recyclerview2).adapter = adapterImg
        findViewById<RecyclerView>(R.id.recyclerview2).isNestedScrollingEnabled = false
    }

    /**
     * Dispatches on the label that onComplete set. Any label not listed, such as "审核中", "已完成" or
     * "任务已上限", does nothing.
     */
    private fun receiveTask() {
        when (findViewById<TextView>(R.id.tv_next).text.toString()) {
            "领取任务" -> {
                startProgressDialog()
                if (map_data != null) {
                    val id = map_data!!["id"]
                    if (id != null) {
                        home?.claimTask(this, id)

                    }
                }
            }
            "提交审核", "未通过" -> {
                // A size of 1 means only the add tile is present, so there is nothing to submit.
                if (list_img != null) {
                    if (list_img!!.size == 1) {
                        showShortToast("请上传图片")
                    }
                } else {
                    showShortToast("请上传图片")
                }
                if (list_img != null) {
                    if (list_img!!.size == 1) return
                    list_img_url?.clear()

                    startProgressDialog()

                    if (list_img != null) {
                        val size = list_img!!.size - 1
                        for (i in 0..size) {
                            if (!TextUtils.isEmpty(list_img!![i])) {
                                if (list_img!![i].startsWith("http")) {
                                    list_img_url!!.add(list_img!![i])
                                } else {
                                    home?.uploadImage(this, list_img!![i])
                                }
                                if (list_img_url!!.size == list_img!!.size - 1) {
                                    home?.submitAuth(this, user_task_map!!["id"], list_img_url)

                                }

                            }
                        }

                    }


                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A picked image is compressed and saved to a local file, then empty entries are
                // removed and the path is appended followed by a new "" tile. Example: [a,""]
                // becomes [a, path, ""]. Any failure is caught: the list stays unchanged and a message shows.
                1314 -> try {
                    // 上传前压缩图片
                    val bitmap = FileCompressUtil.compressImage(contentResolver.openInputStream(data?.data).use { BitmapFactory.decodeStream(it) })
                    // A time-based name, so repeated picks do not overwrite each other.
                    val name = FileCompressUtil.getTimeNow() + "_" + 0
                    val file = File(FileCompressUtil.saveFile(bitmap, name, this))
                    list_img?.let {


                        // Rebuilt from the non-empty entries, so the add tile and any stray blanks
                        // are dropped before the new path goes in.
                        val lists = ArrayList<String>()

                        list_img?.let {

                            var size1 = it.size
                            for (i in 0..size1-1) {
                                if (!TextUtils.isEmpty(it[i])) {
                                    lists.add(it[i])
                                }
                            }
                            it.clear()
                            it.addAll(lists)

                        }








                        // The new path, then a fresh "" so the add tile stays last.
                        it.add(file.absolutePath)
                        it.add("")
                    }

                    adapterImg?.notifyDataSetChanged()
                } catch (e: Exception) {
                    // Any failure in opening, decoding, compressing or saving lands here and
                    // leaves list_img unchanged.
                    showShortToast("图片读取失败")
                }
            }
        }
    }

    /**
     * Grid of the task's share images; tapping a tile opens BigimgAty with the whole list and the
     * tapped position.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getItemCount(): Int {
            // Zero items until the list is created in initView.
            return if (list != null) list!!.size else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return fGoldViewHolder(inflater.inflate(R.layout.item_tasklist_details, parent, false))
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as fGoldViewHolder
            // 绑定数据

            ImagesUtils.disImg(this@TaskListDetailsAty, list!![position], viewHolder.imgv)
            viewHolder.itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putStringArrayList("list", list)
                bundle.putString("key", position.toString())
                startActivity(BigimgAty::class.java, bundle)
            }
        }


        inner class fGoldViewHolder
        (itemView: View) : RecyclerView.ViewHolder(itemView) {

            var imgv: ImageView

            init {
                AutoUtils.autoSize(itemView)

                imgv = itemView.findViewById(R.id.imgv)


            }


        }
    }

    /**
     * Editable grid of proof images, backed by list_img, where an empty entry is the add tile.
     */
    inner class GoldRecyclerAdapter2(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getItemCount(): Int {
            return if (list_img != null) list_img!!.size else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return fGoldViewHolder(inflater.inflate(R.layout.item_task_img, parent, false))
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as fGoldViewHolder
            if (list_img != null) {
                // 绑定数据
                if (list_img!![position] != null) {
                    if (!TextUtils.isEmpty(list_img!![position])) {
                        ImagesUtils.disImg(this@TaskListDetailsAty, list_img!![position], holder.imgv)
                        // Delete buttons appear only while the list holds a "" tile, the editable
                        // states. The read-only "审核中" list has none.
                        if (list_img!!.contains("")) {
                            holder.imgv_delete.visibility = View.VISIBLE
                        } else {
                            holder.imgv_delete.visibility = View.GONE
                        }
                    } else {
                        // An empty entry is drawn as the add tile and cannot be deleted.
                        holder.imgv.setImageResource(R.drawable.icon_add)
                        holder.imgv_delete.visibility = View.GONE
                    }
                }


                holder.itemView.setOnClickListener {

                    if (TextUtils.isEmpty(this@TaskListDetailsAty.list_img!![position])) {
                        // The gallery opens only while the list has fewer than 6 entries, so at
                        // most five images plus the tile. For example, at [a,b,c,d,e,""] tapping
                        // the tile does nothing.
                        if (this@TaskListDetailsAty.list_img!!.size < 6) {
                            MyUtils.openGallery(this@TaskListDetailsAty)
                            return@setOnClickListener
                        }
                    }

                    if (!TextUtils.isEmpty(this@TaskListDetailsAty.list_img!![position])) {
                        // The viewer gets a copy without the trailing tile, so the tapped position
                        // still points at the same image.
                        val lists = ArrayList<String>()
                        lists.addAll(this@TaskListDetailsAty.list_img!!)
                        if (TextUtils.isEmpty(lists.get(lists.size - 1))) {
                            lists.removeAt(lists.size - 1)
                        }
                        val bundle = Bundle()
                        bundle.putStringArrayList("list", lists)
                        bundle.putString("key", position.toString())
                        startActivity(BigimgAty::class.java, bundle)
                    }
                }

                holder.imgv_delete.setOnClickListener {
                    // Removes the entry at the bound position and redraws the whole grid, so every
                    // holder rebinds with current positions.
                    this@TaskListDetailsAty.list_img!!.removeAt(position)
                    this@TaskListDetailsAty.adapterImg?.notifyDataSetChanged()
                }
            }
        }

        inner class fGoldViewHolder
        (itemView: View) : RecyclerView.ViewHolder(itemView) {

            var imgv: ImageView
            var imgv_delete: ImageView

            init {
                AutoUtils.autoSize(itemView)

                imgv = itemView.findViewById(R.id.imgv)
                imgv_delete = itemView.findViewById(R.id.imgv_delete)

            }


        }
    }

    /**
     * Shares a bitmap: without api it goes to MyUtils.shareImg; with api it goes to WeChat with a
     * 150x150 thumbnail. Type "1" targets a chat, and any other type targets the timeline.
     */
    fun updateUi(type: String, bmp: Bitmap?) {
        if (api == null) {

            MyUtils.shareImg(this, bmp)


            return
        }
        val imgObj = WXImageObject(bmp)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true)
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("imgshareappdata")
        req.message = msg
        if (type == "1") {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        api!!.sendReq(req)
    }

    /**
     * WeChat gets the video URL rather than a file, with title, share text and the app logo as
     * thumbnail; without api only the share text is shared.
     */
    fun shareVideo(type: String, url: String?) {

        if (api == null) {

            MyUtils.shareText(this, map_data!!["share_text"]!!)


            return
        }
        val videoObj = WXVideoObject()
        videoObj.videoUrl = url
        val msg = WXMediaMessage(videoObj)
        msg.title = map_data!!["title"]
        msg.description = map_data!!["share_text"]
        var thumb = BitmapFactory.decodeResource(resources, R.drawable.ic_logo)

        // 设置缩略图
        msg.thumbData = Util.bmpToByteArray(thumb, true)
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("video")
        req.message = msg
        if (type == "1") {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        api!!.sendReq(req)
    }

    /**
     * Sends plain text to a WeChat chat for "1" or to the timeline otherwise; without api the text
     * goes to MyUtils.shareText.
     */
    fun shareText(type: String, text: String?) {

        if (api == null) {

            MyUtils.shareText(this, text)


            return
        }
        val textObj = WXTextObject()
        textObj.text = text
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = text
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text")
        req.message = msg
        if (type == "1") {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        api!!.sendReq(req)
    }

    //根据type来生成transaction
    private fun buildTransaction(type: String?): String {
        // A prefix plus the current time in milliseconds, such as "text" followed by the
        // millisecond count; a null prefix gives the bare count.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }
}
