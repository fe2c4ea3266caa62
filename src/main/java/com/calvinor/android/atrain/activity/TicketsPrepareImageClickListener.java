/*
 * Calls swapStations with the image view given at construction rather than the clicked view, so
 * the two may differ.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.ImageView;

final class TicketsPrepareImageClickListener implements View.OnClickListener {

    private final TicketsPrepareActivity activity;
    private final ImageView imageView;

    TicketsPrepareImageClickListener(TicketsPrepareActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View v) {
        activity.swapStations(imageView);
    }

}
