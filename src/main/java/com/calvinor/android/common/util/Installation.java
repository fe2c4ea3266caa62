/*
 * Gives the installation a persistent random id and first-seen time, stored in the private
 * INSTALLATION preferences. getOrCreate fills in whichever value is missing, saves both and
 * returns them; as it is synchronized on the class, concurrent first calls in one process create a
 * single id.
 */
package com.calvinor.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;
import java.util.UUID;

public final class Installation {
    public String id;
    public long time;

    /**
     * Returns the stored installation id and time, creating and saving them if missing.
     */
    public synchronized static Installation getOrCreate(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("INSTALLATION", Context.MODE_PRIVATE);
        boolean save = false;

        String id = prefs.getString("id", null);
        if (TextUtils.isEmpty(id)) {
            // A UUID without dashes: 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            save = true;
        }

        long time = prefs.getLong("time", 0);
        // A stored time of zero or less counts as missing.
        if (time <= 0) {
            time = new Date().getTime();
            save = true;
        }

        if (save) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("id", id);
            editor.putLong("time", time);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }

        final Installation installation = new Installation();
        installation.id = id;
        installation.time = time;

        return installation;
    }
}
