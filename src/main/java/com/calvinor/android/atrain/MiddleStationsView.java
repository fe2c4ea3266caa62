/*
 * Shows the result of a transfer-station search between two stations on a given date. onCreate
 * reads the sort preference and the from, to and date extras, and onStart launches a
 * StationSearchTask whose results come back through MessageHandler. showResult copies those
 * results into the shared result object and posts one of two UI runnables. When direct trains
 * exist they are shown as a sorted train list with a pinned header; otherwise the intermediate
 * stations are listed, and tapping one opens MiddleStationSolutionView. The showingStations flag
 * tells the click listener which adapter type is installed.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.calvinor.android.atrain.adapters.StationItemAdapter;
import com.calvinor.android.atrain.adapters.TrainsActions;
import com.calvinor.android.atrain.adapters.TrainsListAdapter;
import com.calvinor.android.atrain.tasks.StationSearchTask;
import com.calvinor.android.atrain.model.MiddleStationResult;
import com.calvinor.android.atrain.model.TrainsComparator;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.common.ViewHandler;

import java.util.Collections;
import java.util.List;

public class MiddleStationsView extends SearchView implements TrainsActions {

    /**
     * Routes task messages by what. A value of 1 carries a MiddleStationResult in obj, -1 signals
     * failure and becomes showResult(null), and any other code is ignored. The obj argument is
     * cast to the view that owns the handler.
     */
    static final class MessageHandler extends ViewHandler {
        @Override
        public final void dispatchMessage(Message message, Object obj) {
            switch (message.what) {
                case -1:
                    ((MiddleStationsView) obj).showResult((MiddleStationResult) null);
                    break;
                case 1:
                    ((MiddleStationsView) obj).showResult((MiddleStationResult) message.obj);
                    break;
            }
        }

        public MessageHandler(MiddleStationsView view) {
            super(view);
        }
    }

    private String date;

    private String fromStation;

    Handler searchHandler;

    /**
     * Posted on the UI thread when the search fails. It keeps the loading pane with the reload
     * button and hides the result title. It shows the server error text if the network is
     * reachable and the network error text otherwise.
     */
    private Runnable errorRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                MiddleStationsView.this.setLoading(false);
            } catch (Exception e) {
                // nothing
            }
            int i;
            if (MiddleStationsView.this.app.isNetworkAvailable()) {
                i = R.string.server_error_msg;
            } else {
                i = R.string.network_error_msg;
            }
            MiddleStationsView.this.setPaneState(true, false, MiddleStationsView.this.getString(i));
            MiddleStationsView.this.resultTitle.setVisibility(View.GONE);
        }
    };

    private Runnable resultRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                MiddleStationsView.this.setLoading(false);
            } catch (Exception e) {
                // nothing
            }
            MiddleStationsView.this.setPaneState(false, false, null);
            MiddleStationsView.this.resultTitle.setVisibility(View.VISIBLE);

            // Direct trains are shown only when the code says so and the list is present; in every
            // other case the station branch runs.
            if (result.getResultCode() == MiddleStationResult.CODE_HAS_DIRECT
                    && result.getDirectTrains() != null) {
                showingStations = false;
                List trainList = result.getDirectTrains().getItems();
                TrainsComparator sortComparator = MiddleStationsView.this.sortComparator;
                // A sort failure is swallowed, so the trains are still shown in their current
                // order.
                try {
                    Collections.sort(trainList, sortComparator);
                } catch (Throwable e) {
                    // nothing
                }

                // The TrainsListAdapter also serves as the scroll listener, which drives the
                // pinned section header inflated just below.
                adapter = new TrainsListAdapter(MiddleStationsView.this, result.getDirectTrains().getItems());
                listView.setAdapter(adapter);
                int i = R.layout.list_section;
                View view = MiddleStationsView.this.getLayoutInflater().inflate(i, listView, false);
                ((PinnedHeaderListView) listView).setPinnedHeaderView(view);
                listView.setOnScrollListener((TrainsListAdapter) adapter);
                listView.setSaveEnabled(false);
                adapter.notifyDataSetChanged();
                String format = String.format(MiddleStationsView.this.getString(R.string.trains_view_middle_result_text3),
                        MiddleStationsView.this.date + ", " + MiddleStationsView.this.fromStation, MiddleStationsView.this.toStation);
                MiddleStationsView.this.resultTitleText.setText(format);
            } else {
                ((PinnedHeaderListView) listView).setPinnedHeaderView(null);
                listView.setOnScrollListener(null);
                int size = result.getItems().size();

                // With, say, 3 stations, the title gets the count "3" and the list switches to
                // StationItemAdapter. With 0 stations only the title changes, and the adapter
                // emptied in startSearch stays empty.
                if (size > 0) {
                    String format2 = String.format(MiddleStationsView.this.getString(R.string.trains_view_middle_result_text2),
                            MiddleStationsView.this.date + ", " + MiddleStationsView.this.fromStation,
                            MiddleStationsView.this.toStation, String.valueOf(size));
                    MiddleStationsView.this.resultTitleText.setText(format2);
                    MiddleStationsView.this.showingStations = true;
                    MiddleStationsView.this.adapter = new StationItemAdapter(MiddleStationsView.this, result.getItems());
                    listView.setAdapter(MiddleStationsView.this.adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    String format3 = String.format(MiddleStationsView.this.getString(R.string.trains_view_middle_result_text),
                            MiddleStationsView.this.date + ", " + MiddleStationsView.this.fromStation,
                            MiddleStationsView.this.toStation, String.valueOf(size));
                    MiddleStationsView.this.resultTitleText.setText(format3);
                }
            }
        }
    };

    /**
     * This single instance is created in initViews and refilled by showResult; the UI runnables
     * read it rather than the task's own object.
     */
    private MiddleStationResult result = null;

    SharedPreferences preferences;
    StationSearchTask searchTask;
    boolean searching = false;

    TrainsComparator sortComparator;
    /**
     * True while a StationItemAdapter is installed and false for a TrainsListAdapter; the click
     * listener casts adapter according to this flag.
     */
    boolean showingStations;

    private String toStation;

    @Override
    public void onStart() {
        super.onStart();

        // Searches on the first start and whenever the previous task was cancelled. A live,
        // uncancelled task is left running, so returning to the screen does not fetch again.
        if (this.searchTask == null || this.searchTask.isCancelled()) {
            this.startSearch(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // searchHandler must exist before onStart builds the task with it.
        this.searchHandler = new MessageHandler(this);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int sortBy = 0;
        // When remSortOption is on (the default), the saved trainsSort string is parsed, so "2"
        // gives TrainsComparator(2). When it is off, the sort mode is 0.
        if (this.preferences.getBoolean("remSortOption", true)) {
            sortBy = Integer.parseInt(this.preferences.getString("trainsSort", "0"));
        }
        this.sortComparator = new TrainsComparator(sortBy);
        this.setContentView(R.layout.search_view);
        // initViews also creates result, which startSearch clears, so it has to run before
        // onStart.
        initViews();
        // The extras are read here, before onStart uses them in the title and the task.
        Bundle extras = this.getIntent().getExtras();
        this.fromStation = extras.getString("from");
        this.toStation = extras.getString("to");
        this.date = extras.getString("date");
    }

    @Override
    public final void initViews() {
        super.initViews();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String middle;
                // In station mode the tapped station becomes the middle of a new query. From, to,
                // date and middle are trimmed before they are passed on.
                if (MiddleStationsView.this.showingStations) {
                    middle = ((StationItemAdapter) MiddleStationsView.this.adapter).getItem(position).getName();
                    Intent intent = new Intent(MiddleStationsView.this, MiddleStationSolutionView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("from", MiddleStationsView.this.fromStation.trim());
                    bundle.putString("to", MiddleStationsView.this.toStation.trim());
                    bundle.putString("date", MiddleStationsView.this.date.trim());
                    bundle.putString("middle", middle.trim());
                    intent.putExtras(bundle);
                    MiddleStationsView.this.startActivity(intent);
                } else {
                    ((TrainsListAdapter) adapter).onItemClicked(position);
                }
            }
        });
        // This is the object that startSearch clears and showResult refills.
        result = new MiddleStationResult();
    }

    /**
     * Empties the shared result and the visible list, shows the spinner pane and aborts any
     * running task, then starts a new StationSearchTask. forceRefresh is true only when called
     * from onRetry.
     */
    private void startSearch(boolean forceRefresh) {
        this.result.clear();
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
        }
        this.setPaneState(true, true, null);
        this.setTitle(getString(R.string.transfer_station) + "(" + this.fromStation + "-" + this.toStation + ")");
        try {
            this.setLoading(true);
        } catch (Exception e) {
            // nothing
        }
        // Only an uncancelled task is aborted; a cancelled one is simply replaced.
        if (this.searchTask != null && !this.searchTask.isCancelled()) {
            this.searchTask.abort();
        }
        this.searchTask = new StationSearchTask(this, this.searchHandler, this.fromStation, this.toStation, null, this.date, forceRefresh);
        startTask(searchTask);
    }

    /**
     * Called from MessageHandler. It copies the fields into the long-lived result instead of
     * keeping newResult, then hands rendering to the UI thread.
     */
    private void showResult(MiddleStationResult newResult) {

        if (newResult == null) {
            this.runOnUiThread(this.errorRunnable);
        } else {
            this.result.clear();
            this.result.setItems(newResult.getItems());
            this.result.setDirectTrains(newResult.getDirectTrains());
            this.result.setResultCode(newResult.getResultCode());
            runOnUiThread(this.resultRunnable);
        }
    }

    @Override
    public final String getDate() {
        return this.date;
    }

    @Override
    public final int getSortBy() {
        // Reports the sort mode fixed in onCreate.
        return this.sortComparator.getSortBy();
    }

    @Override
    public final void onRetry() {
        // Reached from both the reload button and pull-to-refresh in SearchView, and always forces
        // a refresh.
        this.startSearch(true);
    }

}
