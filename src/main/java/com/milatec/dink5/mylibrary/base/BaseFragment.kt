/*
 * Base for the app's fragments. It owns a loading dialog and implements ApiListener, so a fragment
 * can be passed straight to the request helpers. Its error callbacks only hide that dialog and
 * leave success handling to subclasses. Its navigation helpers open activities with a fixed slide
 * animation.
 */
package com.milatec.dink5.mylibrary.base

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.milatec.dink5.mylibrary.R
import com.milatec.dink5.mylibrary.commonutils.ToastUitl
import com.milatec.dink5.mylibrary.commonwidget.LoadingDialog
import com.milatec.dink5.mylibrary.net.ApiListener
import org.xutils.common.Callback
import org.xutils.http.RequestParams

/**
 * Fragment twin of BaseActivity: inflates getLayoutResource(), runs initPresenter() and initView()
 * before the view is returned, and requestDatas() once the subclass's onActivityCreated has set the
 * views up.
 */
abstract class BaseFragment : Fragment(), ApiListener {

    /**
     * Built on the first startProgressDialog call, reused after that, and destroyed with the
     * fragment.
     */
    private var loadingDialog: LoadingDialog? = null

    abstract fun getLayoutResource(): Int

    abstract fun initPresenter()

    abstract fun initView()

    open fun requestDatas() {}

    /** Data given by BaseActivity.addFragment when the fragment is first added (before it is created). */
    open fun initrefreshData(data: Any?) {}

    /** Data given by BaseActivity.addFragment when the added fragment is shown again. */
    open fun refreshData(data: Any) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutResource(), container, false)
        initPresenter()
        // getView() stays null until this method returns, so requireView() would fail inside
        // initPresenter or initView.
        initView()
        return view
    }

    // Called once per created view, right after onActivityCreated.
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        requestDatas()
    }

    /** The fragment's view; it must exist already. */
    fun requireView(): View = view!!

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the dialog and drops the reference so it does not stay shown after the
        // fragment is gone.
        loadingDialog?.destroy()
    }

    fun startActivity(cls: Class<*>) {
        startActivity(cls, null)
    }

    fun startActivity(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(activity, cls)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        // overridePendingTransition must follow startActivity for the slide to apply; it is
        // skipped when the fragment has no activity.
        activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun showShortToast(text: String?) {
        ToastUitl.showShort(activity, text)
    }

    fun startProgressDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog()
        }
        // Repeated calls reuse the one dialog instead of stacking new ones.
        loadingDialog?.showDialogForLoading(activity)
    }

    fun stopProgressDialog() {
        loadingDialog?.cancelDialogForLoading()
    }

    // BasFrg handles the reply codes (1401, 1302) itself.
    override fun onComplete(params: RequestParams?, result: String?, type: String?) {
    }

    override fun onCancelled(cancelledException: Callback.CancelledException?) {
    }

    override fun onError(code: Int, params: RequestParams?) {
        // A failed request hides the spinner; onComplete leaves it up, so subclasses stop it
        // themselves after handling a reply.
        stopProgressDialog()
    }

    override fun onExceptionType(throwable: Throwable?, params: RequestParams?, type: String?) {
        stopProgressDialog()
    }
}
