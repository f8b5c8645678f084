package com.elvoto.enshop.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One spinner dialog that can be shown by a screen and dismissed by whoever finishes the work.
 */
public class ProgressDialogHandler {

    private final ProgressDialog progressDialog;

    public ProgressDialogHandler(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    public void showProgress(Context context) {
        progressDialog.show();
    }

    public boolean isShowing() {
        return progressDialog.isShowing();
    }

    public void dismissProgress() {
        progressDialog.dismiss();
    }
}
