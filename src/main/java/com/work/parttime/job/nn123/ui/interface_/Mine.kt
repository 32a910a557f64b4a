package com.work.parttime.job.nn123.ui.interface_

import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.net.ApiListener
import com.milatec.dink5.mylibrary.net.ApiTool
import com.work.parttime.job.nn123.R

import org.xutils.http.RequestParams
import org.xutils.x

class Mine {

    fun a(apiListener: ApiListener, wechat_openid: String?,realname:String?,alipay_account: String?,bank_code:String?,
                    bank_number: String?,code:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/saveCashWay")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            wechat_openid?.let { addBodyParameter("wechat_openid", it) }
            realname?.let { addBodyParameter("realname", it) }
            alipay_account?.let { addBodyParameter("alipay_account", it) }
            bank_code?.let { addBodyParameter("bank_code", it) }
            bank_number?.let { addBodyParameter("bank_number", it) }
            code?.let { addBodyParameter("code", it) }
            addBodyParameter("type","alipay")
        }
        ApiTool().postApi(params,apiListener,"saveCashWay")
    }

    fun aa(apiListener: ApiListener, wechat_openid: String?,realname:String?,alipay_account: String?,bank_code:String?,
                    bank_number: String?,code:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/saveCashWay")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            wechat_openid?.let { addBodyParameter("wechat_openid", it) }
            realname?.let { addBodyParameter("realname", it) }
            alipay_account?.let { addBodyParameter("alipay_account", it) }
            bank_code?.let { addBodyParameter("bank_code", it) }
            bank_number?.let { addBodyParameter("bank_number", it) }
            code?.let { addBodyParameter("code", it) }
            addBodyParameter("type","alipay")
        }
        ApiTool().postApi(params,apiListener,"saveCashWay2")
    }

    fun a2(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user_verify/getVerify")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getVerify")
    }

    fun a3(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/getSetting")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getSetting")
    }

    fun a4(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user/getUserInfo")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getUserInfo")
    }

    fun a4type(apiListener: ApiListener,type:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/user/getUserInfo")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getUserInfo"+type)
    }

    fun a5(apiListener: ApiListener,type: String?,status:String?,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/user_task/getTaskList")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("type",type)
            addBodyParameter("status",status)
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"getTaskList")
    }

    fun a6(apiListener: ApiListener, nickname: String?, invite_code:String?, avatar: String?){
        val params = RequestParams(AppConfig.Host_Url+"api/user/profile")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            nickname?.let { addBodyParameter("nickname", it) }
            invite_code?.let { addBodyParameter("invite_code", it) }
            avatar?.let { addBodyParameter("avatar", it) }
        }
        ApiTool().postApi(params,apiListener,"profile")
    }

    fun a7(apiListener: ApiListener,level:String?,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/user/getUserLevel")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("level",level)
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"getUserLevel")
    }

    fun a8(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/getSet")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        val apiTool = ApiTool()
        apiTool.setIsEncryption(false)
        apiTool.postApi(params,apiListener,"getWeSet")
    }

    fun a9(apiListener: ApiListener,cash_way:String?,money:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/addCash")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("cash_way",cash_way)
            addBodyParameter("money",money)
        }
        ApiTool().postApi(params,apiListener,"addCash")
    }

    fun a10(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/spread/spread_rule")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"spread_rule")
    }

    fun a11(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/log")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"cash.log")
    }

    fun a12(apiListener: ApiListener,type:String?,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/moneyLog")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("type",type)
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"moneyLogg")
    }

    fun a13(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/about_own")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"about_own")
    }

    fun a132(apiListener: ApiListener){
        val params = RequestParams(x.app().getString(R.string.agreement_host_url)+"/api/index/about_own")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"about_own")
    }

    fun a14(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/how_rebate")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"how_rebate")
    }

    fun a15(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/privacy")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"how_rebate")
    }

    fun a152(apiListener: ApiListener){
        val params = RequestParams(x.app().getString(R.string.agreement_host_url)+"/api/index/privacy")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"how_rebate")
    }

    fun getShareInfo(apiListener: ApiListener,flag:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/task/getShareInfo")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("flag",flag)
        }
        ApiTool().postApi(params,apiListener,"getShareInfo")
    }
}
