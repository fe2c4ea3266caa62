/*
 * Adds one JavaScript-callable method to the base WebView bridge, passing the stored context to
 * Application.sendMail.
 */
package com.calvinor.android.atrain.webviewjs;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calvinor.android.atrain.Application;

public class HelperInterface extends JsInterface {
	public HelperInterface(Context context, WebView webView) {
		super(context, webView);
	}

	@JavascriptInterface
	public void sendMail() {
		Application.sendMail(context);
	}
}
