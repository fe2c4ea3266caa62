/*
 * Abstract activity base that gives each instance a unique numeric id. It tags every job it adds
 * to the application's dispatcher with that id and cancels those jobs in onStop. It starts and
 * stops the application's tracker in onResume and onPause, locks phones to portrait when a
 * subclass asks, and hides or flattens the action bar. setRefreshing replaces the refresh menu
 * item with a rotating image view, and the animation's repeat callback removes that view after
 * refreshing is switched off.
 */
package com.calvinor.android.common;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calvinor.android.common.async.Dispatcher;
import com.calvinor.android.common.async.RunnerJob;
import com.calvinor.android.common.util.Analytics;
import com.calvinor.android.common.util.DisplayUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Activity extends AppCompatActivity {
	/**
	 * Static and atomic, so ids are unique across all instances in the process, starting at 1.
	 */
	private static final AtomicInteger activityIdCounter = new AtomicInteger(1);

	private Menu optionsMenu;

	volatile boolean isRefreshing;
	volatile boolean isAnimating;
	Animation refreshAnimation;
	View refreshActionView;

	protected int activityId;
	protected int orientation;
	protected Analytics tracker;
	public boolean isResumed;
	private List<WeakHandler> managedTasks = null;
	
	protected boolean refreshDisabled;

	public boolean isPortraitLocked() {
		return false;
	}
	
	public boolean showActionBar() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns early when the call would not change the state, or when turning on while refresh is
	 * disabled.
	 */
	public final void setRefreshing(boolean on) {
		if (refreshDisabled && on) return;
		
		if (!isRefreshing && !on) return;
		if (isRefreshing && on) return;

		// With no captured menu, a rebuild is requested; the item is only touched once
		// onCreateOptionsMenu has stored the menu.
		if (optionsMenu == null) {
			supportInvalidateOptionsMenu();
		}
		
		if (optionsMenu != null) {
			// now refresh
			final MenuItem item = optionsMenu.findItem(R.id.menu_refresh);
			if (item == null) return;

			if (on) {
				if (!isRefreshing) {
					isRefreshing = true;
					// The animation and its listener are built once and reused for later
					// refreshes.
					if (refreshAnimation == null) {
						refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
						refreshAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								isAnimating = true;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// Stopping waits for the next repeat, so the spinner finishes its
								// current turn before the action view is removed.
								if (!isRefreshing) {
									refreshAnimation.cancel();
									refreshAnimation.reset();
									if (item != null) {
										View actionView = MenuItemCompat
												.getActionView(item);
										if (actionView != null) {
											actionView.clearAnimation();
										}
										if (refreshActionView != null) {
											refreshActionView.clearAnimation();
										}
										MenuItemCompat.setActionView(item, null);
									}
									isAnimating = false;
								}
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								isAnimating = false;
							}
						});
					}
					
					// If a rotation is still running from before, it is kept rather than
					// restarted.
					if (!isAnimating) {
						ImageView actionView = (ImageView) MenuItemCompat.getActionView(item);
						// Inflates the progress layout as the item's action view on demand; it
						// shows the item's own icon while it rotates.
						if (actionView == null) {
							MenuItemCompat.setActionView(item,
									R.layout.actionbar_indeterminate_progress);
							actionView = (ImageView) MenuItemCompat.getActionView(item);
						}

						refreshActionView = actionView;
						actionView.setImageDrawable(item.getIcon());
						actionView.clearAnimation();
						actionView.startAnimation(refreshAnimation);
					}
				}
			} else {
				// Only clears the flag; the running animation removes itself at its next repeat.
				isRefreshing = false;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar action = getSupportActionBar();
		if (action != null) {
			if (!showActionBar()) {
				action.hide();
			} else {
				action.setElevation(0.0f);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		isResumed = false;
		String tag = getActivityTag();
		AbsApplication app = (AbsApplication) getApplication();
		Dispatcher jobManager = app.jobManager;
		// Cancels every job that this activity added through addJob, since each of them carries
		// this tag.
		jobManager.cancel(tag);
		// debug message, built but not logged
		new StringBuilder("Cancel all life jobs with tag ").append(tag).append(" now: ").append(jobManager.toString());
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		isResumed = true;
		// tracker was set in onCreate, and getTracker never returns null.
		tracker.start(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
		tracker.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clear controls
		if (managedTasks != null) {
			for (WeakHandler task : managedTasks) {
				if (task != null) {
					task.target.clear();
				}
			}
			managedTasks.clear();
		}
	}

	@Override
	protected void onCreate(Bundle args) {
		// Orientation is requested before super.onCreate; tablets keep free rotation.
		if (isPortraitLocked()) {
			if (!DisplayUtils.isTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		super.onCreate(args);
		tracker = ((AbsApplication) getApplication()).getTracker();
		activityId = activityIdCounter.getAndIncrement();
	}

	private String getActivityTag() {
		// Activity id 7 gives -activity-7-.
		return "-activity-" + activityId + "-";
	}

	public final String addJob(RunnerJob job) {
		AbsApplication app = (AbsApplication) getApplication();
		// The tag ties the job to this activity so that onStop can cancel it.
		job.addTag(getActivityTag());
		
		Dispatcher jobManager = app.jobManager;
		jobManager.enqueue(job);
		return job.jobId;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
	    super.onConfigurationChanged(configuration);
	    orientation = configuration.orientation;
	}
}
