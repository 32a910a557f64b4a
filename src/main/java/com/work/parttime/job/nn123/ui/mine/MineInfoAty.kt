/*
 * Shows and edits the user's profile: the avatar, nickname and invite code are read from
 * preferences, and tapping the avatar opens the gallery. A picked image is handled in
 * onActivityResult, where it is decoded, compressed, saved to a file and uploaded through
 * Home.uploadImage under a progress dialog. onComplete then chains the two responses: an "upload"
 * success passes the returned url to Mine.updateProfile, and a "profile" success shows the saved
 * local file as the new avatar. Logout resets the login flag and clears the stored login data.
 */
package com.work.parttime.job.nn123.ui.mine

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.utils.ImagesUtils
import com.work.parttime.job.nn123.R
import com.work.parttime.job.nn123.ui.interface_.Home
import com.work.parttime.job.nn123.ui.interface_.Mine
import com.work.parttime.job.nn123.utils.FileCompressUtil
import com.work.parttime.job.nn123.utils.MyUtils
import com.rentatro.replugin.work_pay.BaseAty

import java.io.File
import java.io.IOException

import org.xutils.http.RequestParams

class MineInfoAty : BaseAty() {


    /**
     * home performs the image upload and mine the profile update; both are created in initView.
     */
    private var home: Home? = null
    private var mine: Mine? = null

    override fun initView() {
        home = Home()
        mine = Mine()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTopview(findViewById(R.id.relay_tt_top),findViewById(R.id.imgv_ttt),R.color.main_color)
        findViewById<TextView>(R.id.tv_title).setText("个人信息")
        findViewById<View>(R.id.relay_back).setOnClickListener {
            finish()
        }
        ImagesUtils.disImgCircleNo(this,PreferencesUtils.getString(this,"avatar"),findViewById(R.id.imgv_head))
        findViewById<TextView>(R.id.tv_yqm).setText(PreferencesUtils.getString(this,"share_code"))

        findViewById<View>(R.id.tv_lougout).setOnClickListener {
            Config.setLoginState(false)
            finish()
            MyUtils.clearLoginInfo(this)
        }

        findViewById<View>(R.id.imgv_head).setOnClickListener {
            MyUtils.openGallery(this@MineInfoAty)
        }

        findViewById<View>(R.id.relay_nickname).setOnClickListener {
            startActivity(BindNickNameAty::class.java)
        }

        // The copy icon and the code itself are hidden when no invite code is stored, and each
        // copy handler below still rechecks the text before copying.
        if (TextUtils.isEmpty(findViewById<TextView>(R.id.tv_yqm).text.toString())){
            findViewById<View>(R.id.imgv_copty).visibility = View.GONE
            findViewById<View>(R.id.tv_yqm).visibility = View.GONE
        }else {
            findViewById<View>(R.id.imgv_copty).visibility = View.VISIBLE
            findViewById<View>(R.id.tv_yqm).visibility = View.VISIBLE
        }

        findViewById<View>(R.id.imgv_copty).setOnClickListener {
            if (TextUtils.isEmpty(findViewById<TextView>(R.id.tv_yqm).text.toString()))return@setOnClickListener
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(findViewById<TextView>(R.id.tv_yqm).text.toString(),findViewById<TextView>(R.id.tv_yqm).text.toString())
            clipboard.primaryClip = clip
            showShortToast("复制成功")
        }
        findViewById<View>(R.id.tv_yqm).setOnClickListener {
            if (TextUtils.isEmpty(findViewById<TextView>(R.id.tv_yqm).text.toString()))return@setOnClickListener

            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(findViewById<TextView>(R.id.tv_yqm).text.toString(),findViewById<TextView>(R.id.tv_yqm).text.toString())
            clipboard.primaryClip = clip
            showShortToast("复制成功")
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, not only in onCreate, so a nickname stored while another screen
        // was open is shown on return.
        findViewById<TextView>(R.id.tv_nickname).text = PreferencesUtils.getString(this,"nickname")

    }

    /**
     * imgUrl holds the server url from the upload response; imgPath holds the local compressed
     * file, which is what gets displayed once the profile update succeeds.
     */
    var imgUrl :String? = null
    private var imgPath: String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with request code 1314 is handled; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1314) {
            val imageUri = data?.data

            try {
                // A null Uri makes the !! throw; that, like any other exception while opening,
                // decoding or compressing, reaches the outer catch and its read-failure toast. use
                // closes the stream either way.
                val bitmap = FileCompressUtil.compressImage(
                    contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                )

                try {
                    // The compressed image is saved under a time-based name ending in "_0". Its
                    // local path is kept in imgPath for display after the "profile" response.
                    val file = File(FileCompressUtil.saveFile(bitmap, FileCompressUtil.getTimeNow() + "_0", this))
                    imgPath = file.absolutePath
                    // This dialog is closed in onComplete, either on an upload error or on the
                    // profile response.
                    startProgressDialog()
                    home?.uploadImage(this,file.absolutePath)

                } catch (e: IOException) {
                    e.printStackTrace()
                    showShortToast("图片保存失败")
                }
            } catch (e: Exception) {
                // the picked image could not be opened or read; nothing is uploaded
                showShortToast("图片读取失败")
            }
        }
    }

    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
        super.onComplete(params, result, type)
        if (type == "upload"){
            val map = JSONUtils.parseKeyAndValueToMap(result)
            // Only code "1" continues; any other ends the dialog with its message. The url from the
            // data map is passed as the last argument of mine?.updateProfile.
            if (map["code"] == "1"){
                val dataMap = JSONUtils.parseDataToMap(result)
                imgUrl = dataMap["url"]
                mine?.updateProfile(this,null,null,imgUrl)
            }else {
                stopProgressDialog()
                showShortToast(map["msg"])
            }
        }

        if (type == "profile"){
            // The dialog is stopped whatever the outcome; on code "1" the avatar is redrawn from
            // the local imgPath, not from the returned url.
            stopProgressDialog()
            val map = JSONUtils.parseKeyAndValueToMap(result)
            if (map["code"] == "1"){
                ImagesUtils.disImgCircleNo(this, imgPath, findViewById(R.id.imgv_head))
            }else {
                showShortToast(map["msg"])
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_mine_info
    }
}
