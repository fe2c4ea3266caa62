/*
 * Adds an AdWhirl banner to the activity's R.id.headlistwrapper2 container and reveals it five
 * seconds after its listener fires. The static block runs once, when the class loads, and enables
 * two ad types before any banner can be built. attachAdBanner returns the new layout, or null when
 * the container is missing or already filled.
 */
package com.calvinor.android.atrain.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.calvinor.android.atrain.R;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.AdWhirlTargeting;

public final class AdWhirlBanner {

    static {
        com.calvinor.android.kit.ad.util.AdUtils.allowType(1);
        com.calvinor.android.kit.ad.util.AdUtils.allowType(201);
    }

    public static AdWhirlLayout attachAdBanner(final Activity activity) {

        View view = activity.findViewById(R.id.headlistwrapper2);

        if (view == null) {
            return null;
        }

        LinearLayout adwrapper1 = (LinearLayout) view;

        // Any existing child, such as a banner from an earlier call, means no second banner is
        // added.
        if (adwrapper1.getChildCount() > 0) {
            return null;
        }

        // Comma-separated keywords passed to AdWhirlTargeting.setKeywords before the layout is created.
        AdWhirlTargeting.setKeywords("tour," + "travel," + "train," + "timetable," + "tickets,"
                + "fly," + "air," + "flight,"
                + "visit," + "bus," + "metro," + "subway," + "tourism," + "酒店," + "机票,"
                + "景区," + "游览," + "出差," + "办公," + "北京," + "上海," + "出行," + "票务,"
                + "买票," + "交通," + "旅行," + "火车," + "列车," + "地铁," + "巴士," + "公交,"
                + "中国,"
                + "china");

        final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(activity, "YOUR_ADWHIRL_KEY");
        adWhirlLayout.setTag("adwhirl");
        LinearLayout.LayoutParams adWhirlLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        adwrapper1.addView(adWhirlLayout, adWhirlLayoutParams);
        // When the listener fires, the banner is made visible 5000 ms later through a Handler
        // bound to the current thread's Looper. new Handler() throws on a thread without one, and
        // that error, like any other, is swallowed.
        adWhirlLayout.setListener(() -> {
            try {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            adWhirlLayout.setVisibility(View.VISIBLE);
                        } catch (Throwable e) {
                        }
                    }
                };
                handler.postDelayed(r, 5000L);
            } catch (Throwable e) {
            }
        });

        return adWhirlLayout;
    }
}
