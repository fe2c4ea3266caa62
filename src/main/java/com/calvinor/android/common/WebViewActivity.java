/*
 * Activity that shows one web page in a WebView built by createWebView. onCreate reads the title,
 * the menu flag and the URL from the intent extras, inflates the layout, adds the WebView to its
 * container and starts loading. Links go through LinkOpener, downloads become view intents, and
 * JavaScript alert, confirm and prompt dialogs appear only while the activity is resumed. The back
 * key and the optional back, forward, cancel and refresh menu walk the WebView history. Page start
 * and finish invalidate the menu so the enabled state of back and forward stays current.
 */
package com.calvinor.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvinor.android.common.util.LinkOpener;

import java.lang.reflect.Method;

public class WebViewActivity extends Activity {
    /**
     * Comes from the title extra and is also shown as the activity title.
     */
    public String pageTitle;

    protected WebView webView;

    public String pageUrl;

    public ProgressBar progressBar;
    /**
     * Set only from the showMenuBar extra; while it is false the menu is neither inflated nor
     * updated.
     */
    private boolean showMenuBar = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (showMenuBar) {
            updateNavigationItems(menu);
        }
        super.onPrepareOptionsMenu(menu);
        // Always returns true, so the menu is shown whatever the superclass returns.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            try {
                webView.destroy();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (webView != null) {
            boolean canGoBack = webView.canGoBack();
            boolean isBackKeyPressed = keyCode == KeyEvent.KEYCODE_BACK;
            // Back is consumed only when there is history; on the first page it falls through to
            // the default handling.
            if (isBackKeyPressed && canGoBack) {
                webView.stopLoading();
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public WebView createWebView() {
        final WebView tag = new WebView(this);
        tag.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = tag.getSettings();
        settings.setJavaScriptEnabled(true);
        // Multiple windows are off, so links that ask for a new window open in this WebView
        // instead.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setSupportZoom(true);

        tag.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        // Database files go in a private app directory named database.
        String database = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // The setters are looked up by name, so a missing one throws inside the try and every
        // setter after it is skipped without notice.
        try {
            Method ourMethod = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{boolean.class});
            ourMethod.invoke(settings, true);

            ourMethod = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{boolean.class});
            ourMethod.invoke(settings, true);

            ourMethod = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
            ourMethod.invoke(settings, database);

            ourMethod = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{boolean.class});
            ourMethod.invoke(settings, true);
        } catch (Exception e) {
        }

        tag.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True means LinkOpener handled the URL and the WebView does not load it; false
                // lets the WebView load it itself.
                boolean done = LinkOpener.openUrl(WebViewActivity.this, url);
                return done;
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Invalidating makes onPrepareOptionsMenu run again, which refreshes the back and
                // forward items.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                supportInvalidateOptionsMenu();
            }
        });

        tag.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is always refused and the refusal is not remembered, so the page can
                // ask again.
                callback.invoke(origin, false, false);
            }

            @Override
            public final void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100. progressBar is set in onCreate before this WebView
                // starts loading.
                progressBar.setProgress(newProgress);
            }

            @Override
            public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView this handler owns the dialog. When the activity
                // is not resumed, the confirm is cancelled at once so the page is not left
                // waiting.
                if (isResumed) {
                    AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                    b.setMessage(message);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    // Not cancelable, so the user must pick OK or Cancel and a button always
                    // settles the result.
                    b.setCancelable(false);
                    b.create().show();
                } else {
                    result.cancel();
                }
                return true;
            }

            @Override
            public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                if (isResumed) {
                    AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                    b.setMessage(message);

                    final EditText input = new EditText(view.getContext());
                    input.setSingleLine();
                    input.setText(defaultValue);
                    b.setView(input);
                    // Dismissing the prompt with back cancels the result, so it never stays
                    // pending.
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The page receives whatever text is in the field, which starts out as
                            // defaultValue.
                            result.confirm(input.getText().toString());
                        }
                    });
                    b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    b.setCancelable(true);
                    b.create().show();
                } else {
                    result.cancel();
                }
                return true;
            }

            @Override
            public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (isResumed) {
                    // Built on the activity context rather than the view context, unlike the other
                    // two dialogs.
                    AlertDialog.Builder b = new AlertDialog.Builder(WebViewActivity.this);
                    b.setMessage(message);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
                    b.setCancelable(true);
                    b.create().show();
                } else {
                    result.cancel();
                }
                return true;
            }
        });
        return tag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showMenuBar) {
            // Menu items come from R.menu.webview, which must include the back and forward items
            // that updateNavigationItems looks up.
            getMenuInflater().inflate(R.menu.webview, menu);
            updateNavigationItems(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void updateNavigationItems(Menu menu) {
        if (showMenuBar) {
            // Needs webView, which onCreate assigns.
            menu.findItem(R.id.menu_back).setEnabled(webView.canGoBack());
            menu.findItem(R.id.menu_forward).setEnabled(webView.canGoForward());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_back) {
            webView.goBack();
        } else if (itemId == R.id.menu_forward) {
            webView.goForward();
        } else if (itemId == R.id.menu_cancel) {
            webView.stopLoading();
        } else if (itemId == R.id.menu_refresh) {
            webView.reload();
        }
        // Every item, handled here or not, refreshes the menu and is then passed to the
        // superclass.
        supportInvalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra is optional; an absent title, flag or URL leaves its default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                pageTitle = bundle.getString("title");
                setTitle(pageTitle);
            }
            if (bundle.containsKey("showMenuBar")) {
                showMenuBar = bundle.getBoolean("showMenuBar");
            }
            if (bundle.containsKey("url")) {
                pageUrl = bundle.getString("url");
            }
        }
        // The layout must provide the loading progress bar and the webViewContainer frame.
        setContentView(R.layout.common_webview);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        FrameLayout webViewContainer = (FrameLayout) findViewById(R.id.webViewContainer);
        WebView newWebView = createWebView();
        webViewContainer.addView(newWebView);
        // With no URL the WebView stays blank.
        if (!TextUtils.isEmpty(pageUrl)) {
            newWebView.loadUrl(pageUrl);
        }
        webView = newWebView;
    }
}
