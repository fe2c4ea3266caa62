/*
 * Looks up transfer stations between two stations on a date and shows either the direct trains
 * found or the list of middle stations. onCreate reads the sort setting and the intent extras and
 * builds cacheKey, and onStart runs a MiddleStationTask under that name through fetchStations.
 * onQueryResult handles only events with that name: it clears the list on start, and at the end it
 * copies the result into the held MiddleStationResult and picks an adapter based on the result
 * code. The querying and loaded flags stop overlapping jobs and skip the automatic query once data
 * is in.
 */
package com.calvinor.android.atrain.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.MiddleStationAdapter;
import com.calvinor.android.atrain.adapter.TrainsInfoAdapter;
import com.calvinor.android.atrain.adapter.TrainsQueryProvider;
import com.calvinor.android.atrain.model.MiddleStationResult;
import com.calvinor.android.atrain.model.TrainsInfoItemComparator;
import com.calvinor.android.atrain.query.MiddleStationTask;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import java.util.Collections;
import java.util.List;

public class MiddleStationsActivity extends AbsQueryActivity implements TrainsQueryProvider {
	
	String fromStation;
	String toStation;
	String date;
	
	/**
	 * For example, from A and to C on date D give "middle_stations_A_C_D"; this names each job and
	 * filters the incoming events.
	 */
	private String cacheKey;
	private boolean querying;
	private boolean loaded;
	
	SharedPreferences prefs;
	
	TrainsInfoItemComparator sorter;
	
	private MiddleStationResult result = null;
	
	/**
	 * Set to true when the middle-station list is shown and to false when direct trains are shown.
	 */
	boolean showingStationList;
	
	@Override
	public void onStart() {
		super.onStart();
		fetchStations(false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the running query, which then reports no end.
		querying = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stays 0 when remembering the sort option is off; otherwise it is parsed from the string
		// stored under "trainsSort".
		int sortOption = 0;
		
		boolean rem = prefs.getBoolean("remSortOption", true);
		if(rem) {
			String sort = prefs.getString("trainsSort", "0");
			sortOption = Integer.parseInt(sort);
		}
		
		sorter = new TrainsInfoItemComparator(sortOption);
		
		setContentView(R.layout.search_view);
		initViews();
		
		// Here the extras are read after initViews; the starting intent must carry "from", "to"
		// and "date".
		Bundle extras = getIntent().getExtras();
		this.fromStation = extras.getString("from");
		this.toStation = extras.getString("to");
		this.date = extras.getString("date");
		
		cacheKey = "middle_stations_" + fromStation + "_" + toStation + "_" + date;
	}
	
	@Override
	public final void initViews() {
		
		super.initViews();
		
		listView.setOnItemClickListener(new MiddleStationsItemClickListener(this));
		// A fresh, empty holder that onQueryResult fills by copying each new result into it.
		result = new MiddleStationResult();
	}

	// -- Network
	
	@Override
    public final void onQueryResult(AsyncCallEvent event) {
		
		String name = event.name;
		if(name == null || !name.equals(cacheKey)) return;
		
		MiddleStationResult result2 = (MiddleStationResult)event.result;
		if(event.isStarted()) {
			querying = true;
			// On start the old rows are removed so they do not show during the query.
			if(this.adapter != null) {
				this.adapter.clear();
				this.adapter.notifyDataSetChanged();
			}
			showStatus(true, true, null);
			setTitle(getString(R.string.transfer_station) + "(" + fromStation + "-" + toStation + ")");
			try { setRefreshing(true); } catch (Exception ignored) { ; }
		}
		
		if(event.ok) loaded = true;
		
		if(event.isEnded()) {
			
			querying = false;
			
			// A null result means the job returned nothing; the result panel is hidden and an
			// error message is shown instead.
			if(result2 == null) {
				try { setRefreshing(false); } catch (Exception ignored) { ; }
				String message = getString(app.isNetworkConnected() ?
						R.string.server_error_msg : R.string.network_error_msg);
				showStatus(true, false, message);
				
				resultHeader.setVisibility(View.GONE);
			}
			else {
				
				// Cleared and refilled rather than replaced, so this.result always refers to the
				// holder made in initViews.
				this.result.clear();
				this.result.setItems(result2.getItems());
				this.result.setDirectTrains(result2.getDirectTrains());
				this.result.setResultCode(result2.getResultCode());
				
				try { setRefreshing(false); } catch (Exception ignored) { ; }
				showStatus(false, false, null);
					
				resultHeader.setVisibility(View.VISIBLE);

				// Direct trains are shown only when the code says so and the direct list exists;
				// otherwise the middle-station branch runs.
				if(this.result.getResultCode() == MiddleStationResult.CODE_HAS_DIRECT && this.result.getDirectTrains() != null) { // has direct
					showingStationList = false;
					
					List v = result.getDirectTrains().getItems();
					try { Collections.sort(v, sorter); } catch (Throwable ignored) { ; }
					
					// The trains adapter also serves as the scroll listener and gets a pinned
					// section header, both of which the other branch removes.
					adapter = new TrainsInfoAdapter(this, this.result.getDirectTrains().getItems());
					listView.setAdapter(adapter);
					((PinnedHeaderListView)listView).setPinnedHeaderView(getLayoutInflater().inflate(R.layout.list_section, listView, false));
					listView.setOnScrollListener((TrainsInfoAdapter)adapter);
					listView.setSaveEnabled(false);
					adapter.notifyDataSetChanged();
					String text = String.format(getString(R.string.trains_view_middle_result_text3),
								date + ", " + fromStation, toStation);
					resultText.setText(text);
				}
				else {
					((PinnedHeaderListView)listView).setPinnedHeaderView(null); // clear
					// Dropping the scroll listener stops a trains adapter from an earlier query
					// from receiving scroll calls while the station list is shown.
					listView.setOnScrollListener(null);
					int count = this.result.getItems().size();
					// With no stations, only the count text is set, and the list keeps the adapter
					// that was cleared at start, so it stays empty.
					if(count > 0) {
						String text = String.format(getString(R.string.trains_view_middle_result_text2),
								date + ", " + fromStation, toStation,
								String.valueOf(count));
						resultText.setText(text);
						
						showingStationList = true;
						adapter = new MiddleStationAdapter(this, this.result.getItems());
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					else {
						String text = String.format(getString(R.string.trains_view_middle_result_text),
								date + ", " + fromStation, toStation,
								String.valueOf(count));
						resultText.setText(text);
					}
				}
			}
		}
	}
	
	// -- Fetcher
	
	private void fetchStations(boolean fetch) {
		// No new job starts while one is running, and without fetch none starts once loaded is
		// set.
		if(querying) return;
		if(!fetch && loaded) return;
		
		RunnerJob task = new MiddleStationTask(this, fromStation, toStation, date, fetch);
		task.name = cacheKey;
        addJob(task);
	}
	
	// -- Others
	
	@Override
	public final String getDate() {
		return date;
	}
	
	@Override
	public final int getDisplayMode() {
		return sorter.getSortBy();
	}
	
	@Override
	public final void onRetry() {
		// Passes true so an already loaded result does not block the new query.
		fetchStations(true);
	}
}
