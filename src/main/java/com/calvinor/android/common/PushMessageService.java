/*
 * Fetches new push messages from a configured URL, turns those newer than the last seen sequence
 * into one notification, and hands control back to PushMessageController. onCreate loads the
 * default preferences and the notification manager that onHandleIntent then uses. Each run reads
 * push_message_latest_sequence, sends it as the latest query parameter and parses the JSON array
 * it gets back. It keeps the entries with a higher sequence, posts a notification whose intent
 * carries them, and stores the highest sequence seen. It ends by broadcasting the arrived action,
 * which the controller answers by scheduling the next check.
 */
package com.calvinor.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageService extends AsyncService {

    NotificationManager notificationManager;
    SharedPreferences prefs;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Exceptions in fetching, parsing or notifying are swallowed, so the arrived broadcast at
        // the end is still sent and the check cycle keeps going.
        try {
            Application application = (Application) this.getApplication();
            if (application.isPushMessageEnabled()) {
                String url = application.getConfig("push_message_url", "");
                if (!TextUtils.isEmpty(url)) {
                    int latest = prefs.getInt("push_message_latest_sequence", 0);
                    // The latest value is joined with ? or &, depending on whether the URL already
                    // has a query string; the common params then follow after &.
                    if (url.contains("?")) {
                        url += "&latest="+latest;
                    } else {
                        url += "?latest="+latest;
                    }
                    url += "&"+application.getCommonParams();

                    // A null body skips all processing: the stored sequence stays unchanged and
                    // only the arrived broadcast happens.
                    String body = application.getHttpClient().fetchString(url, null, "utf-8", null);
                    if (body != null) {
                        JSONArray rootElement = new JSONArray(body);
                        int N = rootElement.length();
                        
                        int sequence = latest;
                        List<PushMessage> dataList = new ArrayList<PushMessage>();
                        
                        for (int i = 0; i < N; i++) {
                            JSONObject element = rootElement.getJSONObject(i);
                            
                            // A missing sequence reads as 0 through optInt, so such entries are
                            // dropped whenever latest is 0 or more. With latest 3 and sequences 2,
                            // 5 and 4, only 5 and 4 are kept.
                            int seq = element.optInt("sequence");
                            if (seq <= latest) { 
                                continue;
                            }
                            String title = element.optString("title");
                            String desc = element.optString("desc");
                            String messageUrl = element.optString("url");
                            long create_time = element.optLong("create_time");
                            long expire_time = element.optLong("expire_time");
                            
                            PushMessage message = new PushMessage();
                            message.sequence = seq;
                            message.title = title;
                            message.desc = desc;
                            message.url = messageUrl;
                            
                            message.create_time = create_time;
                            message.expire_time = expire_time;
            
                            // Tracks the highest kept sequence; in the example above it ends as 5.
                            sequence = Math.max(seq, sequence);
                            
                            dataList.add(message);
                        }
                        
                        // Notifies and advances the stored sequence only when at least one new
                        // message was kept.
                        if (!dataList.isEmpty() && sequence > latest) {
                            if (!dataList.isEmpty()) {
                                String tickerText = getString(R.string.kit_push_message_title);
                                long when = System.currentTimeMillis();
                                Context context = getApplicationContext();
                                String contentTitle = tickerText;
                                // All kept titles go into a single line of notification text.
                                String contentText = joinTitles(dataList);
                                
                                Intent notificationIntent = new Intent(context, application.getPushMessageActivity());
                                // ArrayList and PushMessage are both Serializable, so the whole
                                // list travels in the messages extra to the configured activity.
                                notificationIntent.putExtra("messages", (Serializable)dataList);
            
                                // The id is the current time truncated to int, so successive runs
                                // normally use different ids and a new notification does not
                                // replace the previous one.
                                int notification_id = (int) System.currentTimeMillis();
                                PendingIntent contentIntent = PendingIntent.getActivity(this, notification_id, notificationIntent, 0);
            
                                Notification notification = new NotificationCompat.Builder(context, AbsApplication.defaultChannelId)
                                        .setSmallIcon(application.getNotificationIcon())
                                        .setTicker(tickerText)
                                        .setContentTitle(contentTitle)
                                        .setContentText(contentText)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setAutoCancel(true)
                                        .setContentIntent(contentIntent)
                                        .setWhen(when)
                                        .build();
                                
                                notificationManager.notify(notification_id, notification);
                            }
                            
                            SharedPreferences.Editor edit = prefs.edit();
                            // Saving the maximum makes the next request ask only for later
                            // messages and keeps messages already shown from being notified again.
                            edit.putInt("push_message_latest_sequence", sequence);
                            edit.commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        
        sendBroadcast(new Intent("com.calvinor.android.pushmessage.arrived"));
    }

    /**
     * Joins titles with a comma and a space and no trailing separator: titles A, B and C give "A,
     * B, C", and an empty list gives an empty string.
     */
    private static String joinTitles(List<PushMessage> dataList) {
        StringBuffer txt = new StringBuffer();
        int N = dataList.size();
        for (int i = 0; i < N; i++) {
            PushMessage msg = dataList.get(i);
            if (i != N-1) {
                txt.append(msg.title + ", ");
            } else {
                txt.append(msg.title);
            }
        }
        return txt.toString();
    }
    
}
