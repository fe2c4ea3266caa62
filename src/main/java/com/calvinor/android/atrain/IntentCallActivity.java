/*
 * Routes an incoming call to a screen by its type: "0" opens an activity, "1" opens a web page,
 * and other types do nothing.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvinor.android.common.WebViewActivity;

public class IntentCallActivity extends com.calvinor.android.common.IntentCallActivity {
    @Override
    protected final void routeAction(String callType, String content, Bundle bundle) {
        if (callType.equals("0")) {
            if (TextUtils.isEmpty(content)) {
                Intent activity = new Intent(this, Navigator.class);
                startActivity(activity);
            } else {
                // Content has the form "className/data": "com.x.Foo/abc" opens com.x.Foo with
                // "__data" set to "abc", and any parts after the second are ignored.
                String[] parts = content.split("/");

                Class<?> actClz = null;
                // If the class cannot be loaded, actClz stays null and nothing is started.
                try {
                    actClz = Class.forName(parts[0]);
                } catch (Exception e) {

                }

                if (actClz != null) {
                    Intent activity = new Intent(this, actClz);
                    Bundle params = bundle;
                    // A bundle passed in is reused, so "__data" is written into the caller's own
                    // bundle.
                    if (params == null) {
                        params = new Bundle();
                    }

                    if (parts.length > 1) {
                        params.putString("__data", parts[1]);
                    }

                    activity.putExtras(params);

                    startActivity(activity);
                }
            }
        } else if (callType.equals("1")) {
            // Type "1" treats content as the address for WebViewActivity, passed under "url".
            Intent activity = new Intent(this, WebViewActivity.class);
            Bundle params = new Bundle();
            params.putString("url", content);
            activity.putExtras(params);
            startActivity(activity);
        }
    }
}
