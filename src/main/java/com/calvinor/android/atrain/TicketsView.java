/*
 * Shows ticket availability for one route, and optionally one train, on a chosen date. A
 * background TicketsSearchTask fetches the data, and the result is filtered and sorted into a list
 * adapter. onCreate restores the saved sort and filter settings and reads the route and date from
 * the launching intent. onStart resolves station codes and calls reload, which cancels any running
 * task and starts a new one whose messages reach ResultHandler. ResultHandler passes the result to
 * onTicketsLoaded, which copies it into ticketsInfo and runs successRunnable or errorRunnable on
 * the UI thread. applyFilter then builds filteredInfo, sorts it and refills the adapter, and
 * onStop writes the settings back.
 */
package com.calvinor.android.atrain;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.a.TicketsAdapter;
import com.calvinor.android.atrain.c.StationCodes;
import com.calvinor.android.atrain.e.SearchTask;
import com.calvinor.android.atrain.e.TicketsSearchTask;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TicketsInfo;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.model.TicketsSortComparator;
import com.calvinor.android.atrain.utils.PinnedHeaderListView;
import com.calvinor.android.atrain.utils.ResetFilterSpan;
import com.calvinor.android.atrain.utils.ShareUtils;
import com.calvinor.android.atrain.utils.TicketUtils;
import com.calvinor.android.atrain.utils.WeatherMapSpan;
import com.calvinor.android.atrain.utils.WeatherUtils;
import com.calvinor.android.common.PrefsUtils;
import com.calvinor.android.common.ViewHandler;
import com.calvinor.android.common.http.HttpResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity that holds the current route, date, filter and sort state. It implements the
 * TicketsActions callbacks (showFab, showFilterDialog, onRetry) on top of the SearchView panes.
 */
public class TicketsView extends SearchView implements TicketsActions {
    private TextView bottomTextView;
    /**
     * Seven train-type flags indexed by id prefix G, D, Z, T, C, K, then any other prefix. All
     * false means no train-type restriction. The length must stay 7 because saveFilterPrefs and
     * onCreate address indices 0 to 6.
     */
    private boolean[] seatFilters = new boolean[]{false, false, false, false, false, false, false};
    protected boolean filterAvailable;
    protected boolean filterSleeper;
    protected boolean filterFromStation;
    protected boolean filterToStation;
    /**
     * Index into the tickets_sort array, passed to TicketsSortComparator.setSortBy before each
     * sort. It is persisted as a string under "ticketsSort".
     */
    protected int sortOption = 0;
    protected String trainId;
    protected String fromStation;
    protected String toStation;
    /**
     * Always kept in yyyy-MM-dd form. Every parse here uses that pattern and quietly does nothing
     * when parsing fails.
     */
    protected String date;
    /**
     * Unfiltered result. initViews hands its first item list to the adapter. Later setItems calls
     * replace the list held here, while the adapter is refilled separately through clear and add.
     */
    protected TicketsInfo ticketsInfo;
    /**
     * Null after reload or an error. It is set by applyFilter, and sharing and resortItems prefer
     * it over ticketsInfo.
     */
    protected TicketsInfo filteredInfo;
    protected Handler handler;
    protected Comparator<TicketsInfoItem> sortComparator;
    protected SharedPreferences prefs;
    String fromCode;
    String toCode;
    protected SearchTask searchTask;
    FloatingActionButton fab;
    AlertDialog filterDialog;
    CheckBox[] filterCheckBoxes;
    AlertDialog sortDialog;
    /**
     * checkDataLoaded, refresh, reverse and changeTime all refuse to act while this is true.
     */
    boolean loading;
    TextView softSitView;
    TextView hardSitView;
    TextView secondClassSitView;
    TextView firstClassSitView;
    TextView hardSleepView;
    TextView softSleepView;
    TextView advView;
    TextView standView;
    /**
     * Both pending fields are cleared at each reload. errorRunnable checks pendingHttpResult to
     * choose between a parse-error message and the generic reload message.
     */
    protected Map<String, Object> pendingResult;
    HttpResult pendingHttpResult;
    /**
     * Used after the route is reversed. monthOfYear from DatePicker is zero-based, hence the +1,
     * and the pieces are joined with dashes so the later yyyy-MM-dd parses succeed. The chosen
     * date is stored both here and in app.currentDate before retitling and reloading.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            TicketsView.this.date = year + "-" + TicketUtils.pad2(monthOfYear + 1) + "-" + TicketUtils.pad2(dayOfMonth);
            TicketsView.this.app.currentDate = TicketsView.this.date;
            TicketsView.this.updateTitle();
            TicketsView.this.reload();
        }
    };
    /**
     * Same handling as dateSetListener, but opened by changeTime from the menu or the bottom date
     * text.
     */
    private DatePickerDialog.OnDateSetListener changeTimeListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            TicketsView.this.date = year + "-" + TicketUtils.pad2(monthOfYear + 1) + "-" + TicketUtils.pad2(dayOfMonth);
            TicketsView.this.app.currentDate = TicketsView.this.date;
            TicketsView.this.updateTitle();
            TicketsView.this.reload();
        }
    };
    boolean pendingRefresh = false;

    @Override
    public void onStop() {
        // Runs when the activity stops. When the matching preference is on (it defaults to true),
        // the sort option and filters are saved. The sort option is saved as a string because
        // onCreate reads it back with getString and parseInt.
        super.onStop();
        if (this.prefs.getBoolean("remSortOption", true)) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("ticketsSort", this.sortOption + "");
            PrefsUtils.applyEditor(editor);
        }

        if (this.prefs.getBoolean("remFilterOption", true)) {
            this.saveFilterPrefs();
        }
        app.saveState();
    }

    // Stored as 11 comma-separated booleans, read back in onCreate
    private void saveFilterPrefs() {
        // The order is the four flags followed by seatFilters 0 to 6. It must match the indices
        // onCreate reads, so fields cannot be reordered or added without changing both places.
        boolean[] filters = new boolean[]{this.filterAvailable, this.filterSleeper, this.filterFromStation,
                this.filterToStation, this.seatFilters[0], this.seatFilters[1], this.seatFilters[2],
                this.seatFilters[3], this.seatFilters[4], this.seatFilters[5], this.seatFilters[6]};

        String str = "";
        for (boolean filter : filters)
            str += filter + ",";
        // Drops the trailing comma. Eleven values give eleven fields joined by ten commas. The
        // array is never empty, so the substring is always in range.
        str = str.substring(0, str.length() - 1);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("ticketsFilter", str);
        PrefsUtils.applyEditor(editor);
    }

    @Override
    public final void showFab(boolean show) {
        if (show && fab != null) {
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(700L);
            animation.setFillAfter(true);
            fab.setAnimation(animation);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.tickets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds filteredInfo as a clone of ticketsInfo with a fresh list holding clones of the
     * matching items. It then sorts that list by sortOption, refills the adapter and refreshes the
     * summary. Any exception aborts the whole step silently and leaves the adapter as it was.
     */
    protected final void applyFilter() {
        try {
            this.filteredInfo = (TicketsInfo) this.ticketsInfo.clone();
            List<TicketsInfoItem> items = new ArrayList<>();
            this.filteredInfo.setItems(items);
            List tickets = this.ticketsInfo.getItems();

            int size = tickets.size();

            for (int i = 0; i < size; ++i) {
                TicketsInfoItem item = (TicketsInfoItem) tickets.get(i);
                if (this.matchesFilter(item)) {
                    items.add((TicketsInfoItem) item.clone());
                }
            }

            List lastTickets;
            if (this.filteredInfo != null) {
                lastTickets = this.filteredInfo.getItems();
            } else {
                lastTickets = this.ticketsInfo.getItems();
            }

            ((TicketsSortComparator) this.sortComparator).setSortBy(this.sortOption);

            try {
                // A failing comparator is swallowed on its own, so the filtered list is still
                // shown, just unsorted.
                Collections.sort(lastTickets, this.sortComparator);
            } catch (Throwable ignored) {
                ;
            }

            int count = lastTickets.size();

            // The adapter is cleared and refilled so it holds exactly the filtered, sorted items.
            this.adapter.clear();

            for (int i = 0; i < count; ++i) {
                this.adapter.add((TicketsInfoItem) lastTickets.get(i));
            }

            this.adapter.notifyDataSetChanged();
            this.updateSummaryText();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * An item passes only if it clears the train-type check, then the sleeper and availability
     * checks, then the optional exact from and to station matches.
     */
    private boolean matchesFilter(TicketsInfoItem item) {
        boolean flag = false;
        String id = item.getId();
        boolean[] filters = this.seatFilters;
        int length = filters.length;

        // flag becomes true as soon as any train type is ticked. For example, with only G ticked,
        // "G1" passes, "D5" fails because seatFilters[1] is false, and an id with none of the six
        // prefixes fails because seatFilters[6] is false.
        for (int i = 0; i < length; ++i) {
            boolean enabled = filters[i];
            if (enabled) {
                flag = true;
                break;
            }
        }

        // Once any train type is selected, only trains of a selected type pass
        if (!flag
                || ((!id.startsWith("G") || this.seatFilters[0])
                && (!id.startsWith("D") || this.seatFilters[1])
                && (!id.startsWith("Z") || this.seatFilters[2])
                && (!id.startsWith("T") || this.seatFilters[3])
                && (!id.startsWith("C") || this.seatFilters[4])
                && (!id.startsWith("K") || this.seatFilters[5])
                && (id.startsWith("G") || id.startsWith("T") || id.startsWith("D") || id.startsWith("C") || id.startsWith("Z") || id.startsWith("K") || this.seatFilters[6]))) {
            int totalSleep = item.getTotalSleepToCompare();
            int totalSit = item.getTotalSitToCompare();
            int stand = TicketUtils.countStand(item.getStand());
            // The sleeper filter needs a nonzero sleeper count. The availability filter needs
            // sleeper plus seat plus standing to be above zero, the same test updateSummaryText
            // uses to count available trains.
            if ((!this.filterSleeper || totalSleep != 0) && (!this.filterAvailable || totalSleep + totalSit + stand != 0)) {
                String station;
                // Station filters compare the item's own from and to names with the searched names
                // exactly. A null station name always fails.
                if (this.filterFromStation) {
                    station = item.getFrom();
                    if (station == null || !station.equals(this.fromStation)) {
                        return false;
                    }
                }

                if (this.filterToStation) {
                    station = item.getTo();
                    return station != null && station.equals(this.toStation);
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean checkDataLoaded() {
        // 0 is View.VISIBLE, so data counts as ready only once the content pane is showing and no
        // load is flagged. Otherwise a short toast is shown and false is returned.
        boolean isReady = this.contentPane.getVisibility() == 0;

        if (!isReady || this.loading) {
            Toast.makeText(this, this.getString(R.string.please_wait_data_loaded), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        switch (item.getItemId()) {
            case R.id.menu_change_time:
                this.changeTime();
                break;
            case R.id.menu_filter:
                if (this.checkDataLoaded()) {
                    this.showFilterDialog();
                }
                break;
            case R.id.menu_refresh:
                if (!this.loading) {
                    this.reload();
                }
                break;
            // Swaps the station names and codes together so the next search sends matching pairs.
            // It does not reload directly; the date picker's listener reloads. If the date cannot
            // be parsed, the route is swapped but no search starts.
            case R.id.menu_reverse:
                if (!this.loading) {
                    this.app.getAnalytics().logAction(this, "action_tickets_reverse");
                    String from = this.fromStation;
                    this.fromStation = this.toStation;
                    this.toStation = from;
                    String code = this.fromCode;
                    this.fromCode = this.toCode;
                    this.toCode = code;
                    this.updateTitle();

                    try {
                        this.showDatePicker(dateFormat.parse(this.date), this.dateSetListener);
                    } catch (Exception e) {
                        ;
                    }
                }
                return true;
            case R.id.menu_share:
                if (this.checkDataLoaded()) {
                    this.app.getAnalytics().logAction(this, "action_tickets_share");
                    // The subject is the route. With a train id, the id is appended, or used alone
                    // when there is no from station. The shared text comes from the filtered list
                    // when one exists.
                    String subject = this.fromStation + "-" + this.toStation;
                    if (!TextUtils.isEmpty(this.trainId)) {
                        if (TextUtils.isEmpty(this.fromStation)) {
                            subject = this.trainId + this.getString(R.string.train_id);
                        } else {
                            subject = subject + ", " + this.trainId + this.getString(R.string.train_id);
                        }
                    }

                    String title = String.format(this.getString(R.string.share_title), subject);
                    if (this.filteredInfo != null) {
                        ShareUtils.share(this, title, this.filteredInfo.getFormattedString());
                    } else if (this.ticketsInfo != null) {
                        ShareUtils.share(this, title, this.ticketsInfo.getFormattedString());
                    }
                }

                return true;
            case R.id.menu_sort:
                if (this.checkDataLoaded()) {
                    this.app.getAnalytics().logAction(this, "action_tickets_sort");
                    // The dialog is built once and reused for the life of the activity.
                    if (this.sortDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.menu_sort);
                        builder.setSingleChoiceItems(this.getResources().getStringArray(R.array.tickets_sort), this.sortOption, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Picking an option stores its index and re-sorts the current list
                                // without re-running the filter or the summary.
                                dialog.dismiss();
                                TicketsView.this.sortOption = which;
                                TicketsView.this.resortItems();
                            }
                        });
                        this.sortDialog = builder.create();
                    }

                    this.sortDialog.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Ignored while loading. The current date is parsed to preset the picker, and the picker's
     * listener does the reload.
     */
    private void changeTime() {
        if (!this.loading) {
            this.app.getAnalytics().logAction(this, "action_tickets_change_time");

            try {
                this.showDatePicker((new SimpleDateFormat("yyyy-MM-dd")).parse(this.date), this.changeTimeListener);
            } catch (Exception e) {
                ;
            }
        }

    }

    @Override
    public final void showFilterDialog() {
        if (this.filterDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
            LayoutInflater inflater = (LayoutInflater) this.getSystemService("layout_inflater");
            View view = inflater.inflate(R.layout.filter, null);
            builder.setView(view);
            CheckBox sf = (CheckBox) view.findViewById(R.id.filter_sf);
            CheckBox zd = (CheckBox) view.findViewById(R.id.filter_zd);
            sf.setText("有票");
            zd.setText("卧铺");
            CheckBox sf_p = (CheckBox) view.findViewById(R.id.filter_sf_p);
            CheckBox zd_p = (CheckBox) view.findViewById(R.id.filter_zd_p);
            CheckBox filter_g = (CheckBox) view.findViewById(R.id.filter_g);
            CheckBox filter_d = (CheckBox) view.findViewById(R.id.filter_d);
            CheckBox filter_z = (CheckBox) view.findViewById(R.id.filter_z);
            CheckBox filter_t = (CheckBox) view.findViewById(R.id.filter_t);
            CheckBox filter_c = (CheckBox) view.findViewById(R.id.filter_c);
            CheckBox filter_k = (CheckBox) view.findViewById(R.id.filter_k);
            CheckBox filter_o = (CheckBox) view.findViewById(R.id.filter_o);
            // Kept in the same order as the saved preference string: four flags, then the seven
            // train types.
            this.filterCheckBoxes = new CheckBox[]{sf, zd, sf_p, zd_p, filter_g, filter_d, filter_z,
                    filter_t, filter_c, filter_k, filter_o};

            builder.setPositiveButton(R.string.filter_do, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    TicketsView.this.filterAvailable = sf.isChecked();
                    TicketsView.this.filterSleeper = zd.isChecked();
                    TicketsView.this.filterFromStation = sf_p.isChecked();
                    TicketsView.this.filterToStation = zd_p.isChecked();
                    // A new array is assigned rather than updated in place. The order G, D, Z, T,
                    // C, K, other must match the prefixes tested in matchesFilter.
                    TicketsView.this.seatFilters = new boolean[]{filter_g.isChecked(), filter_d.isChecked(), filter_z.isChecked(), filter_t.isChecked(), filter_c.isChecked(), filter_k.isChecked(), filter_o.isChecked()};
                    TicketsView.this.applyFilter();
                }
            });

            builder.setNegativeButton(R.string.filter_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    TicketsView.this.filterToStation = false;
                    TicketsView.this.filterFromStation = false;
                    TicketsView.this.filterSleeper = false;
                    TicketsView.this.filterAvailable = false;
                    TicketsView.this.seatFilters = new boolean[]{false, false, false, false, false, false, false};
                    sf.setChecked(TicketsView.this.filterAvailable);
                    zd.setChecked(TicketsView.this.filterSleeper);
                    sf_p.setChecked(TicketsView.this.filterFromStation);
                    zd_p.setChecked(TicketsView.this.filterToStation);
                    filter_g.setChecked(TicketsView.this.seatFilters[0]);
                    filter_d.setChecked(TicketsView.this.seatFilters[1]);
                    filter_z.setChecked(TicketsView.this.seatFilters[2]);
                    filter_t.setChecked(TicketsView.this.seatFilters[3]);
                    filter_c.setChecked(TicketsView.this.seatFilters[4]);
                    filter_k.setChecked(TicketsView.this.seatFilters[5]);
                    filter_o.setChecked(TicketsView.this.seatFilters[6]);
                    TicketsView.this.applyFilter();
                }
            });
            sf.setChecked(this.filterAvailable);
            zd.setChecked(this.filterSleeper);
            sf_p.setChecked(this.filterFromStation);
            zd_p.setChecked(this.filterToStation);
            filter_g.setChecked(this.seatFilters[0]);
            filter_d.setChecked(this.seatFilters[1]);
            filter_z.setChecked(this.seatFilters[2]);
            filter_t.setChecked(this.seatFilters[3]);
            filter_c.setChecked(this.seatFilters[4]);
            filter_k.setChecked(this.seatFilters[5]);
            filter_o.setChecked(this.seatFilters[6]);
            this.filterDialog = builder.create();
        }

        this.filterDialog.show();
    }

    /**
     * Sorts the existing filtered list, or the full list when nothing is filtered, in place and
     * refills the adapter. It does not re-run matchesFilter or update the summary text.
     */
    protected final void resortItems() {
        List items;
        if (this.filteredInfo != null) {
            items = this.filteredInfo.getItems();
        } else {
            items = this.ticketsInfo.getItems();
        }

        ((TicketsSortComparator) this.sortComparator).setSortBy(this.sortOption);

        try {
            Collections.sort(items, this.sortComparator);
        } catch (Throwable ignored) {
            ;
        }

        int count = items.size();
        this.adapter.clear();

        for (int i = 0; i < count; ++i) {
            this.adapter.add((TicketsInfoItem) items.get(i));
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * The counts come from the full ticketsInfo, not the filtered list. For example, 10 trains
     * with 4 available use tickets_p_text with 10 and 4, 0 available uses tickets_p_text_3, and 10
     * of 10 uses tickets_p_text_2.
     */
    private void updateSummaryText() {
        List tickets = this.ticketsInfo.getItems();
        int trainNum = tickets.size();

        if (trainNum != 0 && this.ticketsInfo.getResultCode() != TicketsInfo.CODE_NO_TICKETS_INFO) {
            int availableTrainCount = 0;
            Iterator iterator = tickets.iterator();

            while (iterator.hasNext()) {
                TicketsInfoItem ticket = (TicketsInfoItem) iterator.next();
                int totalSleep = ticket.getTotalSleepToCompare();
                int totalSit = ticket.getTotalSitToCompare();
                int stand = TicketUtils.countStand(ticket.getStand());
                // A train counts as available when its sleeper, seat and standing totals add up to
                // more than zero.
                if (totalSleep + totalSit + stand > 0) {
                    ++availableTrainCount;
                }
            }

            String summaryText;
            if (availableTrainCount == 0) {
                summaryText = String.format(this.getString(R.string.tickets_p_text_3), new Object[]{Integer.valueOf(trainNum)});
            } else if (availableTrainCount == trainNum) {
                summaryText = String.format(this.getString(R.string.tickets_p_text_2), new Object[]{Integer.valueOf(trainNum)});
            } else {
                summaryText = String.format(this.getString(R.string.tickets_p_text), new Object[]{Integer.valueOf(trainNum), Integer.valueOf(availableTrainCount)});
            }

            int startWeather = 0;
            int endWeather = 0;
            int startFilter = 0;
            int endFilter = 0;
            // The weather link is added only when WeatherUtils returns info for the destination.
            // Its offsets are taken before appending, so the span covers exactly the added text.
            String[] weatherInfos = WeatherUtils.getWeatherInfo(this.toStation);
            if (weatherInfos != null) {
                String weatherMapText = "查看" + weatherInfos[0] + "天气, 地图";
                startWeather = summaryText.length();
                endWeather = summaryText.length() + weatherMapText.length();
                summaryText = summaryText + weatherMapText;
            }

            boolean anyFilterEnabled = this.filterAvailable
                    || this.filterSleeper
                    || this.filterFromStation
                    || this.filterToStation
                    || this.seatFilters[0]
                    || this.seatFilters[1]
                    || this.seatFilters[2]
                    || this.seatFilters[3]
                    || this.seatFilters[4]
                    || this.seatFilters[5]
                    || this.seatFilters[6];

            // The filter line appears only when some filter is on and a filtered result exists.
            // The reset link text is appended last so its span runs to the end.
            if (anyFilterEnabled && this.filteredInfo != null) {
                summaryText = summaryText + "\n" + String.format(this.getString(R.string.trains_view_result_text_filter), new Object[]{String.valueOf(this.filteredInfo.getItems().size())});
                startFilter = summaryText.length();
                endFilter = summaryText.length() + "重设筛选条件".length();
                summaryText = summaryText + "重设筛选条件";
            }

            // BufferType.SPANNABLE is what lets getText be cast to Spannable. Flag 33 is
            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
            this.resultTitleText.setText(summaryText, TextView.BufferType.SPANNABLE);
            Spannable text = (Spannable) this.resultTitleText.getText();
            if (endWeather > startWeather) {
                text.setSpan(new WeatherMapSpan(this, this.toStation), startWeather, endWeather, 33);
            }

            if (endFilter > startFilter) {
                text.setSpan(new ResetFilterSpan(this), startFilter, endFilter, 33);
            }

            // Without LinkMovementMethod, the weather and reset spans would not receive taps.
            this.resultTitleText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Shown when the list is empty or the result code says there is no tickets info.
            String noTicketsText = this.getString(R.string.no_tickets);
            this.resultTitleText.setText(noTicketsText);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new ResultHandler(this);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("remSortOption", true)) {
            this.sortOption = Integer.parseInt(this.prefs.getString("ticketsSort", "0"));
        }

        if (prefs.getBoolean("remFilterOption", true)) {
            String filters = this.prefs.getString("ticketsFilter", null);
            // A saved string is applied only if it contains "true" and splits into exactly 11
            // fields. Anything else leaves every filter false.
            if (!TextUtils.isEmpty(filters) && filters.contains("true")) {
                String[] f = filters.split(",");
                if (f.length == 11) {
                    this.filterAvailable = f[0].equals("true");
                    this.filterSleeper = f[1].equals("true");
                    this.filterFromStation = f[2].equals("true");
                    this.filterToStation = f[3].equals("true");
                    this.seatFilters[0] = f[4].equals("true");
                    this.seatFilters[1] = f[5].equals("true");
                    this.seatFilters[2] = f[6].equals("true");
                    this.seatFilters[3] = f[7].equals("true");
                    this.seatFilters[4] = f[8].equals("true");
                    this.seatFilters[5] = f[9].equals("true");
                    this.seatFilters[6] = f[10].equals("true");
                }
            }
        }

        this.sortComparator = new TicketsSortComparator(this.sortOption);
        Bundle bundle = this.getIntent().getExtras();
        this.fromStation = bundle.getString("from");
        this.toStation = bundle.getString("to");
        this.date = bundle.getString("date");
        this.trainId = bundle.getString("id");
        // A missing date falls back to the app's today value before any title or search uses it.
        if (TextUtils.isEmpty(this.date)) {
            this.date = this.app.getToday();
        }

        this.setContentView(R.layout.tickets_view);
        this.initViews();
        // History is saved only when both stations are present, with type 4.
        if (!TextUtils.isEmpty(this.fromStation) && !TextUtils.isEmpty(this.toStation)) {
            SearchHistory searchHistory = new SearchHistory();
            searchHistory.setFrom(this.fromStation);
            searchHistory.setTo(this.toStation);
            searchHistory.setType(4);
            this.app.saveSearchHistory(searchHistory);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        StationCodes stationCodes = StationCodes.getInstance(this);
        if (!TextUtils.isEmpty(this.fromStation)) {
            this.fromCode = stationCodes.getCode(this.fromStation);
        }

        if (!TextUtils.isEmpty(this.toStation)) {
            this.toCode = stationCodes.getCode(this.toStation);
        }
        if (this.searchTask == null || this.searchTask.isCancelled()) {
            this.reload();
        }

    }

    @Override
    public final void initViews() {
        super.initViews();
        this.resultTitleText.setLineSpacing(5.0F, 1.0F);
        this.listView.setItemsCanFocus(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TicketsAdapter adapter = (TicketsAdapter) TicketsView.this.adapter;
                int pos = position;
                // Tapping the selected row clears the selection (-1), and tapping another row
                // selects it.
                if (adapter.selectedPosition != pos) {
                    adapter.selectedPosition = pos;
                } else {
                    adapter.selectedPosition = -1;
                }

                adapter.notifyDataSetChanged();
            }
        });
        // Gives the adapter an empty list before the first search, and passes the current date to
        // the adapter.
        this.ticketsInfo = new TicketsInfo();
        this.ticketsInfo.setItems(new ArrayList());
        this.adapter = new TicketsAdapter(this, this.ticketsInfo.getItems());
        ((TicketsAdapter) this.adapter).date = this.date;
        this.listView.setAdapter(this.adapter);
        ((PinnedHeaderListView) this.listView).setPinnedHeaderView(this.getLayoutInflater().inflate(R.layout.list_section, this.listView, false));
        // Turns off saved-state restore for the list, so its contents always come from the current
        // search.
        this.listView.setSaveEnabled(false);
        this.listView.setOnScrollListener((TicketsAdapter) this.adapter);
        this.listView.setLayoutAnimation(this.createSlideFadeAnimation());
        this.hardSitView = (TextView) this.findViewById(R.id.hardsit);
        this.softSitView = (TextView) this.findViewById(R.id.softsit);
        this.firstClassSitView = (TextView) this.findViewById(R.id.firstclasssit);
        this.secondClassSitView = (TextView) this.findViewById(R.id.secondclasssit);
        this.hardSleepView = (TextView) this.findViewById(R.id.hardsleep);
        this.softSleepView = (TextView) this.findViewById(R.id.softsleep);
        this.advView = (TextView) this.findViewById(R.id.adv);
        this.standView = (TextView) this.findViewById(R.id.stand);
        this.bottomTextView = (TextView) this.findViewById(R.id.bottomText);
        // The previous and next buttons are optional in the layout. Each shifts the date by one
        // day using Calendar field 5 (DAY_OF_MONTH), so month and year rollover is handled, for
        // example from the last day of a month to the first of the next.
        Button prevBtn = (Button) this.findViewById(R.id.btnPrev);
        Button nextBtn = (Button) this.findViewById(R.id.btnNext);

        if (prevBtn != null) {
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date current = format.parse(TicketsView.this.date);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(current);
                        calendar.add(5, -1);
                        TicketsView.this.date = format.format(calendar.getTime());
                        TicketsView.this.app.currentDate = TicketsView.this.date;
                        TicketsView.this.updateTitle();
                        TicketsView.this.reload();
                    } catch (Exception e) {
                        ;
                    }
                }
            });
        }

        if (nextBtn != null) {
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date current = format.parse(TicketsView.this.date);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(current);
                        calendar.add(5, 1);
                        TicketsView.this.date = format.format(calendar.getTime());
                        TicketsView.this.app.currentDate = TicketsView.this.date;
                        TicketsView.this.updateTitle();
                        TicketsView.this.reload();
                    } catch (Exception e) {
                        ;
                    }
                }
            });
        }

        if (this.bottomTextView != null) {
            this.bottomTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    TicketsView.this.changeTime();
                }
            });
        }

        // The fab is assumed to be in the layout and opens the same filter dialog as the menu once
        // data is loaded.
        this.fab = (FloatingActionButton) this.findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (TicketsView.this.checkDataLoaded()) {
                    TicketsView.this.showFilterDialog();
                }

            }
        });
    }

    @Override
    public final void onRetry() {
        this.reload();
    }

    /**
     * The title shows the route and only the day of month from the parsed date, while the bottom
     * text shows the full date. A parse failure leaves both unchanged.
     */
    private void updateTitle() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = format.parse(this.date);
            this.setTitle(this.fromStation + "-" + this.toStation + ", " + parsedDate.getDate() + "日" + this.getString(R.string.tickets_info));
            if (this.bottomTextView != null) {
                this.bottomTextView.setText(this.date);
            }
        } catch (Exception ex) {
            //ignored
        }
    }

    /**
     * Clears the old results and shows the loading pane and progress. It sets a title that depends
     * on whether a train id and from station exist, and cancels any running task. A new search
     * starts only when both station codes resolved.
     */
    public final void reload() {
        this.filteredInfo = null;
        this.adapter.clear();
        ((TicketsAdapter) this.adapter).date = this.date;
        this.ticketsInfo.setItems(new ArrayList<TicketsInfoItem>());
        this.adapter.notifyDataSetChanged();
        this.setPaneState(true, true, null);

        try {
            this.showProgress(true);
        } catch (Exception e) {
            ;
        }

        if (TextUtils.isEmpty(this.trainId)) {
            this.updateTitle();
        } else if (TextUtils.isEmpty(this.fromStation)) {
            this.setTitle(this.trainId + this.getString(R.string.train_id) + this.getString(R.string.tickets_info));
        } else {
            this.setTitle(this.fromStation + "-" + this.toStation + "(" + this.trainId + this.getString(R.string.train_id) + ") " + this.getString(R.string.tickets_info));
        }

        // The old task is cancelled first so its late results cannot overwrite the new search.
        if (this.searchTask != null && !this.searchTask.isCancelled()) {
            this.searchTask.cancelTask();
        }

        this.pendingResult = null;
        this.pendingHttpResult = null;
        if (this.fromCode != null && this.toCode != null) {
            this.searchTask = new TicketsSearchTask(this, this.handler);
            this.loadingText.setText(R.string.searching);
            ((TicketsSearchTask) this.searchTask).trainId = this.trainId;
            ((TicketsSearchTask) this.searchTask).date = this.date;
            ((TicketsSearchTask) this.searchTask).fromStation = this.fromStation;
            ((TicketsSearchTask) this.searchTask).fromCode = this.fromCode;
            ((TicketsSearchTask) this.searchTask).toStation = this.toStation;
            ((TicketsSearchTask) this.searchTask).toCode = this.toCode;
            this.startSearch(this.searchTask);
        } else {
            // Without codes, no search is possible. The loading pane is hidden (8 is View.GONE),
            // the content pane is shown (0 is View.VISIBLE) and a short toast explains the route
            // is unsupported.
            this.loading = true;

            try {
                this.showProgress(false);
            } catch (Exception e) {
                ;
            }

            this.loadingPane.setVisibility(View.GONE);
            this.contentPane.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.tickets_station_not_support, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * On a valid result, the header fields are copied onto the existing ticketsInfo instead of
     * replacing it, and the items are sorted and then copied into a new list. On failure, the code
     * is CODE_UNKNOWN unless a result object carries its own code. UI work always goes through
     * runOnUiThread.
     */
    private void onTicketsLoaded(TicketsInfo ticketsInfo) {
        if (ticketsInfo != null && ticketsInfo.isValid()) {
            this.ticketsInfo.setResultCode(ticketsInfo.getResultCode());
            this.ticketsInfo.setFrom(ticketsInfo.getFrom());
            this.ticketsInfo.setTo(ticketsInfo.getTo());
            this.ticketsInfo.setTrainID(ticketsInfo.getTrainID());
            this.ticketsInfo.setDate(ticketsInfo.getDate());
            List items = ticketsInfo.getItems();

            if (items != null) {
                try {
                    Collections.sort(items, this.sortComparator);
                } catch (Throwable ignored) {
                    ;
                }
                List copy = new ArrayList<>();
                for (TicketsInfoItem item : (List<TicketsInfoItem>) items) {
                    copy.add(item);
                }
                items = copy;
            }
            this.ticketsInfo.setItems((List) items);
            this.runOnUiThread(this.successRunnable);
        } else {
            this.ticketsInfo.setResultCode(TicketsInfo.CODE_UNKNOWN);
            if (ticketsInfo != null) {
                this.ticketsInfo.setResultCode(ticketsInfo.getResultCode());
            }

            this.runOnUiThread(this.errorRunnable);
        }

    }

    /**
     * Receives messages from the search task. ViewHandler passes in the view object, which is cast
     * to TicketsView here.
     */
    static final class ResultHandler extends ViewHandler {

        public ResultHandler(TicketsView view) {
            super(view);
        }

        @Override
        public final void handleMessage(Message msg, Object view) {
            TicketsView activity = (TicketsView) view;
            switch (msg.what) {
                // A result map carries "httpResult" and "ticketsInfo". Only a successful HTTP
                // result passes the ticketsInfo on, and any other outcome is reported as null.
                case 1:
                    Map result = (Map) msg.obj;
                    HttpResult httpResult = (HttpResult) result.get("httpResult");
                    activity.pendingHttpResult = null;

                    if (httpResult.isSuccess()) {
                        activity.pendingHttpResult = httpResult;
                        activity.onTicketsLoaded((TicketsInfo) result.get("ticketsInfo"));
                    } else {
                        activity.onTicketsLoaded(null);
                    }
                    break;
                // -1 signals task failure and goes down the same error path as a failed HTTP
                // result.
                case -1:
                    activity.onTicketsLoaded(null);
                    break;
                // search task is retrying automatically
                case 11748:
                    activity.loadingText.setText(R.string.retry_auto);
                    break;
            }
        }
    }

    /**
     * Chooses the error text from the result code. Integer.MIN_VALUE marks "no specific message",
     * which falls back to the generic reload text. The network check runs only when no known code
     * matched.
     */
    private Runnable errorRunnable = new Runnable() {
        @Override
        public final void run() {
            int errorCode = R.string.data_parse_error_msg;
            TicketsView.this.filteredInfo = null;
            TicketsView.this.resultPane.setOnClickListener(null);

            try {
                TicketsView.this.showProgress(false);
            } catch (Exception e) {
                ;
            }

            if (TicketsView.this.ticketsInfo != null) {
                int resultCode = TicketsView.this.ticketsInfo.getResultCode();
                if (resultCode == TicketsInfo.CODE_CAPTCHA_INPUT_ERROR) {
                    errorCode = R.string.data_captcha_input_error_msg;
                } else if (resultCode == TicketsInfo.CODE_CAPTCHA_EXPIRE_ERROR) {
                    errorCode = R.string.data_captcha_expire_error_msg;
                } else if (resultCode == TicketsInfo.CODE_PARSE_ERROR) {
                    errorCode = R.string.data_parse_error_msg;
                } else if (resultCode == TicketsInfo.CODE_ERROR_INPUT) {
                    errorCode = R.string.error_input;
                } else if (!TicketsView.this.app.isNetworkAvailable()) {
                    errorCode = R.string.network_error_msg;
                } else {
                    errorCode = Integer.MIN_VALUE;
                }

                // An unmatched code with a pending HTTP result still shows the parse-error text.
                if (errorCode == Integer.MIN_VALUE && TicketsView.this.pendingHttpResult != null) {
                    errorCode = R.string.data_parse_error_msg;
                }
            } else {
                errorCode = Integer.MIN_VALUE;
            }

            if (errorCode != Integer.MIN_VALUE) {
                TicketsView.this.setPaneState(true, false, TicketsView.this.getString(errorCode));
            } else {
                TicketsView.this.setPaneState(true, false, TicketsView.this.getString(R.string.error_reload));
            }

            // The list is emptied so no rows from an earlier search remain under the error
            // message.
            try {
                TicketsView.this.adapter.clear();
                TicketsView.this.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                ;
            }

        }
    };
    /**
     * Shows the result pane. For the error-input code it shows that message without filtering;
     * otherwise applyFilter fills the list and the summary.
     */
    private Runnable successRunnable = new Runnable() {
        @Override
        public final void run() {
            TicketsView.this.setPaneState(false, false, null);
            TicketsView.this.resultPane.setVisibility(View.VISIBLE);
            TicketsView.this.resultPane.setOnClickListener(null);

            try {
                TicketsView.this.showProgress(false);
            } catch (Exception e) {
                ;
            }

            if (TicketsView.this.ticketsInfo.getResultCode() == TicketsInfo.CODE_ERROR_INPUT) {
                TicketsView.this.filteredInfo = null;
                TicketsView.this.resultTitleText.setText(TicketsView.this.getString(R.string.error_input));
            } else {
                TicketsView.this.applyFilter();
            }

            try {
                TicketsView.this.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                ;
            }

        }
    };

    /**
     * Reads the key from the comparator, which matches sortOption after any sort because every
     * sort path calls setSortBy first.
     */
    public final int getCurrentSortBy() {
        return ((TicketsSortComparator) this.sortComparator).getSortBy();
    }
}
