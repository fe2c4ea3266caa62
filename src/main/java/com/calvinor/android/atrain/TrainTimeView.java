/*
 * Screen for checking a train's arrival or departure time at one station, with an optional
 * captcha. onCreate restores the last station, train number and direction from shared preferences,
 * attaches or creates a hidden TrainTimeResultFragment, and when opened with a "station" extra
 * fills the form and searches at once. Both the submit button and that launch path run the input
 * check isJellyBeanOrLater and then toggleResults(true), which hides the form, shows the fragment,
 * records a search history entry and hands the query to the fragment. Back and home go back to the
 * form, unless the screen was opened with extras. Whether a captcha is needed comes from a config
 * value read on each use.
 */
package com.calvinor.android.atrain;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.atrain.adapter.CitySuggestAdapter;
import com.calvinor.android.atrain.data.StationCodes;
import com.calvinor.android.atrain.task.CaptchaTask;
import com.calvinor.android.atrain.fragment.TrainTimeResultFragment;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.utils.TicketUtils;
import com.calvinor.android.common.PrefsUtils;
import com.calvinor.android.common.ViewHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrainTimeView extends BaseView {
	EditText captchaEdit;
	ImageView captchaImage;

	private AutoCompleteTextView stationEdit;
	private EditText dateEdit;
	private EditText trainIdEdit;

	private RadioButton arrivalRadio;
	private RadioButton departureRadio;

	private Button submitButton;

	private View formWrapper;
	private View captchaWrapper;
	private TextView tipsText;

	private SharedPreferences preferences;
	CaptchaTask captchaTask;
	private CitySuggestAdapter stationAdapter;

	TrainTimeResultFragment resultFragment;

	/**
	 * True while the result fragment is visible; toggleResults changes visibility only when the
	 * requested state differs from this.
	 */
	boolean resultShown;
	/**
	 * Set when opened with a "station" extra; back and home then leave the screen instead of
	 * returning to the form.
	 */
	boolean launchedWithExtras;

	private boolean useNewVersion;

	Handler captchaHandler;

	private View.OnClickListener timeRestrictionListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			Toast.makeText(TrainTimeView.this, "只能查当天的正晚点", Toast.LENGTH_SHORT).show();
		}
	};

	View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			if (isJellyBeanOrLater()) {
				toggleResults(true);
			}
		}
	};

	/**
	 * Handles captcha download results on the main thread for the activity given to the
	 * constructor.
	 */
	static final class CaptchaHandler extends ViewHandler {
		public CaptchaHandler(final TrainTimeView ac) {
			super(ac);
		}

		@Override
		public final void handle(final Message msg, final Object target) {
			final TrainTimeView ac = (TrainTimeView) target;
			switch (msg.what) {
				case 1:
					final byte[] value = (byte[]) msg.obj;
					// 256 * 1024 is 262144 bytes; smaller images are decoded, and a null bitmap
					// from unreadable data leaves the current image in place.
					if (value.length < 256 * 1024) {
						try {
							Bitmap bmp = BitmapFactory.decodeByteArray(value, 0, value.length);
							if (bmp != null) {
								ac.captchaImage.setImageBitmap(bmp);
							}
						} catch (final Exception e) {

						}
						break;
					}
					// an oversized image is treated like a failed download
				case -1:
					ac.captchaImage.setImageDrawable(ac.getResources().getDrawable(R.drawable.captcha));
					// Shows the placeholder and tries again after 1500 ms, repeating on each
					// failure until a download works or onDestroy removes the pending callbacks.
					ac.captchaHandler.postDelayed(new Runnable() {
						@Override
						public final void run() {
							ac.refreshCaptcha();
						}
					}, 1500);
					break;
				case 0:
					// Code 0 resets the image to the placeholder and clears any typed captcha.
					ac.captchaImage.setImageDrawable(ac.getResources().getDrawable(R.drawable.captcha));
					ac.captchaEdit.setText("");
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Home closes the result list only when it is open and the screen was not opened
				// with extras; otherwise the default handling runs.
				if (resultShown && !launchedWithExtras) {
					toggleResults(false);
					processed = true;
				} else {
					processed = super.onOptionsItemSelected(item);
				}
				break;
			default:
				processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	/**
	 * Checks the form: the station needs at least two characters, and the train id must be
	 * non-empty and use only letters, digits, underscore, slash, backslash or hyphen. A captcha is
	 * also required when isCaptchaNeeded is true. For example "G1" passes, "G 1" fails on the
	 * space, and a failure shows a toast and returns false.
	 */
	final protected boolean isJellyBeanOrLater() {
		String station = this.stationEdit.getText().toString();
		String date = this.dateEdit.getText().toString();
		String trainId = this.trainIdEdit.getText().toString();
		String captcha = this.captchaEdit.getText().toString();

		boolean correctInput = true;
		if (TicketUtils.isEmpty(station) || TicketUtils.isEmpty(trainId) || station.length() <= 1
				|| !trainId.matches("^[a-zA-Z0-9_/\\\\\\-]+$")) {
			correctInput = false;
		}

		boolean superOK = false;
		if (isCaptchaNeeded()) {
			superOK = correctInput && !TicketUtils.isEmpty(captcha);
		} else {
			superOK = correctInput;
		}

		if (!superOK) {
			Toast.makeText(this, R.string.plase_input_corret_value, Toast.LENGTH_SHORT).show();
		}

		return superOK;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean superHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to the form while results are shown; if that throws, the default back
			// handling runs instead.
			if (resultShown && !launchedWithExtras) {
				try {
					toggleResults(false);
				} catch (Throwable e) {
					superHandled = super.onKeyDown(keyCode, event);
				}
			} else {
				superHandled = super.onKeyDown(keyCode, event);
			}
		} else {
			superHandled = super.onKeyDown(keyCode, event);
		}
		return superHandled;
	}

	/**
	 * Visibility changes only on a real switch, and the transaction is committed only then, with
	 * commitAllowingStateLoss so it also works after state is saved. A search is started on every
	 * show call, even if results were already visible, so pressing submit again repeats the query.
	 * Hiding also fetches a new captcha for the next attempt.
	 */
	public final void toggleResults(final boolean show) {
		boolean updated = false;
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		if (show && !this.resultShown) {
			formWrapper.setVisibility(View.GONE);
			resultFragment.setListShown(true, true);
			ft.show(resultFragment);
			resultFragment.setListShown(true, true);
			resultShown = true;
			updated = true;
		} else if (!show && resultShown) {
			formWrapper.setVisibility(View.VISIBLE);
			ft.hide(resultFragment);
			resultShown = false;
			refreshCaptcha();
			updated = true;
		}
		if (updated) {
			ft.commitAllowingStateLoss();
		}

		if (show) {
			final String station = this.stationEdit.getText().toString();
			final String trainId = this.trainIdEdit.getText().toString();
			final String captcha = this.captchaEdit.getText().toString();
			final Bundle args = new Bundle();
			if (isCaptchaNeeded()) {
				args.putString("captcha", captcha);
			}
			args.putString("station", station);
			// The query uses the id in upper case ("g1" becomes "G1"), while the history keeps it
			// as typed.
			args.putString("id", trainId.toUpperCase());
			args.putBoolean("forArrival", this.arrivalRadio.isChecked());
			args.putBoolean("useNewVersion", this.useNewVersion);

			final SearchHistory history = new SearchHistory();
			history.setFrom(station);
			history.setId(trainId);
			// Extra is 1 when departure is selected and 0 for arrival.
			history.setExtra(!this.arrivalRadio.isChecked() ? 1 : 0);
			history.setType(8);
			this.app.addSearchHistory(history);

			// The search is posted to run 100 ms later instead of inside this call.
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					resultFragment.search(args);
				}
			}, 100);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The station suggestion adapter is built once and attached again on every resume; a
		// needed captcha is also reloaded each time.
		if (this.stationAdapter == null) {
			this.stationAdapter = new CitySuggestAdapter(this, StationCodes.getInstance(this).getStations());
		}
		this.stationEdit.setAdapter(this.stationAdapter);
		if (isCaptchaNeeded()) {
			refreshCaptcha();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.useNewVersion = this.app.settings.isNewVersion();
		setContentView(R.layout.train_time_view);

		this.captchaHandler = new CaptchaHandler(this);

		arrivalRadio = (RadioButton) findViewById(R.id.radioButton1);
		departureRadio = (RadioButton) findViewById(R.id.radioButton2);
		// This default is replaced just below by the saved direction.
		arrivalRadio.setChecked(true);

		captchaWrapper = findViewById(R.id.captchaWrapper);
		this.captchaEdit = (EditText) findViewById(R.id.captchaEdit);
		this.captchaImage = (ImageView) findViewById(R.id.captchaImage);

		tipsText = (TextView) findViewById(R.id.tips);
		if (isCaptchaNeeded()) {
			this.tipsText.setText("信息来源于铁道部网站, 验证码是网站要求");
			captchaImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					refreshCaptcha();
				}
			});
		} else {
			tipsText.setVisibility(View.GONE);
			captchaWrapper.setVisibility(View.GONE);
		}

		this.formWrapper = findViewById(R.id.formWrapper);

		this.tipsText = (TextView) findViewById(R.id.tips);

		this.submitButton = (Button) findViewById(R.id.submit);

		this.submitButton.setOnClickListener(this.submitListener);

		this.stationEdit = (AutoCompleteTextView) findViewById(R.id.station);
		this.dateEdit = (EditText) findViewById(R.id.date);
		this.trainIdEdit = (EditText) findViewById(R.id.trainId);

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		// These defaults apply only when no value has been saved yet.
		final String lastStation = this.preferences.getString("time_station", "上海虹桥");
		final String lastTrain = this.preferences.getString("time_id", "G1");
		final boolean forArrival = this.preferences.getBoolean("time_for_arrival", true);

		this.stationEdit.setText(lastStation);
		this.trainIdEdit.setText(lastTrain);
		if (forArrival) {
			this.arrivalRadio.setChecked(true);
		} else {
			this.departureRadio.setChecked(true);
		}

		final FragmentManager fmgr = getSupportFragmentManager();
		resultFragment = (TrainTimeResultFragment) fmgr.findFragmentById(R.id.resultFrame);
		// A fragment already in the frame, such as after recreation, is shown again, and
		// toggleResults searches with the restored form. Otherwise a new fragment is added hidden.
		if (resultFragment != null) {
			toggleResults(true);
		} else {
			resultFragment = (TrainTimeResultFragment) Fragment.instantiate(this,
					TrainTimeResultFragment.class.getName());
			final FragmentTransaction ft = fmgr.beginTransaction();
			ft.replace(R.id.resultFrame, resultFragment);
			ft.hide(resultFragment);
			ft.commitAllowingStateLoss();
		}

		final Bundle is = getIntent().getExtras();
		// Extras take priority over the saved values, and if the form passes the check the search
		// starts at once.
		if (is != null && is.containsKey("station")) {
			this.stationEdit.setText(is.getString("station"));
			this.trainIdEdit.setText(is.getString("id"));
			if (is.getBoolean("forArrive")) {
				this.arrivalRadio.setChecked(true);
			} else {
				this.departureRadio.setChecked(true);
			}
			this.launchedWithExtras = true;
			if (isJellyBeanOrLater()) {
				toggleResults(true);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		final SharedPreferences.Editor editor = this.preferences.edit();
		final String lastStation = this.stationEdit.getText().toString();
		final String lastTrain = this.trainIdEdit.getText().toString();
		final Boolean forArrival = this.arrivalRadio.isChecked();
		// Empty station or train fields are not saved, so the last non-empty values stay; the
		// direction is always saved.
		if (!TicketUtils.isEmpty(lastStation)) {
			editor.putString("time_station", lastStation);
		}
		if (!TicketUtils.isEmpty(lastTrain)) {
			editor.putString("time_id", lastTrain);
		}
		editor.putBoolean("time_for_arrival", forArrival);
		PrefsUtils.applyChanges(editor);
	}

	@Override
	protected void onDestroy() {
		// the captcha retries end with the screen
		captchaHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	final void refreshCaptcha() {
		// Does nothing unless a captcha is needed. The previous task's handler is cleared and the
		// task cancelled before a new one starts.
		if (isCaptchaNeeded()) {
			captchaEdit.setText("");

			if (captchaTask != null) {
				captchaTask.handler = null;
				captchaTask.cancel(false);
			}

			String defaultCaptchaUrl;
			if (this.useNewVersion) {
				defaultCaptchaUrl = "https://kyfw.12306.cn/otn/passcodeNew/getPassCodeNew.do?module=login&rand=sjrand";
			} else {
				defaultCaptchaUrl = "http://dynamic.12306.cn/map_zwdcx/code.jsp";
			}
			// A "time_query_captcha_url" config value overrides the default address chosen by
			// useNewVersion.
			String captchaUrl = this.app.getConfigValue("time_query_captcha_url", defaultCaptchaUrl);

			this.captchaTask = new CaptchaTask(this, this.captchaHandler, captchaUrl);
			this.captchaTask.execute("");
		}
	}

	private boolean isCaptchaNeeded() {
		// True only when the config value is exactly "true"; an unset value counts as "false".
		return this.app.getConfigValue("time_query_captcha_needed", "false").equals("true");
	}
}
