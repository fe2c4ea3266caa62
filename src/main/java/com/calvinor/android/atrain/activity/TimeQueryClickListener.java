package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

/**
 * Opens the time query screen with no preset train or station.
 */
final class TimeQueryClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  TimeQueryClickListener(HomeActivity paramHomeActivity)
  {
    this.activity = paramHomeActivity;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    HomeActivity localHomeActivity = this.activity;
    // A null class from the application means the feature is unavailable, so the click does
    // nothing.
    Class localClass = localHomeActivity.app.getTrainTimeClass();
    if (localClass != null) {
      localHomeActivity.startActivity(new Intent(localHomeActivity, localClass));
    }
  }
}
