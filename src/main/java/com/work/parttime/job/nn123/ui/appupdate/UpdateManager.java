/*
 * Checks the server for a newer app build and a newer hot patch, then walks the user through the
 * update. check posts to the settings endpoint and reads the "app_version" pair. It fetches a
 * TinkerPatch update when the patch number is newer, and opens showBuilder's dialog when the
 * installed versionCode is lower. Pressing download calls updateDownload, which queues an
 * OkDownload task and routes its progress through ListDownloadListener into refresh, filling views
 * that showBuilder stored in fields. showBuilder must run before updateDownload, and the finished
 * file goes to checkVersionListen, whose owner can pass it to installApk.
 */
package com.work.parttime.job.nn123.ui.appupdate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.tinkerpatch.sdk.TinkerPatch;
import com.milatec.dink5.mylibrary.app.ApkModel;
import com.milatec.dink5.mylibrary.app.AppConfig;
import com.milatec.dink5.mylibrary.app.AppManager;
import com.milatec.dink5.mylibrary.app.LogDownloadListener;
import com.milatec.dink5.mylibrary.commonutils.JSONUtils;
import com.milatec.dink5.mylibrary.commonutils.ToastUitl;
import com.milatec.dink5.mylibrary.net.ApiListener;
import com.milatec.dink5.mylibrary.net.ApiTool;
import com.milatec.dink5.mylibrary.utils.FileSaveUtils;
import com.work.parttime.job.nn123.R;
import com.work.parttime.job.nn123.view.CustomeUserNoticeCursor;
import com.work.parttime.job.nn123.view.CustomeUserNoticeScrollView;

import java.io.File;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UpdateManager {

    /**
     * The current update dialog, replaced on each showBuilder call and dismissed by the close,
     * background and finish paths.
     */
    private Dialog dialog;
    /**
     * The download task restored from the OkDownload database; the retry click restarts this same
     * task.
     */
    private DownloadTask task;
    private String fileName;
    /**
     * Views from the latest dialog that refresh writes progress into; they stay null until
     * showBuilder has run.
     */
    private TextView tv_des, tv_pro;
    private ProgressBar pbProgress;
    /**
     * Receiver of the finished APK file; if it is null, the download finishes with no further step
     * here.
     */
    private checkVersionListen checkVersionListen;

    public void setCheckVersionListen(UpdateManager.checkVersionListen listen) {
        checkVersionListen = listen;
    }

    /**
     * Callback for a completed download, called from onFinish with the saved file.
     */
    public interface checkVersionListen {
        void checkVerssion(File f);
    }

    /**
     * @param isDownloadApp 是否弹出最新版本toast
     */
    public void check(boolean isDownloadApp) {
        RequestParams params = new RequestParams(AppConfig.Host_Url + "api/index/getSet");
        params.addBodyParameter("device", "android");
        ApiTool httpTool = new ApiTool();
        // The four failure callbacks below are empty, so a failed check ends silently with no
        // toast and no dialog.
        httpTool.setIsEncryption(false);
        httpTool.postApi(params, new ApiListener() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onError(int errorCode, RequestParams params) {
            }

            @Override
            public void onExceptionType(Throwable ex, RequestParams params, String errorMsg) {
            }

            @Override
            public void onComplete(RequestParams params, String result, String msg) {
                // The response nests a JSON string under "appInfo", so it is parsed twice to reach
                // the app fields.
                Map<String, String> systemMap = JSONUtils.parseDataToMap(result);
                String info = systemMap.get("appInfo");
                Map<String, String> appMap = JSONUtils.parseKeyAndValueToMap(info);

                // 格式：安装包版本号,补丁版本号
                String[] version = appMap.get("app_version").split(",");
                // Example: an "app_version" of "25,3" with installed patch 2 cleans the current
                // patch and fetches a new one; with patch 3 or higher nothing happens. A value
                // without a comma, or with non-numeric parts, throws here before the install check
                // runs.
                if (TinkerPatch.with().getPatchVersion() < Integer.parseInt(version[1])) {
                    TinkerPatch.with().cleanPatch();// 删除热启动补丁并禁用本次进程以后的热启动服务
                    TinkerPatch.with().fetchPatchUpdate(true);
                }

                // Only the first number is compared. A value of 25 against an installed
                // versionCode of 24 opens the dialog; an installed code of 25 or more shows the
                // up-to-date toast, and only when isDownloadApp is true.
                if (Integer.parseInt(version[0]) > getVersionCode())
                    showBuilder(appMap);
                else {
                    if (isDownloadApp)
                        ToastUitl.showLong(x.app(), "已是最新版本！");
                }
            }
        }, "");

    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW, started from the top activity.
     */
    public void browerUpdate(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        AppManager.getInstance().getTopActivity().startActivity(intent);
    }

    public void showBuilder(Map<String, String> appInfo) {

        // Inflated against the top activity, so the dialog belongs to the screen currently in
        // front.
        View inflate = View.inflate(AppManager.getInstance().getTopActivity(), R.layout.dlg_update, null);
        TextView tvTitle = (TextView) inflate.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) inflate.findViewById(R.id.tv_content);
        TextView tvBackstage = (TextView) inflate.findViewById(R.id.tv_backstage);
        LinearLayout linlayPro = (LinearLayout) inflate.findViewById(R.id.linlay_pro);
        ImageView imgvCancel = (ImageView) inflate.findViewById(R.id.imgv_cancel);
        tvContent.setText(appInfo.get("app_logs"));

        CustomeUserNoticeScrollView invitationscroll = (CustomeUserNoticeScrollView) inflate.findViewById(R.id.user_notice_scroll);
        CustomeUserNoticeCursor invitationcursor = (CustomeUserNoticeCursor) inflate.findViewById(R.id.user_notice_cursor);
        // Links the scroll view to its cursor indicator; onMeasure2 is posted 100 ms later, after
        // the dialog has had time to lay out.
        invitationscroll.setCursor(invitationcursor);

        tv_des = (TextView) inflate.findViewById(R.id.user_notice_des);
        tv_pro = (TextView) inflate.findViewById(R.id.tv_pro);
        TextView tvDown = (TextView) inflate.findViewById(R.id.tv_down);
        pbProgress = (ProgressBar) inflate.findViewById(R.id.progressBar2);
        // The progress bar uses a 0–10000 scale, so a fraction of 0.4567 becomes 4567 and the bar
        // moves in hundredths of a percent.
        pbProgress.setMax(10000);
        tvTitle.setText("发现新版本！" + "   （" + appInfo.get("app_version_name") + ")");

        new Handler().postDelayed(() -> {
            invitationscroll.onMeasure2();
        }, 100);

        // Switches the dialog into progress mode: the download button and close icon disappear,
        // the progress row and background button appear, and the download starts.
        tvDown.setOnClickListener(v -> {
            linlayPro.setVisibility(View.VISIBLE);
            tvBackstage.setVisibility(View.VISIBLE);
            tvDown.setVisibility(View.GONE);
            imgvCancel.setVisibility(View.GONE);
            tvDown.setEnabled(false);
            updateDownload(appInfo.get("app_url"));
            // For a forced update ("app_must_up" equal to "1"), the background button disabled
            // below is enabled again once the download is running.
            if (appInfo.get("app_must_up").equals("1")) {
                tvBackstage.setVisibility(View.VISIBLE);
                tvBackstage.setEnabled(true);
            }
        });

        // A forced update hides the close icon and leaves the background button invisible and
        // disabled; combined with setCancelable(false), the dialog has no exit until the download
        // starts.
        if (appInfo.get("app_must_up").equals("1")) {
            imgvCancel.setVisibility(View.GONE);
            tvBackstage.setVisibility(View.INVISIBLE);
            tvBackstage.setEnabled(false);
        } else {
            imgvCancel.setVisibility(View.VISIBLE);
        }

        imgvCancel.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        tvBackstage.setOnClickListener(view -> {
            if (dialog != null)
                dialog.dismiss();
        });


        // Marked not cancelable, so the back key does not close it; only the buttons above or a
        // finished download do.
        dialog = new Dialog(AppManager.getInstance().getTopActivity(), R.style.dialog);
        dialog.setContentView(inflate);
        dialog.setCancelable(false);
        dialog.show();

    }

    public void updateDownload(String url) {
        ApkModel model = new ApkModel();
        model.url = url;

        // Each call gets a new millisecond-based name, so a download never reuses an earlier task
        // record or file.
        fileName = System.currentTimeMillis() + ".apk";

        GetRequest<File> request = OkGo.<File>get(model.url).headers("aaa", "111").params("bbb", "222");

        // The task is saved to OkDownload's database under fileName, which also serves as the tag
        // used by restore below.
        OkDownload.request(fileName, request)
                .priority(model.priority).extra1(model).save().fileName(fileName)
                .register(new LogDownloadListener())
                .start();

        // Restores the task just saved, by its tag, and registers the listener that drives the
        // dialog's progress views.
        task = OkDownload.restore(DownloadManager.getInstance().get(fileName));
        task.register(new ListDownloadListener(model.url));
        // Tapping the status text restarts the task only while it shows the error text that
        // refresh sets on Progress.ERROR.
        tv_des.setOnClickListener(v -> {
            if ((tv_des.getText().toString()).equals("下载出错，点击重试")) {
                task.start();
            }
        });
    }

    /**
     * 刷新进度
     */
    @SuppressLint("SetTextI18n")
    public void refresh(Progress progress) {
        Log.e("loading11", "status=============" + progress.status);
        // NONE, PAUSE and WAITING leave the views unchanged.
        switch (progress.status) {
            case Progress.NONE:
            case Progress.PAUSE:

                break;
            case Progress.WAITING:

                break;
            case Progress.LOADING:
                // Example: a fraction of 0.4567 sets the bar to 4567 of 10000 and the label to
                // 45%, because the int cast truncates.
                tv_des.setText(FileSaveUtils.bytes2kb(progress.currentSize, true) + "/" + FileSaveUtils.bytes2kb(progress.totalSize, true));
                pbProgress.setProgress((int) (progress.fraction * 10000));
                int pro = (int) (progress.fraction * 100);
                tv_pro.setText(pro + "%");
                Log.e("loading11", "loading=============" + (progress.fraction * 10000));
                break;
            case Progress.ERROR:
                // The retry click in updateDownload compares against this exact text, so the two
                // must change together.
                tv_des.setText("下载出错，点击重试");
                break;
            case Progress.FINISH:
                // Forces the bar and the label to full, since the last LOADING update may have
                // stopped below 100%.
                pbProgress.setProgress(10000);
                tv_des.setText(FileSaveUtils.bytes2kb(progress.currentSize, true) + "/" + FileSaveUtils.bytes2kb(progress.totalSize, true));
                tv_pro.setText("100%");
                break;
        }
    }

    /**
     * Connects OkDownload callbacks for the update task to the dialog; its tag is the download
     * URL.
     */
    private class ListDownloadListener extends DownloadListener {

        ListDownloadListener(Object tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
            // refresh's switch on progress.status decides what each callback changes in the views.
            refresh(progress);
        }

        @Override
        public void onError(Progress progress) {
            // Errors are only printed here; the visible retry prompt comes from refresh.
            Throwable throwable = progress.exception;
            if (throwable != null) throwable.printStackTrace();
        }

        @Override
        public void onFinish(File file, Progress progress) {
            // Closes the dialog, then passes the downloaded file to the listener if one is set.
            dialog.dismiss();
            if (checkVersionListen != null)
                checkVersionListen.checkVerssion(file);
        }

        @Override
        public void onRemove(Progress progress) {

        }
    }


    /**
     * 获取当前程序版本名称
     */
    private String getVersionName() {
        // Returns an empty name when the package lookup fails.
        String name = "";
        PackageManager pm = x.app().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(x.app().getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 获取当前程序版本号
     */
    private int getVersionCode() {
        // Returns 0 when the lookup fails, so check would then treat any server version above 0 as
        // newer.
        int code = 0;
        PackageManager pm = x.app().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(x.app().getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * 安装apk
     *
     * @param fileProvider AndroidManifest中的authorities
     */
    public void installApk(File file, String fileProvider) {
        // 通过Intent安装APK文件
        LogUtil.e("fileProvider==" + fileProvider);
        Uri uri = null;
        // 判断版本是否在7.0以上
        int appTargetSdkVersion = x.app().getApplicationInfo().targetSdkVersion;//获取应用的targetSdkVersion
        // A FileProvider content URI is used only when both the target SDK and the device are at
        // API 24 or above; otherwise a plain file URI is passed. fileProvider must match an
        // authority declared for the provider, or getUriForFile throws.
        if (appTargetSdkVersion >= 24 && Build.VERSION.SDK_INT >= 24) {
            //AndroidManifest中的android:authorities值
            uri = FileProvider.getUriForFile(AppManager.getInstance().getTopActivity(), fileProvider, file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open a
        // content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 授予安装程序读取该URI的权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        AppManager.getInstance().getTopActivity().startActivity(intent);

    }
}
