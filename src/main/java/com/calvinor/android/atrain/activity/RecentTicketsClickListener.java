/*
 * Click handler for a recent ticket search: it tracks the click, asks the Application for the
 * tickets screen class and, when there is one, opens it with the stored origin and destination.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.SearchHistory;

final class RecentTicketsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final SearchHistory history;
  
  RecentTicketsClickListener(HomeActivity activity, SearchHistory history)
  {
    this.activity = activity;
    this.history = history;
  }
  
  @Override
  public final void onClick(View view)
  {
    Application application = this.activity.app;
    application.getTracker().trackEvent(this.activity, "recent_tickets_click");
    Class<?> ticketsClass = application.getTicketsClass();
    // With no tickets screen class, the click is still tracked but no screen opens.
    if (ticketsClass != null)
    {
      Intent intent = new Intent(this.activity, ticketsClass);
      Bundle bundle = new Bundle();
      bundle.putBoolean("fromForm", true);
      bundle.putString("from", this.history.getFrom());
      bundle.putString("to", this.history.getTo());
      intent.putExtras(bundle);
      this.activity.startActivity(intent);
    }
  }
}
