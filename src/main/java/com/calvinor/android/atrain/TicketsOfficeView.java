/*
 * Lets the user type a city and open TicketsOfficePlainView for it, or open the nearby search
 * screen. The last non-empty city is kept in the "localSearchCity" preference: onStop writes it
 * and onCreate puts it back into the input field.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvinor.android.atrain.utils.StringUtils;
import com.calvinor.android.common.PreferenceUtils;

public class TicketsOfficeView extends BaseView {

	EditText placeInput;
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save last used info
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		// An empty field is not saved, so the previously stored city stays in the preference.
		String localSearch = placeInput.getText().toString();
		if (!StringUtils.isEmpty(localSearch))
			editor.putString("localSearchCity", localSearch);
		
		// The editor goes to PreferenceUtils.save; this method never commits it itself.
		PreferenceUtils.save(editor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tickets_office);
		
		Button submit = (Button)findViewById(R.id.submit);
		Button submit2 = (Button)findViewById(R.id.submit2);
		placeInput = (EditText)findViewById(R.id.place);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String localSearch = preferences.getString("localSearchCity", null);
		if (!StringUtils.isEmpty(localSearch))
			placeInput.setText(localSearch);
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cityString = placeInput.getText().toString();
				// Blank input does nothing; a non-empty city is sent as the "city" extra.
				if (!StringUtils.isEmpty(cityString)) {
					Intent intent = new Intent(TicketsOfficeView.this, TicketsOfficePlainView.class);
					Bundle bundle = new Bundle();
					bundle.putString("city", cityString);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		submit2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the location-based search, which needs no input.
				Intent intent = new Intent(TicketsOfficeView.this, TicketsOfficeLocationPlainView.class);
				startActivity(intent);
			}
		});
	}
}
