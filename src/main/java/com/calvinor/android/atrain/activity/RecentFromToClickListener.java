package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.SearchHistory;

/**
 * Re-runs a recent from/to search by opening the trains list with the stored stations.
 */
final class RecentFromToClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final SearchHistory history;
  
  RecentFromToClickListener(HomeActivity paramHomeActivity, SearchHistory paramSearchHistory)
  {
    this.activity = paramHomeActivity;
    this.history = paramSearchHistory;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    HomeActivity localHomeActivity = this.activity;
    SearchHistory localSearchHistory = this.history;
    Application localApplication = localHomeActivity.app;
    // Logged before navigation, so the tap is counted even when the launch fails.
    localApplication.getTracker().trackEvent(localHomeActivity, "recent_fromto_click");
    Intent localIntent = new Intent(localHomeActivity, TrainsActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putBoolean("fromForm", true);
    // The stations are read from the history entry at click time, not when the listener was built.
    localBundle.putString("from", localSearchHistory.getFrom());
    localBundle.putString("to", localSearchHistory.getTo());
    localIntent.putExtras(localBundle);
    localHomeActivity.startActivity(localIntent);
  }
}
