// Stand-in for OkGo's Progress: the state of one download.
package com.lzy.okgo.model;

import com.lzy.okgo.request.GetRequest;

public class Progress {
    public static final int NONE = 0, WAITING = 1, LOADING = 2, PAUSE = 3, ERROR = 4, FINISH = 5;

    public String tag;
    public GetRequest<?> request;
    public String folder;
    public String fileName;
    public String filePath;
    public int priority;
    public Object extra1;
    public volatile int status = NONE;
    public volatile float fraction;
    public volatile long currentSize;
    public volatile long totalSize;
    public Throwable exception;
}
