package com.calvinor.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final public class LinkOpener {

    /**
     * Opens a link with a VIEW intent. ftp and file links are refused; http(s) links are only
     * opened when they point to Google Play and a store app is installed.
     *
     * @param context the context used to start the activity
     * @param url the link to open
     * @return true - opened; false - not.
     */
    public static boolean openUrl(Context context, String url) {
        boolean opened = false;
        // A null url is never opened.
        if (null != url) {
            url = url.trim();
            final String lowerCase = url.toLowerCase();
            // The scheme checks are case-insensitive because they test the lowercased copy; the
            // original casing is still what gets parsed.
            if (!lowerCase.startsWith("ftp:") && !lowerCase.startsWith("file:")) {
                if (lowerCase.startsWith("http:") || lowerCase.startsWith("https:")) {
                    // Web links open only when they mention play.google.com and a store app is
                    // present; every other http(s) link is dropped.
                    if (!url.contains("play.google.com") || !StoreChecker.isMarketAvailable(context)) {
                        url = null;
                    }
                }
                if (null != url) {
                    try {
                        // Any failure to start an activity, such as no handler for the link,
                        // leaves opened false.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        opened = true;
                    } catch (final Exception e) {
                    }
                }
            }
        }
        return opened;
    }

}
