/*
 * Lists ticket offices near the device's current position. A LocationHelper is asked for a fix,
 * and its callback is moved onto the UI thread with runOnUiThread. A found fix starts an
 * OfficeSearchTask with that latitude and longitude, and the task's handler,
 * LocationMessageHandler, fills the shared offices list and refreshes the adapter. The fix is kept
 * in location and hasLocation, so refreshes reuse it, and locating starts again only on a resume
 * or refresh while no fix is held.
 */
package com.calvinor.android.atrain;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calvinor.android.atrain.adapter.OfficeAdapter;
import com.calvinor.android.atrain.model.TicketsOffice;
import com.calvinor.android.atrain.task.OfficeSearchTask;
import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.utils.LocationHelper;

import java.util.ArrayList;
import java.util.List;

public class TicketsOfficeLocationPlainView extends SearchView {

	/**
	 * Built once in onCreate and passed to every OfficeSearchTask; search results and errors come
	 * back through it.
	 */
	Handler handler;
	/**
	 * Created in the first onResume; the adapter wraps this same list, so results are copied into
	 * it rather than replacing it.
	 */
	List<TicketsOffice> offices;
	OfficeAdapter adapter;

	Location location;
	LocationHelper locationHelper;
	OfficeSearchTask searchTask;
	
	/**
	 * Set only by a successful location callback and cleared on failure; onResume and refresh use
	 * it to choose between searching and locating.
	 */
	boolean hasLocation;
	
	/**
	 * Guards the one-time list and adapter setup, so a second onResume does not replace the
	 * adapter or drop results already shown.
	 */
	boolean initialized = false;
	
	//~ LocationHelper listener --------------------------------------------------------------------

	public LocationHelper.Callback locationListener = new LocationHelper.Callback() {
		@Override
		public final void onLocationResult(final Location l) {
			// A null result is treated as a failed lookup. Both branches post to the UI thread
			// because they update views.
			if (l != null) {
				location = l;
				hasLocation = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLocationFound();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLocationFailed();
					}
				});
			}
		}
	};

	protected final void onLocationFound() {
		searchNearbyOffices();
	}
	
	protected final void onLocationFailed() {
		setLoading(false);
		location = null;
		hasLocation = false;
		Toast.makeText(TicketsOfficeLocationPlainView.this,
				getString(R.string.locate_error_toast), Toast.LENGTH_SHORT).show();
		showStatus(true, false, getString(R.string.locate_error));
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The handler must exist before any search starts, since searchNearbyOffices passes it to
		// the task.
		handler = new LocationMessageHandler(this);
		
		setContentView(R.layout.search_view);
		
		setupListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!initialized) {
			initialized = true;
			
			offices = new ArrayList<TicketsOffice>();
			adapter = new OfficeAdapter(this, offices);
			
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.openItem(position);
				}
			});
			adapter.notifyDataSetChanged();
		}
		
		// Runs on every resume without a fix, because onPause stops locating and a pending request
		// would otherwise never finish.
		if (!hasLocation) {
			startLocating();
		}
	}
	
	@Override
	protected void onPause() {
		// Removes the location listeners and timer so no callback arrives while the activity is
		// paused.
		stopLocating();
		super.onPause();
	}

	@Override
	public final void onRetry() {
		refresh();
	}

	@Override
	public final void refresh() {
		// Clears the shown results first; a known fix is reused, and with none a new location
		// request is made.
		offices.clear();
		adapter.notifyDataSetChanged();
		
		setLoading(true);
		showStatus(true, true, null);
		
		if (hasLocation) {
			searchNearbyOffices();
		} else {
			startLocating();
		}
	}
	
	//~ Internal Routines --------------------------------------------------------------------------
	
	private void searchNearbyOffices() {
		showStatus(true, true, getString(R.string.loading));

		// A still-running earlier search is aborted so its results cannot overwrite those of this
		// newer one.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.abort();
		}
		// The city argument is null here; the search is driven only by the current fix's
		// coordinates.
		searchTask = new OfficeSearchTask(
				this,
				handler,
				null,
				location.getLatitude(),
				location.getLongitude());
		
		runTask(searchTask);
	}
	
	private void stopLocating() {
		if (locationHelper != null) {
			// Both listeners and the timer are released before the helper is dropped; setting the
			// field to null without this would leave them running.
			LocationHelper helper = locationHelper;
			if (helper.locationManager != null) {
				helper.locationManager.removeUpdates(helper.primaryListener);
				helper.locationManager.removeUpdates(helper.secondaryListener);
			}
			if (helper.timer != null) {
				helper.timer.cancel();
			}
			locationHelper = null;
		}
	}
	
	private void startLocating() {
		setLoading(true);
		
		// Any earlier helper is shut down first, so two location requests never run at the same
		// time.
		stopLocating();
		
		showStatus(true, true, getString(R.string.locating));
		
		locationHelper = new LocationHelper();
		// A false return means the request could not be started, so failure is reported at once
		// instead of waiting for a callback.
		if (!locationHelper.requestLocation(this, locationListener)) {
			onLocationFailed();
		}
	}

	//~ Inner Class --------------------------------------------------------------------------------

	static final class LocationMessageHandler extends ActivityHandler {

		public LocationMessageHandler(TicketsOfficeLocationPlainView activity) {
			super(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void handleMessage(Message msg, Object activity) {
			TicketsOfficeLocationPlainView dv = (TicketsOfficeLocationPlainView)activity;
			
			// What 1 carries the result list in msg.obj and what -1 signals a failed search; any
			// other code is ignored.
			switch (msg.what) {
			case 1:
				List<TicketsOffice> result = (List<TicketsOffice>)msg.obj;
				
				dv.setLoading(false);
				
				dv.offices.clear();
				// The list is refilled in place because the adapter holds this same instance.
				dv.offices.addAll(result);
				
				dv.promptView.setVisibility(View.VISIBLE);
				dv.promptText.setText(R.string.office_search_result_prompt);
				
				// An empty result keeps the status area visible with a retry message; otherwise
				// the status area is hidden.
				if (dv.offices == null || dv.offices.size() == 0) {
					dv.showStatus(true, false, dv.getString(R.string.no_search_result_please_retry));
				} else {
					dv.showStatus(false, false, null);
				}
				
				dv.adapter.notifyDataSetChanged();
				break;

			case -1:
				dv.setLoading(false);
				dv.showStatus(true, false, dv.getString(R.string.load_error));
				break;
			}
		}
	}
}
