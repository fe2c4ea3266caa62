/*
 * Runs a station-to-station search form in which the from, to and optional transfer-station fields
 * autocomplete from one shared station adapter, and a date field opens the host activity's date
 * picker. Submitting checks the input and starts one of three result activities, chosen by whether
 * the transfer panel is visible and whether it holds a station. The visibility of middleView is
 * the only record of transfer mode: the submit, toggle and state-saving code all read it. The from
 * and to stations are kept in default SharedPreferences across stops, and the transfer panel's
 * visibility and text are kept in the instance state.
 */
package com.calvinor.android.atrain.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.activity.MiddleStationSolutionActivity;
import com.calvinor.android.atrain.activity.MiddleStationsActivity;
import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.atrain.adapter.StationAutoCompleteAdapter;
import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.common.CancellableFragment;
import com.calvinor.android.common.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormFromToFragment extends CancellableFragment {
    
    /**
     * Built once in onStart and attached to all three station fields; a null value means the
     * fields have no suggestions yet.
     */
    StationAutoCompleteAdapter stationAdapter;
    
    View middleView;
    View middleCloseView;
    Button submitButton;
    AutoCompleteTextView fromText;
    AutoCompleteTextView toText;
    EditText dateText;
    /**
     * Host activity, cast in onCreateView; each listener returns early while it is null.
     */
    BaseActivity activity;
    
    private AutoCompleteTextView middleText;
    private TextView middleLabel;
    private SharedPreferences prefs;
    
    /**
     * When run, lets both station fields offer suggestions after a single typed character.
     */
    Runnable thresholdRunnable = new Runnable() {
        @Override
        public final void run() {
            fromText.setThreshold(1);
            toText.setThreshold(1);
        }
    };
    Handler handler = new Handler();
    /**
     * Stores the picked date in Application, then reads it back with getQueryDate, so the field
     * shows the Application's formatting; that same shared date also fills the field in
     * onCreateView.
     */
    private BaseActivity.DateCallback dateCallback = new BaseActivity.DateCallback() {
        @Override
        public final void onDateSelected(Date date) {
            if (activity != null) {
                Application app = (Application) activity.getApplication();
                app.setQueryDate(date);
                dateText.setText(app.getQueryDate());
            }
        }
    };
    
    private OnClickListener dateClick = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (activity != null) {
                Date dt;
                // Parses the current text as yyyy-MM-dd so the picker opens on the date already
                // shown; text that does not parse opens the picker on the current date instead.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    dt = df.parse(dateText.getText().toString());
                } catch (ParseException e) {
                    dt = new Date();
                }
                activity.showDatePicker(dt, dateCallback);
            }
        }
    };
    private OnClickListener submitClick = new OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (activity == null) {
                return;
            }
            
            boolean canSubmit = true;
            String fromValue = fromText.getText().toString();
            String toValue = toText.getText().toString();
            String dateValue = dateText.getText().toString();
            
            // Any blank field blocks submission. Submission is blocked rather than returning
            // early, so the toast below is shown once for every kind of failure.
            if (SafeStrings.isBlankText(fromValue) ||
                    SafeStrings.isBlankText(toValue) ||
                    SafeStrings.isBlankText(dateValue)) {
                canSubmit = false;
            }
            // A one-character station name is rejected, for example "A" fails and "AB" passes; the
            // length is taken on the untrimmed text.
            if (fromValue.length() <= 1 || toValue.length() <= 1) {
                canSubmit = false;
            }
            
            if (!canSubmit) {
                Toast.makeText(activity, R.string.plase_input_corret_value, Toast.LENGTH_SHORT).show();
            }
            
            if (canSubmit) {
                activity.getApplication();
                
                // The values sent on are trimmed, while the checks above used the raw text.
                String formFrom = fromText.getText().toString().trim();
                String formTo = toText.getText().toString().trim();
                String date = dateText.getText().toString().trim();
                String middle = middleText.getText().toString().trim();
                
                Bundle bundle = new Bundle();
                bundle.putString("date", date);
                bundle.putBoolean("fromForm", true);

                // With the panel hidden, TrainsActivity searches from and to. With the panel shown
                // and empty, MiddleStationsActivity looks for transfer stations. With a station
                // entered, MiddleStationSolutionActivity also receives "middle". Every branch
                // passes "date" and "fromForm"=true.
                Intent in = null;
                if (isMiddleShown()) {
                    if (StringUtils.isBlank(middle)) {
                        // 只查找中途站
                        in = new Intent(activity, MiddleStationsActivity.class);
                        bundle.putString("from", formFrom);
                        bundle.putString("to", formTo);
                    } else {
                        // 查找含中途站的所有车次
                        in = new Intent(activity, MiddleStationSolutionActivity.class);
                        bundle.putString("from", formFrom);
                        bundle.putString("to", formTo);
                        bundle.putString("middle", middle);
                    }
                } else {
                    // 查找所有车次
                    in = new Intent(activity, TrainsActivity.class);
                    bundle.putString("from", formFrom);
                    bundle.putString("to", formTo);
                }

                in.putExtras(bundle);
                activity.startActivity(in);
            }
        }// End onClick
    };

    private boolean isMiddleShown() {
        return (middleView.getVisibility() == View.VISIBLE);
    }

    /**
     * Flips the transfer panel. Hiding it puts the prompt text back on the label, and showing it
     * clears the label. The text typed in middleText is kept either way, but submit ignores it
     * while the panel is hidden.
     */
    final void toggleMiddleStation() {
        if (isMiddleShown()) {
            middleView.setVisibility(View.GONE);
            middleLabel.setText("添加中转车站");
        } else {
            middleView.setVisibility(View.VISIBLE);
            middleLabel.setText("");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be a BaseActivity, otherwise this cast throws; showDatePicker and the
        // shared Application date depend on it.
        activity = (BaseActivity) getActivity();
        View view = inflater.inflate(R.layout.form_from_to, container, false);
        
        middleView = view.findViewById(R.id.middleView);
        middleCloseView = view.findViewById(R.id.middleCloseView);
        // The close and label listeners are handed this fragment so that they can act on its
        // transfer panel.
        middleCloseView.setOnClickListener(new FormFromToMiddleCloseListener(this));
        
        middleText = (AutoCompleteTextView) view.findViewById(R.id.middle);
        middleLabel = (TextView) view.findViewById(R.id.middleLabel);
        middleLabel.setOnClickListener(new FormFromToMiddleLabelListener(this));
        
        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(submitClick);
        
        fromText = (AutoCompleteTextView) view.findViewById(R.id.from);
        toText = (AutoCompleteTextView) view.findViewById(R.id.to);
        
        ImageView swap = (ImageView) view.findViewById(R.id.image_forward);
        // The swap listener gets both the fragment and the arrow image it is attached to.
        swap.setOnClickListener(new FormFromToSwapListener(this, swap));
        
        dateText = (EditText) view.findViewById(R.id.date);
        dateText.setOnClickListener(dateClick);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Application app = (Application) activity.getApplication();
        // The date comes from Application rather than from preferences, so every form reading
        // getQueryDate starts on the same query date.
        dateText.setText(app.getQueryDate());
        
        // Restores the last stored stations and falls back to built-in default station names on
        // first use.
        String from = prefs.getString("from", "北京");
        String to = prefs.getString("to", "上海");
        
        fromText.setText(from);
        toText.setText(to);
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The null check means the adapter and station list are built only the first time the
        // fragment starts; later starts reuse them.
        if (stationAdapter == null && activity != null) {
            AppHelper appHelper = AppHelper.getInstance(activity);
            stationAdapter = new StationAutoCompleteAdapter(
                    activity, appHelper.getStations());
            
            fromText.setAdapter(stationAdapter);
            toText.setAdapter(stationAdapter);
            middleText.setAdapter(stationAdapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Stores only non-blank stations, so leaving a field empty keeps the previous stored
        // value; apply writes in the background.
        if (prefs != null) {
            Editor editor = prefs.edit();
            String from = fromText.getText().toString();
            String to = toText.getText().toString();
            if (!SafeStrings.isBlankText(from)) {
                editor.putString("from", from);
            }
            if (!SafeStrings.isBlankText(to)) {
                editor.putString("to", to);
            }
            editor.apply();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the views found there already exist. A missing MIDDLE_SHOW
        // reads as false, which hides the panel and restores the prompt label.
        if (savedInstanceState != null) {
            boolean isShown = savedInstanceState.getBoolean("MIDDLE_SHOW");
            String text = savedInstanceState.getString("MIDDLE_STATION");

            if (middleView != null) {
                if (isShown) {
                    middleView.setVisibility(View.VISIBLE);
                    middleLabel.setText("");
                } else {
                    middleView.setVisibility(View.GONE);
                    middleLabel.setText("添加中转车站");
                }
                middleText.setText(text);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the panel visibility and the typed transfer station under the keys that
        // onActivityCreated reads back.
        if (outState != null) {
            outState.putBoolean("MIDDLE_SHOW", isMiddleShown());
            outState.putString("MIDDLE_STATION", middleText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }
}
