/*
 * A single shared instance that, for any button, only dismisses the dialog through
 * BaseActivity.dismissDialog; the private constructor keeps it unique.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

    static final DialogInterface.OnClickListener instance = new NoOpDialogListener();

    private NoOpDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BaseActivity.dismissDialog(dialog);
    }

}
