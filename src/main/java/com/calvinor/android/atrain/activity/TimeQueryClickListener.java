/*
 * Click handler that opens the timetable query screen whose class the Application provides; when
 * getTrainTimeClass returns null, the click does nothing and nothing is tracked.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

final class TimeQueryClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  TimeQueryClickListener(HomeActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    Class<?> trainTimeClass = this.activity.app.getTrainTimeClass();
    if (trainTimeClass != null) {
      this.activity.startActivity(new Intent(this.activity, trainTimeClass));
    }
  }
}
