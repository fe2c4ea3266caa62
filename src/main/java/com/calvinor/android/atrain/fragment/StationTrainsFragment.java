/*
 * Lists the trains that pass a station on the hosting StationActivity's query date. onCreateView
 * builds the views, an empty list model and its adapter, and reads the station argument.
 * requestData queues a StationTrainsQueryTask when the fragment becomes visible or the reload pane
 * is tapped. Results come back as AsyncCallEvents on the main thread, and onEvent handles only
 * those whose name equals eventKey. The loading and cached flags are shared between requestData
 * and onEvent, so a request in flight or an already loaded result stops unforced requests.
 */
package com.calvinor.android.atrain.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.activity.StationActivity;
import com.calvinor.android.atrain.adapter.StationTrainsAdapter;
import com.calvinor.android.atrain.model.StationTrainsInfo;
import com.calvinor.android.atrain.model.StationTrainsInfoItem;
import com.calvinor.android.atrain.model.StationTrainsInfoItemComparator;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.query.StationTrainsQueryTask;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationTrainsFragment extends BaseEventBusFragment {
    private String station;
    ListView listView;
    LinearLayout resultTitle;
    TextView resultTitleText;
    StationTrainsAdapter adapter;
    /**
     * Model behind the list; its items are replaced on each start event and on each valid result,
     * and refreshUI copies them into the adapter.
     */
    private StationTrainsInfo info = null;
    StationTrainsInfoItemComparator comparator = new StationTrainsInfoItemComparator();
    BaseActivity activity;
    Application app;
    RelativeLayout reloadPane;
    View loadingView;

    private View.OnClickListener refreshListener = new StationTrainsRefreshListener(this);
    String eventKey;
    /**
     * Set true by the start event and false by the end event; while it is true, requestData queues
     * nothing.
     */
    boolean loading;
    /**
     * Set once any event reports ok and never cleared here, so later unforced requests are
     * skipped; only the reload pane's forced request passes.
     */
    boolean cached;
    String date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // activity is assigned only here, so requestData, onEvent and refreshUI do nothing before
        // the view has been created.
        activity = (BaseActivity) getActivity();
        app = (Application) activity.getApplication();

        View view = inflater.inflate(R.layout.station_trains_view, container, false);

        // result list / loading / reload view
        loadingView = view.findViewById(R.id.trainDetailsLoading);
        reloadPane = (RelativeLayout) view.findViewById(R.id.trainDetailsReload);
        resultTitle = (LinearLayout) view.findViewById(R.id.trainDetailsResultTitle);
        resultTitleText = (TextView) view.findViewById(R.id.trainDetailsResultTitleText);
        info = new StationTrainsInfo();
        List<StationTrainsInfoItem> items = new ArrayList<StationTrainsInfoItem>();
        info.setItems(items);

        // The adapter starts with the empty list; refreshUI adds the rows later.
        adapter = new StationTrainsAdapter(activity, info.getItems());

        // setup list view
        listView = (ListView) view.findViewById(R.id.trainDetailsList);
        listView.setFastScrollEnabled(true);
        listView.setLayoutAnimation(BaseActivity.createListAnimation());
        listView.setOnItemClickListener(new StationTrainsItemClickListener(this));
        listView.setAdapter(adapter);

        reloadPane.setOnClickListener(refreshListener);
        reloadPane.setLayoutAnimation(BaseActivity.createFadeAnimation());

        Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle holding "station"; with no bundle,
        // getArguments() returns null and this call throws.
        station = bundle.getString("station");

        // parameters
        date = ((StationActivity) activity).queryDate;
        // Serves as both the job name and the event filter: for station "A" the key is
        // "trains_by_station_A", which keeps events meant for other stations' fragments on the
        // same bus from being handled here.
        eventKey = "trains_by_station_" + station;

        return view;
    }

    final void requestData(boolean forceRefresh) {
        // Example: with loading false and cached true, requestData(false) does nothing while
        // requestData(true) queues a job; with loading true, neither call does anything.
        if (activity != null && loading == false && (cached == false || forceRefresh)) {
            RunnerJob runnerJob = new StationTrainsQueryTask(getContext(), station, date, forceRefresh);
            runnerJob.name = eventKey;
            addJob(runnerJob);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AsyncCallEvent event) {
        String name = event.name;

        if (name != null && name.equals(eventKey)) {
            Object result = event.result;

            // call started
            if (event.isStarted()) {
                // On start the old rows are cleared and the loading view replaces both the reload
                // pane and the title, so stale results never show beside the spinner.
                loading = true;

                adapter.clear();
                info.setItems(new ArrayList<StationTrainsInfoItem>());
                adapter.notifyDataSetChanged();

                loadingView.setVisibility(View.VISIBLE);
                reloadPane.setVisibility(View.GONE);

                resultTitle.setVisibility(View.GONE);
            }

            // is from cache?
            if (event.ok == true) cached = true;

            // call ended
            if (event.isEnded()) {
                loading = false;

                StationTrainsInfo stationTrainsInfo = (StationTrainsInfo) result;
                if (activity != null) {
                    // Failure path: the code defaults to CODE_UNKNOWN and takes the returned
                    // object's code when an object came back. The reload pane is then shown, and a
                    // toast picks its message from that code.
                    if (stationTrainsInfo == null || stationTrainsInfo.isValid() == false) {
                        info.setResultCode(StationTrainsInfo.CODE_UNKNOWN);
                        if (stationTrainsInfo != null) info.setResultCode(stationTrainsInfo.getResultCode());
                        if (activity != null) {
                            try {
                                // Exceptions from setRefreshing are swallowed so the views below
                                // are still updated.
                                activity.setRefreshing(false);
                            } catch (Exception e) {
                            }
                            loadingView.setVisibility(View.GONE);

                            reloadPane.setVisibility(View.VISIBLE);
                            int code = info.getResultCode();
                            int msgResId;
                            if (code == StationTrainsInfo.CODE_PARSE_ERROR) {
                                msgResId = R.string.data_parse_error_msg;
                            } else if (code == StationTrainsInfo.CODE_ERROR_INPUT) {
                                msgResId = R.string.error_input;
                            } else {
                                // Any other code, including CODE_UNKNOWN, is reported as a server
                                // error when the app says the network is connected, and as a
                                // network error otherwise; a null app counts as disconnected.
                                if (app != null && app.isNetworkConnected()) {
                                    msgResId = R.string.server_error_msg;
                                } else {
                                    msgResId = R.string.network_error_msg;
                                }

                            }
                            Toast.makeText(activity, msgResId, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        info.setStation(stationTrainsInfo.getStation());
                        info.setDate(stationTrainsInfo.getDate());
                        info.setResultCode(stationTrainsInfo.getResultCode());

                        List<StationTrainsInfoItem> items = stationTrainsInfo.getItems();
                        if (items != null) {
                            try {
                                // A comparator failure is swallowed and leaves the items in the
                                // order they arrived.
                                Collections.sort(items, comparator);
                            } catch (Throwable e) {

                            }
                        }
                        info.setItems(items);

                        refreshUI();
                    }
                }
            }
        }
    }

    /**
     * Copies the model items into the adapter, hides the loading view, writes the title for the
     * result code and updates the host's tab title. It then schedules focus on the title text.
     */
    private void refreshUI() {
        if (this.activity != null) {

            if (activity != null) {
                try {
                    activity.setRefreshing(false);
                } catch (Exception e) {
                }
            }

            List<StationTrainsInfoItem> items = info.getItems();
            adapter.clear();
            // A null item list leaves the adapter empty.
            if (items != null) {
                int num = items.size();
                adapter.notifyDataSetChanged();
                for (int i = 0; i < num; i++) {
                    adapter.add(items.get(i));
                }
            }
            adapter.notifyDataSetChanged();

            // This local station comes from the result and shadows the field read from the
            // arguments.
            String station = info.getStation();
            loadingView.setVisibility(View.GONE);

            // result list / loading / reload view
            resultTitle.setVisibility(View.VISIBLE);
            int code = info.getResultCode();
            // Title choice: CODE_ERROR_INPUT shows the input error text; CODE_NO_TRAIN formats
            // "date, station"; any other code formats "date, station" plus the item count as the
            // second argument, e.g. "12" for 12 items.
            if (code == TrainsInfo.CODE_ERROR_INPUT) {
                resultTitleText.setText(activity.getString(R.string.error_input));
            } else if (code == TrainsInfo.CODE_NO_TRAIN) {
                String resultTitle = String.format(activity.getString(R.string.station_trains_view_result_text), date + ", " + station);
                resultTitleText.setText(resultTitle);
            } else {
                String resultTitle = String.format(activity.getString(R.string.station_trains_view_result_text2),
                        date + ", " + station, String.valueOf(items.size()));
                resultTitleText.setText(resultTitle);
                resultTitleText.setVisibility(View.GONE);

                // set tab title by result
                if (this.activity != null) {
                    StationActivity stationActivity = (StationActivity) this.activity;
                    String title = "通过车次(" + items.size() + ")";
                    // Index 1 is written in both the pager adapter's titles and the tab widget so
                    // that both show the same count; 12 items give a label ending in "(12)".
                    stationActivity.pagerAdapter.titles.set(1, title);
                    stationActivity.pagerAdapter.notifyDataSetChanged();
                    stationActivity.tabs.getTabAt(1).setText(title);
                }
            }

            // focus search result
            Handler handler = new Handler();
            // The Handler is bound to the main looper because refreshUI runs from a MAIN-thread
            // event; StationTrainsFocusRunnable requests focus for resultTitleText 500 ms later.
            handler.postDelayed(new StationTrainsFocusRunnable(this), 500L);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The request starts only when the pager shows this page, and it is unforced so a cached
        // result is not fetched again; before onCreateView, the activity check in requestData
        // makes this do nothing.
        if (isVisibleToUser) {
            requestData(false);
        }
    }
}
