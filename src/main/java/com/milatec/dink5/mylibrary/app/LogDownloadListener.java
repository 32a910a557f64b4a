/*
 * OkGo download listener that writes each task event to Logcat under one tag, without touching the
 * UI or the task.
 */
package com.milatec.dink5.mylibrary.app;

import android.util.Log;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.download.DownloadListener;

import java.io.File;

/** Logs the events of a download. */
public class LogDownloadListener extends DownloadListener {
    private static final String TAG = "LogDownloadListener";

    public LogDownloadListener() {
        super(TAG);
    }

    @Override
    public void onStart(Progress progress) {
        Log.i(TAG, "onStart");
    }

    @Override
    public void onProgress(Progress progress) {
        // Logs the bytes received against the total, for example 512/2048.
        Log.i(TAG, "onProgress: " + progress.currentSize + "/" + progress.totalSize);
    }

    @Override
    public void onError(Progress progress) {
        // Passes the stored exception so its stack trace is logged too.
        Log.e(TAG, "onError", progress.exception);
    }

    @Override
    public void onFinish(File file, Progress progress) {
        Log.i(TAG, "onFinish: " + file);
    }

    @Override
    public void onRemove(Progress progress) {
        Log.i(TAG, "onRemove");
    }
}
