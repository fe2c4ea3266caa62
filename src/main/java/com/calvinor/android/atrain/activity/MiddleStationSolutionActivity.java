/*
 * Shows the trains for a two-leg trip through a middle station, with one tab per leg. onCreate
 * reads the stations and date from the intent extras, builds the two TrainsInfo holders and hands
 * them to the pager adapter. onStart then asks for data through fetchTrains, which runs a
 * TrainsQueryTask named with cacheKey. onQueryResult accepts only events with that name: it copies
 * the two returned legs into the same holders, sorts them and tells the adapter to redraw. The
 * loading and loaded flags stop a second query while one runs and skip the automatic query once
 * data is in.
 */
package com.calvinor.android.atrain.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.TrainsQueryProvider;
import com.calvinor.android.atrain.adapter.pager.MiddleTrainsPagerAdapter;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.model.TrainsInfoItemComparator;
import com.calvinor.android.atrain.query.TrainsQueryTask;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiddleStationSolutionActivity extends AbsQueryActivity implements TrainsQueryProvider {
	
	private String fromStation;
	private String toStation;
	private String middleStation;
	private String date;
	
	/**
	 * Built in onCreate from the three station names, so stations A, B and C give
	 * "middle_solution_A_B_C"; it names each query job and is the only event name onQueryResult
	 * accepts.
	 */
	private String cacheKey;
	
	MiddleTrainsPagerAdapter pagerAdapter;
	
	/**
	 * loaded becomes true once both legs arrive valid and gates sharing, sorting and the automatic
	 * fetch; loading is true between the start and end events of a query.
	 */
	boolean loaded;
	boolean loading;
	
	/**
	 * Created once in onCreate and passed to the pager adapter, so new results are copied into
	 * these objects rather than replacing them.
	 */
	public TrainsInfo firstLeg = null;
	public TrainsInfo secondLeg = null;
	
	SharedPreferences prefs;
	ViewPager pager;
	
	TrainsInfoItemComparator sorter;
	/**
	 * Index into the trains_sort choices; it is restored from and saved to the "trainsSort"
	 * preference when "remSortOption" is on.
	 */
	int sortOption = 0;
	
	AlertDialog sortDialog;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.middlesolution, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns loaded unchanged; when it is false this also shows a short toast asking the user to
	 * wait, so menu actions can simply do nothing.
	 */
	private boolean isDataLoaded() {
		
		if(loaded) return true;
		
		String text = getString(R.string.please_wait_data_loaded);
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean executed = true;

		switch (item.getItemId()) {
		case R.id.menu_sort: {
				if(isDataLoaded()) {
					app.getTracker().trackEvent(this, "action_middle_solution_sort");
					// The dialog is built once and reused, so its first checked item is the
					// sortOption at the time it is first opened.
					if (sortDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.menu_sort);
						builder.setSingleChoiceItems(getResources().getStringArray(R.array.trains_sort), 
								sortOption, new MiddleStationSortDialogListener(this));
						sortDialog = builder.create();
					}
					sortDialog.show();
				}
			}
			break;
		case R.id.menu_share: {
				if(isDataLoaded()){
					app.getTracker().trackEvent(this, "action_middle_solution_share");

					// Both legs are created in onCreate, so this mostly depends on loaded; the
					// shared text is the two legs' formatted strings, one per line.
					if(loaded && firstLeg != null && secondLeg != null) {
						String text = firstLeg.getFormattedString() + "\n" +
								secondLeg.getFormattedString() + "\n";
						String subject = String.format(getString(R.string.share_title), fromStation
		        				+ "-" + middleStation + "-" + toStation);
						ShareUtils.share(this, subject, text);
					}
	        	}
			}
			break;
		case R.id.menu_refresh: {
				// Passes true so the loaded guard in fetchTrains is skipped; it still does nothing
				// while a query is running.
				fetchTrains(true);
			}
			break;
		default:
			executed = super.onOptionsItemSelected(item);
		}

		return executed;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Passes false, so coming back to the activity after data has loaded does not query again.
		fetchTrains(false);
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		// Stopping cancels the running query, which then reports no end.
		loading = false;
		
		// Saves the sort choice as a string, which matches the Integer.parseInt read in onCreate.
		boolean rem = prefs.getBoolean("remSortOption", true);
		if(rem) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("trainsSort", "" + sortOption);
			editor.apply();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The legs must exist with empty item lists before initViews, because the pager adapter
		// receives these references.
		firstLeg = new TrainsInfo();
		firstLeg.setItems(new ArrayList<>());
		secondLeg = new TrainsInfo();
		secondLeg.setItems(new ArrayList<>());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean rem = prefs.getBoolean("remSortOption", true);
		if(rem) {
			String sort = prefs.getString("trainsSort", "0");
			sortOption = Integer.parseInt(sort);
		}
		
		sorter = new TrainsInfoItemComparator(sortOption);
		
		setContentView(R.layout.middle_station_solution_view);
		
		// The starting intent must carry the "from", "to", "date" and "middle" extras; they are
		// read before initViews because the tab titles use them.
		Bundle extras = getIntent().getExtras();
		
		fromStation = extras.getString("from");
		toStation = extras.getString("to");
		date = extras.getString("date");
		middleStation = extras.getString("middle");
		
		cacheKey = "middle_solution_" + fromStation + "_" + middleStation + "_" + toStation;
		
		initViews();
	}
	
	@Override
	public final void initViews() {

		super.initViews();
		
		pager = (ViewPager) findViewById(R.id.pager);
		List<String> mTitles = new ArrayList<>();
		mTitles.add(fromStation + "-" + middleStation);
		mTitles.add(middleStation + "-" + toStation);
		pagerAdapter = new MiddleTrainsPagerAdapter(getSupportFragmentManager(), this, mTitles, firstLeg, secondLeg);
		pagerAdapter.date = date;
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		tabs.setTabsFromPagerAdapter(pagerAdapter);
		tabs.setupWithViewPager(pager);
		
	}

	// -- Network
	
	@Override
	public final void onRetry() {
		fetchTrains(true);
	}
	
	@Override
    public final void onQueryResult(AsyncCallEvent event) {
		
		String name = event.name;
		
		// Ignores events from jobs with any other name, such as a job started for a different
		// trip.
		if(name == null || !name.equals(cacheKey)) return;
		
		@SuppressWarnings("unchecked")
		List<TrainsInfo> result = (List<TrainsInfo>)event.result;
		
		// On start the legs are emptied in place and their result code is reset to 0, so the pages
		// show nothing stale while the status spinner runs.
		if(event.isStarted()) {
			loading = true;
			firstLeg.setResultCode(0);
			firstLeg.getItems().clear();
			secondLeg.setResultCode(0);
			secondLeg.getItems().clear();
			showStatus(true, true, null);
			setTitle(fromStation + "-" + middleStation + "-" + toStation);
			try { setRefreshing(true); } catch (Exception ignored) { ; }
		}
		
		// loaded may be set here before the end event; if the end event fails, the error branch
		// sets it back to false.
		if(event.ok) loaded = true;
		
		if(event.isEnded()) {
			
			loading = false;
			
			// A response counts only if it has exactly two entries and both are valid; a list with
			// one leg, or with an invalid second leg, takes the error branch.
			boolean networkResponded = result != null && result.size() == 2 && result.get(0).isValid()
					&& result.get(1).isValid();
			
			if(!networkResponded) {
				loaded = false;
				try { setRefreshing(false); } catch (Exception ignored) { ; }
				// The error text depends on network availability: the server error message if a
				// network is available, the network error message if not.
				String message = getString(app.isNetworkConnected() ?
						R.string.server_error_msg : R.string.network_error_msg);
				showStatus(true, false, message);
			}
			else {
				// train info for first leg
				TrainsInfo firstLegRet = result.get(0);
				firstLeg.setFrom(firstLegRet.getFrom());
				firstLeg.setTo(firstLegRet.getTo());
				firstLeg.getItems().clear();
				firstLeg.getItems().addAll(firstLegRet.getItems());
				firstLeg.setResultCode(firstLegRet.getResultCode());
				
				// train info for second leg
				TrainsInfo secondLegRet = result.get(1);
				secondLeg.setFrom(secondLegRet.getFrom());
				secondLeg.setTo(secondLegRet.getTo());
				secondLeg.getItems().clear();
				secondLeg.getItems().addAll(secondLegRet.getItems());
				secondLeg.setResultCode(secondLegRet.getResultCode());
				
				try { setRefreshing(false); } catch (Exception ignored) { ; }
				showStatus(false, false, null);
				
				// sort it
				List v = firstLeg.getItems();
				try { Collections.sort(v, sorter); } catch (Throwable ignored) { ; }
				
				v = secondLeg.getItems();
				try { Collections.sort(v, sorter); } catch (Throwable ignored) { ; }
				
				// Redraws after sorting so the pages show the sorted order.
				pagerAdapter.refreshPages();
				
				loaded = true;
			}
		}
	}
	
	// -- Fetcher
	
	private void fetchTrains(boolean fetch) {
		// No new job starts while one is running, and without fetch none starts once data has
		// loaded either.
		if(loading) return;
		if(!fetch && loaded) return;
		
		// The fetch flag is passed through to the task, and the job name links its events back to
		// onQueryResult.
		RunnerJob task = new TrainsQueryTask(this, fromStation, middleStation, toStation, date, fetch);
		task.name = cacheKey;
        addJob(task);
	}

	@Override
	public final String getDate() {
		return date;
	}
	
	@Override
	public final int getDisplayMode() {
		// Reports the sort order of the current comparator to pages that read it through
		// TrainsQueryProvider.
		return sorter.getSortBy();
	}
}
