/*
 * setLoadingTip switches this view between a spinner with text, a text-only message, and hidden.
 * While shown, its white background covers whatever lies beneath. It starts gone, so nothing
 * appears until the first status is set.
 */
package com.milatec.dink5.mylibrary.commonwidget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Loading, error (tap to reload) and empty states of a page; hidden once finished. */
public class LoadingTip extends LinearLayout {
    public enum LoadStatus {
        loading, error, finish, empty, empty2
    }

    public interface onReloadListener {
        void reload();
    }

    private final ProgressBar progressBar;
    private final TextView textView;
    private LoadStatus status;
    private onReloadListener reloadListener;

    public LoadingTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        addView(progressBar);
        addView(textView);
        setOnClickListener(v -> {
            // Checks the status as well, because setOnClickListener marks the view clickable
            // whatever the state.
            if (status == LoadStatus.error && reloadListener != null) reloadListener.reload();
        });
        setVisibility(GONE);
    }

    public void setOnReloadListener(onReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void setLoadingTip(LoadStatus loadStatus) {
        status = loadStatus;
        setVisibility(loadStatus == LoadStatus.finish ? GONE : VISIBLE);
        // Only the error state consumes taps; every other state stays non-clickable.
        setClickable(loadStatus == LoadStatus.error);
        progressBar.setVisibility(loadStatus == LoadStatus.loading ? VISIBLE : GONE);
        // empty and empty2 get the same no-data text. finish keeps the last text, but the view is
        // hidden.
        textView.setText(loadStatus == LoadStatus.loading ? "加载中..."
                : loadStatus == LoadStatus.error ? "加载失败，点击重试" : "暂无数据");
    }
}
