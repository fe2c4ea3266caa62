/*
 * Cancels the wrapped toast when run; the private constructor leaves the of factory as the only
 * way to create one.
 */
package com.calvinor.android.atrain.activity;

import android.widget.Toast;

final class ToastCancelRunnable implements Runnable {

    private final Toast toast;

    private ToastCancelRunnable(Toast toast) {
        this.toast = toast;
    }

    static Runnable of(Toast toast) {
        return new ToastCancelRunnable(toast);
    }

    @Override
    public final void run() {
        toast.cancel();
    }

}
