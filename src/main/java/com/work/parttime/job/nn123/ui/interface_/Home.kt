/*
 * Each method builds RequestParams from AppConfig.Host_Url plus a path. It adds the saved token
 * only while Config.isLogin() is true, then its own fields, and posts through a new ApiTool, which
 * signs them. Replies reach the given ApiListener tagged with a fixed type string. That tag is how
 * a listener shared by several calls tells them apart, so each label here differs from the others.
 */
package com.work.parttime.job.nn123.ui.interface_

import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.net.ApiListener
import com.milatec.dink5.mylibrary.net.ApiTool

import org.xutils.http.RequestParams
import org.xutils.x
import java.io.File

class Home {

    fun requestData(apiListener: ApiListener){
        // Paths are appended as they are, so Host_Url must end with a slash.
        val params = RequestParams(AppConfig.Host_Url+"api/index/index")
        params.apply {
            if (Config.isLogin()){
                // A stored login flag without a saved token sends an empty token, because
                // getString defaults to "".
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"index")
    }

    fun taskList(apiListener: ApiListener,page:Int?,flag_text:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/task/getList")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // Kotlin's toString on a null Int yields the text "null", and that text is what gets
            // sent.
            addBodyParameter("page",page.toString())
            // A null flag_text is still added; as a non-String value it is left out of the sign.
            addBodyParameter("flag_text",flag_text)
        }
        ApiTool().postApi(params,apiListener,"task.list")
    }

    fun getTaskDetails(apiListener: ApiListener,id:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/task/getDetails")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("id",id)
        }
        ApiTool().postApi(params,apiListener,"task.list.details")
    }

    fun claimTask(apiListener: ApiListener,id:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/task/addTask")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("id",id)
        }
        ApiTool().postApi(params,apiListener,"task.list.details.addTask")
    }

    fun submitAuth(apiListener: ApiListener,id:String?,auth_img:ArrayList<String>?){
        val params = RequestParams(AppConfig.Host_Url+"api/task/saveTask")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("id",id)
            // Joins the paths with commas, so [a.jpg, b.jpg] becomes a.jpg,b.jpg; a null list
            // sends no auth_img field at all.
            auth_img?.let { addBodyParameter("auth_img", it.joinToString(",")) }
        }
        ApiTool().postApi(params,apiListener,"saveTask")
    }

    fun uploadImage(apiListener: ApiListener,path:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/common/upload")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // Multipart is needed to carry the file; the sign skips the File value and so covers
            // the token only.
            isMultipart = true
            // path must not be null, because File's constructor throws on a null path.
            addBodyParameter("file", File(path))
        }
        ApiTool().postApi(params,apiListener,"upload")
    }

    fun submitVerifyImg(apiListener: ApiListener,we_img:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/user_verify/upAccVerifyImg")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("we_img",we_img)
        }
        ApiTool().postApi(params,apiListener,"task.list.details.saveTask.upAccVerifyImg")
    }

    fun helpList(apiListener: ApiListener,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/help/getList")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // Same paging rule as taskList: a null page is sent as "null".
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"helpSubTitle")
    }

    fun helpDetail(apiListener: ApiListener,id:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/help/getDetail")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("id",id)
        }
        ApiTool().postApi(params,apiListener,"helpDetail")
    }

    fun cashRanking(apiListener: ApiListener,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/cashIndex")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"cashIndex")
    }
}
