/*
 * Handler base holding a weak reference to a target; its final handleMessage only reads that
 * reference.
 */
package com.calvinor.android.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    WeakReference<T> target;

    @Override
    public final void handleMessage(Message msg) {
        target.get();
    }
}
