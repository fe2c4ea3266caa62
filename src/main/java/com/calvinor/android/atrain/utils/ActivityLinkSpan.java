/*
 * Clickable text span that underlines its text and, when clicked, asks the wrapped Refreshable to
 * refresh.
 */
package com.calvinor.android.atrain.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.calvinor.android.atrain.activity.Refreshable;

public final class ActivityLinkSpan extends ClickableSpan {

    Refreshable activity;

    public ActivityLinkSpan(Refreshable activity) {
        this.activity = activity;
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Without a super call the link colour is never applied; only the underline is.
        ds.setUnderlineText(true);
    }

    @Override
    public final void onClick(View widget) {

        activity.refresh();
    }

}
