/*
 * Replaces the feedback agent's reply notification with one that opens a caller-chosen activity
 * class. A single reply puts its text in the message, while several replies put their count there
 * instead. The notification icon is chosen by getNofityIcon, and any failure while building or
 * posting is logged, not thrown.
 */
package com.umeng.fb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.umeng.fb.model.Reply;
import com.umeng.fb.res.g;
import com.calvinor.android.atrain.R;
import com.calvinor.android.common.Activity;

import java.util.List;
import java.util.Locale;

public class MyFeedbackAgent extends FeedbackAgent
{
  Context myContext;
  Class listClass;

  public MyFeedbackAgent(Context context, Class targetClass)
  {
    super(context);

    myContext = context;
    listClass = targetClass;
  }

  /**
   * An Activity context gets the app's fixed launcher drawable. Any other context gets the icon
   * from the package's application info, which can throw. That exception is caught by
   * showReplyNotification.
   */
  public int getNofityIcon() throws Exception {
    if ((myContext instanceof Activity)) {
      ((Activity)myContext).getApplication();
      return R.drawable.launcher_icon;
    }
    ApplicationInfo appInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).applicationInfo;
    return appInfo.icon;
  }

  @Override
  public void showReplyNotification(List<Reply> replies)
  {
    String str;
    
    // Only exactly one reply shows its content. An empty list falls into the count branch and
    // formats 0.
    if (replies.size() == 1) {
      str = myContext.getResources().getString(g.b(myContext));

      str = String.format(Locale.US, str, new Object[] { replies.get(0).content });
    } else {
      str = myContext.getResources().getString(g.c(myContext));
      
      str = String.format(Locale.US, str, new Object[] { Integer.valueOf(replies.size()) });
    }
    try {
      NotificationManager notificationManager = (NotificationManager)myContext.getSystemService("notification");
      String contentTitle = myContext.getString(g.a(myContext));

      // Tapping opens the activity class passed to the constructor.
      Intent intent = new Intent(myContext, listClass);

      intent.setFlags(131072);
      // The uptime is used as a request code that changes between calls. It is cast down to int.
      int requestCode = (int)SystemClock.uptimeMillis();

      PendingIntent contentIntent = PendingIntent.getActivity(myContext, requestCode, intent, 134217728);

      int icon = getNofityIcon();
      NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext)
        .setSmallIcon(icon)
        .setContentTitle(contentTitle)
        .setTicker(contentTitle)
        .setContentText(str)
        .setAutoCancel(true)
        .setContentIntent(contentIntent);
      // A fixed id means each new reply notification replaces the previous one rather than
      // stacking.
      int notify_id = 0;
      notificationManager.notify(notify_id, builder.build());
    } catch (Exception e) {
      // On any failure, including an icon lookup error, no notification is shown.
      e.printStackTrace();
    }
  }
}
