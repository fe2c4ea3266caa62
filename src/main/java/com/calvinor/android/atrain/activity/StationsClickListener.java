package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

/**
 * Opens the station list screen.
 */
final class StationsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  StationsClickListener(HomeActivity paramHomeActivity)
  {
    this.activity = paramHomeActivity;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    this.activity.startActivity(new Intent(this.activity, StationsActivity.class));
  }
}
