/*
 * Click handler for a home-screen purchase button: it opens no purchase screen and only shows a
 * short toast, using the text from the buy_12306_disabled_desc config key or a built-in default
 * message.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;

final class BuyOffline12306ClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  BuyOffline12306ClickListener(HomeActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    Application application = this.activity.app;
    application.getConfig("buy_12306_disabled", "false").equals("true");
    String message = application.getConfig("buy_12306_disabled_desc", "手机订票暂不支持，建议使用官方渠道购票");
    Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
  }
}
