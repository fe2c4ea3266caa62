/*
 * Shows ticket availability for a from/to station pair, optionally narrowed to one train id, on a
 * travel date. onCreate reads the intent extras and onStart resolves station codes before calling
 * loadTickets, which clears the list and queues a TicketsQueryTask named by queryKey.
 * onQueryResult receives that task's events, copies a valid result into ticketsInfo and calls
 * showResult, which runs refreshResults to filter, sort and refill the adapter and then rebuild
 * the summary text. The menu actions, the day buttons and the date picker all lead back to
 * loadTickets, so station or date fields must be updated before it is called.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.Spanned;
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

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.TicketsAdapter;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TicketsInfo;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.model.TicketsInfoItemComparator;
import com.calvinor.android.atrain.query.TicketsQueryTask;
import com.calvinor.android.atrain.utils.ActivityLinkSpan;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.atrain.utils.StationLinkSpan;
import com.calvinor.android.atrain.utils.WeatherHelper;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.common.async.RunnerJob;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter state read here (trainTypeFilters, seatTypeFilters, onlyOriginating, onlyTerminating,
 * exactFrom, exactTo) and the shared views (listView, resultText, contentView, loadingView,
 * resultHeader) are inherited, not declared in this class.
 */
public class TicketsActivity extends AbsTrainTicketsFilterActivity {

    /**
     * Shows travelDate as its text and opens the date picker; the layout may lack it, so every use
     * is null-checked.
     */
    private Button bottomButton;

    /**
     * Set true when the named query reports it has started and false when it reports it has ended.
     */
    private boolean loading;

    /**
     * Built in onCreate as "tickets_" + from + "_" + to; for stations "A" and "B" it is
     * "tickets_A_B". It is given to each query task as its name, and onQueryResult ignores events
     * whose name differs.
     */
    private String queryKey;

    protected String fromStation;

    protected String toStation;

    /**
     * Kept as a "yyyy-MM-dd" string; every method that needs a Date parses it again and silently
     * stops if parsing fails.
     */
    protected String travelDate;

    protected String trainId;

    /**
     * Created once in initViews and then reused: query results overwrite its fields and item list
     * instead of replacing the object.
     */
    protected TicketsInfo ticketsInfo;
    /**
     * 过滤后对原始数据的复制
     */
    protected TicketsInfo filteredTicketsInfo;
    /**
     * Index into R.array.tickets_sort, used as the checked choice in the sort dialog and as the
     * comparator's sort key; onCreate may overwrite it from the "ticketsSort" preference, whose
     * default "3" matches this value.
     */
    protected int sortOption = 3;

    /**
     * Created in onCreate and always cast to TicketsInfoItemComparator so its sort key can be
     * changed before each sort.
     */
    protected Comparator<TicketsInfoItem> sortComparator;

    FloatingActionButton floatingButton;

    TextView hardSitView, softSitView, firstClassSitView, secondClassSitView, hardSleepView,
            softSleepView, advView, standView;

    /**
     * Set true by loadTickets when either station code is null; nothing in this class sets it back
     * to false, and while it is true the sort, filter, share, reverse, refresh and change-date
     * actions do nothing.
     */
    boolean stationUnsupported;
    protected Map<String, Object> extraParams;
    @Override
    public final void showFab(final boolean animated) {
        // Only when an animation is requested and the button exists: a 700 ms fade from fully
        // transparent to opaque, with fillAfter keeping the final opaque state once it ends.
        // Otherwise the call does nothing.
        if (animated && floatingButton != null) {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(700);
            anim.setFillAfter(true);
            floatingButton.setAnimation(anim);
        }
    }

    @Override
    protected boolean hasSeatFilters() {
        // Tells the superclass that seat-type filters apply to this screen, so matchesFilter's
        // seatTypeFilters checks come into play.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The tickets menu is inflated before calling super so the superclass sees these items in
        // the menu.
        inflater.inflate(R.menu.tickets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void refreshResults() {
        try {
            // The clone gets a fresh item list so the filtered copy never adds to the list
            // ticketsInfo holds; each item that passes is cloned again before it is added.
            filteredTicketsInfo = (TicketsInfo) ticketsInfo.clone();
            List<TicketsInfoItem> filteredItems = new ArrayList<>();
            filteredTicketsInfo.setItems(filteredItems);
            List<TicketsInfoItem> items = ticketsInfo.getItems();
            final int len = items.size();
            for (int i = 0; i < len; i++) {
                TicketsInfoItem item = items.get(i);
                boolean filtered = matchesFilter(item);

                if (filtered) {
                    filteredItems.add((TicketsInfoItem) item.clone());
                }
            }
            // Sorting works on the filtered copy, so the adapter shows only rows that pass the
            // current filters, in the current sort order.
            List<? extends TicketsInfoItem> toSort;
            if (filteredTicketsInfo != null) {
                toSort = filteredTicketsInfo.getItems();
            } else {
                toSort = ticketsInfo.getItems();
            }
            ((TicketsInfoItemComparator) sortComparator).setSortBy(sortOption);
            try {
                Collections.sort(toSort, sortComparator);
            } catch (Throwable t) {
            }
            int llen = toSort.size();
            // The adapter is cleared and refilled row by row, then notified once so the list
            // redraws only a single time.
            adapter.clear();
            for (int i = 0; i < llen; i++) {
                adapter.add(toSort.get(i));
            }
            adapter.notifyDataSetChanged();

            // The summary is rebuilt last because it reads filteredTicketsInfo, which this method
            // has just replaced.
            updateSummaryText();
        } catch (Exception e) {
        }
    }
    /**
     * Returns true only if the item passes every active check in turn: train type, seat
     * availability, originating/terminating station, then exact from and to station. filtered
     * stays false, so each early return means the item is rejected.
     */
    private boolean matchesFilter(TicketsInfoItem item) {
        boolean filtered = false;
        String itemId = item.getId();
        boolean anyTrainTypeAvailable = false;
        // If no train-type flag is set, every train passes this step. Otherwise the id's first
        // letter selects a flag: G, D, Z, T and C use indexes 0 to 4 and any other prefix uses
        // index 5. With only flag 0 set, "G1" passes and "D12" is rejected.
        for (boolean flag : trainTypeFilters) {
            if (flag) {
                anyTrainTypeAvailable = true;
                break;
            }
        }
        if (!anyTrainTypeAvailable) {
            // No train type option is selected, so that means show all trains
        } else if ((itemId.startsWith("G") && !trainTypeFilters[0])
                || (itemId.startsWith("D") && !trainTypeFilters[1])
                || (itemId.startsWith("Z") && !trainTypeFilters[2])
                || (itemId.startsWith("T") && !trainTypeFilters[3])
                || (itemId.startsWith("C") && !trainTypeFilters[4])
                || (!itemId.startsWith("G") && !itemId.startsWith("T") && !itemId.startsWith("D")
                        && !itemId.startsWith("C") && !itemId.startsWith("Z") && !trainTypeFilters[5])) {
            return filtered;
        }
        anyTrainTypeAvailable = false;
        // The variable is reused for seat flags. When at least one is set, the item must show a
        // count above zero in at least one selected class. Indexes 0 to 8 check commercial,
        // special, first class, second class, soft sleep, hard sleep, soft sit, hard sit and
        // stand, and checking stops at the first class found available.
        for (boolean flag : seatTypeFilters) {
            if (flag) {
                anyTrainTypeAvailable = true;
                break;
            }
        }
        if (anyTrainTypeAvailable) {
            boolean anySeatTypeAvailable = false;
            if (seatTypeFilters[0]) {
                // parseCountOrZero turns a count string into a number, so non-numeric entries
                // never count as seats here. Example: flags 3 and 5 set, second class "0" and hard
                // sleep "12" make the item pass at index 5.
                if (SafeStrings.parseCountOrZero(item.getCommercialSit()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[1]) {
                if (SafeStrings.parseCountOrZero(item.getSpecialSit()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[2]) {
                if (SafeStrings.parseCountOrZero(item.getFirstClassSit()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[3]) {
                if (SafeStrings.parseCountOrZero(item.getSecondClassSit()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[4]) {
                if (SafeStrings.parseCountOrZero(item.getSoftSleep()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[5]) {
                if (SafeStrings.parseCountOrZero(item.getHardSleep()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[6]) {
                if (SafeStrings.parseCountOrZero(item.getSoftSit()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[7]) {
                if (SafeStrings.parseCountOrZero(item.getHardSit()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable && seatTypeFilters[8]) {
                if (SafeStrings.parseCountOrZero(item.getStand()) > 0) {
                    anySeatTypeAvailable = true;
                }
            }
            if (!anySeatTypeAvailable) {
                return filtered;
            }
        }

        // isSameStation, from the superclass, compares the train's first station with the boarding
        // station and its last station with the alighting station.
        if ((onlyOriginating && !isSameStation(item.getStart(), item.getFrom()))
                || (onlyTerminating && !isSameStation(item.getEnd(), item.getTo()))) {
            return filtered;
        }
        // Exact matching uses plain string equality against the searched station names; a null
        // station on the item is rejected.
        if (exactFrom) {
            String station = item.getFrom();
            if (station == null || !station.equals(fromStation)) {
                return filtered;
            }
        }
        if (exactTo) {
            String station = item.getTo();
            if (station == null || !station.equals(toStation)) {
                return filtered;
            }
        }
        return true;
    }

    final boolean isDataReady() {
        // Data counts as ready only when the content view is visible and both stations are
        // supported; otherwise a short toast is shown and false is returned. Sort, filter and
        // share all check this first.
        boolean alert = contentView.getVisibility() == View.VISIBLE;
        if (!alert || stationUnsupported) {
            Toast.makeText(TicketsActivity.this, getString(R.string.please_wait_data_loaded), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Used only by the reverse action to reopen the date picker at the current travel date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        switch (item.getItemId()) {
            case R.id.menu_sort:
                if (!isDataReady()) {
                    break;
                }
                app.getTracker().trackEvent(this, "action_tickets_sort");
                // The dialog is built on the first sort tap and reused on later taps.
                if (sortDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_sort);
                    builder.setSingleChoiceItems(getResources().getStringArray(R.array.tickets_sort),
                            sortOption, (dialog, which) -> {
                                dialog.dismiss();

                                sortOption = which;

                                List<? extends TicketsInfoItem> toSort;
                                if (filteredTicketsInfo != null) {
                                    toSort = filteredTicketsInfo.getItems();
                                } else {
                                    toSort = ticketsInfo.getItems();
                                }
                                ((TicketsInfoItemComparator) sortComparator)
                                    .setSortBy(sortOption);
                                try {
                                    Collections.sort(toSort, sortComparator);
                                } catch (Throwable t) {
                                }
                                int len = toSort.size();
                                adapter.clear();
                                for (int i = 0; i < len; i++) {
                                    adapter.add(toSort.get(i));
                                }
                                adapter.notifyDataSetChanged();
                            });
                    sortDialog = builder.create();
                }

                sortDialog.show();
                break;

            case R.id.menu_filter:
                if (!isDataReady()) {
                    break;
                }
                showFilterDialog();
                break;

            case R.id.menu_reverse:
                if (stationUnsupported) {
                    break;
                }
                app.getTracker().trackEvent(this, "action_tickets_reverse");
                // Station names and codes are swapped together so the next query uses matching
                // pairs.
                String temp = fromStation;
                fromStation = toStation;
                toStation = temp;

                temp = fromStationCode;
                fromStationCode = toStationCode;
                toStationCode = temp;
                updateTitle();
                try {
                    // No query runs here: the swapped stations are loaded only when a date is
                    // picked and dateSelectedListener calls loadTickets. If travelDate cannot be
                    // parsed, the picker is not shown and the stations stay swapped without a
                    // reload.
                    showDatePicker(dateFormat.parse(travelDate), dateSelectedListener);
                } catch (Exception e) {
                }
                break;

            case R.id.menu_share:
                if (!isDataReady()) {
                    break;
                }
                app.getTracker().trackEvent(this, "action_tickets_share");
                // For "A" to "B" with train "G1", the share subject becomes "A-B, G1" followed by
                // the train_id string; with no from station it is only the train id and that
                // string.
                temp = fromStation + "-" + toStation;
                if (!TextUtils.isEmpty(trainId)) {
                    if (TextUtils.isEmpty(fromStation)) {
                        temp = trainId + getString(R.string.train_id);
                    } else {
                        temp = temp + ", " + trainId + getString(R.string.train_id);
                    }
                }
                String title = String.format(getString(R.string.share_title), temp);

                // The filtered rows are shared when a filtered copy exists, so what is shared
                // matches the list the user sees.
                if (filteredTicketsInfo != null) {
                    ShareUtils.share(TicketsActivity.this, title, filteredTicketsInfo.getFormattedString());
                } else if (ticketsInfo != null) {
                    ShareUtils.share(TicketsActivity.this, title, ticketsInfo.getFormattedString());
                }
                break;
            case R.id.menu_refresh:
                if (!stationUnsupported) {
                    // Passes forced=true through to TicketsQueryTask, the same as onRetry, while
                    // date and day changes pass false.
                    loadTickets(true);
                }
                break;
            default:
                // Ids not handled here go to the superclass; handled ids, including those stopped
                // by a guard, return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds resultText from the unfiltered rows and, when filters are active, adds the filtered
     * count and a reset link.
     */
    private void updateSummaryText() {
        List<TicketsInfoItem> items = ticketsInfo.getItems();
        final int size = items.size();
        // An empty list and the no-tickets result code both show the same no_tickets text, with no
        // counts, links or spans.
        if (size == 0
                || ticketsInfo.getResultCode() == TicketsInfo.CODE_NO_TICKETS_INFO) {
            String text = getString(R.string.no_tickets);
            resultText.setText(text);
            return;
        }
        // hasTicket counts trains whose sleep, sit and stand totals add up to more than zero.
        // allStand stays true only if no train has any sleep or sit count. With 10 trains of which
        // 4 have tickets, the partial template is filled with "10" and "4".
        boolean allStand = true;
        int hasTicket = 0;
        for (TicketsInfoItem item : items) {
            int remain = item.getTotalSleepToCompare() + item.getTotalSitToCompare()
                    + SafeStrings.parseCountOrZero(item.getStand());
            if (remain > 0) {
                hasTicket += 1;
            }
            if (item.getTotalSleepToCompare() > 0 || item.getTotalSitToCompare() > 0) {
                allStand = false;
            }
        }
        String text = null;
        if (hasTicket == 0) {
            text = String.format(getString(R.string.tickets_p_text_3),
                    String.valueOf(size));
        } else if (hasTicket == size) {
            text = String.format(allStand ? getString(R.string.tickets_p_text_2_all_stand)
                    : getString(R.string.tickets_p_text_2),
                    String.valueOf(size));
        } else {
            text = String.format(
                    allStand ? getString(R.string.tickets_p_text_all_stand) : getString(R.string.tickets_p_text),
                    String.valueOf(size),
                    String.valueOf(hasTicket));
        }
        int spanStart = 0;
        int spanEnd = 0;
        // When the destination resolves to a city, link text built from the city name is appended,
        // and its start and end offsets are recorded before appending so the span covers exactly
        // that text.
        String[] cityAndCode = WeatherHelper.resolveCity(toStation);
        if (cityAndCode != null) {
            String weatherText = "查看" + cityAndCode[0] + "天气";
            weatherText += ", " + "地图";
            spanStart = text.length();
            spanEnd = text.length() + weatherText.length();
            text += weatherText;
        }

        boolean hasResetLink = false;
        int resetTextStart = 0;
        int resetTextEnd = 0;
        // The reset-link offsets are taken after the filtered-count line is appended, so they
        // point at the reset text alone.
        if (isFilterActive() && filteredTicketsInfo != null) {
            int filteredSize = filteredTicketsInfo.getItems().size();
            String filteredText = String.format(getString(R.string.trains_view_result_text_filter),
                    String.valueOf(filteredSize));
            text += "\n" + filteredText;

            resetTextStart = text.length();
            String resetText = "重设筛选条件";
            resetTextEnd = text.length() + resetText.length();
            text += resetText;
            hasResetLink = true;
        }
        // BufferType.SPANNABLE is what allows getText() to be cast to Spannable.
        // LinkMovementMethod lets the clickable spans respond to taps.
        resultText.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) resultText.getText();
        if (spanEnd > spanStart) {
            spannable.setSpan(new StationLinkSpan(TicketsActivity.this, toStation), spanStart,
                    spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasResetLink && resetTextEnd > resetTextStart) {
            spannable.setSpan(new ActivityLinkSpan(TicketsActivity.this), resetTextStart, resetTextEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        resultText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the superclass sees it while setting up the screen; prefs
        // is used only after super returns.
        showHomeAsUp = true;
        super.onCreate(savedInstanceState);
        if (prefs.getBoolean("remSortOption", true)) {
            // The saved sort index is read as a string and parsed, matching onStop, which writes
            // it with String.valueOf.
            sortOption = Integer.parseInt(prefs.getString("ticketsSort", "3"));
        }
        sortComparator = new TicketsInfoItemComparator(sortOption);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        fromStation = b.getString("from");
        toStation = b.getString("to");
        travelDate = b.getString("date");
        trainId = b.getString("id");
        // Without a date extra, the date held by the application object is used.
        if (TextUtils.isEmpty(travelDate)) {
            travelDate = app.getQueryDate();
        }
        // The layout must be set before initViews, which looks up views by id.
        setContentView(R.layout.tickets_view);
        initViews();
        // A search history entry of type 4 is recorded only when both stations are present.
        if (!TextUtils.isEmpty(fromStation) && !TextUtils.isEmpty(toStation)) {
            SearchHistory history = new SearchHistory();
            history.setFrom(fromStation);
            history.setTo(toStation);
            history.setType(4);
            app.addSearchHistory(history);
        }
        queryKey = "tickets_" + fromStation + "_" + toStation;
    }

    @Override
    public void onStart() {
        // Station codes are resolved again on every start and a non-forced load follows, so the
        // list reloads each time the activity comes back to the foreground.
        super.onStart();

        AppHelper helper = AppHelper.getInstance(TicketsActivity.this);
        if (!TextUtils.isEmpty(fromStation)) {
            fromStationCode = helper.getStationCode(fromStation);
        }
        if (!TextUtils.isEmpty(toStation)) {
            toStationCode = helper.getStationCode(toStation);
        }

        loadTickets(false);
    }

    @Override
    public final void initViews() {
        // The adapter is built over ticketsInfo's initial empty list; later loads replace that
        // list, and rows reach the adapter only through clear/add calls. The adapter also serves
        // as the scroll listener that drives the pinned section header keyed by travelDate.
        super.initViews();
        resultText.setLineSpacing(5f, 1f);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(new TicketsItemClickListener(TicketsActivity.this));

        ticketsInfo = new TicketsInfo();
        ticketsInfo.setItems(new ArrayList<>());
        adapter = new TicketsAdapter(TicketsActivity.this, ticketsInfo.getItems());
        ((TicketsAdapter) adapter).sectionKey = travelDate;
        listView.setAdapter(adapter);
        View headerView = getLayoutInflater().inflate(R.layout.list_section, listView, false);
        ((PinnedHeaderListView) listView).setPinnedHeaderView(headerView);
        // The list does not save or restore its own state; its contents always come from a new
        // load.
        listView.setSaveEnabled(false);
        listView.setOnScrollListener(((TicketsAdapter) adapter));
        listView.setLayoutAnimation(createListAnimation());

        hardSitView = (TextView) findViewById(R.id.hardsit);
        softSitView = (TextView) findViewById(R.id.softsit);
        firstClassSitView = (TextView) findViewById(R.id.firstclasssit);
        secondClassSitView = (TextView) findViewById(R.id.secondclasssit);
        hardSleepView = (TextView) findViewById(R.id.hardsleep);
        softSleepView = (TextView) findViewById(R.id.softsleep);
        advView = (TextView) findViewById(R.id.adv);
        standView = (TextView) findViewById(R.id.stand);

        bottomButton = (Button) findViewById(R.id.bottomText);

        Button prev = (Button) findViewById(R.id.btnPrev);
        Button next = (Button) findViewById(R.id.btnNext);

        if (prev != null) {
            prev.setOnClickListener(new TicketsPreviousDayClickListener(this));
        }

        if (next != null) {
            next.setOnClickListener(new TicketsNextDayClickListener(this));
        }

        if (bottomButton != null) {
            bottomButton.setOnClickListener(new TicketsChangeDateClickListener(this));
        }

        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        // Unlike the other buttons, the floating button is used without a null check, so the
        // layout must contain R.id.fab.
        floatingButton.setOnClickListener(new TicketsCheckClickListener(this));

    }

    /**
     * pos indexes the adapter's filtered and sorted rows. Ids ending in "null" are skipped.
     */
    final void showTrainDetails(int pos) {
        if (ticketsInfo != null && ticketsInfo.getItems() != null) {
            // The row is read from the adapter, not from ticketsInfo, because adapter positions
            // follow the filtered and sorted order.
            TicketsInfoItem item = (TicketsInfoItem) adapter.getItem(pos);

            String id = item.getId();
            if (!TextUtils.isEmpty(id) && !id.endsWith("null")) {
                Intent intent = new Intent(TicketsActivity.this, TrainDetailsForTicketsActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("ticketsItem", item);
                b.putString("date", travelDate);
                // The detail screen receives the id in upper case, the row itself and the current
                // travel date.
                b.putString("id", id.toUpperCase());
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    final void previousDay() {
        // Moves the search back one day by way of shiftDate.
        shiftDate(-1);
    }

    final void nextDay() {
        // Moves the search forward one day by way of shiftDate.
        shiftDate(1);
    }

    final void changeDate() {
        // Opens the picker at the current travel date; if travelDate does not parse, nothing
        // happens.
        if (stationUnsupported) {
            return;
        }
        app.getTracker().trackEvent(this, "action_tickets_change_time");
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            showDatePicker(dateFormat.parse(travelDate), dateSelectedListener);
        } catch (Exception e) {}
    }

    private void shiftDate(int offset) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dateFormat.parse(travelDate);
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);
            // Calendar.add carries across months and years, so the last day of a month plus one
            // becomes the first day of the next month.
            calender.add(Calendar.DAY_OF_MONTH, offset);
            date = calender.getTime();

            // travelDate and the application date are updated before loading. A date moved into
            // the past is still stored, and loadTickets then refuses it with a toast.
            travelDate = dateFormat.format(date);
            app.setQueryDate(date);
            updateTitle();
            loadTickets(false);
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        // The sort index is saved only when remembering is enabled; apply() writes it in the
        // background.
        if (prefs.getBoolean("remSortOption", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ticketsSort", String.valueOf(sortOption));
            editor.apply();
        }

        app.saveSearchHistories();
    }

    @Override
    public final void onRetry() {
        // A retry always forces a fresh query.
        loadTickets(true);
    }

    private void updateTitle() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dateFormat.parse(travelDate);
            // For stations "A" and "B" and a date on the 5th, the title is "A-B, 5日" followed by
            // the tickets_info string; the bottom button shows the full date string.
            String title = fromStation + "-" + toStation + ", " + date.getDate()
                    + "日" + getString(R.string.tickets_info);
            setTitle(title);
            if (bottomButton != null) {
                bottomButton.setText(travelDate);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onQueryResult(final AsyncCallEvent event) {

        // Only events whose name equals queryKey are handled, so events from other jobs are
        // ignored.
        if (event.name == null || !event.name.equals(queryKey)) {
            return;
        }

        Object result = event.result;
        if (event.isStarted()) {
            loading = true;
        }
        if (event.isEnded()) {
            loading = false;

            TicketsInfo result2 = (TicketsInfo) result;
            // A valid result's header fields are copied into the existing ticketsInfo so code
            // holding that object sees the new data.
            if (result2 != null
                    && result2.isValid()) {
                ticketsInfo.setResultCode(result2.getResultCode());
                ticketsInfo.setFrom(result2.getFrom());
                ticketsInfo.setTo(result2.getTo());
                ticketsInfo.setTrainID(result2.getTrainID());
                ticketsInfo.setDate(result2.getDate());

                List<TicketsInfoItem> items = result2.getItems();
                if (items != null) {
                    try {
                        // Items are sorted with the current comparator and then copied into a new
                        // list, so ticketsInfo keeps a list of its own rather than the result's
                        // list.
                        Collections.sort(items, sortComparator);
                    } catch (Throwable t) {
                    }
                    List<TicketsInfoItem> sorted = new ArrayList<>();
                    for (TicketsInfoItem item : items) {
                        sorted.add(item);
                    }
                    items = sorted;
                }

                ticketsInfo.setItems(items);

                showResult();
            } else {
                // The result's own code replaces CODE_UNKNOWN when a result object exists; the
                // stale filtered copy is dropped so share falls back to ticketsInfo.
                ticketsInfo.setResultCode(TicketsInfo.CODE_UNKNOWN);
                if (result2 != null) {
                    ticketsInfo.setResultCode(result2.getResultCode());
                }
                filteredTicketsInfo = null;
                resultHeader.setOnClickListener(null);
                try {
                    setRefreshing(false);
                } catch (Exception e) {
                }
                int errMsgRes = Integer.MIN_VALUE;
                if (ticketsInfo != null) {
                    int errCode = ticketsInfo.getResultCode();
                    // Captcha, parse and input errors each map to their own message. Any other
                    // code shows the network message only when there is no connection, and
                    // otherwise falls back to the parse-error message.
                    if (errCode == TicketsInfo.CODE_CAPTCHA_INPUT_ERROR) {
                        errMsgRes = R.string.data_captcha_input_error_msg;
                    } else if (errCode == TicketsInfo.CODE_CAPTCHA_EXPIRE_ERROR) {
                        errMsgRes = R.string.data_captcha_expire_error_msg;
                    } else if (errCode == TicketsInfo.CODE_PARSE_ERROR) {
                        errMsgRes = R.string.data_parse_error_msg;
                    } else if (errCode == TicketsInfo.CODE_ERROR_INPUT) {
                        errMsgRes = R.string.error_input;
                    } else {
                        if (!app.isNetworkConnected()) {
                            errMsgRes = R.string.network_error_msg;
                        }
                    }

                    if (errMsgRes == Integer.MIN_VALUE) {
                        errMsgRes = R.string.data_parse_error_msg;
                    }
                }

                if (errMsgRes != Integer.MIN_VALUE) {
                    showStatus(true, false, getString(errMsgRes));
                } else {
                    showStatus(true, false, getString(R.string.error_reload_tickets));
                }
                try {
                    // The list is emptied so rows from an earlier query are not shown under the
                    // error status.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }


        }
    }

    private void showResult() {
        // Hides the status view, shows the result header and stops the refresh indicator before
        // filling the list.
        showStatus(false, false, null);
        resultHeader.setVisibility(View.VISIBLE);
        resultHeader.setOnClickListener(null);
        try {
            setRefreshing(false);
        } catch (Exception e) {
        }
        // An input-error code shows only the error text and skips filtering and summary building.
        if (ticketsInfo.getResultCode() == TicketsInfo.CODE_ERROR_INPUT) {
            filteredTicketsInfo = null;
            resultText.setText(getString(R.string.error_input));
        } else {
            refreshResults();
        }
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * After storing the picked date, travelDate is read back from the application object, so its
     * format comes from getQueryDate.
     */
    private DateCallback dateSelectedListener = new DateCallback() {

        @Override
        public final void onDateSelected(Date date) {
            app.setQueryDate(date);
            travelDate = app.getQueryDate();
            updateTitle();
            loadTickets(false);
        }
    };

    AlertDialog sortDialog;
    /**
     * Filled from AppHelper in onStart and swapped by the reverse action; a null code makes
     * loadTickets mark the station unsupported.
     */
    String fromStationCode;
    String toStationCode;

    public final void loadTickets(final boolean forced) {
        // Every load first empties the filtered copy, the adapter and ticketsInfo's items, so
        // updateSummaryText below shows the no-tickets text while the query runs.
        filteredTicketsInfo = null;
        adapter.clear();
        ((TicketsAdapter) adapter).sectionKey = travelDate;
        ticketsInfo.setItems(new ArrayList<>());
        adapter.notifyDataSetChanged();
        showStatus(true, true, null);
        try {
            setRefreshing(true);
        } catch (Exception e) {
        }
        // Without a train id the date title from updateTitle is used; with one, the title names
        // the train, and the stations too when a from station is set.
        if (TextUtils.isEmpty(trainId)) {
            updateTitle();
        } else {
            if (TextUtils.isEmpty(fromStation)) {
                setTitle(trainId + getString(R.string.train_id)
                        + getString(R.string.tickets_info));
            } else {
                setTitle(fromStation + "-" + toStation + "(" + trainId
                        + getString(R.string.train_id) + ")"
                        + " " + getString(R.string.tickets_info));
            }
        }
        extraParams = null;
        updateSummaryText();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date toQuery = dateFormat.parse(travelDate);
            // Today is formatted and parsed back to drop the time of day, so a travel date of
            // today passes and only earlier dates are refused with a toast. An unparsable
            // travelDate skips this check.
            String today = dateFormat2.format(new Date());
            if (toQuery.compareTo(dateFormat2.parse(today)) < 0) {
                try {
                    setRefreshing(false);
                } catch (Exception e) {
                }
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                Toast.makeText(TicketsActivity.this, R.string.tickets_date_not_support,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (ParseException e1) {
        }
        // A query is queued only when both station codes are known. Its name is set to queryKey so
        // onQueryResult accepts its events, and the search is then sent to the tracker with route
        // and date parameters.
        if (fromStationCode != null && toStationCode != null) {
            RunnerJob task = new TicketsQueryTask(
                    this, trainId, fromStation, fromStationCode, toStation, toStationCode,
                    travelDate, forced);
            task.name = queryKey;
            addJob(task);

            Map<String, String> params = new HashMap<>();
            params.put("from", fromStation);
            params.put("to", toStation);
            params.put("date", travelDate);
            params.put("desc", fromStation + "_" + toStation);
            params.put("descWithDate", fromStation + "_" + toStation + "@" + travelDate);
            app.getTracker().trackEventWithParams(this, "query_tickets", params);
        } else {
            stationUnsupported = true;
            try {
                setRefreshing(false);
            } catch (Exception e) {
            }
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            Toast.makeText(TicketsActivity.this, R.string.tickets_station_not_support,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public final int getSortBy2() {
        // Reads the comparator's current key, which refreshResults and the sort dialog set from
        // sortOption before each sort.
        return ((TicketsInfoItemComparator) sortComparator).getSortBy();
    }
}
