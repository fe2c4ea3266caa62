/*
 * Shows the stop-by-stop timetable of one train. When a boarding and alighting pair is known, it
 * also shows a journey header with a seat-price table. onCreate reads the train id and date from
 * the intent extras and records a search history entry. It then lets loadArguments fill the
 * journey fields before initViews builds the list and the optional header. onStart calls
 * fetchData, which queues a TrainDetailsTask named by detailsKey; onQueryResult follows that job's
 * start and end events, and applyDetails loads the returned stations into the adapter before
 * showStatus swaps the loading pane for the list. The loading and fromCache flags stop fetchData
 * from queuing another query while one runs, or after an ok result unless the caller forces a
 * reload.
 */
package com.calvinor.android.atrain.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.TrainStationAdapter;
import com.calvinor.android.atrain.adapter.TrainsInfoAdapter;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.query.TrainDetailsTask;
import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.atrain.utils.TrainTypeUtils;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;
import com.calvinor.android.common.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class TrainDetailsActivity extends AbsQueryActivity {

    /**
     * Set to true by the subclass before super.onCreate, so the tracking event at the end of
     * onCreate reports which entry path opened the screen.
     */
    public boolean fromTickets = false;

    /**
     * Built as "train_details_" plus the train id in onCreate. It names the job in fetchData and
     * is matched in onQueryResult to pick out that job's events.
     */
    String detailsKey;

    protected String trainId;

    Application app;

    View headerView;

    protected TrainDetails details;

    SharedPreferences prefs;

    Menu optionsMenu;

    /**
     * Filled from the "trainsItem" extra in loadArguments. They stay null without that extra, and
     * initViews then skips the journey header.
     */
    protected String date, fromStation, toStation, fromTime, toTime, startStation, endStation, duration;

    /**
     * loading is true between a query's start and end events. fromCache becomes true once any
     * event reports ok, after which fetchData(false) does nothing.
     */
    boolean loading, fromCache;

    protected TrainsInfoItem trainInfo;

    /**
     * Non-null only when initViews built the journey header. showStatus and applyDetails check it
     * to tell the two layouts apart.
     */
    private View loadingHeader = null;

    /**
     * Without a train id nothing can be a favourite, so the favourites set is only asked when an
     * id exists.
     */
    private boolean isFavorite() {
        if (trainId == null) {
            return false;
        }
        return app.getFavTrains().hasSet(trainId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater mi = getMenuInflater();
        // The menu resource follows the favourite state; supportInvalidateOptionsMenu after a
        // toggle makes this run again, so the star matches the new state.
        mi.inflate(isFavorite() ? R.menu.train_faved : R.menu.train, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True only when details holds at least one station; otherwise it shows a wait toast, so share
     * and star do nothing before data has arrived.
     */
    private boolean hasStationData() {
        boolean hasData = false;
        if (details != null && details.getStations() != null && details.getStations().size() > 0) {
            hasData = true;
        } else {
            Toast.makeText(this, getString(R.string.please_wait_data_loaded), Toast.LENGTH_SHORT).show();
        }
        return hasData;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean performed = true;
        switch (id) {
        case R.id.menu_share:
            if (hasStationData()) {
                app.getTracker().trackEvent(this, "action_train_detail_share");
                if (details != null) {
                    ShareUtils
                            .share(
                                    this,
                                    String.format(getString(R.string.share_title), trainId + getString(R.string.train_id)),
                                    details.getFormattedString());
                }
            }
            break;
        case R.id.menu_star:
            if (hasStationData()) {
                app.getTracker().trackEvent(this, "action_train_detail_fav");
                if (details != null) {
                    // The toggle is saved at once, and the toast reads isFavorite after the
                    // toggle, so it reports the new state.
                    app.getFavTrains().toggleFav(details);
                    app.saveFavTrains();
                    Toast.makeText(this, isFavorite() ? getString(R.string.fav_set) : getString(R.string.fav_removed),
                            Toast.LENGTH_SHORT).show();
                    supportInvalidateOptionsMenu();
                }
            }
            break;
        default:
            performed = super.onOptionsItemSelected(item);
            break;
        }
        return performed;
    }

    @Override
    public void initViews() {
        super.initViews();
        listView.setLayoutAnimation(createListAnimation());
        // details starts with an empty station list, so hasStationData stays false until
        // applyDetails fills it.
        details = new TrainDetails();
        details.setStations(new ArrayList());
        adapter = new TrainStationAdapter(this, details.getStations(), fromStation, toStation);
        // The journey header needs both stations, which loadArguments only sets when a journey
        // item came with the intent.
        if (fromStation != null && toStation != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.train_timeline_header, null);
            listView.addHeaderView(headerView, null, false);
            bindHeader();
            String type = TrainTypeUtils.trainTypeName(trainId);
            String title;
            // Example: train "K1", terminals "A" and "B", and a date give "<date>, K1 (A-B)
            // <type>"; without terminals it is "<date>, K1 (<type>)", and without a date the
            // leading "<date>, " is dropped.
            if (startStation != null && endStation != null) {
                title = date != null ? date + ", " + trainId + " " + "(" + startStation + "-"
                        + endStation + ")" + " " + type : trainId + " " + "(" + startStation
                        + "-" + endStation + ")" + " " + type;
            } else {
                title = date != null ? date + ", " + trainId + " (" + type + ")" : trainId + " ("
                        + type + ")";
            }
            resultText.setText(title);
            resultHeader.setVisibility(View.VISIBLE);
            // Move the loading pane into the list as a header so the timeline header stays visible
            View loadingPane = findViewById(R.id.loadingPane);
            FrameLayout parent = (FrameLayout) loadingPane.getParent();
            parent.removeView(loadingPane);

            // The pane is inflated again as a list header because the original was removed from
            // its FrameLayout above.
            loadingHeader = inflater.inflate(R.layout.loading_list, null);
            listView.addHeaderView(loadingHeader, null, false);
            // Loading view fields are rebound to the copy inside the list header, so showStatus
            // drives that copy from here on.
            loadingView = loadingHeader.findViewById(R.id.loadingPane);
            loadingText = (TextView) loadingHeader.findViewById(R.id.loadingText);
            reloadButton = (Button) loadingHeader.findViewById(R.id.reloadButton);
            loadingProgressBar = (ProgressBar) loadingHeader.findViewById(R.id.loadingProgressBar);
            // The reload button in the header copy needs its own listener, since it is a new view.
            reloadButton.setOnClickListener(new TrainDetailsButtonClickListener(this));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new TrainDetailsItemClickListener(this));
    }

    /**
     * Passing true bypasses the fromCache guard, so a new query runs even after an ok result.
     */
    final void refresh() {
        fetchData(true);
    }

    /**
     * getItemAtPosition on the list's parent accounts for header views, so header rows and
     * non-station items yield null or a failed cast rather than a wrong station.
     */
    final void onStationClicked(AdapterView parent, int position) {
        TrainStationDetails item = (TrainStationDetails) parent.getItemAtPosition(position);
        if (item != null) {
            String name = item.getName();
            // Names that are empty or the literal text "null" open nothing; otherwise the station
            // screen gets the name and the current date.
            if (!TextUtils.isEmpty(name) && !name.equals("null")) {
                Intent intent = new Intent(this, StationActivity.class);
                Bundle args = new Bundle();
                args.putString("station", name);
                args.putString("date", date);
                intent.putExtras(args);
                startActivity(intent);
            }
        }
    }

    /**
     * Fills the journey header from the journey fields and trainInfo. It runs from initViews and
     * again from the subclass when stations or prices arrive, so each view's visibility and margin
     * is set in both branches.
     */
    protected final void bindHeader() {
        TextView startText = (TextView) headerView.findViewById(R.id.start);
        TextView endText = (TextView) headerView.findViewById(R.id.end);
        TextView fromText = (TextView) headerView.findViewById(R.id.from);
        TextView toText = (TextView) headerView.findViewById(R.id.to);
        TextView durationText = (TextView) headerView.findViewById(R.id.duration);
        View center = headerView.findViewById(R.id.center);
        View left = headerView.findViewById(R.id.left);
        View right = headerView.findViewById(R.id.right);
        startText.setText(startStation);
        endText.setText(endStation);
        fromText.setText(fromStation + " " + fromTime);
        toText.setText(toStation + " " + toTime);
        if (duration != null) {
            try {
                // Duration is expected as "h:mm". For example, "02:35" gives hour 2 and minutes
                // 35, shown with both unit suffixes, while "00:45" shows only the minutes part;
                // any parse failure or missing part leaves the text unchanged.
                String[] durationTimes = duration.split(":");

                int hour = Integer.parseInt(durationTimes[0]);
                int minutes = Integer.parseInt(durationTimes[1]);

                if (hour == 0) {
                    durationText.setText(minutes + "\u5206\u949f");
                } else {
                    durationText.setText(hour + "\u5c0f\u65f6" + minutes + "\u5206\u949f");
                }
            } catch (Exception e) {
            }
        }
        // The flags record whether boarding is at the first station and alighting at the last; the
        // matching side segment is hidden in that case.
        boolean boardsAtStart = false, alightsAtEnd = false;
        // 2 dp converted to pixels, used as the top margin of both station labels.
        final int dp = DisplayUtils.dpToPx(this, 2);
        if (fromStation.equals(startStation)) {
            boardsAtStart = true;
            left.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fromText.getLayoutParams();
            lp.setMargins(0, dp, 0, 0);
            fromText.setLayoutParams(lp);
        } else {
            left.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fromText.getLayoutParams();
            // When boarding is mid-route, the label is indented by
            // TrainsInfoAdapter.getLabelIndent for the station name, converted from dp.
            lp.setMargins(DisplayUtils.dpToPx(this, TrainsInfoAdapter.getLabelIndent(fromStation)), dp, 0, 0);
            fromText.setLayoutParams(lp);
        }
        if (toStation.equals(endStation)) {
            alightsAtEnd = true;
            right.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toText.getLayoutParams();
            lp.setMargins(0, dp, 0, 0);
            toText.setLayoutParams(lp);
        } else {
            right.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toText.getLayoutParams();
            lp.setMargins(0, dp, DisplayUtils.dpToPx(this, TrainsInfoAdapter.getLabelIndent(toStation)), 0);
            toText.setLayoutParams(lp);
        }
        // Halve the centre segment when exactly one end of the journey is a terminal station
        int weight = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) center.getLayoutParams();
        // Trace: both ends terminal gives weight 0 and neither gives 1, both ending as layout
        // weight 1; only the mixed case gives 2, which becomes 0.5.
        if (boardsAtStart && alightsAtEnd) {
            weight = 0;
        } else if (!boardsAtStart && !alightsAtEnd) {
            weight = 1;
        } else {
            weight = 2;
        }
        if (weight == 2) {
            lp.weight = 0.5f;
        } else {
            lp.weight = 1;
        }
        // When the layout has a cover view, it shrinks the cover's width to zero 200 ms after
        // binding, over 700 ms, then hides the cover.
        final View cover = findViewById(R.id.cover);
        if (cover != null) {
            cover.postDelayed(() -> {
                ValueAnimator animator = ValueAnimator.ofInt(cover.getWidth(), 0);
                animator.addUpdateListener(animation -> {
                    int value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
                    layoutParams.width = value;
                    cover.setLayoutParams(layoutParams);
                    if (value == 0) {
                        cover.setVisibility(View.INVISIBLE);
                    }
                });
                animator.setDuration(700);
                animator.start();
            }, 200);
        }
        View header = headerView;
        View priceTable = header.findViewById(R.id.trainDetailsPriceTable);
        // Without trainInfo there are no prices, so the whole table is hidden.
        if (trainInfo == null) {
            priceTable.setVisibility(View.GONE);
        } else {
            View trainDetailsFirstPriceLabelRow = header
                    .findViewById(R.id.trainDetailsFirstPriceLabelRow);
            View trainDetailsSecondPriceLabelRow = header
                    .findViewById(R.id.trainDetailsSecondPriceLabelRow);
            View trainDetailsThirdPriceLabelRow = header
                    .findViewById(R.id.trainDetailsThirdPriceLabelRow);

            View trainDetailsFirstPriceRow = header.findViewById(R.id.trainDetailsFirstPriceRow);
            View trainDetailsSecondPriceRow = header.findViewById(R.id.trainDetailsSecondPriceRow);
            View trainDetailsThirdPriceRow = header.findViewById(R.id.trainDetailsThirdPriceRow);

            TextView trainDetailsHardSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsHardSitPrice);
            TextView trainDetailsSoftSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsSoftSitPrice);
            TextView trainDetailsHardSleepPrices = (TextView) header
                    .findViewById(R.id.trainDetailsHardSleepPrices);
            TextView trainDetailsSoftSleepPrices = (TextView) header
                    .findViewById(R.id.trainDetailsSoftSleepPrices);

            TextView trainDetailsAdvPrices = (TextView) header
                    .findViewById(R.id.trainDetailsAdvPrices);
            TextView trainDetailsFirstClassSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsFirstClassSitPrice);
            TextView trainDetailsSecondClassSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsSecondClassSitPrice);
            TextView trainDetailsSpecialSitPrices = (TextView) header
                    .findViewById(R.id.trainDetailsSpecialSitPrices);

            TextView trainDetailsFirstClassBaoSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsFirstClassBaoSitPrice);
            TextView trainDetailsCommercialSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsCommercialSitPrice);
            TextView trainDetailsTourSitPrice = (TextView) header
                    .findViewById(R.id.trainDetailsTourSitPrice);

            trainDetailsHardSitPrice.setText(SafeStrings.validOrEmpty(trainInfo.getHardSitPrice()));
            trainDetailsSoftSitPrice.setText(SafeStrings.validOrEmpty(trainInfo.getSoftSitPrice()));
            trainDetailsHardSleepPrices.setText(SafeStrings.validOrEmpty(trainInfo.getHardSleepPrices()));
            trainDetailsSoftSleepPrices.setText(SafeStrings.validOrEmpty(trainInfo.getSoftSleepPrices()));

            trainDetailsSpecialSitPrices.setText(SafeStrings.validOrEmpty(trainInfo.getSpecialSitPrices()));
            trainDetailsAdvPrices.setText(SafeStrings.validOrEmpty(trainInfo.getAdvPrices()));
            trainDetailsFirstClassSitPrice
                    .setText(SafeStrings.validOrEmpty(trainInfo.getFirstClassSitPrice()));
            trainDetailsSecondClassSitPrice.setText(SafeStrings.validOrEmpty(trainInfo
                    .getSecondClassSitPrice()));

            trainDetailsFirstClassBaoSitPrice.setText(SafeStrings.validOrEmpty(trainInfo
                    .getFirstClassBaoSitPrice()));
            trainDetailsCommercialSitPrice
                    .setText(SafeStrings.validOrEmpty(trainInfo.getCommercialSitPrice()));
            trainDetailsTourSitPrice.setText(SafeStrings.validOrEmpty(trainInfo.getTourSitPrice()));

            // Counts the three price rows whose prices are all missing; each such row is hidden
            // together with its label row. Example: if only the hard-seat price is set, the first
            // row shows, the other two hide, and hideCount is 2.
            int hideCount = 0;
            if (isPriceMissing(trainInfo.getFirstClassSitPrice())
                    && isPriceMissing(trainInfo.getSecondClassSitPrice())
                    && isPriceMissing(trainInfo.getAdvPrices())
                    && isPriceMissing(trainInfo.getSpecialSitPrices())) {
                hideCount++;
                trainDetailsSecondPriceRow.setVisibility(View.GONE);
                trainDetailsSecondPriceLabelRow.setVisibility(View.GONE);
            } else {
                trainDetailsSecondPriceRow.setVisibility(View.VISIBLE);
                trainDetailsSecondPriceLabelRow.setVisibility(View.VISIBLE);
            }
            if (isPriceMissing(trainInfo.getHardSitPrice())
                    && isPriceMissing(trainInfo.getSoftSitPrice())
                    && isPriceMissing(trainInfo.getHardSleepPrices())
                    && isPriceMissing(trainInfo.getSoftSleepPrices())) {
                hideCount++;
                trainDetailsFirstPriceRow.setVisibility(View.GONE);
                trainDetailsFirstPriceLabelRow.setVisibility(View.GONE);
            } else {
                trainDetailsFirstPriceRow.setVisibility(View.VISIBLE);
                trainDetailsFirstPriceLabelRow.setVisibility(View.VISIBLE);
            }
            if (isPriceMissing(trainInfo.getFirstClassBaoSitPrice())
                    && isPriceMissing(trainInfo.getCommercialSitPrice())
                    && isPriceMissing(trainInfo.getTourSitPrice())) {
                hideCount++;
                trainDetailsThirdPriceRow.setVisibility(View.GONE);
                trainDetailsThirdPriceLabelRow.setVisibility(View.GONE);
            } else {
                trainDetailsThirdPriceRow.setVisibility(View.VISIBLE);
                trainDetailsThirdPriceLabelRow.setVisibility(View.VISIBLE);
            }
            View divider = header.findViewById(R.id.tableDivider);
            TextView priceText = (TextView) header.findViewById(R.id.priceText);

            // The table and divider stay shown while at least one row is visible. priceText gets
            // the "from-to" pair followed by one of two fixed messages, chosen by whether all rows
            // were hidden.
            priceTable.setVisibility(hideCount < 3 ? View.VISIBLE : View.GONE);
            divider.setVisibility(hideCount < 3 ? View.VISIBLE : View.GONE);
            if (hideCount == 3) {
                priceText.setText(fromStation + "-" + toStation
                        + "\u533a\u95f4\u6682\u65e0\u7cbe\u786e\u7968\u4ef7\u4fe1\u606f\u63d0\u4f9b");
            } else {
                priceText.setText(fromStation + "-" + toStation
                        + "\u533a\u95f4\u7968\u4ef7, \u4ec5\u4f9b\u53c2\u8003");
            }
        }
    }

    // A price counts as missing when it is empty or starts with a dash placeholder
    private static boolean isPriceMissing(String price) {
        // Examples: null and "" are missing, as are "-" and "--"; "12.5" is present.
        return TextUtils.isEmpty(price) || price.indexOf("-") == 0;
    }

    /**
     * Retrying always forces a new query past the cache guard.
     */
    @Override
    public final void onRetry() {
        fetchData(true);
    }

    @Override
    public final void showStatus(boolean error, boolean progress, String error_msg) {
        if (!progress && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (!error) {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            // With the journey header the loading pane sits in the list, which stays shown.
            if (loadingHeader == null) {
                contentView.setVisibility(View.GONE);
            }
            if (progress) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                if (error_msg == null) {
                    // A null message while loading picks a default; the journey-header layout uses
                    // its own fixed text.
                    loadingText.setText(loadingHeader == null ? getString(R.string.searching)
                            : "\u8be6\u7ec6\u65f6\u523b\u8868\u67e5\u8be2\u4e2d...");
                } else {
                    loadingText.setText(error_msg);
                }
            } else {
                loadingProgressBar.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                loadingText.setText(error_msg);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.search_view);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The extras must be present; the train id comes from "id" and the date falls back to the
        // app's query date when empty.
        trainId = extras.getString("id");
        date = extras.getString("date");
        if (TextUtils.isEmpty(date)) {
            date = app.getQueryDate();
        }
        detailsKey = "train_details_" + trainId;
        // Only a non-empty id is recorded in history. Otherwise the extras are logged and finish()
        // is called, while the rest of onCreate still runs.
        if (!TextUtils.isEmpty(trainId)) {
            SearchHistory h = new SearchHistory();
            h.setId(trainId);
            h.setType(1);
            app.addSearchHistory(h);
        } else {
            Map map = new HashMap();
            map.put("bundle", extras.toString());
            app.getTracker().trackEventWithParams(this, "train_details_no_id", map);
            finish();
        }
        // loadArguments must run before initViews, because initViews reads the station fields to
        // decide whether to build the journey header.
        loadArguments(extras);
        initViews();
        Map map = new HashMap();
        map.put("trainId", trainId);
        map.put("fromTickets", "" + fromTickets);
        map.put("desc", trainId + "_" + fromTickets);
        app.getTracker().trackEventWithParams(this, "query_train_by_id", map);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; fetchData returns at once while a query is loading or after an ok
        // result.
        fetchData(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels the running query, which then reports no end.
        loading = false;
    }

    /**
     * Overridden by the subclass, which calls this first and then overwrites fields from its own
     * extra.
     */
    protected void loadArguments(Bundle extras) {
        if (extras.containsKey("trainsItem")) {
            TrainsInfoItem t = (TrainsInfoItem) extras.getSerializable("trainsItem");
            fromStation = t.getFrom();
            toStation = t.getTo();
            fromTime = t.getFromTime();
            toTime = t.getToTime();
            startStation = t.getStart();
            endStation = t.getEnd();
            duration = t.getDuration();
            trainInfo = t;
        }
    }

    @Override
    protected void onQueryResult(AsyncCallEvent event) {
        String key = event.name;
        if (key == null) {
            return;
        }
        if (key.equals(detailsKey)) {
            Object result = event.result;
            if (event.isStarted()) {
                loading = true;
                showStatus(true, true, null);
                setTitle(String.format(getString(R.string.train_id_info), trainId));
                adapter.clear();
                details.setStations(new ArrayList());
                adapter.notifyDataSetChanged();
            }
            if (event.ok) {
                fromCache = true;
            }
            if (event.isEnded()) {
                loading = false;
                applyDetails((TrainDetails) result);
            }
        }
    }

    /**
     * Example: after an ok result, fetchData(false) returns, while refresh passes true, which also
     * tells the task itself to ignore its cache.
     */
    protected void fetchData(boolean ignore_cache) {
        if (loading || (!ignore_cache && fromCache)) {
            return;
        }
        RunnerJob j = new TrainDetailsTask(this, trainId, date, ignore_cache);
        j.name = detailsKey;
        addJob(j);
    }

    protected final void applyDetails(TrainDetails d) {
        int resid = R.string.data_query_error_msg;
        // A null or invalid result becomes an error pane. A null result keeps the unknown code,
        // and any code not matched below picks the server or network message by connectivity.
        if (d == null || !d.isValid()) {
            details.setResultCode(TrainDetails.CODE_UNKNOWN);
            if (d != null) {
                details.setResultCode(d.getResultCode());
            }
            int code = details.getResultCode();
            if (code == TrainDetails.CODE_ERROR_RETURN) {
                resid = R.string.data_query_error_msg;
            } else if (code == TrainDetails.CODE_PARSE_ERROR) {
                resid = R.string.data_parse_error_msg;
            } else if (code == TrainDetails.CODE_ERROR_INPUT) {
                resid = R.string.error_input;
            } else {
                resid = app.isNetworkConnected() ? R.string.server_error_msg : R.string.network_error_msg;
            }
            showStatus(true, false, getString(resid));
            return;
        }
        // A valid result is copied into the existing details object rather than replacing it, so
        // the menu actions see the loaded stations.
        details.setResultCode(d.getResultCode());
        details.setEnd(d.getEnd());
        details.setId(d.getId());
        details.setStart(d.getStart());
        details.setStations(d.getStations());
        List l = details.getStations();
        adapter.clear();
        if (l != null) {
            int len = l.size();
            adapter.notifyDataSetChanged();
            for (int j = 0; j < len; j++) {
                adapter.add(l.get(j));
            }
        }
        // Once data arrives, the loading header is taken out of the list, leaving only the journey
        // header above the stops.
        if (loadingHeader != null) {
            listView.removeHeaderView(loadingHeader);
        }
        adapter.notifyDataSetChanged();
        String id = details.getId();
        showStatus(false, false, null);
        // Even a valid result can carry an error code, which replaces the title text. Otherwise
        // the title is rebuilt from the returned id and terminals in the same format as initViews.
        int error_code = details.getResultCode();
        if (error_code == TrainDetails.CODE_ERROR_INPUT) {
            resultText.setText(getString(R.string.error_input));
        } else if (error_code == TrainDetails.CODE_ERROR_RETURN) {
            resultText.setText(getString(R.string.data_query_error_msg));
        } else if (error_code == TrainDetails.CODE_NO_TRAIN) {
            resultText.setText(getString(R.string.train_id_no_result));
        } else if (id != null) {
            String start = details.getStart();
            String end = details.getEnd();
            String type = TrainTypeUtils.trainTypeName(id);
            String title;
            if (start != null && end != null) {
                title = date != null ? date + ", " + id + " " + "(" + start + "-" + end + ")" + " " + type : id + " " + "(" + start + "-" + end + ")" + " " + type;
            } else {
                title = date != null ? date + ", " + id + " (" + type + ")" : id + " (" + type + ")";
            }
            resultText.setText(title);
        }
        resultHeader.setVisibility(View.VISIBLE);
    }

}
