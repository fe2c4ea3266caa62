package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.calvinor.android.atrain.R;

/**
 * Base of the lists of trains and of tickets between two stations: the list and loading panes of
 * AbsQueryActivity, and a filter by train type, seats left and stations. The filter dialog's
 * options 1-6 are the train types G, D, Z, T, C and other, 7-15 the seat classes (commercial,
 * special, first, second, soft sleeper, hard sleeper, soft seat, hard seat, standing) and 16-19
 * the station options. The "reset filter" link of the summary opens the dialog.
 */
public abstract class AbsTrainTicketsFilterActivity extends AbsQueryActivity implements Refreshable {

    protected SharedPreferences prefs;
    protected boolean showHomeAsUp;

    boolean[] trainTypeFilters = new boolean[6];
    boolean[] seatTypeFilters = new boolean[9];
    boolean onlyOriginating;
    boolean onlyTerminating;
    boolean exactFrom;
    boolean exactTo;

    AlertDialog filterDialog;
    CheckBox filterTypeG, filterTypeD, filterTypeZ, filterTypeT, filterTypeC, filterTypeOther,
            filterCommercial, filterSpecial, filterFirst, filterSecond, filterSoftSleep, filterHardSleep,
            filterSoftSit, filterHardSit, filterStand, filterOriginating, filterTerminating, filterExactFrom,
            filterExactTo;

    /**
     * Filters and sorts the loaded items again and shows them.
     */
    public abstract void refreshResults();

    /**
     * Whether the items have seat counts to filter by.
     */
    protected boolean hasSeatFilters() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Stations count as the same when their first two characters are, e.g. 北京 and 北京南; null
     * or shorter names never do.
     */
    final boolean isSameStation(String a, String b) {
        if (a == null || b == null || a.length() < 2 || b.length() < 2) {
            return false;
        }
        return a.substring(0, 2).equals(b.substring(0, 2));
    }

    final boolean isFilterActive() {
        for (boolean flag : filterFlags()) {
            if (flag) {
                return true;
            }
        }
        return false;
    }

    private boolean[] filterFlags() {
        boolean[] flags = new boolean[19];
        System.arraycopy(trainTypeFilters, 0, flags, 0, 6);
        System.arraycopy(seatTypeFilters, 0, flags, 6, 9);
        flags[15] = onlyOriginating;
        flags[16] = onlyTerminating;
        flags[17] = exactFrom;
        flags[18] = exactTo;
        return flags;
    }

    private CheckBox[] filterOptions() {
        return new CheckBox[] { filterTypeG, filterTypeD, filterTypeZ, filterTypeT, filterTypeC,
                filterTypeOther, filterCommercial, filterSpecial, filterFirst, filterSecond, filterSoftSleep,
                filterHardSleep, filterSoftSit, filterHardSit, filterStand, filterOriginating, filterTerminating,
                filterExactFrom, filterExactTo };
    }

    /**
     * Takes the dialog's options as the filter and shows the items again.
     */
    final void applyFilter() {
        CheckBox[] options = filterOptions();
        for (int i = 0; i < 6; i++) {
            trainTypeFilters[i] = options[i].isChecked();
        }
        for (int i = 0; i < 9; i++) {
            seatTypeFilters[i] = options[6 + i].isChecked();
        }
        onlyOriginating = options[15].isChecked();
        onlyTerminating = options[16].isChecked();
        exactFrom = options[17].isChecked();
        exactTo = options[18].isChecked();
        refreshResults();
    }

    final void showFilterDialog() {
        if (filterDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.filter, null);
            filterTypeG = (CheckBox) view.findViewById(R.id.filter_g);
            filterTypeD = (CheckBox) view.findViewById(R.id.filter_d);
            filterTypeZ = (CheckBox) view.findViewById(R.id.filter_z);
            filterTypeT = (CheckBox) view.findViewById(R.id.filter_t);
            filterTypeC = (CheckBox) view.findViewById(R.id.filter_c);
            filterTypeOther = (CheckBox) view.findViewById(R.id.filter_o);
            filterCommercial = (CheckBox) view.findViewById(R.id.filter_commercial);
            filterSpecial = (CheckBox) view.findViewById(R.id.filter_special);
            filterFirst = (CheckBox) view.findViewById(R.id.filter_first);
            filterSecond = (CheckBox) view.findViewById(R.id.filter_second);
            filterSoftSleep = (CheckBox) view.findViewById(R.id.filter_soft_sleep);
            filterHardSleep = (CheckBox) view.findViewById(R.id.filter_hard_sleep);
            filterSoftSit = (CheckBox) view.findViewById(R.id.filter_soft_sit);
            filterHardSit = (CheckBox) view.findViewById(R.id.filter_hard_sit);
            filterStand = (CheckBox) view.findViewById(R.id.filter_stand);
            filterOriginating = (CheckBox) view.findViewById(R.id.filter_sf);
            filterTerminating = (CheckBox) view.findViewById(R.id.filter_zd);
            filterExactFrom = (CheckBox) view.findViewById(R.id.filter_sf_p);
            filterExactTo = (CheckBox) view.findViewById(R.id.filter_zd_p);
            view.findViewById(R.id.filter_seats).setVisibility(hasSeatFilters() ? View.VISIBLE : View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setPositiveButton(R.string.filter_do, new FilterDialogApplyListener(this));
            builder.setNegativeButton(R.string.filter_cancel, new FilterDialogDismissListener(this));
            builder.setNeutralButton(R.string.filter_clear, null);
            filterDialog = builder.create();
            filterDialog.setOnShowListener(new FilterDialogShowListener(this));
        }
        CheckBox[] options = filterOptions();
        boolean[] flags = filterFlags();
        for (int i = 0; i < options.length; i++) {
            options[i].setChecked(flags[i]);
        }
        filterDialog.show();
    }

    @Override
    public void refresh() {
        showFilterDialog();
    }
}
