/*
 * Keeps one Dialog, built on the first show with the Activity passed then. Later calls reuse it
 * and ignore their argument, until destroy drops it and the next show builds a new one.
 */
package com.milatec.dink5.mylibrary.commonwidget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/** A small dialog with a spinning progress bar. */
public class LoadingDialog {
    private Dialog dialog;

    public Dialog showDialogForLoading(Activity context) {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            // Only outside touches are blocked; the back key can still cancel the dialog.
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        return dialog;
    }

    public void cancelDialogForLoading() {
        if (dialog != null) dialog.dismiss();
    }

    public void destroy() {
        cancelDialogForLoading();
        dialog = null;
    }
}
