package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.SearchHistory;

/**
 * Re-opens a recent time query for a train at a station; mode selects arrival or departure.
 */
final class RecentTimeClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final SearchHistory history;
  private final int mode;
  
  RecentTimeClickListener(HomeActivity paramHomeActivity, int paramInt, SearchHistory paramSearchHistory)
  {
    this.activity = paramHomeActivity;
    this.mode = paramInt;
    this.history = paramSearchHistory;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    HomeActivity localHomeActivity = this.activity;
    int i = this.mode;
    SearchHistory localSearchHistory = this.history;
    Application localApplication = localHomeActivity.app;
    localApplication.getTracker().trackEvent(localHomeActivity, "recent_time_click");
    // The time query screen may be unavailable (null); then only the analytics event is recorded.
    Class localClass = localApplication.getTrainTimeClass();
    if (localClass != null)
    {
      Intent localIntent = new Intent(localHomeActivity, localClass);
      Bundle localBundle = new Bundle();
      // Mode 0 means an arrival query; every other value is sent as a departure query.
      localBundle.putBoolean("forArrive", i == 0);
      localBundle.putString("id", localSearchHistory.getId());
      // The history entry's "from" value is passed as the station to query.
      localBundle.putString("station", localSearchHistory.getFrom());
      localIntent.putExtras(localBundle);
      localHomeActivity.startActivity(localIntent);
    }
  }
}
