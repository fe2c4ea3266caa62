/*
 * Lists trains between two stations on a date taken from the launching intent. A TimetableQueryTask
 * job runs the query and reports through onQueryResult, which fills trainsInfo. refreshResults
 * then clones the items that pass the inherited filter flags into filteredInfo, sorts them, and
 * fills the list adapter and a summary line with tappable links. Menu actions filter, sort, share
 * or reverse the route, and the sort choice is kept in preferences across stops. The loading and
 * loadFinished flags gate loadTrains, so a query never overlaps another and repeats only when
 * forced.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.TrainsInfoAdapter;
import com.calvinor.android.atrain.adapter.TrainsQueryProvider;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.model.TrainsInfoItemComparator;
import com.calvinor.android.atrain.query.TimetableQueryTask;
import com.calvinor.android.atrain.utils.ActivityLinkSpan;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.atrain.utils.StationLinkSpan;
import com.calvinor.android.atrain.utils.WeatherHelper;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainsActivity extends AbsTrainTicketsFilterActivity implements TrainsQueryProvider {

    Button checkMiddleButton;
    FloatingActionButton fab;

    /**
     * Index into the trains_sort choices; restored from the trainsSort preference and given to
     * sortComparator in refreshResults.
     */
    int sortOption = 0;
    /**
     * Full result of the last query; created empty in initViews so handlers can use it before any
     * data arrives.
     */
    TrainsInfo trainsInfo = null;
    /**
     * Filtered and sorted copy built by refreshResults. It is reset to null when a new result
     * arrives and is preferred over trainsInfo when sharing.
     */
    TrainsInfo filteredInfo = null;
    TrainsInfoItemComparator sortComparator;

    AlertDialog sortDialog;

    boolean loading;
    boolean loadFinished;
    String fromStation;
    String toStation;
    String travelDate;

    /**
     * Built once in onCreate from the initial stations and given to every job. Because
     * onQueryResult drops events with any other name, reloads after reversing still match it.
     */
    String queryKey;

    /**
     * Does nothing while a query runs. Without force it also skips once a query has succeeded, so
     * onStart keeps the old list, while date changes and reversal pass true.
     */
    protected final void loadTrains(final boolean force) {
        if (!loading) {
            if (!force && loadFinished) {
                return;
            }
            RunnerJob job = new TimetableQueryTask(this, fromStation, toStation, travelDate, force);
            job.name = queryKey;
            this.addJob(job);
        }
    }

    @Override
    public final void onQueryResult(final AsyncCallEvent event) {
        String name = event.name;
        if (name == null || !name.equals(queryKey)) {
            return;
        }
        Object result = event.result;
        // A start clears the adapter and the stored items before showing the loading view, so
        // stale trains never sit under the spinner.
        if (event.isStarted()) {
            loading = true;
            adapter.clear();
            trainsInfo.setItems(new ArrayList<TrainsInfoItem>());
			adapter.notifyDataSetChanged();
            showStatus(true, true, null);
            setTitle(fromStation + "-" + toStation);
            checkMiddleButton.setVisibility(View.GONE);
        }
        if (event.ok) {
            // Set only by successful events; unforced loads do nothing after this.
            loadFinished = true;
        }
        if (event.isEnded()) {
            loading = false;
            TrainsInfo trainsInfo2 = (TrainsInfo) result;
            // A valid result is copied field by field into the existing trainsInfo rather than
            // replacing it.
            if (trainsInfo2 != null && trainsInfo2.isValid()) {
                trainsInfo.setFrom(trainsInfo2.getFrom());
                trainsInfo.setTo(trainsInfo2.getTo());
                trainsInfo.setResultCode(trainsInfo2.getResultCode());
                List<TrainsInfoItem> result2 = trainsInfo2.getItems();
                if (result2 != null) {
                    // A sort failure is swallowed, so the list still shows in the order received.
                    try {
						Collections.sort(result2, sortComparator);
					} catch (Throwable e) {
					}
                }
                trainsInfo.setItems(result2);

                showStatus(false, false, null);
                checkMiddleButton.setVisibility(View.GONE);
                resultHeader.setVisibility(View.VISIBLE);
                resultHeader.setOnClickListener(null);
                resultText.setText("");
                int resultCode = trainsInfo.getResultCode();
                filteredInfo = null;
                // The no-train case shows a sentence built from date, origin and destination and
                // reveals the middle-station button. Codes not listed here go through
                // refreshResults to fill the list.
                if (resultCode == TrainsInfo.CODE_ERROR_INPUT) {
                    resultText.setText(getString(R.string.error_input));
                } else if (resultCode == TrainsInfo.CODE_ERROR_RETURN) {
                    resultText.setText(getString(R.string.data_query_error_msg));
                } else if (resultCode == TrainsInfo.CODE_NO_TRAIN) {
                    String formatText = getString(R.string.trains_view_result_text);
                    String dateStr = travelDate + ", " + fromStation;
                    formatText = String.format(formatText, dateStr, toStation);
                    resultText.setText(formatText);
                    checkMiddleButton.setVisibility(View.VISIBLE);
                } else {
                    refreshResults();
                }
                adapter.notifyDataSetChanged();
            } else {
                // The code starts as unknown and takes the returned result's own code when there
                // is one. Unmatched codes show a server error when the network is up and a network
                // error otherwise.
                trainsInfo.setResultCode(TrainsInfo.CODE_UNKNOWN);
                if (trainsInfo2 != null) {
                    trainsInfo.setResultCode(trainsInfo2.getResultCode());
                }
                filteredInfo = null;
                resultHeader.setOnClickListener(null);
                int resultCode = trainsInfo.getResultCode();
                int errorTextResId;
                if (resultCode == TrainsInfo.CODE_ERROR_RETURN) {
                    errorTextResId = R.string.data_query_error_msg;
                } else if (resultCode == TrainsInfo.CODE_PARSE_ERROR) {
                    errorTextResId = R.string.data_parse_error_msg;
                } else if (resultCode == TrainsInfo.CODE_ERROR_INPUT) {
                    errorTextResId = R.string.error_input;
                } else {
                    errorTextResId = app.isNetworkConnected() ? R.string.server_error_msg
                            : R.string.network_error_msg;
                }
                showStatus(true, false, getString(errorTextResId));
            }

        }
    }

    @Override
    public final void refreshResults() {
        try {
            filteredInfo = (TrainsInfo) trainsInfo.clone();
            List<TrainsInfoItem> copied = new ArrayList<TrainsInfoItem>();
            filteredInfo.setItems(copied);

            List<TrainsInfoItem> items = trainsInfo.getItems();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                TrainsInfoItem item = items.get(i);
                if (matchesFilter(item)) {
                    TrainsInfoItem copiedItem = (TrainsInfoItem) item.clone();
                    copied.add(copiedItem);
                }
            }

            List<TrainsInfoItem> trains = null;

            if (filteredInfo != null) {
                trains = filteredInfo.getItems();
            } else {
                trains = trainsInfo.getItems();
            }
            // The comparator is updated from sortOption here, so a new sort choice takes effect on
            // the next refresh.
            sortComparator.setSortBy(sortOption);
            try {
                Collections.sort(trains, sortComparator);
            } catch (Throwable e) {
            }
            int size3 = trains.size();
            adapter.clear();
            for (int j = 0; j < size3; j++) {
                TrainsInfoItem trainInfo = trains.get(j);
                adapter.add(trainInfo);
            }

            adapter.notifyDataSetChanged();

            // The headline counts all items in trainsInfo; the filtered count is added on a second
            // line only while a filter is active.
            String from = trainsInfo.getFrom();
            String to = trainsInfo.getTo();
            List<TrainsInfoItem> items2 = trainsInfo.getItems();
            String retStr = String.format(getString(R.string.trains_view_result_text2), from, to,
                    String.valueOf(items2.size()));

            String hint = null;
            int st = 0;
            int et = 0;

            // When the destination resolves to a city, a hint with its name is appended and the
            // hint's offsets are recorded. For example, a 20-character headline and an 8-character
            // hint give st 20 and et 28, and that range becomes a StationLinkSpan.
            String cityCode[] = WeatherHelper.resolveCity(to);
            if (cityCode != null) {
                hint = "查看" + cityCode[0] + "天气, 地图";
                st = retStr.length();
                et = retStr.length() + hint.length();
                retStr = retStr + hint;
            }

            int st2 = 0;
            int et2 = 0;
            if (isFilterActive() && filteredInfo != null) {
                retStr += "\n" + String.format(getString(R.string.trains_view_result_text_filter),
                        String.valueOf(filteredInfo.getItems().size()));
                // The offsets are taken after the newline and count line, so the ActivityLinkSpan
                // covers exactly the appended reset text.
                st2 = retStr.length();
                et2 = retStr.length() + "重设筛选条件".length();
                retStr += "重设筛选条件";
            }

            // The SPANNABLE buffer type makes getText return a Spannable that spans can be added
            // to; LinkMovementMethod makes them tappable.
            resultText.setText(retStr, TextView.BufferType.SPANNABLE);
            Spannable sp = (Spannable) resultText.getText();

            if (et > st) {
                sp.setSpan(new StationLinkSpan(this, to), st, et, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (et2 > st2) {
                sp.setSpan(new ActivityLinkSpan(this), st2, et2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            resultText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
        }
    }

    /**
     * 过滤车次.
     * 
     * @param trainInfoItem 车次信息条目.
     * 
     * @return 是否匹配.
     */
    private boolean matchesFilter(final TrainsInfoItem trainInfoItem) {
        // Each check below runs only while the item still matches, and the item must pass all of
        // them.
        String trainNo = trainInfoItem.getId();
        boolean result = false;
        String id = trainNo.toUpperCase();
        boolean match = true;

        // train type filters apply only when at least one type is selected
        if (match) {
            // Index 0 covers G, 1 D, 2 Z, 3 T, 4 C and 5 any other prefix. With only index 0 set,
            // G1 passes while D301 and K12 fail.
            boolean sup = false;
            for (boolean b : trainTypeFilters) {
                if (b) {
                    sup = true;
                    break;
                }
            }
            if (sup) {
                if (match && id.startsWith("G") && !trainTypeFilters[0]) {
                    match = false;
                }
                if (match && id.startsWith("D") && !trainTypeFilters[1]) {
                    match = false;
                }
                if (match && id.startsWith("Z") && !trainTypeFilters[2]) {
                    match = false;
                }
                if (match && id.startsWith("T") && !trainTypeFilters[3]) {
                    match = false;
                }
                if (match && id.startsWith("C") && !trainTypeFilters[4]) {
                    match = false;
                }
                if (match && !(id.startsWith("G") || id.startsWith("T") || id.startsWith("D") || id.startsWith("C") || id
                        .startsWith("Z")) && !trainTypeFilters[5]) {
                    match = false;
                }
            }
        }

        if (match && onlyOriginating) {
            // isSameStation decides whether the train starts at the queried boarding station; the
            // terminating check does the same for end and arrival.
            boolean rs = isSameStation(trainInfoItem.getStart(), trainInfoItem.getFrom());
            if (!rs) {
                match = false;
            }
        }

        if (match && onlyTerminating) {
            boolean rs = isSameStation(trainInfoItem.getEnd(), trainInfoItem.getTo());
            if (!rs) {
                match = false;
            }
        }
        // Exact checks compare the item's station to the requested name with plain equality, and
        // an item with no station fails them.
        if (match && exactFrom) {
            if (trainInfoItem.getFrom() != null) {
                if (!trainInfoItem.getFrom().equals(fromStation)) {
                    match = false;
                }
            } else {
                match = false;
            }
        }
        if (match && exactTo) {
            if (trainInfoItem.getTo() != null) {
                if (!trainInfoItem.getTo().equals(toStation)) {
                    match = false;
                }
            } else {
                match = false;
            }
        }

        if (match) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trains, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Filter, share and sort need a visible list holding trains. Otherwise a please-wait toast is
     * shown and false returned, and that includes the no-train result.
     */
    private boolean hasLoadedTrains() {
        if (contentView.getVisibility() == View.VISIBLE && trainsInfo != null && trainsInfo.getResultCode() != TrainsInfo.CODE_NO_TRAIN) {
            return true;
        } else {
            Toast.makeText(TrainsActivity.this, getString(R.string.please_wait_data_loaded), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }

    @Override
    public final int getDisplayMode() {
        return sortComparator.getSortBy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        switch (item.getItemId()) {
            case R.id.menu_filter:
                if (hasLoadedTrains()) {
                    showFilterDialog();
                }
                break;
            // Stations and title swap, and the list reloads, once a date is picked. If travelDate
            // fails to parse, no picker opens and nothing changes.
            case R.id.menu_reverse:
                app.getTracker().trackEvent(this, "action_trains_reverse");
                try {
                    Date date = df.parse(travelDate);
                    showDatePicker(date, reverseDateListener);
                } catch (Exception e) {
                }
                break;
            case R.id.menu_share:
                if (hasLoadedTrains()) {
                    app.getTracker().trackEvent(this, "action_trains_share");
                    String shareText = fromStation + "-" + toStation;
                    String title = String.format(getString(R.string.share_title), shareText);
                    // Shares the filtered list when one exists, otherwise the full result.
                    if (filteredInfo != null) {
                        ShareUtils.share(TrainsActivity.this, title, filteredInfo.getFormattedString());
                    } else if (trainsInfo != null) {
                        ShareUtils.share(TrainsActivity.this, title, trainsInfo.getFormattedString());
                    }
                }
                break;
            case R.id.menu_sort:
                if (hasLoadedTrains()) {
                    // Built once with the option current at that time checked, then reused.
                    if (sortDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TrainsActivity.this);
                        builder.setTitle(R.string.menu_sort);
                        builder.setSingleChoiceItems(getResources().getStringArray(R.array.trains_sort),
                                sortOption, new TrainsSortDialogListener(TrainsActivity.this));
                        sortDialog = builder.create();
                    }
                    sortDialog.show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With remSortOption on (default true), the last sort index is read from trainsSort; the
        // stored string must parse as an int.
        boolean rem = prefs.getBoolean("remSortOption", true);
        if (rem) {
            String sortOptionStr = prefs.getString("trainsSort", "0");
            sortOption = Integer.parseInt(sortOptionStr);
        }
        sortComparator = new TrainsInfoItemComparator(sortOption);

        setContentView(R.layout.trains_view);

        initViews();

        Bundle bundle = getIntent().getExtras();

        fromStation = bundle.getString("from");
        toStation = bundle.getString("to");
        travelDate = bundle.getString("date");

        queryKey = "trains_fromto_" + fromStation + "_" + toStation;

        // A missing date falls back to the app's selected date.
        if (TextUtils.isEmpty(travelDate)) {
            travelDate = app.getQueryDate();
        }

        // History is recorded only when both stations are present, as type 0.
        if (!TextUtils.isEmpty(fromStation) && !TextUtils.isEmpty(toStation)) {
            SearchHistory history = new SearchHistory();
            history.setFrom(fromStation);
            history.setTo(toStation);
            history.setType(0);
            app.addSearchHistory(history);
        }

        Map<String, String> p = new HashMap<String, String>();
        p.put("from", fromStation);
        p.put("to", toStation);
        p.put("date", travelDate);
        p.put("desc", fromStation + "_" + toStation);
        p.put("descWithDate", fromStation + "_" + toStation + "@" + travelDate);
        app.getTracker().trackEventWithParams(this, "query_train_by_from_to", p);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An unforced load: returning to the screen after a successful query does not query again.
        loadTrains(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels the running query, which then reports no end.
        loading = false;

        // Writes the sort index back as a string so onCreate can parse it with the same preference
        // rule.
        boolean autoSave = prefs.getBoolean("remSortOption", true);
        if (autoSave) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("trainsSort", "" + sortOption);
            editor.apply();
        }
    }

    @Override
    public final void initViews() {
        // trainsInfo starts with an empty list that also backs the adapter. The list uses a pinned
        // section header, has its own state saving off, and uses the adapter as its scroll
        // listener.
        super.initViews();

        resultText.setLineSpacing(5, 1);

        checkMiddleButton = (Button) findViewById(R.id.checkMiddle);
        checkMiddleButton.setOnClickListener(new TrainsMiddleClickListener(this));

        trainsInfo = new TrainsInfo();
        trainsInfo.setItems(new ArrayList<TrainsInfoItem>());
        adapter = new TrainsInfoAdapter(TrainsActivity.this, trainsInfo.getItems());
        listView.setAdapter(adapter);
        ((PinnedHeaderListView) listView).setPinnedHeaderView(getLayoutInflater().inflate(
                R.layout.list_section, listView, false));
        listView.setSaveEnabled(false);
        listView.setOnScrollListener((TrainsInfoAdapter) adapter);
        listView.setOnItemClickListener(new TrainsItemClickListener(TrainsActivity.this));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new TrainsPickDateClickListener(this));
    }

    /**
     * Stores the picked date in the app and opens the ticket activity with the route and an empty
     * id; nothing opens when the app gives no activity class.
     */
    private DateCallback forwardDateListener = new DateCallback() {
        @Override
        public void onDateSelected(final Date date) {
            app.setQueryDate(date);
            travelDate = app.getQueryDate();
            Class<?> queryTrainActvityClass = app.getTicketsClass();
            if (queryTrainActvityClass != null) {
                Intent intent = new Intent(TrainsActivity.this, queryTrainActvityClass);
                Bundle bundle = new Bundle();
                bundle.putString("date", travelDate);
                bundle.putString("id", "");
                bundle.putString("from", fromStation);
                bundle.putString("to", toStation);
                intent.putExtras(bundle);
                TrainsActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * After reversal, the picked date becomes travelDate and the query is forced with the swapped
     * stations.
     */
    private DateCallback reverseDateListener = new DateCallback() {
        @Override
        public void onDateSelected(final Date date) {
            String temp = fromStation;
            fromStation = toStation;
            toStation = temp;
            setTitle(fromStation + "-" + toStation);
            app.setQueryDate(date);
            travelDate = app.getQueryDate();
            loadTrains(true);
        }
    };

    /**
     * Shows a hint toast cancelled after 550 ms, then a date picker seeded with travelDate. A
     * parse failure skips the picker silently.
     */
    final void pickTrainDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        app.getTracker().trackEvent(this, "action_trains_tickets");
        Date date;
        try {
            Toast toast = Toast.makeText(TrainsActivity.this, R.string.plase_select_time,
                    Toast.LENGTH_SHORT);
            toast.show();
            handler.postDelayed(toast::cancel, 550L);
            date = df.parse(travelDate);
            showDatePicker(date, forwardDateListener);
        } catch (Exception e) {
        }
    }

    @Override
    public final void showFab(final boolean force) {
        if (force && fab != null) {
            AlphaAnimation aa = new AlphaAnimation(0f, 1f);
            aa.setDuration(700);
            aa.setFillAfter(true);
            fab.setAnimation(aa);
        }
    }

    @Override
    public final String getDate() {
        return travelDate;
    }

    @Override
    public final void onRetry() {
        loadTrains(true);
    }
}
