/*
 * Stand-in for the ad network layer, which is not rebuilt: an empty banner view that loads no ad
 * and calls no server.
 */
package com.calvinor.android.kit.ad;

import android.app.Activity;
import android.widget.LinearLayout;

import com.calvinor.android.kit.ad.adapter.AdAdapter;
import com.calvinor.android.kit.ad.model.AdConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdWhirlLayout extends LinearLayout {

    public interface Listener {
        void onAdChanged();
    }

    public static final class ConfigManager {
        private final AdConfig config = new AdConfig();

        public AdConfig getConfig() {
            return config;
        }
    }

    public final List<AdAdapter> adapters = new ArrayList<AdAdapter>();
    public final WeakReference<Activity> activityRef;
    public final ConfigManager configManager = new ConfigManager();
    public boolean active;

    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
        activityRef = new WeakReference<Activity>(activity);
    }

    public void setListener(Listener listener) {
    }

    public void setAdVisibility(int visibility) {
        setVisibility(visibility);
    }

    public AdAdapter getCurrentAdapter() {
        return null;
    }

    public void requestNextAd() {
    }

    public void onPresentingChanged() {
    }

    public void destroy() {
        adapters.clear();
    }
}
