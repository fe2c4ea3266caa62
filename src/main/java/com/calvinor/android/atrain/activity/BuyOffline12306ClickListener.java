package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;

/**
 * Handles the buy button when booking is turned off, and shows a message instead.
 */
final class BuyOffline12306ClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  BuyOffline12306ClickListener(HomeActivity paramHomeActivity)
  {
    this.activity = paramHomeActivity;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    HomeActivity localHomeActivity = this.activity;
    Application localApplication = localHomeActivity.app;
    localApplication.getConfig("buy_12306_disabled", "false").equals("true");
    // The message text comes from remote config; the Chinese default is used when the key is not
    // set.
    String str = localApplication.getConfig("buy_12306_disabled_desc", "手机订票暂不支持，建议使用官方渠道购票");
    // Duration 0 is Toast.LENGTH_SHORT.
    Toast.makeText(localHomeActivity, str, 0).show();
  }
}
