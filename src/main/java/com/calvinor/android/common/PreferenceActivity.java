/*
 * Framework preference screen that gets an AppCompat action bar by routing content views, the menu
 * inflater, title changes, menu invalidation and lifecycle events through an AppCompatDelegate.
 * onCreate installs the delegate's view factory and starts the delegate before the framework
 * onCreate. It then sets the title to the app name and version and takes the application's
 * tracker. onResume and onPause start and stop that tracker and keep the resumed flag current. A
 * home press while the action bar shows the up option leads to navigateUp, but only if the
 * framework handling leaves it unhandled.
 */
package com.calvinor.android.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.Analytics;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity implements AppCompatCallback {

    /**
     * Set only in onConfigurationChanged, so it stays 0 until a configuration change arrives.
     */
    protected int orientation;
    public boolean resumed;

    private AppCompatDelegate appCompatDelegate;
    protected Analytics lifecycleTracker;

    /**
     * Creates the delegate on the first call and reuses it after that. This activity is both its
     * host and its callback, so action mode events come to the methods below.
     */
    public final AppCompatDelegate getAppCompatDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, this);
        }
        return appCompatDelegate;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Framework handling comes first; only an item it leaves unhandled reaches the up check.
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }

        ActionBar ab = getAppCompatDelegate().getSupportActionBar();
        // Home counts as up only when the action bar exists and its display options have the
        // home-as-up bit set.
        if (item.getItemId() == android.R.id.home && ab != null && (ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            return navigateUp();
        }

        return false;
    }

    /**
     * Navigate to the item's logical parent within the app's task.
     *
     * @return Whether an Activity was successfully navigated to its logical parent
     */
    private boolean navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                TaskStackBuilder b = TaskStackBuilder.create(this);
                // Add all of this activity's parents to the back stack, then start the task.
                b.addParentStack(this);
                b.startActivities();

                // When navigating up, finish the activity on the current task
                try {
                    ActivityCompat.finishAffinity(this);
                } catch (IllegalStateException e) {
                    // We're on a new task, so simply finish this activity
                    finish();
                }
            } else {
                // This activity is part of the application's task, so simply
                // navigate up to the hierarchical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
            }
            // Both branches count as navigated; false means no parent activity intent was found.
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the new title to the support action bar as well.
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        return true;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes this activity outright and reports the item as handled.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null lets the delegate start the action mode itself instead of this activity
        // supplying one.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed and the delegate created before the framework
        // onCreate, so that AppCompat views take the place of framework ones while the layout is
        // inflated.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        AbsApplication application = (AbsApplication) getApplication();
        // For an app name Notes and a version name 2.1, the title becomes Notes 2.1.
        setTitle(application.getAppName() + " " + DeviceInfo.getVersionName(application));
        // onResume and onPause use this tracker, so it has to be set here before they run.
        lifecycleTracker = application.getTracker();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        lifecycleTracker.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        lifecycleTracker.stop(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored before the delegate hears of the change.
        orientation = newConfig.orientation;
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

}
