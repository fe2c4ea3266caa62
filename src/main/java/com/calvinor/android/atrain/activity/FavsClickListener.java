/*
 * Click handler that opens the favourites screen; the held activity serves as both the Intent
 * context and the launcher.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

final class FavsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  FavsClickListener(HomeActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.startActivity(new Intent(this.activity, FavsActivity.class));
  }
}
