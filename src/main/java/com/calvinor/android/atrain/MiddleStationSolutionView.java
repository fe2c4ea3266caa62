/*
 * Searches trains for a journey split at a middle station and shows the two legs as two tabs.
 * onCreate reads from, to, middle and date from the intent, creates the two TrainsInfo holders and
 * builds the pager around them; onStart then launches a StationSearchTask that reports to
 * MessageHandler. A result of two valid legs is copied into the existing holders, sorted with the
 * shared TrainsComparator, and the pages are refreshed, while a -1 message or an invalid result
 * runs errorRunnable. Refresh and retry restart the search with force, and the sort order is kept
 * in shared preferences when "remSortOption" is on.
 */
package com.calvinor.android.atrain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.calvinor.android.atrain.adapter.pager.MiddleStationPagerAdapter;
import com.calvinor.android.atrain.adapter.TrainsActions;
import com.calvinor.android.atrain.task.StationSearchTask;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.model.TrainsComparator;
import com.calvinor.android.common.PrefsUtils;
import com.calvinor.android.common.ViewHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiddleStationSolutionView extends SearchView implements TrainsActions {
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.middlesolution, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Gate for share and sort: it returns false and shows a short toast until a result has been
     * loaded.
     */
    private boolean isDataLoaded() {
        if (loaded) {
            return true;
        } else {
            android.widget.Toast.makeText(this, getString(R.string.please_wait_data_loaded), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean rel = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // Refresh cancels any running search and forces a new one.
                startSearch(true);
                break;
            }
            case R.id.menu_share:
                if (isDataLoaded()) {
                    app.getAnalytics().logEvent(this, "action_middle_solution_share");

                    if (!loaded || firstLeg == null || secondLeg == null) {
                        break;
                    }

                    StringBuffer buffer = new StringBuffer();
                    // The shared text is the first leg's formatted string, a newline, the second
                    // leg's string and a final newline; the title fills share_title with
                    // "from-middle-to".
                    buffer.append(firstLeg.getFormattedString()).append("\n").append(secondLeg.getFormattedString()).append("\n");

                    com.calvinor.android.atrain.utils.ShareUtils.share(this, String.format(getString(R.string.share_title), fromStation + "-" + middleStation + "-" + toStation), buffer.toString());
                }
                break;
            case R.id.menu_sort: {
                if (isDataLoaded()) {
                    app.getAnalytics().logEvent(this, "action_middle_solution_sort");

                    // The dialog is built once and reused for later sort requests.
                    if (sortDialog == null) {
                        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.menu_sort);

                        {
                            android.content.DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();

                                    // The picked row index becomes the new sort option; it reaches
                                    // the sorter only when both legs are loaded, otherwise only
                                    // sortOption changes and is saved on stop.
                                    sortOption = which;

                                    if (!loaded || firstLeg == null || secondLeg == null) {
                                    } else {
                                        sorter.setSortBy(sortOption);
                                        // Each leg is sorted in its own try, so a failing
                                        // comparison on one leg does not stop the other leg or the
                                        // page refresh.
                                        try {
                                            Collections.sort(firstLeg.getItems(), sorter);
                                        } catch (Throwable e) {
                                        }

                                        try {
                                            Collections.sort(secondLeg.getItems(), sorter);
                                        } catch (Throwable e) {
                                        }

                                        pagerAdapter.refreshPages();

                                        Toast.makeText(MiddleStationSolutionView.this, getString(R.string.sort_done), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            // The choices come from R.array.trains_sort with the current option
                            // checked, so sort option numbers are row indexes in that array.
                            builder.setSingleChoiceItems(getResources().getStringArray(R.array.trains_sort), sortOption, l);
                        }

                        sortDialog = builder.create();
                    }

                    sortDialog.show();
                }

                break;
            }
            default:
                rel = super.onOptionsItemSelected(item);
                break;
        }

        return rel;
    }

    public void onStart() {
        super.onStart();

        // A search starts only when no task exists or the last one was cancelled, and it is not
        // forced; a completed task stays in searchTask, so returning to the screen does not search
        // again.
        if (this.searchTask == null || this.searchTask.isCancelled()) {
            startSearch(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The option is stored as a decimal string, for example 2 as "2", which onCreate reads
        // back with Integer.parseInt.
        if (prefs.getBoolean("remSortOption", true)) {
            android.content.SharedPreferences.Editor editor = prefs.edit();

            editor.putString("trainsSort", "" + sortOption);

            PrefsUtils.apply(editor);
        }
    }

    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both holders must exist before isJellyBeanOrLater builds the pager adapter with them;
        // later searches clear and refill them in place.
        this.firstLeg = new TrainsInfo();
        this.firstLeg.setItems(new ArrayList<>());

        this.secondLeg = new TrainsInfo();
        this.secondLeg.setItems(new ArrayList<>());

        this.messageHandler = new MessageHandler(this);

        this.prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // When remembering is off, sortOption keeps its default of 0.
        if (prefs.getBoolean("remSortOption", true)) {
            this.sortOption = Integer.parseInt(this.prefs.getString("trainsSort", "0"));
        }

        this.sorter = new TrainsComparator(this.sortOption);

        setContentView(R.layout.middle_station_solution_view);

        Bundle extras = getIntent().getExtras();
        this.fromStation = extras.getString("from");
        this.toStation = extras.getString("to");
        this.date = extras.getString("date");
        this.middleStation = extras.getString("middle");

        // Called last because the tab titles need the station names read just above.
        this.isJellyBeanOrLater();
    }

    @Override
    public final void isJellyBeanOrLater() {
        super.isJellyBeanOrLater();

        pager = (ViewPager) findViewById(R.id.pager);

        // Create an adapter that knows which fragment should be shown on each
        // page
        {
            // Tab titles are "from-middle" and "middle-to": a trip from A to C via B gives "A-B"
            // and "B-C".
            List<String> titles = new ArrayList<String>();
            titles.add(fromStation + "-" + middleStation);
            titles.add(middleStation + "-" + toStation);
            pagerAdapter = new MiddleStationPagerAdapter(getSupportFragmentManager(), this, titles, firstLeg, secondLeg);
            pagerAdapter.date = date;
        }

        // Set the adapter onto the view pager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public final void onRetry() {
        startSearch(true);
    }

    private void startSearch(boolean force) {
        // Clearing the holders in place empties both pages while the new search runs; setPaneState
        // gets (true, true, null) here, (true, false, message) on error and (false, false, null)
        // on success.
        this.firstLeg.setResultCode(0);
        this.firstLeg.getItems().clear();

        this.secondLeg.setResultCode(0);
        this.secondLeg.getItems().clear();

        this.setPaneState(true, true, null);

        this.setTitle(fromStation + "-" + middleStation + "-" + toStation);

        try {
            setLoadingIndicator(true);
        } catch (Exception e) {

        }

        // An earlier search that has not been cancelled is told to stop before it is replaced.
        if (this.searchTask != null && !searchTask.isCancelled()) {
            this.searchTask.cancelSearch();
        }

        // force is passed straight through: true from refresh and retry, false from onStart.
        this.searchTask = new StationSearchTask(this, this.messageHandler, this.fromStation, this.toStation, this.middleStation, this.date, force);
        runTask(this.searchTask);
    }

    @Override
    public final String getDate() {
        return this.date;
    }

    @Override
    public final int getSortOption() {
        // Returns the sorter's order, which can differ from sortOption when a choice was made
        // while the legs were not loaded.
        return this.sorter.getSortBy();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the activity reaches
     * handleMessage as target.
     */
    static final class MessageHandler extends ViewHandler {
        public MessageHandler(MiddleStationSolutionView view) {
            super(view);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(android.os.Message msg, Object target) {
            final MiddleStationSolutionView view = (MiddleStationSolutionView) target;

            switch (msg.what) {
                case 1: {
                    final List<TrainsInfo> rel = (List<TrainsInfo>) msg.obj;

                    // The result is applied on the UI thread because it changes the holders the
                    // pages display as well as the views.
                    view.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a list of exactly two TrainsInfo objects, both valid, counts as
                            // a result; anything else shows the error pane.
                            boolean isRelValid = (rel != null && rel.size() == 2 && rel.get(0).isValid() && rel.get(1).isValid());

                            if (!isRelValid) {
                                view.runOnUiThread(view.errorRunnable);
                            } else {
                                // copy firstLeg
                                TrainsInfo firstLeg = rel.get(0);

                                // Fields are copied into the existing holders rather than
                                // replacing them, because the pager adapter was constructed with
                                // these same objects.
                                view.firstLeg.setFrom(firstLeg.getFrom());
                                view.firstLeg.setTo(firstLeg.getTo());

                                view.firstLeg.getItems().clear();
                                view.firstLeg.getItems().addAll(firstLeg.getItems());

                                view.firstLeg.setResultCode(firstLeg.getResultCode());

                                // copy secondLeg
                                TrainsInfo secondLeg = rel.get(1);

                                view.secondLeg.setFrom(secondLeg.getFrom());
                                view.secondLeg.setTo(secondLeg.getTo());

                                view.secondLeg.getItems().clear();
                                view.secondLeg.getItems().addAll(secondLeg.getItems());

                                view.secondLeg.setResultCode(secondLeg.getResultCode());

                                // success
                                try {
                                    view.setLoadingIndicator(false);
                                } catch (Exception e) {

                                }

                                view.setPaneState(false, false, null);

                                try {
                                    Collections.sort(view.firstLeg.getItems(), view.sorter);
                                } catch (Throwable ex) {
                                }

                                try {
                                    Collections.sort(view.secondLeg.getItems(), view.sorter);
                                } catch (Throwable e) {
                                }

                                // Pages refresh only after both legs are sorted, and loaded is set
                                // last, so share and sort wait for the finished data.
                                view.pagerAdapter.refreshPages();

                                view.loaded = true;
                            }
                        }
                    });
                }
                break;
                // The task reports failure as what -1; any other message code is ignored.
                case -1: {
                    view.runOnUiThread(view.errorRunnable);
                }
                break;
            }
        }
    }

    /**
     * Shared by the -1 message and an invalid result; it clears loaded so share and sort are
     * refused until the next success.
     */
    Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            loaded = false;

            try {
                setLoadingIndicator(false);
            } catch (Exception e) {

            }
            // With a network present the failure is shown as a server error, otherwise as a
            // network error.
            final int errorMessageId = app.isNetworkAvailable() ? R.string.server_error_msg : R.string.network_error_msg;

            setPaneState(true, false, getString(errorMessageId));
        }
    };

    ViewPager pager;
    MiddleStationPagerAdapter pagerAdapter;

    String fromStation;
    String toStation;
    String middleStation;
    String date;

    android.content.SharedPreferences prefs;

    TrainsComparator sorter;
    /**
     * Index of the chosen sort row; it is 0 unless a saved value is restored.
     */
    int sortOption = 0;

    Handler messageHandler;
    boolean pending = false;

    StationSearchTask searchTask;

    boolean loaded;

    /**
     * Cached after its first use by the sort menu item.
     */
    android.support.v7.app.AlertDialog sortDialog;

    public TrainsInfo firstLeg = null;
    public TrainsInfo secondLeg = null;

    boolean firstLoad = true;
}
