// Stand-in for OkServer's DownloadTask: one HTTP GET download on its own thread, listeners called on the main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTask implements Runnable {
    private static final int START = -1, REMOVE = -2;
    public Progress progress;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private volatile Thread worker;

    public DownloadTask(Progress progress) {
        this.progress = progress;
    }

    public DownloadTask priority(int priority) {
        progress.priority = priority;
        return this;
    }

    public DownloadTask extra1(Object extra1) {
        progress.extra1 = extra1;
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().save(progress);
        return this;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    public void start() {
        int status = progress.status;
        if (status == Progress.WAITING || status == Progress.LOADING
                || status == Progress.FINISH && new File(progress.filePath).exists()) return;
        progress.status = Progress.WAITING;
        progress.exception = null;
        // A new thread for every start here, whereas OkServer runs its tasks on its own download
        // thread pool.
        worker = new Thread(this);
        worker.start();
    }

    public void pause() {
        if (progress.status != Progress.WAITING && progress.status != Progress.LOADING) return;
        worker = null;
        progress.status = Progress.PAUSE;
        post(Progress.PAUSE);
    }

    public void remove() {
        worker = null;
        OkDownload.getInstance().removeTask(progress.tag);
        DownloadManager.getInstance().delete(progress.tag);
        if (progress.filePath != null) new File(progress.filePath).delete();
        post(REMOVE);
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        post(START);
        try {
            HttpURLConnection connection = progress.request.connect();
            if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
            if (worker != self) return;
            File file = new File(progress.folder, progress.fileName != null ? progress.fileName : progress.tag);
            file.getParentFile().mkdirs();
            progress.filePath = file.getPath();
            progress.totalSize = connection.getContentLength();
            // Every run writes the file again from byte zero and sends no Range header, so a
            // paused or failed download starts over; OkServer's DownloadTask resumes from the
            // bytes it already saved.
            progress.currentSize = 0;
            progress.status = Progress.LOADING;
            long shown = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (worker != self) return;
                    out.write(buffer, 0, n);
                    progress.currentSize += n;
                    progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                    if (System.currentTimeMillis() - shown > 200) {
                        shown = System.currentTimeMillis();
                        post(Progress.LOADING);
                    }
                }
            }
            if (worker != self) return;
            progress.totalSize = progress.currentSize;
            progress.fraction = 1;
            progress.status = Progress.FINISH;
            post(Progress.FINISH);
        } catch (IOException e) {
            if (worker != self) return;
            progress.exception = e;
            progress.status = Progress.ERROR;
            post(Progress.ERROR);
        }
    }

    private void post(final int event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DownloadListener listener : new ArrayList<>(listeners.values())) {
                if (event == START) listener.onStart(progress);
                else if (event == REMOVE) listener.onRemove(progress);
                else {
                    listener.onProgress(progress);
                    if (event == Progress.ERROR) listener.onError(progress);
                    if (event == Progress.FINISH) listener.onFinish(new File(progress.filePath), progress);
                }
            }
        });
    }
}
