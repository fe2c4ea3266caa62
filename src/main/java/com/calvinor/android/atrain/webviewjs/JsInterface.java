/*
 * Base JavaScript bridge for a WebView. The constructor stores the context and view, and casts the
 * application context to Application, which both annotated getters read.
 */
package com.calvinor.android.atrain.webviewjs;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.util.DeviceInfo;

public class JsInterface {
	protected Context context;
	protected Application app;
	protected WebView webView;

	public JsInterface(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
		this.app = (Application) context.getApplicationContext();
	}

	@JavascriptInterface
	public String getServerURL() {
		return app.serverConfig.host;
	}

	@JavascriptInterface
	public String getAppVersion() {
		// Concatenating with the empty string turns the int code into decimal text.
		return "" + DeviceInfo.getVersionCode(app);
	}
}
