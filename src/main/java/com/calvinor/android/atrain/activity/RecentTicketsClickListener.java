package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.SearchHistory;

/**
 * Re-runs a recent from/to search on the tickets screen, if the application provides one.
 */
final class RecentTicketsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final SearchHistory history;
  
  RecentTicketsClickListener(HomeActivity paramHomeActivity, SearchHistory paramSearchHistory)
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
    localApplication.getTracker().trackEvent(localHomeActivity, "recent_tickets_click");
    // The tickets screen class comes from the application and may be null; in that case the tap is
    // only logged and nothing opens.
    Class localClass = localApplication.getTicketsClass();
    if (localClass != null)
    {
      Intent localIntent = new Intent(localHomeActivity, localClass);
      Bundle localBundle = new Bundle();
      localBundle.putBoolean("fromForm", true);
      localBundle.putString("from", localSearchHistory.getFrom());
      localBundle.putString("to", localSearchHistory.getTo());
      localIntent.putExtras(localBundle);
      localHomeActivity.startActivity(localIntent);
    }
  }
}
