package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

/**
 * Opens the favourites screen.
 */
final class FavsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  FavsClickListener(HomeActivity paramHomeActivity)
  {
    this.activity = paramHomeActivity;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    this.activity.startActivity(new Intent(this.activity, FavsActivity.class));
  }
}
