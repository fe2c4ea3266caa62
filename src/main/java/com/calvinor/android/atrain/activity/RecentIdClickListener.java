package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.Application;

/**
 * Opens the details screen for a train id shown in the home screen's recent list.
 */
final class RecentIdClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final String trainId;
  
  RecentIdClickListener(HomeActivity paramHomeActivity, String paramString)
  {
    this.activity = paramHomeActivity;
    this.trainId = paramString;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    // The event is logged before the screen is started, so each tap is counted even if the start
    // fails.
    HomeActivity localHomeActivity = this.activity;
    String str = this.trainId;
    Application localApplication = localHomeActivity.app;
    localApplication.getTracker().trackEvent(localHomeActivity, "recent_id_click");
    Intent localIntent = new Intent(localHomeActivity, TrainDetailsActivity.class);
    Bundle localBundle = new Bundle();
    // "fromForm" is always true here, the same flag the other recent-entry listeners send.
    localBundle.putBoolean("fromForm", true);
    localBundle.putString("id", str);
    localIntent.putExtras(localBundle);
    localHomeActivity.startActivity(localIntent);
  }
}
