/*
 * Click handler for a recent from/to search entry: it logs a tracking event, then opens the trains
 * list with the stored origin and destination.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.model.SearchHistory;

final class RecentFromToClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  private final SearchHistory history;
  
  RecentFromToClickListener(HomeActivity activity, SearchHistory history)
  {
    this.activity = activity;
    this.history = history;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.app.getTracker().trackEvent(this.activity, "recent_fromto_click");
    Intent intent = new Intent(this.activity, TrainsActivity.class);
    Bundle bundle = new Bundle();
    // fromForm is set to true here, as in the recent id and recent tickets listeners, and the
    // target screen reads it alongside from and to.
    bundle.putBoolean("fromForm", true);
    bundle.putString("from", this.history.getFrom());
    bundle.putString("to", this.history.getTo());
    intent.putExtras(bundle);
    this.activity.startActivity(intent);
  }
}
