/*
 * A click listener that starts an ACTION_VIEW intent for its fixed URL from the home activity
 * given at construction.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class ViewUrlClickListener implements View.OnClickListener {
    private final HomeActivity activity;
    private final String url;
    @Override
    public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }
    ViewUrlClickListener(HomeActivity pActivity, String pUrl) {
        activity = pActivity;
        url = pUrl;
    }
}
