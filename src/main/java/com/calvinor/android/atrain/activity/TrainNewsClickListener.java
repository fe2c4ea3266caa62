package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;

/**
 * Opens the news page, or explains why it cannot be opened.
 */
final class TrainNewsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  TrainNewsClickListener(HomeActivity paramHomeActivity)
  {
    this.activity = paramHomeActivity;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    HomeActivity localHomeActivity = this.activity;
    Application localApplication = localHomeActivity.app;
    String str1 = localApplication.getConfig("train_news_url", "");
    String str2 = localApplication.getConfig("train_news_disabled_text", "");
    // A non-empty "disabled" text takes priority over the URL, so config can turn the page off
    // even when a URL is set.
    if (!TextUtils.isEmpty(str2))
    {
      Toast.makeText(localHomeActivity, str2, 0).show();
    }
    else if (!TextUtils.isEmpty(str1))
    {
      Intent localIntent = new Intent(localHomeActivity, NewsActivity.class);
      localIntent.putExtra("title", localHomeActivity.getString(R.string.home_btn_news));
      localIntent.putExtra("url", str1);
      localHomeActivity.startActivity(localIntent);
    }
    else if (localHomeActivity.messageReceived)
    {
      Toast.makeText(localHomeActivity, R.string.info_not_get_2, 0).show();
    }
    else
    {
      Toast.makeText(localHomeActivity, R.string.info_not_get, 0).show();
    }
  }
}
