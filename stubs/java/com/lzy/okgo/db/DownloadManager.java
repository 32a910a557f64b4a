// Stand-in for OkGo's download database: the saved Progress records, kept in memory.
package com.lzy.okgo.db;

import com.lzy.okgo.model.Progress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<String, Progress> records = new LinkedHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public Progress get(String tag) {
        return records.get(tag);
    }

    public List<Progress> getAll() {
        return new ArrayList<>(records.values());
    }

    public void save(Progress progress) {
        records.put(progress.tag, progress);
    }

    public void delete(String tag) {
        records.remove(tag);
    }
}
