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
        HomeActivity act = activity;
        String urlToClick = url;
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToClick)));
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the package hash from SystemMessageService, so only the
        // notification with that id is cancelled.
        nm.cancel(SystemMessageService.getPackageHash(act));
    }
    NotificationUrlClickListener(HomeActivity pActivity, String pUrl) {
        activity = pActivity;
        url = pUrl;
    }
}
