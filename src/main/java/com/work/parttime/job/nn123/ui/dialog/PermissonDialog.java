/*
 * Shows the startup permission prompt for SplashAty and sends each choice back to it. The agree
 * and cancel buttons call the splash screen's handlers. The about and policy links open their
 * screens through that activity's startActivity(Class) helper. The back key and outside taps
 * cannot close the dialog, so the user must press one of the two buttons. The window is centered
 * and stretched to the full screen width.
 */
package com.work.parttime.job.nn123.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.work.parttime.job.nn123.R;
import com.work.parttime.job.nn123.ui.SplashAty;
import com.work.parttime.job.nn123.ui.mine.AboutAty;
import com.work.parttime.job.nn123.ui.mine.PrivacPolicyAty;

public class PermissonDialog extends Dialog {
    /**
     * Typed as SplashAty rather than a general context, because the buttons call its permission
     * handlers.
     */
    private SplashAty context;

    public PermissonDialog(@NonNull SplashAty context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permisson);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onDialogPermissonRefuse();
            }
        });
        findViewById(R.id.tv_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onDialogPermissonAgree();
            }
        });

        findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(AboutAty.class);
            }
        });
        findViewById(R.id.tv_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(PrivacPolicyAty.class);
            }
        });

        Window window = getWindow();
        // Removes the window's default background, so only the layout's own drawing shows.
        window.setBackgroundDrawable(null);
        window.setGravity(Gravity.CENTER);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Width is set through the window attributes after setContentView, because the layout's
        // own width alone would not widen the dialog window.
        WindowManager.LayoutParams p = window.getAttributes();  // 获取对话框当前的参数值

        p.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度铺满屏幕
        window.setAttributes(p);     //设置生效
    }

}
