/*
 * Lists ticket offices for a city given in the "city" extra of the launching or a newly delivered
 * intent. Each intent rebuilds the layout and list, then starts an OfficeSearchTask by city name.
 * PlainMessageHandler copies the task's result into the shared offices list and updates the status
 * area.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.calvinor.android.atrain.adapter.OfficeAdapter;
import com.calvinor.android.atrain.model.TicketsOffice;
import com.calvinor.android.atrain.task.OfficeSearchTask;
import com.calvinor.android.atrain.utils.ActivityHelper;
import com.calvinor.android.atrain.utils.StringUtils;
import com.calvinor.android.common.ActivityHandler;

import java.util.ArrayList;
import java.util.List;

public class TicketsOfficePlainView extends SearchView {

	/**
	 * Created on the first intent and kept afterwards; every search task posts its results to it.
	 */
	Handler handler;
	
	String city;
	List<TicketsOffice> offices;
	
	ArrayAdapter<TicketsOffice> adapter;
	OfficeSearchTask searchTask;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Handling runs in onPostCreate, not onCreate, so it follows the base class's own setup.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so later getIntent() calls see the latest city.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (handler == null) {
			handler = new PlainMessageHandler(this);
		}
		
		// Reads the extras without a null check, so the activity expects every intent to carry a
		// bundle.
		city = intent.getExtras().getString("city");
		// The layout and list are rebuilt for each intent, which gives a fresh offices list and
		// adapter before loadOffices uses them.
		setContentView(R.layout.search_view);
		setupListView();
		
		// With an empty city no search starts and the freshly built list stays empty.
		if (!StringUtils.isEmpty(city)) {
			loadOffices();
		}
		
		ActivityHelper.init(this);
	}

	@Override
	public final void setupListView() {
		super.setupListView();
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		((OfficeAdapter) adapter).openItem(position);
        	}
		});
		
		offices = new ArrayList<TicketsOffice>();
        adapter = new OfficeAdapter(this, offices);

        listView.setAdapter(adapter);
        listView.setLayoutAnimation(getListAnimation());
	}

	@Override
	public final void onRetry() {
		refresh();
	}

	@Override
	public final void refresh() {
		loadOffices();
	}

	//~ Internal Routines --------------------------------------------------------------------------
	
	private void loadOffices() {
		offices.clear();
		setTitle(getString(R.string.tickets_office_info) + "(" + city + ")");
		adapter.notifyDataSetChanged();
		
		showStatus(true, true, null);
		
		setLoading(true);

		// An earlier search that is still running is aborted, so an older city's results cannot
		// arrive after the new one's.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.abort();
		}
		// The search goes by city name, and the coordinates are passed as 0.
		searchTask = new OfficeSearchTask(this, handler, city, 0, 0);
		runTask(searchTask);
	}
	
	//~ Inner Class --------------------------------------------------------------------------------

	static final class PlainMessageHandler extends ActivityHandler {

		public PlainMessageHandler(TicketsOfficePlainView activity) {
			super(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void handleMessage(Message msg, Object activity) {
			TicketsOfficePlainView dv = (TicketsOfficePlainView)activity;
			
			switch (msg.what) {
			case 1:
				List<TicketsOffice> result = (List<TicketsOffice>)msg.obj;
				
				dv.setLoading(false);
				
				dv.offices.clear();
				// The list is refilled in place because the adapter wraps this same instance.
				dv.offices.addAll(result);
				
				dv.promptView.setVisibility(View.VISIBLE);
				dv.promptText.setText(R.string.office_search_result_prompt);
				
				if (dv.offices == null || dv.offices.size() == 0) {
					dv.showStatus(true, false, dv.getString(R.string.no_search_result_please_retry));
				} else {
					dv.showStatus(false, false, null);
				}
				
				dv.adapter.notifyDataSetChanged();
				break;

			case -1:
				dv.setLoading(false);
				// A failed search shows a reload message, and onRetry runs the same city search
				// again.
				dv.showStatus(true, false, dv.getString(R.string.error_reload));
				break;
			}
		}
	}
}
