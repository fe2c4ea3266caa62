package com.calvinor.android.atrain;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvinor.android.atrain.captcha.CaptchaTask;
import com.calvinor.android.atrain.net.tasks.GetDataTask;
import com.calvinor.android.atrain.net.tasks.PostDataTask;
import com.calvinor.android.atrain.webviewjs.JsInterface;
import com.calvinor.android.common.ViewHandler;
import com.calvinor.android.common.WebViewActivity;
import com.calvinor.android.common.http.HttpSession;
import com.calvinor.android.common.utils.ByteEncoder;
import com.calvinor.android.kit.ad.AdWhirlLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Buy12306WebViewActivity extends WebViewActivity {
  /**
   * The queue of JavaScript calls for the page. It is touched only through the synchronized
   * enqueueScript and flushScripts, and scripts wait here until pageLoaded is true and a web view
   * exists.
   */
  List<String> pendingScripts = new ArrayList<String>();
  /**
   * Covers the whole web view container. Being focusable and clickable, it takes touches away from
   * the page while it is shown. The page toggles it through showLoading and hideLoading.
   */
  FrameLayout loadingOverlay;
  private Application app;
  
  /**
   * Tracks the ad state set by the showAd and hideAd commands.
   */
  boolean adVisible = false;
  /**
   * Ensures the ad view is created and added to the container only once. Later commands only
   * change its visibility.
   */
  boolean adAdded = false;
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.buy_call, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public final boolean isLockScreenEnabled() {
    // Uses the same "__LOCK_SCREEN" preference and false default as BaseView.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    return preferences.getBoolean("__LOCK_SCREEN", false);
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // This class extends WebViewActivity rather than BaseView, so the up-arrow setup is repeated
    // here, again skipped for "Navigator" classes.
    if(isActionBarEnabled() && !getClass().getName().contains("Navigator")) {
      ActionBar actionBar = getSupportActionBar();
      if(actionBar != null) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
      }
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch(item.getItemId()) {
      // With a web view, the up button is handed to the page's own back handling instead of
      // closing the activity. Without one, control drops into the dial case.
      case android.R.id.home:
        if(webView != null) {
          enqueueScript("window.plugins.t12306.backPressed()");
          break;
        }
        // without a web view, falls through to dialing
        
      case R.id.menu_call:
        Uri uri = Uri.parse("tel:95105105");
        try {
          // Opens the dialer with the number filled in but not called. A missing dialer app is
          // ignored.
          startActivity(new Intent(Intent.ACTION_DIAL, uri));
        }catch(Exception e) {}
        break;
        
      case R.id.menu_refresh:
        if(webView != null) 
          webView.reload();
        break;

      case R.id.menu_exit:
        finish();
        break;
        
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    // Back is always consumed while a web view exists, so the page decides whether to navigate
    // back or call the exit command.
    if(keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
      enqueueScript("window.plugins.t12306.backPressed()");
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Replaces the list created at construction, so any earlier entries are discarded.
    pendingScripts = new ArrayList<String>();
    app = (Application)getApplication();
    // The handlers are created before the page loads, so every command that starts a task has a
    // handler ready.
    getHandler = new GetDataHandler(this);
    postHandler = new PostDataHandler(this);
    payCaptchaHandler = new PayCaptchaHandler(this);
    loginCaptchaHandler = new LoginCaptchaHandler(this);
    ticketsCaptchaHandler = new TicketsCaptchaHandler(this);

    // The inherited header is hidden because the page draws its own.
    headerView.setVisibility(View.GONE);
    
    // The "for_tickets" extra chooses between the two bundled pages and the matching title.
    boolean forTickets = getIntent().getBooleanExtra("for_tickets", false);
    int m_appVer = com.calvinor.android.common.utils.AppUtils.getVersionCode(this);
    String url = "file:///android_asset/12306/12306.html";
    if(!forTickets) {
      setTitle(getString(R.string.home_btn_buy));
    } else {
      url = "file:///android_asset/12306/tickets.html";
      setTitle(getString(R.string.home_btn_ticket));
    }
    String urlWithParams = url + "?v=2&appv="+m_appVer+"&f=android";
    // query parameters are only passed on API 16 and later
    if(Build.VERSION.SDK_INT > 15)
      url = urlWithParams;

    // On API 15 and below the bare file URL is loaded.
    webView.loadUrl(url);
    
    ProgressBar progressBar = new ProgressBar(this);
    FrameLayout viewContainer = (FrameLayout)findViewById(R.id.webViewContainer);
    loadingOverlay = new FrameLayout(this);
    loadingOverlay.setFocusable(true);
    loadingOverlay.setFocusableInTouchMode(true);
    loadingOverlay.setClickable(true);
    loadingOverlay.setBackgroundColor(getResources().getColor(R.color.overlay));
    loadingOverlay.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    // The overlay is added after the web view and fills the container, so it starts visible over
    // the page until the page sends hideLoading.
    viewContainer.addView(loadingOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
  }
  
  /**
   * Adds the script and tries to flush at once. If the page is not ready, the script waits for a
   * later enqueue or for onResume.
   */
  final synchronized void enqueueScript(String script) {
    pendingScripts.add(script);
    flushScripts();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Flushes any scripts queued while the activity was in the background.
    flushScripts();
  }
  
  private synchronized void flushScripts() {
    // Nothing is sent until the page has loaded, so task results that arrive early are kept in
    // order rather than lost.
    if(pendingScripts.size() != 0 && pageLoaded && webView != null) {
      StringBuffer scriptsBuffer = new StringBuffer();
      for(String script : pendingScripts) {
        // A semicolon is added to each script so they can run as one statement list. For example,
        // ["a()", "b();"] becomes "javascript:a();b();".
        if(!script.endsWith(";"))
          script += ";";
        scriptsBuffer.append(script);
      }
      // The queue is cleared before loadUrl, so if the call throws, those scripts are dropped and
      // not retried.
      pendingScripts.clear();
      try {
        webView.loadUrl("javascript:"+scriptsBuffer);
      }catch(Throwable t) {}
    }
  }
  
  /**
   * Tries the stock browser activity first. If it cannot be started, a plain VIEW intent lets the
   * system pick a handler.
   */
  final void openUrl(String url) {
    try {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
      intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
      startActivity(intent);
    }catch(Exception e) {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
    }
  }
  
  private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public final void onDateSet(DatePicker view, int y, int m, int day) {
      // The picker's month is 0-based. Month and day are zero-padded to two digits, so picker
      // month 8 and day 3 give "09" and "03" in a yyyy-MM-dd string.
      m += 1; // 0-based
      String month = m < 10 ? "0" + m : String.valueOf(m);
      String dayOfMonth = day < 10 ? "0" + day : String.valueOf(day); 
      final String d = String.valueOf(y) + "-" + month + "-" + dayOfMonth;
      Buy12306WebViewActivity.this.enqueueScript("window.plugins.t12306._dateSelected('"+d+"')");
    }
  };
  
  /**
   * Expects "yyyy-MM-dd". A null string, missing parts or a non-numeric value throws, and the
   * catch opens the picker on today's date instead.
   */
  final void showDatePickerFor(String date) {
    try {
      String dateArray[] = date.split("\\-");
      int y = Integer.parseInt(dateArray[0]);
      // The month is converted to the 0-based form the dialog uses.
      int m = Integer.parseInt(dateArray[1]) - 1;
      int d = Integer.parseInt(dateArray[2]);
      DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener, y, m, d);
      dpd.show();
    }catch(Exception e) {
      Date now = new Date();
      DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener, now.getYear()+1900, now.getMonth(), now.getDate());
      dpd.show();
    }
  }
  
  @Override
  public final WebView createWebView() {
    WebView webView = super.createWebView();
    // Exposes JsInterface to the page's scripts under the name "server".
    webView.addJavascriptInterface(new JsInterface(this, webView), "server");
    webView.setWebViewClient(new WebViewClient() {      
      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean processed = false;
        
        if(url != null && url.startsWith("gap://")) {
          String[] arr = url.split("\\^");
          if(arr.length > 1) {
            String command = arr[1];
            // clearCookies and logout both clear the cookies of the HTTP session named "chc", and
            // neither sends anything to the page.
            if(command.equals("clearCookies")) {
              HttpSession session = HttpSession.getInstance(app, "chc");
              session.clearCookies();
            }else if(command.equals("logout")) {
              HttpSession session = HttpSession.getInstance(app, "chc");
              session.clearCookies();
            }else if(command.equals("exit")) {
              finish();
            }else if(command.equals("showAd")) {
              // The ad is built once, tagged "ad" and pinned to the bottom centre of the
              // container, over the web view.
              if(!adAdded) {
                FrameLayout viewContainer = (FrameLayout)findViewById(R.id.webViewContainer);
                AdWhirlLayout adLayout = new AdWhirlLayout(Buy12306WebViewActivity.this, "YOUR_ADWHIRL_KEY");
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                adLayout.setTag("ad");
                viewContainer.addView(adLayout, adParams);
                adAdded = true;
              }
              FrameLayout viewContainer = (FrameLayout)findViewById(R.id.webViewContainer);
              // The ad is found by its tag, because no field keeps a reference to it.
              View v = viewContainer.findViewWithTag("ad");
              if(v != null)
                v.setVisibility(View.VISIBLE);
              adVisible = true;
            }else if(command.equals("showDatePicker")) {
              if(arr.length > 2) 
                showDatePickerFor(arr[2]);
              else
                showDatePickerFor(null);
            }else if(command.equals("hideAd")) {
              // Hiding uses INVISIBLE, so the ad keeps its layout slot. It does nothing if no ad
              // was ever added.
              if(adAdded) {
                FrameLayout viewContainer = (FrameLayout)findViewById(R.id.webViewContainer);
                View v = viewContainer.findViewWithTag("ad");
                if(v != null)
                  v.setVisibility(View.INVISIBLE);
                adVisible = false;
              }
            }else if(command.equals("openURL")) {
              // The target URL is the third segment, so it cannot contain "^".
              if(arr.length > 2) {
                String url2 = arr[2];
                openUrl(url2);
              }
            }else if(command.equals("reg")) {
              openUrl("https://dynamic.12306.cn/otsweb/registAction.do?method=regitNote");
            }else if(command.equals("my12306")) {
              openUrl("https://dynamic.12306.cn/otsweb/loginAction.do?method=initForMy12306");
            }else if(command.equals("showLoading"))
              loadingOverlay.setVisibility(View.VISIBLE);
            else if(command.equals("hideLoading"))
              loadingOverlay.setVisibility(View.GONE);
            else if(command.equals("showLoginCaptcha")) {
              // The user name is an optional third segment. Without it, the captcha task gets
              // null.
              String userName = null;
              if(arr.length > 2) userName = arr[2];
              // Each captcha kind has its own handler, so the result goes back to the matching
              // page callback.
              Buy12306WebViewActivity.this.executeTask(new CaptchaTask(Buy12306WebViewActivity.this, loginCaptchaHandler, userName));
            }else if(command.equals("showPayCaptcha")) {
              String userName = null;
              if(arr.length > 2) userName = arr[2];
              Buy12306WebViewActivity.this.executeTask(new CaptchaTask(Buy12306WebViewActivity.this, payCaptchaHandler, userName));
            }else if(command.equals("showTicketsCaptcha")) {
              String userName = null;
              if(arr.length > 2) userName = arr[2];
              Buy12306WebViewActivity.this.executeTask(new CaptchaTask(Buy12306WebViewActivity.this, ticketsCaptchaHandler, userName));
            }else if(command.equals("getData")) {
              // The third segment is an id for the request. The commands with arguments are
              // ignored when those arguments are missing.
              if (arr.length > 2) {
                String uuid = arr[2];
                Buy12306WebViewActivity.this.executeTask(new GetDataTask(Buy12306WebViewActivity.this, getHandler, uuid));
              }
            }else if(command.equals("postData")) {
              // postData needs both an id and a JSON body, so its JSON must not contain "^".
              if (arr.length > 3) {
                String uuid = arr[2];
                String jsonData = arr[3];
                Buy12306WebViewActivity.this.executeTask(new PostDataTask(Buy12306WebViewActivity.this, postHandler, uuid, jsonData));
              }
            } else if (command.equals("showTimetable")) {
              if (arr.length > 2) {
                Intent intent = new Intent(Buy12306WebViewActivity.this, TrainDetailsView.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", arr[2]);
                // The train id comes from the page, while the date is the one currently held by
                // the application object.
                bundle.putString("date", app.getSelectedDate());
                intent.putExtras(bundle);
                startActivity(intent);
              }
            }
          }
          processed = true;
        }
        return processed;
      }
    });
    return webView;
  }

  /**
   * Turns GetDataTask results into page calls. On what 1 the string result is encoded from its
   * UTF-8 bytes and passed to _getReturn. On -1 an empty string is passed. Any other message is
   * ignored.
   */
  static final class GetDataHandler extends ViewHandler {
    public GetDataHandler(Buy12306WebViewActivity parent) {
      super(parent);
    }
    
    @Override
    public final void handle(Message msg, Object parent) {
      Buy12306WebViewActivity parentActivity = (Buy12306WebViewActivity) parent;
      switch (msg.what) { 
      case 1: {
        String viewModel = (String)msg.obj;
        String url = "";
        try {
          // If UTF-8 were unsupported, url would stay empty and the page would see the same '' as
          // a failure.
          url = ByteEncoder.encode(viewModel.getBytes("utf-8"));
        }catch(UnsupportedEncodingException e) {}
        parentActivity.enqueueScript("window.plugins.t12306._getReturn('"+url+"')");
        break;
      }
        
      case -1:
        parentActivity.enqueueScript("window.plugins.t12306._getReturn('')");
        break;
      }
    }
  }
  
  /**
   * Works like GetDataHandler but answers postData requests through _postReturn.
   */
  static final class PostDataHandler extends ViewHandler {
    public PostDataHandler(Buy12306WebViewActivity parent) {
      super(parent);
    }
    
    @Override
    public final void handle(Message msg, Object parent) {
      Buy12306WebViewActivity parentActivity = (Buy12306WebViewActivity) parent;
      switch (msg.what) { 
      case 1: {
        String viewModel = (String)msg.obj;
        String url = "";
        try {
          url = ByteEncoder.encode(viewModel.getBytes("utf-8"));
        }catch(UnsupportedEncodingException e) {}
        parentActivity.enqueueScript("window.plugins.t12306._postReturn('"+url+"')");
        break;
      }
        
      case -1:
        parentActivity.enqueueScript("window.plugins.t12306._postReturn('')");
        break;
      }
    }
  }
  
  /**
   * Receives the raw captcha image bytes from CaptchaTask and passes them, encoded, to the login
   * captcha callback. A failure sends an empty string.
   */
  static final class LoginCaptchaHandler extends ViewHandler {
    public LoginCaptchaHandler(Buy12306WebViewActivity parent) {
      super(parent);
    }
    
    @Override
    public final void handle(Message msg, Object parent) {
      Buy12306WebViewActivity parentActivity = (Buy12306WebViewActivity) parent;
      switch (msg.what) { 
      case 1: {
        byte[] captchaData = (byte[])msg.obj;
        parentActivity.enqueueScript("window.plugins.t12306._loginCaptchaReturn('"+ByteEncoder.encode(captchaData)+"')");
        break;
      }
        
      case -1:
        parentActivity.enqueueScript("window.plugins.t12306._loginCaptchaReturn('')");
        break;
      }
    }
  }
  
  /**
   * The same flow as the login captcha handler, reporting to the pay captcha callback.
   */
  static final class PayCaptchaHandler extends ViewHandler {
    public PayCaptchaHandler(Buy12306WebViewActivity parent) {
      super(parent);
    }
    
    @Override
    public final void handle(Message msg, Object parent) {
      Buy12306WebViewActivity parentActivity = (Buy12306WebViewActivity) parent;
      switch (msg.what) { 
      case 1: {
        byte[] captchaData = (byte[])msg.obj;
        parentActivity.enqueueScript("window.plugins.t12306._payCaptchaReturn('"+ByteEncoder.encode(captchaData)+"')");
        break;
      }
        
      case -1:
        parentActivity.enqueueScript("window.plugins.t12306._payCaptchaReturn('')");
        break;
      }
    }
  }
  
  /**
   * The same flow again, reporting to the tickets captcha callback.
   */
  static final class TicketsCaptchaHandler extends ViewHandler {
    public TicketsCaptchaHandler(Buy12306WebViewActivity parent) {
      super(parent);
    }
    
    @Override
    public final void handle(Message msg, Object parent) {
      Buy12306WebViewActivity parentActivity = (Buy12306WebViewActivity) parent;
      switch (msg.what) { 
      case 1: {
        byte[] captchaData = (byte[])msg.obj;
        parentActivity.enqueueScript("window.plugins.t12306._ticketsCaptchaReturn('"+ByteEncoder.encode(captchaData)+"')");
        break;
      }
        
      case -1:
        parentActivity.enqueueScript("window.plugins.t12306._ticketsCaptchaReturn('')");
        break;
      }
    }
  }
  
  /**
   * These handlers are assigned in onCreate and passed to the tasks started from the URL handler.
   */
  GetDataHandler getHandler;
  PostDataHandler postHandler;
  LoginCaptchaHandler loginCaptchaHandler;
  PayCaptchaHandler payCaptchaHandler;
  TicketsCaptchaHandler ticketsCaptchaHandler;
}
