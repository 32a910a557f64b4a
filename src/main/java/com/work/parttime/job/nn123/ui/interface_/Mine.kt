/*
 * Builds and sends POST requests to the backend for cash-out settings, withdrawals, money and task
 * logs, user profile data and informational pages. Each method creates an xUtils RequestParams for
 * one endpoint URL and adds the saved "token" only when Config.isLogin() is true. It then adds its
 * own body fields and passes the params, the caller's ApiListener and a string tag to postApi on a
 * new ApiTool. No state is kept between calls, and the token is read from preferences each time a
 * method runs.
 */
package com.work.parttime.job.nn123.ui.interface_

import com.milatec.dink5.mylibrary.app.AppConfig
import com.milatec.dink5.mylibrary.app.Config
import com.milatec.dink5.mylibrary.commonutils.PreferencesUtils
import com.milatec.dink5.mylibrary.net.ApiListener
import com.milatec.dink5.mylibrary.net.ApiTool
import com.work.parttime.job.nn123.R

import org.xutils.http.RequestParams
import org.xutils.x

/**
 * Stateless request builder: every method can be called in any order, and each call uses its own
 * ApiTool, so settings such as encryption apply to that one request only.
 */
class Mine {

    /**
     * Each nullable argument goes into the body only when it is non-null, so a null field is left
     * out rather than sent. "type" is always "alipay", whichever account fields are given. For
     * example, with only realname and alipay_account set, the body holds token (if logged in),
     * realname, alipay_account and type=alipay.
     */
    fun saveCashWay(apiListener: ApiListener, wechat_openid: String?,realname:String?,alipay_account: String?,bank_code:String?,
                    bank_number: String?,code:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/saveCashWay")
        params.apply {
            // When logged out, the request is still posted, just without a token field.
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

    /**
     * Sends exactly the same URL and body as saveCashWay; the only difference is the tag
     * "saveCashWay2" handed to postApi.
     */
    fun requestCashWayCode(apiListener: ApiListener, wechat_openid: String?,realname:String?,alipay_account: String?,bank_code:String?,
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

    /**
     * Sends nothing but the optional token; the tag passed along is "getVerify".
     */
    fun getVerify(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user_verify/getVerify")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getVerify")
    }

    /**
     * The URL path is cash/getSetting, while the tag passed along is "getSetting".
     */
    fun getCashSetting(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/getSetting")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getSetting")
    }

    fun getUserInfo(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/user/getUserInfo")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getUserInfo")
    }

    /**
     * Same request as the single-argument getUserInfo, but type is appended to the tag through
     * string concatenation. Passing "Home" gives "getUserInfoHome", and a null type gives
     * "getUserInfonull".
     */
    fun getUserInfo(apiListener: ApiListener,type:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/user/getUserInfo")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"getUserInfo"+type)
    }

    fun getUserTaskList(apiListener: ApiListener,type: String?,status:String?,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/user_task/getTaskList")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // type and status are added as given, without the null checks used in saveCashWay and
            // updateProfile.
            addBodyParameter("type",type)
            addBodyParameter("status",status)
            // page is an Int?, and Kotlin's toString on it yields "null" for a null page. For
            // example, page 3 is sent as "3".
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"getTaskList")
    }

    /**
     * Only non-null arguments become body fields, so a call with just a nickname sends the token
     * and nickname alone.
     */
    fun updateProfile(apiListener: ApiListener, nickname: String?, invite_code:String?, avatar: String?){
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

    fun getUserLevel(apiListener: ApiListener,level:String?,page:Int?){
        val params = RequestParams(AppConfig.Host_Url+"api/user/getUserLevel")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            addBodyParameter("level",level)
            // Same page handling as getUserTaskList: a null page becomes the text "null".
            addBodyParameter("page",page.toString())
        }
        ApiTool().postApi(params,apiListener,"getUserLevel")
    }

    fun getSet(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/getSet")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        val apiTool = ApiTool()
        // This request alone turns encryption off on its ApiTool before posting; every other
        // method posts with a new ApiTool's default setting.
        apiTool.setIsEncryption(false)
        apiTool.postApi(params,apiListener,"getWeSet")
    }

    /**
     * money is sent as the caller's string, unchanged, next to the chosen cash_way.
     */
    fun addCash(apiListener: ApiListener,cash_way:String?,money:String?){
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

    fun spreadRule(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/spread/spread_rule")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        ApiTool().postApi(params,apiListener,"spread_rule")
    }

    fun cashLog(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/cash/log")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
        }
        // The tag here is "cash.log", with a dot, while the URL path is cash/log.
        ApiTool().postApi(params,apiListener,"cash.log")
    }

    /**
     * A money log page for one type; page is converted the same way as in getUserTaskList.
     */
    fun moneyLog(apiListener: ApiListener,type:String?,page:Int?){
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

    fun aboutOwn(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/about_own")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // The type value depends on the app build: "1" when the app_name2 string resource
            // equals the fixed literal, and "2" for any other value.
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"about_own")
    }

    fun aboutOwnFromAgreementHost(apiListener: ApiListener){
        // The base URL comes from the agreement_host_url string resource and is joined with a path
        // that starts with "/". AppConfig.Host_Url is instead joined with "api/..." without a
        // leading slash.
        val params = RequestParams(x.app().getString(R.string.agreement_host_url)+"/api/index/about_own")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // Chooses between "1" and "2" by the same app_name2 test as aboutOwn.
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        // Posts with the same "about_own" tag as aboutOwn, although the host differs.
        ApiTool().postApi(params,apiListener,"about_own")
    }

    fun howRebate(apiListener: ApiListener){
        val params = RequestParams(AppConfig.Host_Url+"api/index/how_rebate")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // Same app_name2 test, so the type is chosen the same way for every informational
            // page.
            if (x.app().resources.getString(R.string.app_name2) == "分享赚钱"){
                addBodyParameter("type","1")
            }else{
                addBodyParameter("type","2")
            }
        }
        ApiTool().postApi(params,apiListener,"how_rebate")
    }

    fun privacy(apiListener: ApiListener){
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
        // The tag passed here is "how_rebate", the same string howRebate uses, even though the
        // endpoint is index/privacy.
        ApiTool().postApi(params,apiListener,"how_rebate")
    }

    fun privacyFromAgreementHost(apiListener: ApiListener){
        // Same host handling as aboutOwnFromAgreementHost: the resource URL plus
        // "/api/index/privacy".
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
        // This call also uses the "how_rebate" tag, like privacy and howRebate.
        ApiTool().postApi(params,apiListener,"how_rebate")
    }

    fun getShareInfo(apiListener: ApiListener,flag:String?){
        val params = RequestParams(AppConfig.Host_Url+"api/task/getShareInfo")
        params.apply {
            if (Config.isLogin()){
                addBodyParameter("token", PreferencesUtils.getString(x.app(), "token"))
            }
            // flag is added as given, with no null check, next to the optional token.
            addBodyParameter("flag",flag)
        }
        ApiTool().postApi(params,apiListener,"getShareInfo")
    }
}
