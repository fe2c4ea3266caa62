/*
 * Click handler for a recently viewed train: after a tracking event it opens the train details
 * screen, passing the stored train id under "id" with the fromForm flag.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class RecentIdClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  /**
   * The id given at construction is sent as it is; a null id reaches the details screen as a null
   * extra.
   */
  private final String trainId;
  
  RecentIdClickListener(HomeActivity activity, String trainId)
  {
    this.activity = activity;
    this.trainId = trainId;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.app.getTracker().trackEvent(this.activity, "recent_id_click");
    Intent intent = new Intent(this.activity, TrainDetailsActivity.class);
    Bundle bundle = new Bundle();
    bundle.putBoolean("fromForm", true);
    bundle.putString("id", this.trainId);
    intent.putExtras(bundle);
    this.activity.startActivity(intent);
  }
}
