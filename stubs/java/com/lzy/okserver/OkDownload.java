// Stand-in for OkServer's OkDownload: the download tasks by tag and the folder they save into.
package com.lzy.okserver;

import android.os.Environment;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/";

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    public static DownloadTask request(String tag, GetRequest<?> request) {
        Progress progress = new Progress();
        progress.tag = tag;
        progress.request = request;
        progress.folder = INSTANCE.folder;
        DownloadTask task = new DownloadTask(progress);
        INSTANCE.tasks.put(tag, task);
        return task;
    }

    public static DownloadTask restore(Progress progress) {
        if (progress == null) return null;
        DownloadTask task = INSTANCE.tasks.get(progress.tag);
        if (task == null) INSTANCE.tasks.put(progress.tag, task = new DownloadTask(progress));
        return task;
    }

    public static List<DownloadTask> restore(List<Progress> progressList) {
        List<DownloadTask> list = new ArrayList<>();
        for (Progress progress : progressList) list.add(restore(progress));
        return list;
    }

    public DownloadTask getTask(String tag) {
        return tasks.get(tag);
    }

    public void removeTask(String tag) {
        tasks.remove(tag);
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void pauseAll() {
        for (DownloadTask task : tasks.values()) task.pause();
    }
}
