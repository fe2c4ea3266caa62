/*
 * Shows the timetable of one train for a date and lets the user share it, star it as a favourite,
 * or open a station from it. onCreate reads the train id, date and optional listing item from the
 * intent, then initViews builds the list, adapter and, when a segment is known, a header with
 * times and fares. onStart or reload calls loadDetails, which starts a TrainsQueryTask that
 * reports back through MessageHandler. onDetailsLoaded then copies the result into the shared
 * trainDetails and runs updateRunnable or errorRunnable on the UI thread.
 */
package com.calvinor.android.atrain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.calvinor.android.atrain.adapter.TrainResultAdapter;
import com.calvinor.android.atrain.adapter.TrainsListAdapter;
import com.calvinor.android.atrain.task.TrainsQueryTask;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.atrain.utils.TicketUtils;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.atrain.utils.TrainTypeUtils;
import com.calvinor.android.common.ReferenceHandler;
import com.calvinor.android.common.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainDetailsView extends SearchView {
    protected String date;
    /**
     * Created once in initViews and then updated in place by onDetailsLoaded, so the menu actions
     * and both runnables always read the same object.
     */
    protected TrainDetails trainDetails;
    protected String trainId;
    /**
     * Listing item passed in as "trainsItem"; it stays null when the intent lacks it, and then
     * fillHeader hides the whole price table.
     */
    protected TrainsInfoItem trainsInfoItem;
    SharedPreferences preferences;
    protected String fromStation;
    protected String toStation;
    protected String startTime;
    protected String endTime;
    protected String duration;
    protected String fromTime;
    protected String toTime;
    Application app;
    Menu menu;

    /**
     * A null trainId counts as not starred, so the menu falls back to the plain variant before an
     * id is known.
     */
    private boolean isFaved() {
        if (trainId == null) return false;

        return app.getFavorites().hasSet(trainId);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        // The starred and plain menus are separate resources, so the star icon only changes when
        // the menu is rebuilt through supportInvalidateOptionsMenu.
        inflater.inflate(isFaved() ? R.menu.train_faved : R.menu.train, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private boolean isDataLoaded() {
        // Loaded means at least one station row exists; an empty or missing list shows a wait
        // toast so share and star do nothing before the query returns.
        if (trainDetails == null || trainDetails.getStations() == null || trainDetails.getStations().size() <= 0) {
            Toast.makeText(this,
                    getString(R.string.please_wait_data_loaded),
                    Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_share:
                if (isDataLoaded()) {
                    app.getTracker().trackEvent(this, "action_train_detail_share");

                    if (trainDetails != null) {
                        ShareUtils.share(this, String.format(getString(R.string.share_title), trainId + getString(R.string.train_id)), trainDetails.getFormattedString());
                    }
                }
                // Share and star both report the event as handled even when data is not loaded
                // yet, so the superclass never sees these items.
                ret = true;
                break;
            case R.id.menu_star:
                if (isDataLoaded()) {
                    app.getTracker().trackEvent(this, "action_train_detail_fav");
                    if (trainDetails != null) {
                        app.getFavorites().toggleFav(trainDetails);
                        app.saveFavorites();

                        // The toast checks isFaved after the toggle, so it reports the new state:
                        // a train that was not starred shows the set message.
                        Toast.makeText(this,
                                isFaved() ? getString(R.string.fav_set) : getString(R.string.fav_removed),
                                Toast.LENGTH_SHORT).show();
                        // Rebuilds the menu so onCreateOptionsMenu swaps in the matching starred
                        // or plain resource.
                        supportInvalidateOptionsMenu();
                    }
                }

                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void initViews() {
        super.initViews();
        listView.setLayoutAnimation(getLayoutAnimation());
        // The station list starts empty; the adapter is filled row by row later in updateRunnable.
        trainDetails = new TrainDetails();
        trainDetails.setStations(new ArrayList<TrainStationDetails>());
        adapter = new TrainResultAdapter(this, trainDetails.getStations(), fromStation, toStation);

        // Both stations are known only when readExtras found a listing item, so a plain train-id
        // search gets no segment header and keeps the full-screen loading pane.
        if (fromStation != null && toStation != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.train_timeline_header, null);
            // Added as the first header; showState relies on this when it counts headers to decide
            // whether the loading header must be put back.
            listView.addHeaderView(headerView, null, false);
            fillHeader();

            String type = TrainTypeUtils.getTypeName(trainId);
            // With start 08:00, end 12:30 and a date the title reads "date, id (08:00-12:30)
            // type"; without times it becomes "date, id (type)", and "date, " is dropped when date
            // is null.
            String title = startTime != null && endTime != null ? date != null ? date + ", " + trainId + " (" + startTime + "-" + endTime + ") " + type : trainId + " (" + startTime + "-" + endTime + ") " + type : date != null ? date + ", " + trainId + " (" + type + ")" : trainId + " (" + type + ")";
            titleText.setText(title);
            titleBar.setVisibility(View.VISIBLE);

            View loadingPane = findViewById(R.id.loadingPane);

            // The pane is taken out of its layout and replaced by an in-list copy, so the loading
            // state and reload button show below the segment header instead of covering it.
            FrameLayout parent = (FrameLayout)loadingPane.getParent();

            parent.removeView(loadingPane);

            loadingView = inflater.inflate(R.layout.loading_list, null);
            listView.addHeaderView(loadingView, null, false);
            loadingPane = loadingView.findViewById(R.id.loadingPane);
            // These widgets now point into the header copy, so later showState calls update the
            // in-list pane.
            loadingText = (TextView) loadingView.findViewById(R.id.loadingText);
            reloadButton = (Button) loadingView.findViewById(R.id.reloadButton);
            loadingProgressBar = (ProgressBar) loadingView.findViewById(R.id.loadingProgressBar);

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need to access
             * the data associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this
             *                 will be a view provided by the adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers were added with null data and as not selectable, so a header position
                // gives null here and the null check skips it.
                TrainStationDetails tsd = (TrainStationDetails) parent.getItemAtPosition(position);

                if (tsd != null) {
                    String station = tsd.getName();

                    // Rows whose name is empty or the literal text "null" have no station to open,
                    // so tapping them does nothing.
                    if (!TextUtils.isEmpty(station) && !station.equals("null")) {
                        Intent intent = new Intent(TrainDetailsView.this, StationView.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("station", station);
                        // The date is passed along so the station screen opens for the same day as
                        // this timetable.
                        bundle.putString("date", date);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private TrainsQueryTask loadTask;

    /**
     * Fills the segment header from the fields that readExtras copied; initViews only calls it
     * when both stations are non-null, and fromStation and toStation are read without a null
     * check.
     */
    protected final void fillHeader() {
        TextView startView = (TextView) headerView.findViewById(R.id.start);
        TextView endView = (TextView) headerView.findViewById(R.id.end);
        TextView fromView = (TextView) headerView.findViewById(R.id.from);
        TextView toView = (TextView) headerView.findViewById(R.id.to);
        TextView durationView = (TextView) headerView.findViewById(R.id.duration);
        View centerView = headerView.findViewById(R.id.center);
        View leftView = headerView.findViewById(R.id.left);
        View rightView = headerView.findViewById(R.id.right);

        startView.setText(startTime);
        endView.setText(endTime);

        fromView.setText(fromStation + " " + fromTime);
        toView.setText(toStation + " " + toTime);

        // A duration like "2:05" shows as 2 hours 5 minutes, and "0:45" shows minutes only; text
        // without a colon or with non-numbers throws, the exception is swallowed, and the duration
        // view keeps its layout text.
        if (duration != null) {
            try {
                String[] arr = duration.split(":");

                int hour = Integer.parseInt(arr[0]);
                int minute = Integer.parseInt(arr[1]);

                if (hour == 0) {
                    durationView.setText(minute + "分钟");
                } else {
                    durationView.setText(hour + "小时" + minute + "分钟");
                }
            } catch (Exception ignored) {

            }
        }

        // Counts how many ends of the header line are hidden, which sets the centre weight below.
        int leftRight = 0;
        int commonPadding = DensityUtils.dpToPx(this, 2);

        if (fromStation.equals(startTime)) {
            leftView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams fromLP = (RelativeLayout.LayoutParams) fromView.getLayoutParams();
            fromLP.setMargins(0, commonPadding, 0, 0);
            fromView.setLayoutParams(fromLP);
            leftRight++;
        } else {
            leftView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams fromLP = (RelativeLayout.LayoutParams) fromView.getLayoutParams();
            // The visible left part pushes the label right by a width that TrainsListAdapter
            // derives from the station name, given in dp and turned into pixels here.
            fromLP.setMargins(DensityUtils.dpToPx(this, TrainsListAdapter.getNameWidth(fromStation)), commonPadding, 0, 0);
            fromView.setLayoutParams(fromLP);
        }

        if (toStation.equals(endTime)) {
            rightView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams toLP = (RelativeLayout.LayoutParams) toView.getLayoutParams();
            toLP.setMargins(0, commonPadding, 0, 0);
            toView.setLayoutParams(toLP);
            leftRight++;
        } else {
            rightView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams toLP = (RelativeLayout.LayoutParams) toView.getLayoutParams();
            toLP.setMargins(0, commonPadding, DensityUtils.dpToPx(this, TrainsListAdapter.getNameWidth(toStation)), 0);
            toView.setLayoutParams(toLP);
        }

        LinearLayout.LayoutParams centerLP = (LinearLayout.LayoutParams) centerView.getLayoutParams();

        // Exactly one hidden end halves the centre weight; none or both hidden keep it at 1.
        if (leftRight == 1) {
            centerLP.weight = 0.5f;
        } else {
            centerLP.weight = 1f;
        }

        // Looked up in the activity layout rather than the header, so layouts without a cover view
        // skip the animation.
        final View coverView = findViewById(R.id.cover);

        if (coverView != null) {
            // The 200 ms delay gives the layout time to measure the cover, so getWidth returns its
            // real width instead of zero.
            coverView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int w = coverView.getWidth();

                    // Animate the cover's width down to zero, then hide it
                    final com.a.a.i widthAnimator = com.a.a.i.a(w, 0);

                    widthAnimator.a(new com.a.a.i.b() {
                        @Override
                        public void a(com.a.a.i animator) {
                            int v = (Integer) animator.c();

                            ViewGroup.LayoutParams lp = coverView.getLayoutParams();
                            lp.width = v;
                            coverView.setLayoutParams(lp);

                            if (v == 0) {
                                coverView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    widthAnimator.a(700L);
                    widthAnimator.a();
                }
            }, 200);
        }

        // Fares come only from the listing item that opened this screen; the loaded timetable does
        // not change them.
        final View priceTable = headerView.findViewById(R.id.trainDetailsPriceTable);

        if (trainsInfoItem == null) {
            priceTable.setVisibility(View.GONE);
        } else {
            View trainDetailsFPLR = headerView.findViewById(R.id.trainDetailsFirstPriceLabelRow);
            View trainDetailsSPLR = headerView.findViewById(R.id.trainDetailsSecondPriceLabelRow);
            View trainDetailsTPLR = headerView.findViewById(R.id.trainDetailsThirdPriceLabelRow);

            View trainDetailsFPR = headerView.findViewById(R.id.trainDetailsFirstPriceRow);
            View trainDetailsSPR = headerView.findViewById(R.id.trainDetailsSecondPriceRow);
            View trainDetailsTPR = headerView.findViewById(R.id.trainDetailsThirdPriceRow);

            final TextView trainDetailsHardSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsHardSitPrice);
            final TextView trainDetailsSoftSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsSoftSitPrice);
            final TextView trainDetailsHardSleepPrices = (TextView) headerView.findViewById(R.id.trainDetailsHardSleepPrices);
            final TextView trainDetailsSoftSleepPrices = (TextView) headerView.findViewById(R.id.trainDetailsSoftSleepPrices);
            final TextView trainDetailsAdvPrices = (TextView) headerView.findViewById(R.id.trainDetailsAdvPrices);
            final TextView trainDetailsFirstClassSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsFirstClassSitPrice);
            final TextView trainDetailsSecondClassSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsSecondClassSitPrice);
            final TextView trainDetailsSpecialSitPrices = (TextView) headerView.findViewById(R.id.trainDetailsSpecialSitPrices);
            final TextView trainDetailsFirstClassBaoSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsFirstClassBaoSitPrice);
            final TextView trainDetailsCommercialSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsCommercialSitPrice);
            final TextView trainDetailsTourSitPrice = (TextView) headerView.findViewById(R.id.trainDetailsTourSitPrice);

            trainDetailsHardSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getHardSitPrice()));
            trainDetailsSoftSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getSoftSitPrice()));
            trainDetailsHardSleepPrices.setText(TicketUtils.formatPrice(trainsInfoItem.getHardSleepPrices()));
            trainDetailsSoftSleepPrices.setText(TicketUtils.formatPrice(trainsInfoItem.getSoftSleepPrices()));
            trainDetailsSpecialSitPrices.setText(TicketUtils.formatPrice(trainsInfoItem.getSpecialSitPrices()));

            trainDetailsAdvPrices.setText(TicketUtils.formatPrice(trainsInfoItem.getAdvPrices()));
            trainDetailsFirstClassSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getFirstClassSitPrice()));
            trainDetailsSecondClassSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getSecondClassSitPrice()));
            trainDetailsFirstClassBaoSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getFirstClassBaoSitPrice()));
            trainDetailsCommercialSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getCommercialSitPrice()));
            trainDetailsTourSitPrice.setText(TicketUtils.formatPrice(trainsInfoItem.getTourSitPrice()));

            // Counts hidden price rows; with all three hidden the table and divider go away and
            // only the no-fare message is left.
            int priceRowCount2 = 0;

            // Each row and its label row hide together, only when every fare in that row is empty.
            if (isEmptyPrice(trainsInfoItem.getFirstClassSitPrice()) && isEmptyPrice(trainsInfoItem.getSecondClassSitPrice()) && isEmptyPrice(trainsInfoItem.getAdvPrices()) && isEmptyPrice(trainsInfoItem.getSpecialSitPrices())) {
                trainDetailsSPR.setVisibility(View.GONE);
                trainDetailsSPLR.setVisibility(View.GONE);
                priceRowCount2++;
            } else {
                trainDetailsSPR.setVisibility(View.VISIBLE);
                trainDetailsSPLR.setVisibility(View.VISIBLE);
            }

            if (isEmptyPrice(trainsInfoItem.getHardSitPrice()) && isEmptyPrice(trainsInfoItem.getSoftSitPrice()) && isEmptyPrice(trainsInfoItem.getHardSleepPrices()) && isEmptyPrice(trainsInfoItem.getSoftSleepPrices())) {
                trainDetailsFPR.setVisibility(View.GONE);
                trainDetailsFPLR.setVisibility(View.GONE);
                priceRowCount2++;
            } else {
                trainDetailsFPR.setVisibility(View.VISIBLE);
                trainDetailsFPLR.setVisibility(View.VISIBLE);
            }

            if (isEmptyPrice(trainsInfoItem.getFirstClassBaoSitPrice()) && isEmptyPrice(trainsInfoItem.getCommercialSitPrice()) && isEmptyPrice(trainsInfoItem.getTourSitPrice())) {
                trainDetailsTPR.setVisibility(View.GONE);
                trainDetailsTPLR.setVisibility(View.GONE);
                priceRowCount2++;
            } else {
                trainDetailsTPR.setVisibility(View.VISIBLE);
                trainDetailsTPLR.setVisibility(View.VISIBLE);
            }

            View tableDivider = headerView.findViewById(R.id.tableDivider);
            TextView priceText = (TextView) headerView.findViewById(R.id.priceText);

            priceTable.setVisibility(priceRowCount2 < 3 ? View.VISIBLE : View.GONE);
            tableDivider.setVisibility(priceRowCount2 < 3 ? View.VISIBLE : View.GONE);

            if (priceRowCount2 == 3) {
                // The message names the from-to segment and says no precise fare is available for
                // it; the other branch says the fares are for reference only.
                priceText.setText(fromStation + "-" + toStation + "区间暂无精确票价信息提供");
            } else {
                priceText.setText(fromStation + "-" + toStation + "区间票价, 仅供参考");
            }
        }
    }

    /**
     * A price counts as missing when it is null, empty, or starts with "-", so "--" and "-" hide
     * their row.
     */
    private static boolean isEmptyPrice(String price) {
        return TextUtils.isEmpty(price) || price.indexOf("-") == 0;
    }

    @Override
    public final void reload() {
        // Always passes true, while the automatic load from onStart passes false; the flag is
        // handed to TrainsQueryTask as it stands.
        loadDetails(true);
    }

    @Override
    public final void showState(boolean loading, boolean progress, String text) {
        // The pull-to-refresh spinner stops for any state without progress, whether it is a result
        // or an error.
        if (!progress && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        if (!loading) {
            listContainer.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
            // A refresh after a load puts the in-list pane, removed once stations arrived, back
            // under the segment header.
            if (loadingView != null && listView.getHeaderViewsCount() < 2) {
                listView.addHeaderView(loadingView, null, false);
            }

            // A running query shows only the spinner; a failed one shows the reload button and the
            // error text.
            if (progress) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);

                if (text == null) {
                    // Without a given text the segment screen uses its own "querying detailed
                    // timetable" message, and the plain screen uses the generic searching string.
                    loadingText.setText(loadingView == null ? getString(R.string.searching)
                            : "详细时刻表查询中...");
                } else {
                    loadingText.setText(text);
                }
            } else {
                loadingProgressBar.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);

                loadingText.setText(text);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before initViews and any load, because loadDetails gives this handler to the task
        // that reports results.
        handler = new MessageHandler(this);
        app = (Application) getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.search_view);

        Bundle bundle = getIntent().getExtras();

        // The extras are read without a null check, so this screen expects to be started with a
        // bundle.
        trainId = bundle.getString("id");
        date = bundle.getString("date");

        // A missing or empty date falls back to the application's default date, so later titles
        // and station links always have one.
        if (TextUtils.isEmpty(date)) {
            date = app.getDefaultDate();
        }

        if (!TextUtils.isEmpty(trainId)) {
            SearchHistory history = new SearchHistory();
            history.setId(trainId);
            // Type 1 files this history entry as a train-id search.
            history.setType(1);
            app.saveSearchHistory(history);
        } else {
            // A missing id is tracked with the bundle's text and the activity is finished.
            Map<String, String> props = new HashMap<String, String>();
            props.put("bundle", bundle.toString());
            app.getTracker().trackEvent(this, "train_details_no_id", props);
            finish();
        }

        // readExtras must run before initViews, since initViews decides on the header from the
        // stations and times it sets.
        readExtras(bundle);
        initViews();
    }

    public void onStart() {
        super.onStart();
        // A task that finished without being cancelled blocks a new load, so coming back to the
        // screen keeps the shown data; only the first start or a cancelled task triggers a fetch.
        if (!autoLoadDisabled && (loadTask == null || loadTask.isCancelled())) {
            loadDetails(false);
        }
    }

    /**
     * Without "trainsItem" every segment field stays null, which turns off the header, the
     * highlighted stations and the price table.
     */
    protected void readExtras(Bundle bundle) {

        if (bundle.containsKey("trainsItem")) {
            TrainsInfoItem item = (TrainsInfoItem) bundle.getSerializable("trainsItem");

            fromStation = item.getFrom();
            toStation = item.getTo();
            fromTime = item.getFromTime();
            toTime = item.getToTime();
            startTime = item.getStart();
            endTime = item.getEnd();
            duration = item.getDuration();

            trainsInfoItem = item;
        }
    }

    /**
     * Clears the shown rows, puts the screen into its loading state, and starts a fresh query for
     * trainId and date.
     */
    protected void loadDetails(boolean force) {
        adapter.clear();
        adapter.notifyDataSetChanged();

        showState(true, true, null);
        setTitle(String.format(getString(R.string.train_id_info), trainId));

        adapter.clear();
        trainDetails.setStations(new ArrayList<TrainStationDetails>());
        adapter.notifyDataSetChanged();

        // Any task not yet marked cancelled is cancelled first, so only the newest task stays
        // uncancelled, and onStart can tell whether a load is still pending.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel();
        }

        loadTask = new TrainsQueryTask(this, handler, trainId, null, null, date, force);

        executeTask(loadTask);
    }

    /**
     * Fields are copied into the existing trainDetails instead of replacing it, so the object read
     * by the menu and the runnables stays the same.
     */
    protected final void onDetailsLoaded(TrainDetails result) {
        if (result != null && result.isValid()) {
            trainDetails.setResultCode(result.getResultCode());
            trainDetails.setEnd(result.getEnd());
            trainDetails.setId(result.getId());
            trainDetails.setStart(result.getStart());
            trainDetails.setStations(result.getStations());

            // Both runnables touch views, so they are posted to the UI thread.
            runOnUiThread(updateRunnable);
        } else {
            // A null result keeps CODE_UNKNOWN; an invalid non-null result supplies its own code,
            // which errorRunnable maps to a message.
            trainDetails.setResultCode(TrainDetails.CODE_UNKNOWN);
            if (result != null) {
                trainDetails.setResultCode(result.getResultCode());
            }

            runOnUiThread(errorRunnable);
        }
    }

    private Runnable errorRunnable = new Runnable() {
        public void run() {
            int code = trainDetails.getResultCode();
            int msgId = 0;

            if (code == TrainDetails.CODE_ERROR_RETURN) {
                msgId = R.string.data_query_error_msg;
            } else if (code == TrainDetails.CODE_PARSE_ERROR) {
                msgId = R.string.data_parse_error_msg;
            } else if (code == TrainDetails.CODE_ERROR_INPUT) {
                msgId = R.string.error_input;
            } else {
                // Any code not matched above, including CODE_UNKNOWN, is shown as a server or
                // network error according to app.isServerError().
                msgId = app.isServerError() ? R.string.server_error_msg : R.string.network_error_msg;
            }

            // Stays in the loading state without progress, so the reload button is shown next to
            // the message.
            showState(true, false, getString(msgId));
        }
    };

    private Runnable updateRunnable = new Runnable() {
        public void run() {
            List<TrainStationDetails> stations = trainDetails.getStations();

            // Rows are rebuilt from the stations list each time, so a repeated load never
            // duplicates stations.
            adapter.clear();

            if (stations != null) {
                int size = stations.size();
                adapter.notifyDataSetChanged();
                for (int i = 0; i < size; i++) {
                    adapter.add(stations.get(i));
                }
            }

            if (loadingView != null) {
                // Once stations arrive the in-list loading header is removed; showState adds it
                // back on the next load.
                listView.removeHeaderView(loadingView);
            }

            adapter.notifyDataSetChanged();

            String id = trainDetails.getId();
            String start = trainDetails.getStart();
            String end = trainDetails.getEnd();

            showState(false, false, null);

            int code = trainDetails.getResultCode();
            // A result that passed isValid can still carry an error or no-train code, which
            // replaces the title with the matching message.
            if (code == TrainDetails.CODE_ERROR_INPUT) {
                titleText.setText(getString(R.string.error_input));
            } else if (code == TrainDetails.CODE_ERROR_RETURN) {
                titleText.setText(getString(R.string.data_query_error_msg));
            } else if (code == TrainDetails.CODE_NO_TRAIN) {
                titleText.setText(getString(R.string.train_id_no_result));
            } else {

                if (id != null) {
                    // Set only when a real id came back in the normal branch, so error codes leave
                    // hasData unchanged.
                    hasData = true;
                    String type = TrainTypeUtils.getTypeName(id);
                    String title = start != null && end != null ? date != null ? date + ", " + id + " (" + start + "-" + end + ") " + type : id + " (" + start + "-" + end + ") " + type : date != null ? date + ", " + id + " (" + type + ")" : id + " (" + type + ")";

                    titleText.setText(title);
                }
            }

            titleBar.setVisibility(View.VISIBLE);
        }
    };

    View headerView;
    Handler handler;
    /**
     * Public switch that stops onStart from fetching; explicit reloads still run.
     */
    public boolean autoLoadDisabled = false;
    /**
     * Stays null unless a segment header was built, and showState then uses the full-screen pane
     * and the generic loading text.
     */
    private View loadingView = null;
    boolean hasData = false;

    static final class MessageHandler extends ReferenceHandler {
        public MessageHandler(TrainDetailsView activity) {
            super(activity);
        }

        // what == -1 signals a failed load, what == 1 carries the loaded details
        @Override
        public void onMessage(Message msg, Object activity) {
            TrainDetailsView view = (TrainDetailsView) activity;

            switch (msg.what) {
                case -1:
                    // Sends a failure on to onDetailsLoaded as a null result, so it takes the
                    // error branch with CODE_UNKNOWN; any other what value is ignored.
                    view.onDetailsLoaded((TrainDetails) null);
                    break;
                case 1:
                    view.onDetailsLoaded((TrainDetails) msg.obj);
                    break;
            }
        }
    }
}
