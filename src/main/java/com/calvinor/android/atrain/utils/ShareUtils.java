package com.calvinor.android.atrain.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Offers a text to the apps that can send it.
 */
public final class ShareUtils {

    public static void share(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
