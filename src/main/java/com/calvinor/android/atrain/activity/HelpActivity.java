/*
 * Shows the bundled help page in a WebView and sets the title to the app name plus the version
 * name. A HelperInterface built in onCreate is exposed to the page's JavaScript and also backs the
 * email menu item.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.webviewjs.HelperInterface;
import com.calvinor.android.common.util.DeviceInfo;

public class HelpActivity extends BaseActivity {
   @Override
   public boolean onCreateOptionsMenu(android.view.Menu menu) {
      getMenuInflater().inflate(R.menu.help, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(android.view.MenuItem item) {
      boolean rel = true;

      switch (item.getItemId()) {
         case R.id.menu_email: {
            // helperInterface is set in onCreate, which runs before the options menu is built, so
            // it is not null here.
            helperInterface.sendMail();
            break;
         }
         default:
            rel = super.onOptionsItemSelected(item);
            break;
      }

      return rel;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setTitle(this.app.getString(R.string.app_name) + " " + DeviceInfo.getVersionName(this.app));
      setContentView(R.layout.help);

      WebView webView = (WebView) findViewById(R.id.webview);
      this.helperInterface = new HelperInterface(this, webView);
      // The page's scripts reach this object under the global name "server". JavaScript is
      // switched on just below, before the page loads.
      webView.addJavascriptInterface(this.helperInterface, "server");

      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);

      webView.loadUrl("file:///android_asset/help.html");
   }

   com.calvinor.android.atrain.webviewjs.HelperInterface helperInterface;
}
