/*
 * A click listener that opens its URL with an ACTION_VIEW intent from the home activity, then
 * cancels a notification through NotificationManager.
 */
package com.calvinor.android.atrain.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calvinor.android.common.SystemMessageService;

final class NotificationUrlClickListener implements View.OnClickListener {
    private final HomeActivity activity;
    private final String url;
    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the package hash from SystemMessageService, so only the
        // notification with that id is cancelled.
        nm.cancel(SystemMessageService.getPackageHash(activity));
    }
    NotificationUrlClickListener(HomeActivity pActivity, String pUrl) {
        activity = pActivity;
        url = pUrl;
    }
}
