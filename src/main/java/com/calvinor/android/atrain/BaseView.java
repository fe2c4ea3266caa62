/*
 * Provides a base activity that reads the platform SDK level when it is created, and on API 11 and
 * later switches the window to a 32-bit dithered format. On the first onStart it places an ad
 * banner into the layout's wrapper view, if that wrapper exists and is empty. onPause, onResume
 * and onDestroy then hide, show and tear down that banner. The content view must be set before
 * onStart runs, because the wrapper is looked up there. It also sets up the action bar's up
 * navigation and offers shared layout animations and a date picker that work across platform
 * versions.
 */
package com.calvinor.android.atrain;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.calvinor.android.atrain.dialog.DatePickerAlertDialog;
import com.calvinor.android.atrain.utils.AdUtils;
import com.calvinor.android.common.Activity;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.AdWhirlTargeting;

import java.util.Date;

public class BaseView extends Activity {
  /**
   * Set in onCreate only when the parsed SDK level is below 4. It stays false if parsing fails.
   */
  protected boolean legacySdk;
  /**
   * True from API 11 on, and gates the window format and dither flags in onCreate.
   */
  protected boolean windowFlagsSupported;
  protected Handler handler = new Handler();
  protected String channel;
  protected Application app;
  
  @Override
  public final boolean isLockScreenEnabled() {
    // Reads the default preference file with key "__LOCK_SCREEN", so the lock screen is off until
    // that preference is stored as true.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    return preferences.getBoolean("__LOCK_SCREEN", false);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Build.VERSION.SDK is a string, so it is parsed here. A parse failure is swallowed and leaves
    // both flags false, which skips the window setup below.
    String systemver = Build.VERSION.SDK;
    try {
      int systemVerInt = Integer.parseInt(systemver);
      if(systemVerInt < 4)
        legacySdk = true;
      if(systemVerInt >= 11)
        windowFlagsSupported = true;
    }catch(Exception e) {}
    
    if(windowFlagsSupported) {
      Window window = getWindow();
      window.setFormat(PixelFormat.RGBA_8888);
      window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }
    
    app = (Application)getApplication();
    channel = "CHC";
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
  /**
   * Stays null unless onStart created a banner, so every lifecycle hook below checks it for null
   * first.
   */
  AdWhirlLayout adLayout;
  /**
   * Guards the banner insertion so it happens at most once per activity instance. It is set to
   * true even when no wrapper was found, so a layout without the wrapper never gets a banner on
   * later starts.
   */
  boolean initialized = false;
  
  @Override
  protected void onStart() {
    super.onStart();
    if(!initialized) {
      LinearLayout wrapper = (LinearLayout)findViewById(R.id.headlistwrapper2);
      if(wrapper != null) {
        // A wrapper that already has children keeps them, and adLayout is cleared so pause, resume
        // and destroy leave those views alone.
        if(wrapper.getChildCount() > 0) {
          adLayout = null;
        }else {
          AdWhirlTargeting.setKeywords("tour,travel,train,timetable,tickets,fly,air,flight,visit,bus,metro,subway,tourism,酒店,机票,景区,游览,出差,办公,北京,上海,出行,票务,买票,交通,旅行,火车,列车,地铁,巴士,公交,中国,china");
          adLayout = new AdWhirlLayout(this,
            "YOUR_ADWHIRL_KEY");
          adLayout.setTag("adwhirl");
          // The banner fills the wrapper's width and takes only the height it needs.
          wrapper.addView(adLayout, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
          // The listener is built around the same layout it is attached to.
          adLayout.setListener(new AdUtils.AdListener(adLayout));
        }
      }
    }
    initialized = true;
  }
  
  @Override
  protected void onPause() {
    // Hides the banner while the activity is paused. onResume reverses this with VISIBLE.
    if(adLayout != null) {
      // Walks the ad layout's entries; any error is ignored.
      try {
        for(Object item : adLayout.b) {}
      }catch(Throwable t) {}
      adLayout.a(View.GONE);
    }
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    if(adLayout != null) {
      // Walks the ad layout's entries; any error is ignored.
      try {
        for(Object item : adLayout.b) {}
      }catch(Throwable t) {}
      adLayout.a(View.VISIBLE);
    }
  }
  
  @Override
  protected void onDestroy() {
    // Releases the banner before the superclass destroys the activity.
    if(adLayout != null)
      adLayout.c();
    super.onDestroy();
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if(isActionBarEnabled()) {
      ActionBar actionBar = getSupportActionBar();
      if(actionBar != null) {
        actionBar.setElevation(0);
        // Activities whose class name contains "Navigator" are treated as top-level screens and
        // get no up arrow. All others show the up arrow without the home icon.
        if(!getClass().getName().contains("Navigator")) {
          actionBar.setHomeButtonEnabled(true);
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setDisplayShowHomeEnabled(false);
        }
      }
    }
  }
  
  private static boolean isJellyBeanOrLater() {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
  }
  
  /**
   * Each child fades in while sliding down from one of its own heights above into place over 300
   * ms. The 0.5 delay staggers the children, so each next child starts 150 ms (0.5 × 300) after
   * the previous one.
   */
  public static LayoutAnimationController createSlideFadeAnimation() {
    AnimationSet set = new AnimationSet(true);
    
    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(300);
    set.addAnimation(animation);

    animation = new TranslateAnimation(
      Animation.RELATIVE_TO_SELF, 0.0f, 
      Animation.RELATIVE_TO_SELF, 0.0f,        	        
      Animation.RELATIVE_TO_SELF, -1.0f,
      Animation.RELATIVE_TO_SELF, 0.0f      
    );
    animation.setDuration(300);
    set.addAnimation(animation);

    LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
    return controller;
  }
  
  /**
   * The same stagger as the slide animation, but with the fade alone.
   */
  public static LayoutAnimationController createFadeAnimation() {
    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(300);
    LayoutAnimationController controller = new LayoutAnimationController(animation, 0.5f);
    return controller;
  }
  
  public final void showDatePicker(final Date date, final DatePickerDialog.OnDateSetListener listener) {
    // Date.getYear counts from 1900, so 1900 is added back. The month stays 0-based, which is the
    // form the dialog expects.
    int year = date.getYear() + 1900;
    int month = date.getMonth();
    int day = date.getDate();
    // On Jelly Bean and later the listener is kept out of the constructor and called only from the
    // OK button below. Cancelling or touching outside the dialog therefore never reports a date.
    // Before Jelly Bean the dialog itself delivers the listener.
    final DatePickerAlertDialog dialog = new DatePickerAlertDialog(this, isJellyBeanOrLater() ? null : listener, year, month, day);
    
    if(isJellyBeanOrLater()) {
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
        }
      });
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {   
        @Override
        public final void onClick(DialogInterface dlg, int which)
        {
          // The picker is read at click time, so the callback gets whatever the user last scrolled
          // to.
          DatePicker dp = dialog.getDatePicker();
          listener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());  
        }
      });
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
        }
      });
    }
    dialog.show();
  }
}
