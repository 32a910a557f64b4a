/*
 * Posts form requests through xUtils and routes the outcome to an ApiListener, echoing the
 * caller's type label so one listener can tell replies apart. Signing is on by default, and Home
 * and Lar create a new instance for every call, so their requests always carry sign.
 */
package com.milatec.dink5.mylibrary.net;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApiTool {
    private boolean isEncryption = true;

    /** When on, postApi adds the body parameter "sign". */
    public void setIsEncryption(boolean isEncryption) {
        this.isEncryption = isEncryption;
    }

    public void postApi(final RequestParams params, final ApiListener listener, final String type) {
        // The sign covers only the parameters present at this point, so every field must be added
        // before postApi. sign itself is added afterwards and is never part of its own input.
        if (isEncryption) params.addBodyParameter("sign", sign(params));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                listener.onComplete(params, result, type);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // HTTP status failures report their code; timeouts, connection errors and
                // everything else go to onExceptionType.
                if (ex instanceof HttpException) listener.onError(((HttpException) ex).getCode(), params);
                else listener.onExceptionType(ex, params, type);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                listener.onCancelled(cex);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /** MD5 (lowercase hex, UTF-8) of the String body parameters sorted by name as name=value joined by &. */
    private static String sign(RequestParams params) {
        List<KeyValue> list = new ArrayList<>();
        for (KeyValue keyValue : params.getBodyParams()) {
            // File values and null values are skipped, so an upload is signed over its text fields
            // only.
            if (keyValue.value instanceof String) list.add(keyValue);
        }
        // String.compareTo is case-sensitive, so uppercase keys sort before lowercase ones. The
        // sort is stable, so duplicate keys keep their order. For example, token=ab and page=1
        // give page=1&token=ab.
        Collections.sort(list, (a, b) -> a.key.compareTo(b.key));
        StringBuilder text = new StringBuilder();
        for (KeyValue keyValue : list) {
            if (text.length() > 0) text.append('&');
            text.append(keyValue.key).append('=').append(keyValue.value);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }
}
