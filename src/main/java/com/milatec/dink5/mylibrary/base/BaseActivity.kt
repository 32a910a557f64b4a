/*
 * Provides an abstract activity base with a fixed startup sequence, slide-animated navigation
 * helpers, a shared loading dialog, double-back exit, fragment switching and network callback
 * handling. onCreate registers the activity with AppManager, locks orientation if requested and
 * inflates the subclass layout. It then injects views and calls initPresenter, setStatus,
 * initDateView, initView and requestData in that order; onDestroy unregisters the activity. The
 * addFragment helpers fill a FragmentParam and route it through processFragement, which reuses or
 * creates a fragment, tracks it once, and replaces or adds/shows it in a container the subclass
 * supplies. Network errors close the loading dialog, and a response with code "1302" raises a
 * blocking dialog that exits the app.
 */
package com.milatec.dink5.mylibrary.base

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.milatec.dink5.mylibrary.R
import com.milatec.dink5.mylibrary.app.AppManager
import com.milatec.dink5.mylibrary.commonutils.JSONUtils
import com.milatec.dink5.mylibrary.commonutils.ToastUitl
import com.milatec.dink5.mylibrary.commonwidget.LoadingDialog
import com.milatec.dink5.mylibrary.net.ApiListener
import com.zhy.autolayout.AutoLayoutActivity
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

/**
 * Implements ApiListener so network requests can report completion, cancellation and failures back
 * to this activity.
 */
abstract class BaseActivity : AutoLayoutActivity(), ApiListener {

    /**
     * Set to this in onCreate, so it stays null until onCreate runs.
     */
    var mContext: Context? = null

    /* 加载对话框 */
    private var loadingDialog: LoadingDialog? = null

    /**
     * The fragment processFragement last committed; it receives a manual onPause when another
     * already-added fragment is shown.
     */
    private var currentFragment: BaseFragment? = null
    /**
     * 记录上次点击返回的时间
     */
    private var firstTime: Long = 0
    /**
     * 记录fragment
     */
    private var fragments: MutableList<BaseFragment>? = null
    /**
     * 是否监听两次返回退出 （true开启  false关闭）
     */
    private var isTwoBack = false
    /**
     * 是否显示activity de动画
     */
    private var hasAnimiation = true
    /**
     * 是否强制竖屏 (true开启  false关闭)
     */
    private var isVertical = true

    /**
     * Layout resource passed to setContentView in onCreate, before any of the init hooks run.
     */
    abstract fun getLayoutId(): Int
    /**
     * 初始化presenter
     */
    abstract fun initPresenter()
    /**
     * 初始化view
     */
    abstract fun initView()
    /**
     * 初始化view
     */
    fun initDateView() {}
    /**
     * 请求网络
     */
    abstract fun requestData()

    /**
     * 设置是否强制竖屏，默认强制竖屏
     * @param isVertical    true开启  false关闭
     */
    fun setIsVertical(isVertical: Boolean) {
        // The flag is read only in doBeforeSetcontentView during onCreate, so it must be set
        // before super.onCreate to have any effect.
        this.isVertical = isVertical
    }

    /**
     * 是否监听两次返回退出 （true开启  false关闭）
     * @param isTwoBack
     */
    fun setBackTwo(isTwoBack: Boolean) {
        // Read on every onBackPressed, so it can be toggled at any time.
        this.isTwoBack = isTwoBack
    }

    /**
     * 开启等待框
     */
    fun startProgressDialog() {
        // The dialog is created lazily once and reused by later calls.
        if (this.loadingDialog == null) {
            this.loadingDialog = LoadingDialog()
        }
        this.loadingDialog?.showDialogForLoading(this)
    }

    /**
     * 关闭等待框
     */
    fun stopProgressDialog(): Unit? {
        // Returns null and does nothing when startProgressDialog has never been called.
        return this.loadingDialog?.cancelDialogForLoading()
    }

    /**
     * 在setContentView()方法之前执行 设置成全屏，或者已取消title
     */
    private fun doBeforeSetcontentView() {
        // 把actiivity放到application栈中管理
        AppManager.getInstance().addActivity(this)
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // When isVertical is false, the orientation declared for the activity is left untouched.
        if (isVertical) {
            // 设置竖屏显示
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * 设置状态栏颜色（5.0以上生效 否则不生效）
     * （调用setContentView方法后，调用此方法才生效，不能在setContentView方法之前调用）
     */
    private fun setStatus() {
        // Both branches do the same thing; statusBarColor needs API 21, so on older devices the
        // bar is left unchanged.
        if (Build.VERSION.SDK_INT >= 23) { // android 6.0
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#EC3A50")
        } else if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#EC3A50")
        }
    }

    /**
     * 设置状态栏颜色（5.0以上生效 否则不生效）
     * （调用setContentView方法后，调用此方法才生效，不能在setContentView方法之前调用）
     * @param color 参照颜色
     */
    fun setStatus(color: String) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if (Build.VERSION.SDK_INT >= 23) { // android 6.0
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor(color)
        } else if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor(color)
        }
    }

    /**
     * 全透明状态栏（4.4以上生效 否则不生效）
     * （调用setContentView方法后，调用此方法才生效，不能在setContentView方法之前调用）
     */
    fun SetTranslanteBar() {
        fullScreen(this)
    }

    /**
     * 全屏方法
     * @param activity
     */
    private fun fullScreen(activity: Activity) {
        // Below API 19 the method does nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                val window = activity.window
                val decorView = window.decorView
                // 两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
                val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content draw under the status
                // bar, which is then made transparent.
                decorView.systemUiVisibility = option
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // 状态栏颜色也可以正常设置
                window.statusBarColor = Color.TRANSPARENT
            } else {
                val window = activity.window
                val attributes = window.attributes
                val flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                // On API 19 and 20 the translucent flag is OR-ed into the existing flags so other
                // window flags are kept.
                attributes.flags = attributes.flags or flagTranslucentStatus
                window.attributes = attributes
            }
        }
    }


    /**
     * 不带参数跳转
     * @param cls
     */
    fun startActivity(cls: Class<*>) {
        startActivity(cls, null)
    }

    /**
     * 带参数跳转
     * @param cls
     * @param bundle
     */
    fun startActivity(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(this, cls)
        if (null != bundle) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        // Enter animation pair; finish plays the reverse pair so forward and back transitions
        // mirror each other.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * 避免使用显示启动  根据包名跳转
     * @param className
     */
    fun startActivity(className: String) {
        // Resolves the target by class name inside this app's own package; unlike the Class
        // overloads, no transition animation is applied.
        val intent = Intent()
        val packageManager = this.packageManager
        var info: PackageInfo? = null
        try {
            info = packageManager.getPackageInfo(this.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // ComponentName expects className to be the fully qualified class name.
        val componentName = ComponentName(info!!.packageName, className)
        intent.component = componentName

        this.startActivity(intent)
    }

    /**
     * 不带参数跳转
     * @param cls
     * @param requestCode
     */
    fun startActivityForResult(cls: Class<*>, requestCode: Int) {
        this.startActivityForResult(cls, null, requestCode)
    }

    /**
     * 带参数跳转
     * @param cls
     * @param bundle
     * @param requestCode
     */
    private fun startActivityForResult(cls: Class<*>?, bundle: Bundle?, requestCode: Int) {
        val intent = Intent()
        // A null bundle leaves the intent without extras.
        intent.setClass(this, cls)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        this.startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * 短Toast
     * @param text
     */
    fun showShortToast(text: String?) {
        ToastUitl.showShort(this, text)
    }


    /**
     * 短Toast
     *
     * @param id
     */
    fun showShortToast(id: Int?) {
        // id must not be null; it is unwrapped with !!.
        ToastUitl.showShort(this, id!!)
    }

    /**
     * Container for fragments added without an Id; the default 0 means a subclass using
     * addFragment has to override it.
     */
    open fun getFragmentContainerId(): Int {
        return 0
    }

    /**
     * Container used when FragmentParam.Id is non-empty, as set by addFragment2.
     */
    protected open fun getFragmentContainerId2(): Int {
        return 0
    }

    /**
     * 点击返回事件监听
     */
    override fun onBackPressed() {
        if (isTwoBack) {
            // firstTime starts at 0, so the first press always shows the toast. For example, a
            // press at t=10000 stores 10000, a second press at 12000 (2000 ms later) exits the
            // app, and one at 14000 (4000 ms later) only restarts the window.
            if (System.currentTimeMillis() - firstTime < 3000) {
                hasAnimiation = false
                AppManager.getInstance().AppExit(this)
            } else {
                firstTime = System.currentTimeMillis()
                showShortToast("再按一次返回桌面")
            }
        } else {
            super.onBackPressed()
        }

    }

    override fun finish() {
        super.finish()
        // Reverse slide played after every finish, including the finish from the default back
        // press.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView because requestWindowFeature is rejected once content has
        // been set.
        doBeforeSetcontentView()
        setContentView(getLayoutId())
        // Injection runs after the layout is inflated so annotated views can be found.
        x.view().inject(this)
        mContext = this
        this.loadingDialog?.destroy()
        initPresenter()
        // Runs after setContentView as required, and before initView, so a subclass can override
        // the default color with setStatus(color).
        setStatus()
        initDateView()
        initView()
        requestData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the dialog and drops this activity from AppManager's stack.
        this.loadingDialog?.destroy()
        AppManager.getInstance().removeActivity(this)
    }


    /**
     * 获取deFragmentTag
     */
    private fun getFragmentTag(param: FragmentParam): String {

        // Class.toString prefixes "class ", so class com.a.HomeFragment with tag "x" gives "class
        // com.a.HomeFragment" + "x". The same class can therefore exist once per distinct tag.
        return StringBuilder(param.cls!!.toString() + param.tag).toString()
    }

    private fun addDistinctEntry(sourceList: MutableList<BaseFragment>?, entry: BaseFragment): Boolean {
        // Short-circuits: adds only when the list exists and lacks entry, and returns true only if
        // it was added.
        return sourceList != null && !sourceList.contains(entry) && sourceList.add(entry)
    }



    /**
     * 管理fragment
     * @param param
     */
    private fun processFragement(param: FragmentParam) {
        val container: Int
        // A non-empty Id sends the fragment to the second container.
        if (!TextUtils.isEmpty(param.Id)) {
            container = getFragmentContainerId2()
        } else {
            container = getFragmentContainerId()
        }
        var fragment: BaseFragment?
        val cls = param.cls
        if (cls != null) {
            try {
                val fragmentTag = getFragmentTag(param)
                // Reusing a fragment already registered under this tag avoids creating a second
                // instance on repeat calls.
                fragment = supportFragmentManager.findFragmentByTag(fragmentTag) as BaseFragment?
                if (fragment == null) {
                    // newInstance needs an accessible no-arg constructor; its failures are caught
                    // below, and then nothing is committed.
                    fragment = cls.newInstance() as BaseFragment
                }
                if (fragments == null)
                    fragments = ArrayList()
                addDistinctEntry(fragments!!, fragment)

                val transaction = supportFragmentManager.beginTransaction()
                // Any type other than ADD replaces whatever is in the container.
                if (param.type !== FragmentParam.TYPE.ADD) {
                    transaction.replace(container, fragment, fragmentTag)
                } else {
                    // hide and show do not drive fragment lifecycle callbacks, so the else branch
                    // calls onPause and onResume by hand; a first-time add gets initrefreshData,
                    // and a re-shown fragment gets refreshData.
                    if (!fragment.isAdded) {
                        transaction.add(container, fragment, fragmentTag)
                        if (param.data != null)
                            fragment.initrefreshData(param.data)
                    } else {

                        // Hides every tracked fragment, the target included; the show call below
                        // makes the target visible again within the same transaction.
                        for (fragment_item in fragments!!) {
                            transaction.hide(fragment_item)
                        }

                        if (currentFragment != null) {
                            currentFragment!!.onPause()
                        }
                        transaction.show(fragment)

                        fragment.onResume()

                        if (param.data != null)
                            fragment.refreshData(param.data!!)
                    }
                }
                currentFragment = fragment

                if (param.addToBackStack)
                    transaction.addToBackStack(fragmentTag)
                // Allowing state loss keeps a commit after onSaveInstanceState from throwing, at
                // the cost of the change possibly not being restored.
                transaction.commitAllowingStateLoss()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

        }
    }


    /**
     * 添加Fragment
     * @param cls
     * @param data
     */
    fun addFragment(cls: Class<*>, data: Any?) {
        val param = FragmentParam()
        param.cls = cls
        param.data = data
        // Adds made through these helpers never go on the back stack, so back press does not undo
        // them.
        param.addToBackStack = false
        processFragement(param)
    }

    fun addFragment2(cls: Class<*>, data: Any, Id: String) {
        val param = FragmentParam()
        param.cls = cls
        param.data = data
        param.Id = Id
        param.addToBackStack = false
        processFragement(param)
    }

    /**
     * 添加Fragment
     * @param cls
     * @param data
     * @param tag
     */
    fun addFragment(cls: Class<*>, data: Any, tag: String) {
        val param = FragmentParam()
        param.cls = cls
        param.data = data
        param.tag = tag
        param.addToBackStack = false
        processFragement(param)
    }

    override fun onComplete(requestParams: RequestParams?, result: String?, type: String?) {
        val map = JSONUtils.parseKeyAndValueToMap(result)
        // Only code "1302" is handled here. It shows a non-cancelable dialog with the server msg,
        // or a default text, and its button exits the app; other results pass through untouched.
        if (map.containsKey("code") && map["code"] == "1302") {
            AlertDialog.Builder(this).setTitle("温馨提示:")
                    .setMessage((if (map.containsKey("msg")) map["msg"]!! else "服务器维护中！") + "\n \n")
                    .setCancelable(false)
                    .setPositiveButton("确定") { _, _ ->
                        AppManager.getInstance().AppExit(this)
                    }.show()
        }
    }

    override fun onCancelled(cancelledException: Callback.CancelledException?) {

    }

    override fun onError(code: Int, params: RequestParams?) {
        // Failures close the loading dialog so a waiting spinner does not stay on screen.
        stopProgressDialog()
    }

    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, errorMessage: String?) {
        stopProgressDialog()
    }

}
