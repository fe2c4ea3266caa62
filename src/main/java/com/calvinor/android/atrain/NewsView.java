/*
 * Web view screen whose lock-screen setting follows the boolean "__LOCK_SCREEN" preference, which
 * defaults to false. On Jelly Bean or later it turns on up navigation in the support action bar.
 */
package com.calvinor.android.atrain;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import com.calvinor.android.common.WebViewActivity;

public class NewsView extends WebViewActivity {

    @Override
    public final boolean isLockScreenEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("__LOCK_SCREEN", false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Any class whose name contains "Navigator" keeps its action bar unchanged.
        if (!isJellyBeanOrLater() || getClass().getName().contains("Navigator")) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }
}
