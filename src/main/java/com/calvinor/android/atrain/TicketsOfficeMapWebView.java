/*
 * Shows ticket offices on a map drawn by a local HTML page in a WebView. onCreate exposes a
 * TicketsOfficeMapInterface to the page's scripts under the name "server" and then loads the map
 * page. The options menu can reload the page or call the page's locateMe() function.
 */
package com.calvinor.android.atrain;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calvinor.android.atrain.webviewjs.TicketsOfficeMapInterface;
import com.calvinor.android.common.WebViewActivity;

public class TicketsOfficeMapWebView extends WebViewActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.map, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean isScreenLocked() {
		// Reads the "__LOCK_SCREEN" preference, which defaults to false when it is not set.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("__LOCK_SCREEN", false);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
        if (hasActionBar()) {
        	// Classes whose name contains "Navigator" skip the up-button setup and keep the
        	// default action bar.
        	if (getClass().getName().contains("Navigator")) {
        		return;
        	}
        	
        	final ActionBar actionBar = getSupportActionBar();
        	if (actionBar != null) {
        		actionBar.setHomeButtonEnabled(true);
            	actionBar.setDisplayHomeAsUpEnabled(true);
            	actionBar.setDisplayShowHomeEnabled(false);
        	}
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		case R.id.menu_locate:
			// Calls the page's own locateMe() script function; the page decides how the position
			// is found and shown.
			webView.loadUrl("javascript:locateMe()");
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the webView that super.onCreate is expected to have created.
		TicketsOfficeMapInterface jslib = new TicketsOfficeMapInterface(this, webView);

		// The interface is registered before loadUrl so the page's scripts can reach "server" as
		// soon as they run.
		webView.addJavascriptInterface(jslib, "server");
		
		webView.loadUrl("file:///android_asset/map_baidu.html");
		
		Toast.makeText(this, getString(R.string.office_map_loading), Toast.LENGTH_LONG).show();
	}
}
