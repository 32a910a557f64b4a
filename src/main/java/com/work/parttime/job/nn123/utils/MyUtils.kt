/*
 * Gathers app-wide helpers. Static functions start downloads of videos and images, check and
 * remove them, share files, text and bitmaps through system intents, clear stored login keys and
 * look for an installed package. There is also a chainable helper for views. The download
 * functions share OkDownload's task registry, keyed by a tag that also forms the file name.
 * saveVideo or saveFile create a task, getVideoStatus, imgIsExists and fileIsExists read its
 * status, and removeVideoTag drops it. The existence checks need both the file on disk and a
 * finished task.
 */
package com.work.parttime.job.nn123.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.milatec.dink5.mylibrary.app.ApkModel
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.app.LogDownloadListener
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.commonutils.ToastUitl
import com.rentatro.replugin.work_pay.BaseAty
import com.zhy.autolayout.utils.AutoUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.xutils.common.util.LogUtil
import org.xutils.x

class MyUtils {

    companion object {
        /**
         * Each call makes a new instance with no state of its own, so chained setTv, setVisible
         * and setGone calls act only on the views passed in.
         */
        fun with(): MyUtils {
            return MyUtils()
        }

        /**
         * 调用默认浏览器下载
         */
        fun browerUpdate(url: String?) {
            // A null or empty url is ignored; otherwise the view intent starts from the activity
            // AppManager reports on top, and the system picks the app that handles the link.
            if (TextUtils.isEmpty(url))
                return
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            AppManager.getInstance().topActivity.startActivity(intent)
        }

        /**
         * 获取版本名
         */
        fun getVersionName(context: Context): String {
            // On any failure, such as the package not being found, the stack trace is printed and
            // an empty string is returned.
            try {
                val pm = context.packageManager
                val packageInfo = pm.getPackageInfo(context.packageName, 0)
                return packageInfo.versionName
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }

        }

        fun openGallery(context: BaseAty): Intent {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // The picked image comes back in the activity's onActivityResult under request code
            // 1314; the returned intent is the request that was sent, not the result.
            context.startActivityForResult(intent, 1314)
            return intent
        }

        /**
         * 获取下载状态
         */
        fun getVideoStatus(tag: String?): Int {
            // Returns -1 when no task is registered for the tag; the existence checks compare the
            // status against Progress.FINISH.
            val task = OkDownload.getInstance().getTask(tag)
            if (task != null) {
                return task.progress.status
            }
            return -1
        }

        /**
         * 删除下载
         */
        fun removeVideoTag(tag: String?) {
            val task = OkDownload.getInstance().getTask(tag)
            if (task != null)
                task.remove()
        }

        /**
         * 保存视频文件
         */
        fun saveVideo(url: String?, tag: String?) {

            // A task already registered for the tag is left alone, whatever its state, so repeated
            // calls do not start a second download for it.
            var task = OkDownload.getInstance().getTask(tag)
            if (task == null) {
                // The tag plus .mp4 is the same name that getVideoPath and fileIsExists look for.
                var fileName = "$tag.mp4"
                var apkModel = ApkModel()
                apkModel.url = url
                // The chain keys the task by tag, stores the model as extra1, persists the task
                // with save(), names the file and registers a logging listener before starting.
                OkDownload.request(tag, OkGo.get<File>(apkModel.url))
                        .priority(apkModel.priority)
                        .extra1(apkModel)
                        .save()
                        .fileName(fileName)
                        .register(LogDownloadListener())
                        .start()
            }
        }

        fun saveFile(currentSize: Int, totalSize: Int, url: String, tag: String?, suffix: String) {
            // Dots are stripped, so tag a.b with suffix .jpg gives ab.jpg; imgIsExists strips the
            // same way, so both use the same path and the same task key.
            var tag = tag?.replace(".", "")
            var path = Environment.getExternalStorageDirectory().absolutePath + "/分享赚/" + tag + suffix
            var exists = File(path).exists()
            if (exists) {
                // Called once per item in a batch; the toast shows only for the last one, e.g.
                // totalSize 3 shows it when currentSize is 2.
                if (currentSize == totalSize - 1)
                    ToastUitl.showShort(x.app(), "图片已保存")
                // An existing file is only rescanned so the gallery lists it; no download is
                // started.
                var intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(File(path))
                x.app().sendBroadcast(intent)
            } else {
                // The file is missing, so any old task for the tag is removed before the lookup
                // below, which starts a new download only when no task is found.
                removeVideoTag(tag)
                var task = OkDownload.getInstance().getTask(tag)
                if (task == null) {
                    var fileName = "$tag$suffix"
                    var apkModel = ApkModel()
                    apkModel.url = url
                    OkDownload.request(tag, OkGo.get<File>(apkModel.url))
                            .priority(apkModel.priority)
                            .extra1(apkModel)
                            .save()
                            .fileName(fileName)
                            .register(LogDownloadListener())
                            .start()
                }
            }
        }


        /**
         * 文件是否存在
         */
        fun imgIsExists(tag: String?, suffix: String): Boolean {
            var tag = tag?.replace(".", "")
            var path = Environment.getExternalStorageDirectory().absolutePath + "/分享赚/" + tag + suffix
            LogUtil.e("imgggg=$path")
            var exists = File(path).exists()
            // True only when the file exists and the download task for the tag reports FINISH; a
            // file on disk with no task gives -1 and so false.
            if (exists && getVideoStatus(tag) == Progress.FINISH)
                return true
            return false
        }
        /**
         * 文件是否存在
         */
        fun fileIsExists(filename: String?): Boolean {
            // Unlike imgIsExists, dots are not stripped here, which matches saveVideo, since it
            // also keys its task by the raw tag.
            var path = Environment.getExternalStorageDirectory().absolutePath + "/分享赚/" + filename + ".mp4"
            var exists = File(path).exists()
            if (exists && getVideoStatus(filename) == Progress.FINISH)
                return true
            return false
        }

        /**
         * 获取路径
         */
        fun getPath(): String {
            return Environment.getExternalStorageDirectory().absolutePath + "/分享赚/icon.zip"
        }

        /**
         * 获取视频文件路径
         */
        fun getVideoPath(tag: String?): String {
            // Gives the same name saveVideo assigns to the tag's download.
            return Environment.getExternalStorageDirectory().absolutePath + "/分享赚/" + tag + ".mp4"
        }

        /**
         * 清除登录信息
         */
        fun clearLoginInfo(context: BaseAty) {
            // Removes six session keys one by one; clearLoginInfoKey removes a single key through
            // the application context instead.
            PreferencesUtils.remove(context, "token")
            PreferencesUtils.remove(context, "nickname")
            PreferencesUtils.remove(context, "mobile")
            PreferencesUtils.remove(context, "avatar")
            PreferencesUtils.remove(context, "ali_verify")
            PreferencesUtils.remove(context, "mob_verify")
        }

        /**
         * 清除登录信息

         * @param key
         */
        fun clearLoginInfoKey(key: String): Boolean {
            // Returns whatever PreferencesUtils.remove reports for the key.
            return PreferencesUtils.remove(x.app(), key)
        }

        /**
         * 分享视频文件
         */
        fun shareFile(context: BaseAty, tag: String?) {
            Log.e("tag=============",tag)
            var intent = Intent(Intent.ACTION_SEND)
            var file = File(Environment.getExternalStorageDirectory().absolutePath + "/分享赚/" + tag + ".mp4")
            Log.e("file=============",file.absolutePath)
            // getUriForFile needs a FileProvider declared under the authority package name plus
            // .FileProvider, with a path that covers this file; otherwise it throws.
            var uri: Uri = FileProvider.getUriForFile(context, context.application.packageName + ".FileProvider", file)

            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // The wildcard type lets any app that accepts a stream offer itself as a target.
            intent.type = "*/*"
            context.startActivity(intent)
        }

        /**
         * 分享文本信息

         * @param text
         */
        fun shareText(context: BaseAty, text: String?) {
            // Started directly, without the chooser that shareImg uses.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(intent)
        }


        /**
         * 分享图片

         * @param bm
         */
        fun shareImg(context: BaseAty, bm: Bitmap?) {
            // The media store may refuse the image (a null bitmap, say): then nothing is shared.
            val uri = Uri.parse(MediaStore.Images.Media.insertImage(context.contentResolver, bm, null, null) ?: return)
            // insertImage returned the content URI of the new gallery entry, and that URI is
            // shared through a chooser.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            context.startActivity(Intent.createChooser(shareIntent, "分享到"))
        }

        /**
         * 打开文件夹选择文件
         */
        fun openFiledirs(context: BaseAty, tag: String?) {
            LogUtil.e("包名==" + context.application.packageName)
            var f = File(Environment.getExternalStorageDirectory().absolutePath + "/分享赚/")
            LogUtil.e("包名==" + f.absolutePath)
            var intent = Intent(Intent.ACTION_GET_CONTENT)
            // The folder itself, not a file, becomes the content URI set on the pick intent; the
            // result returns under request code 200.
            intent.data = FileProvider.getUriForFile(context, context.application.packageName + ".FileProvider", f)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            context.startActivityForResult(intent, 200)
        }

        /**
         * 是否安装qq

         * @return
         */
        fun isQQClientAvailable(): Boolean {
            // Scans every installed package by name and returns false when the list is null or
            // nothing matches.
            val packageManager = x.app().packageManager
            val pinfo = packageManager.getInstalledPackages(0)
            if (pinfo != null) {
                for (i in pinfo.indices) {
                    if (pinfo[i].packageName == "com.tencent.mobileqq") {
                        return true
                    }
                }
            }
            return false
        }

        private fun saveImg(bmp: Bitmap) {

            // Scales to a square whose side is AutoUtils' width-based size for 300, then writes
            // code.png in the public Pictures folder, overwriting any earlier copy.
            val img = Bitmap.createScaledBitmap(bmp, AutoUtils.getPercentWidthSize(300),
                    AutoUtils.getPercentWidthSize(300), true)
            // 首先保存图片
            val appDir = File(Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES)
            if (!appDir.exists()) {
                appDir.mkdirs()
            }
            val file = File(appDir, "code.png")
            try {
                if(!file.exists())
                    file.createNewFile()
                // If writing fails, the error is only printed and the scan broadcast below is
                // still sent.
                val fos = FileOutputStream(file)
                img.compress(Bitmap.CompressFormat.PNG, 100, fos)
                img.recycle()
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }


            // 最后通知图库更新
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(file)
            x.app().sendBroadcast(intent)
        }
    }


    /**
     * Each setter returns this, so calls chain, as in with().setTv(s, tv).setGone(v); a null tv is
     * skipped.
     */
    fun setTv(str: String?, tv: TextView?):MyUtils{
        tv?.text=str
        return this
    }
    fun setVisible(v: View):MyUtils{
        v.visibility=View.VISIBLE
        return this
    }
    fun setGone(v: View):MyUtils{
        v.visibility=View.GONE
        return this
    }

    /**
     * Turns v into a clear button for edit: v hides while the text is empty and shows otherwise,
     * and a click on it empties the field, which fires afterTextChanged and hides v again.
     */
    fun addEditTextListen(edit: EditText, v: View) {
        edit.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Visibility changes only when the text changes, so v keeps whatever state it had
                // until the first edit.
                v.visibility=if (TextUtils.isEmpty(edit.text.toString())) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        v.setOnClickListener { edit.setText("") }
    }
}
