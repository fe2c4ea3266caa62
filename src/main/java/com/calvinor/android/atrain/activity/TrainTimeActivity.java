/*
 * Lets the user look up a train's times at one station. A form takes a station (with autocomplete)
 * and a train id. On submit the form is hidden and a result fragment on the same screen is shown
 * and loaded. setResultShown is the single switch between form and result, and the submit
 * listener, back key, home button and onCreate all go through it. The last station, id and
 * arrival/departure choice are saved to default shared preferences on stop and read back on
 * create. Intent extras can prefill the form and jump straight to the result.
 */
package com.calvinor.android.atrain.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.StationAutoCompleteAdapter;
import com.calvinor.android.atrain.fragment.TrainTimeResultFragment;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.utils.SafeStrings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrainTimeActivity extends BaseActivity {

    /**
     * Either found again after recreation or created and added hidden in onCreate; setResultShown
     * shows and hides it instead of adding or removing it.
     */
    TrainTimeResultFragment resultFragment;
    private EditText trainIdInput;
    private EditText dateInput;
    private EditText captchaInput;
    private AutoCompleteTextView stationInput;
    private TextView tipsView;
    private StationAutoCompleteAdapter stationAdapter;
    private View formWrapper;
    private View captchaWrapper;
    /**
     * Never assigned in this class, so the loader always receives false under the useNewVersion
     * key.
     */
    private boolean useNewVersion;
    /**
     * True while the result fragment is visible and the form is hidden; the back and home handlers
     * read it to decide whether to return to the form.
     */
    boolean resultShown;
    /**
     * Set when intent extras filled the form; back and home then leave the activity instead of
     * returning to the form.
     */
    boolean launchedFromIntent;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home returns to the form only for a result the user submitted here; otherwise
                // the base class handles it.
                if (resultShown && !launchedFromIntent) {
                    setResultShown(false);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private SharedPreferences preferences;
    private RadioButton forArrivalButton;
    private RadioButton forDepartureButton;
    private Button submitButton;
    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // validateInput shows its own toast on failure, so this just stops.
            if (!validateInput()) {
                return;
            } else {
                Map<String, String> p = new HashMap<String, String>();
                String station = stationInput.getText().toString();
                String trainId = trainIdInput.getText().toString();
                // The tracked id is upper-cased and trimmed, while desc keeps the raw text: " g1 "
                // at station X tracks id "G1" and desc " g1 _X".
                p.put("id", trainId.toUpperCase().trim());
                p.put("station", station);
                p.put("desc", trainId + "_" + station);
                app.getTracker().trackEventWithParams(TrainTimeActivity.this, "query_train_time", p);
                setResultShown(true);
            }
        }
    };

    /**
     * Fails when the station or id is blank, the station is a single character, or the id holds
     * anything but letters, digits, underscore, slash, backslash or hyphen. For example "G1"
     * passes and "G 1" fails on the space.
     */
    protected final boolean validateInput() {
        boolean result = true;
        String station = stationInput.getText().toString();
        String date = dateInput.getText().toString();
        String id = trainIdInput.getText().toString();
        String captcha = captchaInput.getText().toString();

        if (SafeStrings.isBlankText(station) || SafeStrings.isBlankText(id)
                || station.length() <= 1 || !id.matches("^[a-zA-Z0-9_/\\\\\\-]+$")) {
            result = false;
        }

        if (!result) {
            Toast.makeText(this, R.string.plase_input_corret_value, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back first returns to the form when a user-submitted result is showing; if that switch
        // throws, the key falls through to the default behaviour.
        if(keyCode == KeyEvent.KEYCODE_BACK && resultShown && !launchedFromIntent) {
            try {
                setResultShown(false);
            } catch (Throwable e) {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Changes visibility in one fragment transaction, committed only when a branch changed state;
     * commitAllowingStateLoss lets this run from onCreate. When the result is requested, it also
     * records a history entry and posts the load through the handler 100 ms later instead of
     * running it inline.
     */
    public final void setResultShown(final boolean isResultFragment) {
        boolean modified = false;
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (isResultFragment && !resultShown) {
            formWrapper.setVisibility(View.GONE);
            resultFragment.setLoadingState(true, true);
            ft.show(resultFragment);
            resultFragment.setLoadingState(true, true);
            resultShown = true;
            modified = true;
        } else if (!isResultFragment && resultShown) {
            formWrapper.setVisibility(View.VISIBLE);
            ft.hide(resultFragment);
            resultShown = false;
            modified = true;
        }

        if(modified) {
            ft.commitAllowingStateLoss();
        }
        
        // Query arguments are read from the current form. The id is upper-cased for the loader but
        // stored in history as typed.
        if (isResultFragment) {
            String station = stationInput.getText().toString();
            String id = trainIdInput.getText().toString();
            String captcha = captchaInput.getText().toString();

            Bundle args = new Bundle();
            args.putString("station", station);
            args.putString("id", id.toUpperCase());
            args.putBoolean("forArrival", forArrivalButton.isChecked());
            args.putBoolean("useNewVersion", useNewVersion);
            
            SearchHistory searchHistory = new SearchHistory();
            searchHistory.setFrom(station);
            searchHistory.setId(id);
            // Extra is 1 for departure and 0 for arrival; the from-to list screen records type 0
            // and this screen records type 8.
            searchHistory.setExtra(!forArrivalButton.isChecked() ? 1 : 0);
            searchHistory.setType(8);
            app.addSearchHistory(searchHistory);
            
            handler.postDelayed(new TrainTimeLoadRunnable(this, args), 100L);
        }
        
        this.supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is built once from the helper's station names and reattached on every
        // resume.
        if(stationAdapter == null) {
            stationAdapter = new StationAutoCompleteAdapter(this,
                    AppHelper.getInstance(this).getStations());
        }
        stationInput.setAdapter(stationAdapter);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.train_time_view);

        forArrivalButton = (RadioButton) findViewById(R.id.radioButton1);
        forDepartureButton = (RadioButton) findViewById(R.id.radioButton2);
        // Only an initial state; the saved preference below overrides it.
        forArrivalButton.setChecked(true);

        captchaWrapper = findViewById(R.id.captchaWrapper);
        captchaInput = (EditText) findViewById(R.id.captchaEdit);
        tipsView = (TextView) findViewById(R.id.tips);

        tipsView.setVisibility(View.GONE);
        captchaWrapper.setVisibility(View.GONE);

        formWrapper = findViewById(R.id.formWrapper);
        tipsView = (TextView) findViewById(R.id.tips);

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(submitClickListener);

        stationInput = (AutoCompleteTextView) findViewById(R.id.station);
        dateInput = (EditText) findViewById(R.id.date);
        trainIdInput = (EditText) findViewById(R.id.trainId);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Date today = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        // Built-in defaults used until onStop has saved values under time_station, time_id and
        // time_for_arrival.
        String defaultStation = "上海虹桥";
        String defaultId = "G1";
        boolean defaultForArrival = true;

        defaultStation = preferences.getString("time_station", defaultStation);
        defaultId = preferences.getString("time_id", defaultId);
        defaultForArrival = preferences.getBoolean("time_for_arrival", defaultForArrival);

        stationInput.setText(defaultStation);
        trainIdInput.setText(defaultId);
        if(defaultForArrival) {
            forArrivalButton.setChecked(true);
        } else {
            forDepartureButton.setChecked(true);
        }

        // After recreation the fragment manager already holds the result fragment, so the result
        // is shown and reloaded. On a fresh start a new fragment is put in resultFrame and hidden
        // in the same transaction, which leaves the form visible.
        resultFragment = (TrainTimeResultFragment) this.getSupportFragmentManager().findFragmentById(R.id.resultFrame);
        if (resultFragment != null) {
            setResultShown(true);
        } else {
            String fragName = TrainTimeResultFragment.class.getName();
            resultFragment = (TrainTimeResultFragment)Fragment.instantiate(this, fragName);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction addTransaction = fragmentManager.beginTransaction();
            addTransaction.replace(R.id.resultFrame, resultFragment);
            addTransaction.hide(resultFragment);
            addTransaction.commitAllowingStateLoss();
        }
        
        // Extras use the keys station, id and forArrive; a missing forArrive reads as false and
        // selects departure.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("station")) {
            stationInput.setText(bundle.getString("station"));
            trainIdInput.setText(bundle.getString("id"));
            if(bundle.getBoolean("forArrive")) {
                forArrivalButton.setChecked(true);
            } else {
                forDepartureButton.setChecked(true);
            }
            // Set before validation, so an invalid prefill still changes back and home behaviour
            // while the form stays with its toast.
            launchedFromIntent = true; 
            boolean isResultFragment = validateInput();
            if (isResultFragment) {
                setResultShown(isResultFragment);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A blank station or id leaves its previously saved value in place, so clearing a field
        // does not erase it; the arrival flag is always written.
        SharedPreferences.Editor editCacheItemID = preferences.edit();
        String valueOfStation = stationInput.getText().toString();
        String vlaueOfID = trainIdInput.getText().toString();
        Boolean valueOfArrivalButton = forArrivalButton.isChecked();
        if (!SafeStrings.isBlankText(valueOfStation)) {
            editCacheItemID.putString("time_station", valueOfStation);
        }
        if (!SafeStrings.isBlankText(vlaueOfID)) {
            editCacheItemID.putString("time_id", vlaueOfID);
        }
        editCacheItemID.putBoolean("time_for_arrival", valueOfArrivalButton);
        editCacheItemID.apply();
    }

    private View.OnClickListener backClickListener = new TrainTimeHintClickListener(this);
}
