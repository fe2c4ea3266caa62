/*
 * Click handler for the news button that chooses one outcome from config: a disabled notice, the
 * news page, or one of two "not available" toasts. The news page gets the button's own label as
 * its title.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;

final class TrainNewsClickListener
  implements View.OnClickListener
{
  private final HomeActivity activity;
  
  TrainNewsClickListener(HomeActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    Application application = this.activity.app;
    String newsUrl = application.getConfig("train_news_url", "");
    String disabledText = application.getConfig("train_news_disabled_text", "");
    // A non-empty disabled text wins even when a news URL is also configured.
    if (!TextUtils.isEmpty(disabledText))
    {
      Toast.makeText(this.activity, disabledText, Toast.LENGTH_SHORT).show();
    }
    else if (!TextUtils.isEmpty(newsUrl))
    {
      Intent intent = new Intent(this.activity, NewsActivity.class);
      intent.putExtra("title", this.activity.getString(R.string.home_btn_news));
      intent.putExtra("url", newsUrl);
      this.activity.startActivity(intent);
    }
    else if (this.activity.messageReceived)
    {
      // This point is reached only with no URL configured; the activity's messageReceived flag
      // selects this message over the one below.
      Toast.makeText(this.activity, R.string.info_not_get_2, Toast.LENGTH_SHORT).show();
    }
    else
    {
      Toast.makeText(this.activity, R.string.info_not_get, Toast.LENGTH_SHORT).show();
    }
  }
}
