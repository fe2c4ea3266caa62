/*
 * Click handler that opens the ticket query form screen; the held activity serves as both the
 * Intent context and the launcher.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

final class TicketsPrepareClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  TicketsPrepareClickListener(HomeActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.startActivity(new Intent(this.activity, TicketsPrepareActivity.class));
  }
}
