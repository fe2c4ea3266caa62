/*
 * Collects a departure station, an arrival station and a date, and starts the activity class
 * returned by app.getTicketsClass() with them as the extras "from", "to" and "date", plus
 * "fromForm". The station texts are restored from the default shared preferences in onCreate and
 * saved back in onStop, so the last pair entered is shown again later. The date field is filled
 * from the application's query date in both onCreate and onResume. Tapping the date field opens a
 * picker; the picked date is stored in the application and then read back already formatted. Both
 * station fields share one autocomplete adapter, which is attached once in onStart.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.StationAutoCompleteAdapter;
import com.calvinor.android.atrain.utils.SafeStrings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Form screen that collects departure station, arrival station and travel date, and hands them to
 * the tickets activity chosen by the application.
 */
public class TicketsPrepareActivity extends BaseActivity {
	protected Button submitButton;
	protected AutoCompleteTextView fromInput, toInput;
	protected EditText dateInput;
	TextView tipsView;

	SharedPreferences preferences;
	View headerWrapper;

	String fromStation;
	String toStation;

	protected View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			if (!isInputValid()) {
				Toast.makeText(TicketsPrepareActivity.this, R.string.plase_input_corret_value, Toast.LENGTH_SHORT).show();
				return;
			}
			String fromString = fromInput.getText().toString().trim();
			String toString = toInput.getText().toString().trim();
			String dateString = dateInput.getText().toString().trim();

			// When the application returns no tickets class, the tap does nothing and shows no
			// message, even though the input passed validation.
			Class<?> cls = app.getTicketsClass();
			if (cls == null) {
				return;
			}

			Intent intent = new Intent(TicketsPrepareActivity.this, cls);
			Bundle bundle = new Bundle();
			bundle.putString("date", dateString);
			bundle.putString("from", fromString);
			bundle.putString("to", toString);
			// Marks for the receiving activity that the values came from this form.
			bundle.putBoolean("fromForm", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	private StationAutoCompleteAdapter stationAdapter = null;

	/**
	 * setText on an AutoCompleteTextView starts filtering, which would pop up suggestions for the
	 * swapped names. Raising the threshold to 100 characters prevents this. Removing any pending
	 * runnable first means repeated taps within a second restart the one-second window, so an
	 * earlier runnable cannot lower the threshold in the middle of a later swap.
	 */
	final void swapStations(ImageView button) {
		button.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));

		// suppress suggestions while the texts are swapped, restore them a second later
		handler.removeCallbacks(thresholdRunnable);
		fromInput.setThreshold(100);
		toInput.setThreshold(100);
		String from = fromInput.getText().toString();
		String to = toInput.getText().toString();
		fromInput.setText(to);
		toInput.setText(from);
		handler.postDelayed(thresholdRunnable, 1000);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs every time the screen returns, so this check keeps the adapter from being
		// created and attached again.
		if (stationAdapter == null) {
			stationAdapter = new StationAutoCompleteAdapter(this, AppHelper.getInstance(this).getStations());
			fromInput.setAdapter(stationAdapter);
			toInput.setAdapter(stationAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume, with "" passed as the fallback value.
		tipsView.setText(app.getConfig("12306_connection_tips", ""));
		String date = app.getQueryDate();
		// Read again on resume so that a date changed elsewhere in the application appears here.
		dateInput.setText(date);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tickets_main_view);
		// Hides the row holding the captcha image, found as its grandparent; this form has no use
		// for it.
		View numberLayout = (View) ((ImageView) findViewById(R.id.captchaImage)).getParent().getParent();
		numberLayout.setVisibility(View.GONE);

		ImageView imageForward = (ImageView) findViewById(R.id.image_forward);
		imageForward.setOnClickListener(new TicketsPrepareImageClickListener(this, imageForward));
		tipsView = (TextView) findViewById(R.id.tips);
		submitButton = (Button) findViewById(R.id.submit2);
		submitButton.setOnClickListener(submitListener);

		fromInput = (AutoCompleteTextView) findViewById(R.id.from);
		toInput = (AutoCompleteTextView) findViewById(R.id.to);
		dateInput = (EditText) findViewById(R.id.date);
		dateInput.setOnClickListener(dateClickListener);
		headerWrapper = findViewById(R.id.headlistwrapper2);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String date = app.getQueryDate();
		dateInput.setText(date);

		// Used as the defaults when no station has been saved yet.
		fromStation = preferences.getString("ticket_" + "from", "北京");
		toStation = preferences.getString("ticket_" + "to", "上海");

		fromInput.setText(fromStation);
		toInput.setText(toStation);
	}

	@Override
	public void onStop() {
		super.onStop();

		// 保存车站设置
		SharedPreferences.Editor edit = preferences.edit();
		String from = fromInput.getText().toString();
		String to = toInput.getText().toString();

		// The keys must match the ones read in onCreate. apply() writes asynchronously, so onStop
		// does not block.
		edit.putString("ticket_" + "from", from);
		edit.putString("ticket_" + "to", to);
		edit.apply();
	}

	// 检查输入项有效性
	protected final boolean isInputValid() {
		String from = fromInput.getText().toString();
		String to = toInput.getText().toString();
		String date = dateInput.getText().toString();

		// A station name needs at least two characters, so a single character such as "A" is
		// rejected just like blank text. The date only has to be non-blank; its format is not
		// checked here.
		boolean from_empty = SafeStrings.isBlankText(from) || from.length() <= 1;
		boolean to_empty = SafeStrings.isBlankText(to) || to.length() <= 1;
		boolean date_empty = SafeStrings.isBlankText(date);

		return !(from_empty || to_empty || date_empty);
	}

	private DateCallback dateCallback = new DateCallback() {

		@Override
		public void onDateSelected(Date date) {
			// The picker result goes through the application, so the field shows its formatted date
			// rather than the raw Date.
			EditText _dateInput = (EditText) findViewById(R.id.date);
			app.setQueryDate(date);
			_dateInput.setText(app.getQueryDate());
		}

	};

	private View.OnClickListener dateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// If the field does not parse as yyyy-MM-dd, the picker opens on the current date
			// instead of failing.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date fromDate;
			try {
				fromDate = sdf.parse(dateInput.getText().toString());
			} catch (ParseException e) {
				fromDate = new Date();
			}

			showDatePicker(fromDate, dateCallback);
		}
	};

	/**
	 * Restores a threshold of 1, so suggestions appear again after the first typed character.
	 */
	Runnable thresholdRunnable = new Runnable() {
		@Override
		public void run() {
			fromInput.setThreshold(1);
			toInput.setThreshold(1);
		}
	};
}
