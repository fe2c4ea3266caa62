package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.webviewjs.JsInterface;
import com.calvinor.android.common.WebViewActivity;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.kit.ad.AdWhirlLayout;

public class TicketsWebViewActivity extends WebViewActivity {
	protected String trainId;
	protected String fromStation;
	protected String toStation;
	protected String travelDate;
	private Application app;
	boolean urlLoaded = false;

	boolean adShown = false;
	boolean adVisible = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public final boolean isPortraitLocked() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Portrait is locked only when this preference is true; it is false if it was never set.
		boolean lockScreen = preferences.getBoolean("__LOCK_SCREEN", false);
		return lockScreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getApplication();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			fromStation = bundle.getString("from");
			toStation = bundle.getString("to");
			travelDate = bundle.getString("date");
			trainId = bundle.getString("id");
		}
		// Runs after the extras are read, so the page's id parameter is always empty no matter
		// what the intent carried.
		trainId = "";
		// isEmpty covers null, whether from a missing bundle or a missing key, as well as "".
		if (TextUtils.isEmpty(travelDate)) {
			travelDate = app.getQueryDate();
		}
		progressBar.setVisibility(View.GONE);
		setTitle(getString(R.string.home_btn_ticket));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (showActionBar()) {
			// Up navigation is skipped for subclasses whose class name contains HomeActivity.
			if (!getClass().getName().contains("HomeActivity")) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// 在 action bar开启倒退图标
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowHomeEnabled(false);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to the screen. The flag stops the page from being
		// reloaded, which would reset its state.
		if (!urlLoaded) {
			String url = "file:///android_asset/12306/tickets.html?" + "from=" + HttpClient.urlEncode(fromStation) + "&to=" + HttpClient.urlEncode(toStation) + "&id="
					+ HttpClient.urlEncode(trainId) + "&date=" + HttpClient.urlEncode(travelDate);
			webView.loadUrl(url);
			urlLoaded = true;
		}
	}

	@Override
	public final WebView createWebView() {
		WebView webView = super.createWebView();
		webView.addJavascriptInterface(new JsInterface(this, webView), "server");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isHandled = false;
				if (url != null && url.startsWith("gap://")) {
					// commands arrive as "gap://^command^arg1^arg2"
					String[] args = url.split("\\^");
					if (args.length > 1) {
						String cmd = args[1];
						if (cmd.equals("exit")) {
							// 关闭页面
							finish();
						} else if (cmd.equals("openURL")) {
							if (args.length > 2) {
								String encodedUrl = args[2];
								// 打开链接
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedUrl));
									startActivity(intent);
								} catch (Exception e) {
								}
							}
						} else if (cmd.equals("showAd")) {
							// The ad layout is created and tagged only on the first showAd. Later
							// calls find it by its tag and make it visible again.
							if (!adShown) {
								FrameLayout container = ((FrameLayout) findViewById(R.id.webViewContainer));
								AdWhirlLayout adWhirlLayout = new AdWhirlLayout(TicketsWebViewActivity.this, "YOUR_ADWHIRL_KEY");
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);

								adWhirlLayout.setTag("ad");
								container.addView(adWhirlLayout, params);
								adShown = true;
							}
							FrameLayout container = ((FrameLayout) findViewById(R.id.webViewContainer));
							View adView = container.findViewWithTag("ad");
							if (adView != null) {
								adView.setVisibility(View.VISIBLE);
							}
							adVisible = true;
						} else if (cmd.equals("hideAd")) {
							// A hideAd that arrives before any showAd does nothing. INVISIBLE
							// keeps the ad's space in the layout.
							if (adShown) {
								FrameLayout container = ((FrameLayout) findViewById(R.id.webViewContainer));
								View adView = container.findViewWithTag("ad");
								if (adView != null) {
									adView.setVisibility(View.INVISIBLE);
								}
								adVisible = false;
							}
						} else if (cmd.equals("showTimetable")) {
							Intent intent;
							// Four or more parts open the train list from args[2] to args[3].
							// Exactly three parts open the details for train id args[2]. Fewer
							// parts do nothing. In both cases the date comes from the application,
							// not from travelDate.
							if (args.length > 3) {
								intent = new Intent(TicketsWebViewActivity.this, TrainsActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("from", args[2]);
								bundle.putString("to", args[3]);
								bundle.putString("date", app.getQueryDate());
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (args.length > 2) {
								intent = new Intent(TicketsWebViewActivity.this, TrainDetailsActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("id", args[2]);
								bundle.putString("date", app.getQueryDate());
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					}
					isHandled = true;
				}
				return isHandled;
			}
		});
		return webView;
	}
}
