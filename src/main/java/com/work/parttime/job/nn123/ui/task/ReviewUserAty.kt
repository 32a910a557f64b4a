/*
 * Runs a screen where a user sends an image to have their account verified, and shows how far that
 * check has got. requestData asks for the current state. Each network reply comes back through
 * onComplete, which chooses what to do from its type string. A picked image is decoded,
 * compressed, saved and uploaded first. That fills imgUrl, which the submit button then sends. A
 * getVerify reply fills the summary views and listLog, and the inner adapter reads listLog
 * straight from the activity to build its rows.
 */
package com.work.parttime.job.nn123.ui.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonwidget.LoadingTip
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Home
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.ui.lar.LoginAllAty
import com.work.parttime.job.nn123.utils.FileCompressUtil
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils
import kotlinx.android.synthetic.main.aty_review_user.*

import java.io.File
import java.io.IOException

import org.xutils.http.RequestParams

/**
 * Network calls run through Home and Mine, and their replies come back through the onComplete and
 * onExceptionType overrides of BaseAty.
 */
class ReviewUserAty : BaseAty() {

    private var mine: Mine? = null
    private var home: Home? = null
    private var list: ArrayList<String>?=null
    /**
     * Verification history rows, one map per entry. It is swapped for a newly parsed list on every
     * getVerify reply, and the adapter reads this field each time it draws.
     */
    private var listLog: ArrayList<Map<String, String>>?=null
    /**
     * Created on the first getVerify reply whose listLog is not null, and reused after that.
     */
    private var adapter: GoldRecyclerAdapter? = null
    public override fun getLayoutId(): Int {
        return R.layout.aty_review_user
    }

    override fun initView() {
        list= ArrayList()
        listLog = ArrayList()
        home = Home()
        mine = Mine()
    }

    /**
     * Puts loadingTip into its loading state. The reply arrives as type "getVerify", which either
     * finishes the tip or switches it to error so that reload can call this again.
     */
    override fun requestData() {
        super.requestData()
        loadingTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        mine?.getVerify(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val relay_tt_top = findViewById(R.id.relay_tt_top) as RelativeLayout
        val imgv_ttt = findViewById(R.id.imgv_ttt) as ImageView
        initTopview(relay_tt_top, imgv_ttt, R.color.main_color)
        var tv_title= findViewById(R.id.tv_title) as TextView
        tv_title.text="用户审核"
        relay_back.setOnClickListener { finish() }
        imgv.setImageResource(R.drawable.ic_7)
        imgv.scaleType=ImageView.ScaleType.FIT_XY
        // The gallery opens only while the button still shows its submit text. Once getVerify
        // reports status "1", that text is replaced with status_text, so tapping the image does
        // nothing.
        imgv.setOnClickListener {
            val tv_commit = findViewById(R.id.tv_commit) as TextView
            if (tv_commit.text.toString() == "提交审核") {
                openGallery(this)
            }
        }
        loadingTip.setOnReloadListener(object : LoadingTip.onReloadListener {
            override fun reload() {
                requestData()
            }
        })
        recyclerview.layoutManager = GridLayoutManager(this, 1)
        recyclerview.isNestedScrollingEnabled = false

        // The checks run in order: button state, then login, then an uploaded image. Login opens
        // LoginAllAty and stops there.
        tv_commit.setOnClickListener {
            val tv_commit = findViewById(R.id.tv_commit) as TextView
            if (tv_commit.text.toString() != "提交审核") {
                return@setOnClickListener
            }
            if (!Config.isLogin()) {
                startActivity(LoginAllAty::class.java)
                return@setOnClickListener
            }
            // imgUrl is set only by a successful "upload" reply, so a picked image that has not
            // finished uploading counts as no image.
            if (TextUtils.isEmpty(imgUrl)) {
                showShortToast("请选择图片")
                return@setOnClickListener
            }

            startProgressDialog()
            home?.submitVerifyImg(this, imgUrl)
        }
    }

    /**
     * Request code 1314 must match the check in onActivityResult, or the picked image is ignored.
     */
    fun openGallery(context: BaseAty) {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        context.startActivityForResult(intent, 1314)
    }

    /**
     * The progress dialog is stopped for every reply type before the type is checked.
     */
    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        stopProgressDialog()
        if (type== "upload"){
            var  map: Map<String, String> = JSONUtils.parseKeyAndValueToMap(result)
            // A code other than "1" leaves imgUrl and the preview as they were, and shows no
            // message.
            if (map.get("code") == "1") {
                var  dataMap: Map<String, String> = JSONUtils.parseDataToMap(result)
                // The server url is kept for submitVerifyImg, while the preview loads imgPath, the
                // local compressed file, so the image shows without another download.
                imgUrl = dataMap.get("url")
                ImagesUtils.disImg(this, imgPath, imgv)
            }


        }
        // The server's msg is shown whether or not the submit worked, and the screen closes only
        // when code is "1".
        if (type== "task.list.details.saveTask.upAccVerifyImg"){
            val map: Map<String, String> = JSONUtils.parseKeyAndValueToMap(result)
            showShortToast(map.get("msg"))
            if (map.get("code") == "1") {
                finish()
            }

        }
        if (type== "getVerify"){
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            val dataMap: Map<String, String> = JSONUtils.parseDataToMap(result)
            // pass_verify arrives as a nested JSON string inside data, so it is parsed a second
            // time.
            val passVerifyMap: Map<String, String>? = JSONUtils.parseKeyAndValueToMap(dataMap.get("pass_verify"))
            listLog = JSONUtils.parseKeyAndValueToMapList(dataMap.get("verify"))
            if (passVerifyMap != null) {
                findViewById<TextView>(R.id.tv_friend_num).text = passVerifyMap.get("friend") + "好友数"
                findViewById<TextView>(R.id.tv_task_num).text = passVerifyMap.get("task_num") + "任务数"
                findViewById<TextView>(R.id.tv_level).text = passVerifyMap.get("level")
                verifyStatus = passVerifyMap.get("status")
                // Status "1" locks the screen: the button text changes, which blocks both the
                // picker and submit, and the image already on record is shown. Any other status
                // only changes the button's background.
                if (verifyStatus == "1") {
                    findViewById<TextView>(R.id.tv_commit).text = passVerifyMap.get("status_text")
                    ImagesUtils.disImg(this, passVerifyMap.get("we_img"), findViewById(R.id.imgv))
                    findViewById<TextView>(R.id.tv_commit).setBackgroundResource(R.drawable.shape_6)
                } else {
                    findViewById<TextView>(R.id.tv_commit).setBackgroundResource(R.drawable.shape_3)
                }
            }
            if (listLog != null)
            {
                // Calling notify is enough when the adapter already exists, because getItemCount
                // and onBindViewHolder read the activity's listLog field rather than a copy.
                if (adapter != null) adapter!!.notifyDataSetChanged() else {
                    adapter = GoldRecyclerAdapter(this)
                    recyclerview.adapter = adapter
                }
            }

        }

    }
    /**
     * Only a failed getVerify shows the error tip. Failed uploads and submits go only to the base
     * handler.
     */
    override fun onExceptionType(error: Throwable?, params: RequestParams?, type: String?) {
        super.onExceptionType(error, params, type)
        if (type== "getVerify"){
            loadingTip.setLoadingTip(LoadingTip.LoadStatus.error)

        }
    }


    /**
     * Shows one listLog entry per row with its image, status, time and comment. Each text is given
     * a fixed label in front of it.
     */
    inner class GoldRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater

        init {
            this.inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = inflater.inflate(R.layout.item_review_user, parent, false)
            return fGoldViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as fGoldViewHolder

              if (listLog == null) {
                return
            }
            // A key missing from an entry means that view is not set for this row.
            if (listLog!!.get(position).get("we_img")  != null) {
                ImagesUtils.disImg(this@ReviewUserAty, listLog!!.get(position).get("we_img") , vh.imgv)
            }
            if (listLog!!.get(position).get("status_text")!= null&& vh.tv_status != null) {
                vh.tv_status!!.text = "审核状态：" + listLog!!.get(position).get("status_text")
            }
            if (listLog!!.get(position).get("update_time_text") != null&& vh.tv_time != null) {
                vh.tv_time!!.text = "审核时间：" + listLog!!.get(position).get("update_time_text")
            }
            if (listLog!!.get(position).get("comment") != null&& vh.tv_content != null) {
                vh.tv_content!!.text = "审核备注：" + listLog!!.get(position).get("comment")
            }
        }


        /**
         * The adapter is attached only after listLog has been checked as not null, so the throw is
         * not reached on the first bind.
         */
        override fun getItemCount(): Int {
            if (listLog== null) {
                throw NullPointerException()
            }
            return listLog!!.size
        }

        /**
         * AutoUtils.autoSize rescales the inflated row before its child views are looked up.
         */
        inner class fGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv_status: TextView? = null
            var tv_time: TextView? = null
            var tv_content: TextView? = null
            var imgv: ImageView? = null

            init {
                AutoUtils.autoSize(itemView)
                tv_status = itemView.findViewById<TextView>(R.id.tv_status)
                tv_time = itemView.findViewById<TextView>(R.id.tv_time)
                tv_content = itemView.findViewById<TextView>(R.id.tv_content)
                imgv = itemView.findViewById(R.id.imgv)
            }

        }

    }
    /**
     * The server url of the last successful upload; this is what submitVerifyImg sends.
     */
    private var imgUrl: String? = null
    /**
     * Absolute path of the compressed local copy, used for the preview once the upload succeeds.
     */
    private var imgPath: String? = null
    /**
     * Holds pass_verify's status; "1" is the case that locks the screen.
     */
    private var verifyStatus: String? = null
    /**
     * Decodes the picked image through the ContentResolver and compresses it. It is saved to a
     * timestamp-named file, and that file is uploaded with a progress dialog showing. The upload
     * reply comes back as type "upload".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1314) {
                var uri: Uri? = null
                if (data != null) {
                    uri = data.data
                }
                val cr = contentResolver
                try {
                    // A missing Uri is thrown on purpose so that it ends up in the outer catch and
                    // shows the read-failure message.
                    if (uri == null) {
                        throw NullPointerException()
                    }
                    // use closes the input stream after decoding, even when decoding throws.
                    var image = cr.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

                    image = FileCompressUtil.compressImage(image)

                    // Only an IOException while saving shows the save-failure message. Any other
                    // exception reaches the outer catch and is reported as a read failure.
                    try {

                        // The "_0" suffix is added to the timestamp from getTimeNow to make the
                        // file name.
                        var file = File(FileCompressUtil.saveFile(image, FileCompressUtil.getTimeNow()+"_0", this))
                        imgPath = file.getAbsolutePath()
                        // 上传图片
                        startProgressDialog()

                        home?.uploadImage(this, file.getAbsolutePath())
                    } catch (e: IOException) {
                        e.printStackTrace()
                        showShortToast("图片保存失败")
                    }

                } catch (e: Exception) {
                    showShortToast("图片读取失败")
                }
            }
        }
    }

}
