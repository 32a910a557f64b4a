/*
 * Callbacks from ApiTool.postApi: type echoes the caller's label, onError receives HTTP status
 * codes and onExceptionType receives all other failures.
 */
package com.milatec.dink5.mylibrary.net;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public interface ApiListener {
    void onComplete(RequestParams params, String result, String type);

    void onCancelled(Callback.CancelledException cex);

    void onError(int code, RequestParams params);

    void onExceptionType(Throwable ex, RequestParams params, String type);
}
