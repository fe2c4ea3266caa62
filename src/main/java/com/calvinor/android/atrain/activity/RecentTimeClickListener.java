/*
 * Click handler for a recent timetable lookup: it tracks the click and, if the Application
 * supplies a timetable screen class, opens it for the stored train id and origin station.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.SearchHistory;

final class RecentTimeClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final SearchHistory history;
  /**
   * Set by the caller; 0 sends forArrive true and any other value sends forArrive false.
   */
  private final int mode;
  
  RecentTimeClickListener(HomeActivity activity, int mode, SearchHistory history)
  {
    this.activity = activity;
    this.mode = mode;
    this.history = history;
  }
  
  @Override
  public final void onClick(View view)
  {
    Application application = this.activity.app;
    application.getTracker().trackEvent(this.activity, "recent_time_click");
    Class<?> trainTimeClass = application.getTrainTimeClass();
    if (trainTimeClass != null)
    {
      Intent intent = new Intent(this.activity, trainTimeClass);
      Bundle bundle = new Bundle();
      bundle.putBoolean("forArrive", this.mode == 0);
      bundle.putString("id", this.history.getId());
      // The stored origin is sent as the station whatever the mode, so an arrival lookup also uses
      // the origin.
      bundle.putString("station", this.history.getFrom());
      intent.putExtras(bundle);
      this.activity.startActivity(intent);
    }
  }
}
