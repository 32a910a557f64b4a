/*
 * A single shared timer is tied to one bound text view. mStart disables the view and counts down
 * from 60000 ms in 1000 ms steps, writing whole seconds unless a listener takes the ticks. reSet,
 * or the timer's own finish, cancels the timer, restores the idle label and enables the view
 * again. Binding another view with play replaces the previous one for every later call.
 */
package com.milatec.dink5.mylibrary.app;

import android.os.CountDownTimer;
import android.widget.TextView;

/** The 60 s countdown of the send-code button; one instance shared by the screens. */
public class AppCountdown {
    private static final AppCountdown instance = new AppCountdown();
    private TextView textView;
    private CountDownTimer timer;
    private AppCountdownListen listen;

    public interface AppCountdownListen {
        void onTick(long millisUntilFinished);
    }

    public static AppCountdown getInstance() {
        return instance;
    }

    public void play(TextView textView) {
        this.textView = textView;
        // play clears the listener, so setAppCountdownListen must be called after play for the
        // ticks to reach it.
        listen = null;
    }

    public void setAppCountdownListen(AppCountdownListen listen) {
        this.listen = listen;
    }

    public void mStart() {
        // Cancels any running timer first, so a second press never leaves two timers writing to
        // the view.
        reSet();
        if (textView == null) return;
        textView.setEnabled(false);
        tick(60000);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                reSet();
            }
        }.start();
    }

    private void tick(long millisUntilFinished) {
        if (listen != null) listen.onTick(millisUntilFinished);
        else textView.setText(millisUntilFinished / 1000 + "s");
    }

    public void reSet() {
        if (timer != null) timer.cancel();
        timer = null;
        if (textView != null) {
            textView.setText("获取验证码");
            textView.setEnabled(true);
        }
    }
}
