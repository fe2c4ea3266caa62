/*
 * Runs a train-number search form whose submit button checks the entered id and date and then
 * opens TrainDetailsActivity with them. Tapping the date field opens the host activity's date
 * picker on the date shown, and the picked date goes into the Application's shared query date and
 * back into the field. The last train id is read from default SharedPreferences when the view is
 * created and written again on stop.
 */
package com.calvinor.android.atrain.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.activity.BaseActivity;
import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.common.CancellableFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormIdFragment extends CancellableFragment {

    BaseActivity activity;
    EditText dateEdit;
    EditText trainIdEdit;
    Button submitButton;
    private SharedPreferences prefs;
    private String savedId;
    
    /**
     * Saves the picked date in Application and shows it as getQueryDate formats it, the same way
     * the route form does.
     */
    private BaseActivity.DateCallback dateCallback = new BaseActivity.DateCallback() {
        @Override
        public final void onDateSelected(Date date) {
            if (activity != null) {
                Application app = (Application) activity.getApplication();
                app.setQueryDate(date);
                dateEdit.setText(app.getQueryDate());
            }
        }
    };
    
    private OnClickListener dateClick = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (activity != null) {
                Date dt;
                // Text that does not parse as yyyy-MM-dd makes the picker open on the current
                // date.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    dt = df.parse(dateEdit.getText().toString());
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
        	
			String dateValue = dateEdit.getText().toString();
			// Trims the id and removes every inner space, for example " Z 1 " becomes "Z1".
			String trainIdValue = trainIdEdit.getText().toString().trim().replaceAll(" ", "");
			
			// Writes the cleaned id back into the field so the user sees what is sent; the read
			// below depends on this.
			if (!trainIdEdit.getText().toString().equals(trainIdValue)) {
			    trainIdEdit.setText(trainIdValue);
			}
			
			if (SafeStrings.isBlankText(trainIdValue) ||
					SafeStrings.isBlankText(dateValue)) {
				canSubmit = false;
			}
			
			// Accepts one or more letters, digits, underscores, slashes, backslashes or hyphens,
			// for example "G1/2" passes and "Z1." fails. An empty id also fails here.
			String regex = "^[a-zA-Z0-9_/\\\\\\-]+$";
			if (!trainIdValue.matches(regex)) {
				canSubmit = false;
			}
			
			if (!canSubmit) {
				Toast.makeText(activity, R.string.plase_input_corret_value_id, Toast.LENGTH_SHORT).show();
			}
			
			if (canSubmit) {
				String sDate = dateEdit.getText().toString().trim();
				// Read again from the field, which now holds the cleaned id, and upper-cased, so
				// "z1" is sent as "Z1".
				String trainId = trainIdEdit.getText().toString().trim().toUpperCase();
				
	        	Bundle bundle = new Bundle();
	            bundle.putString("date", sDate);
	            bundle.putString("id", trainId);
	        	
	        	Intent in = new Intent(activity, TrainDetailsActivity.class);
	            in.putExtras(bundle);

	            activity.startActivity(in);
			}
        }// End onClick
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        View view = inflater.inflate(R.layout.form_id, container, false);

        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(submitClick);
        
        trainIdEdit = (EditText) view.findViewById(R.id.trainIdEdit);
        
        dateEdit = (EditText) view.findViewById(R.id.date);
        dateEdit.setOnClickListener(dateClick);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Application app = (Application) activity.getApplication();
        dateEdit.setText(app.getQueryDate());
        // A saved id fills the field, or the built-in default id on first use.
        savedId = prefs.getString("id", "Z1");
        trainIdEdit.setText(savedId);
        
        return view;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        if (prefs != null) {
            Editor editor = prefs.edit();
            // Stores the id upper-cased; a blank field leaves the previously saved id in place.
            String text = trainIdEdit.getText().toString().toUpperCase();
            if (!SafeStrings.isBlankText(text)) {
                editor.putString("id", text);
            }
            editor.apply();
        }
    }
}
