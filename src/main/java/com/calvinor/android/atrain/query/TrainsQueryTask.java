package com.calvinor.android.atrain.query;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import java.util.List;

public final class TrainsQueryTask
  extends AsyncQueryTask
{
  /**
   * The constructor stores the application context, not the caller's context.
   */
  Application app;
  private String date;
  private String from;
  private String middle;
  private String to;
  private boolean useCache;
  
  public TrainsQueryTask(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean)
  {
    this.app = ((Application)paramContext.getApplicationContext());
    this.from = paramString1;
    this.middle = paramString2;
    this.to = paramString3;
    this.date = paramString4;
    this.useCache = paramBoolean;
  }
  
  /**
   * Returns null for a "null" or "[null]" body or for a parse failure, so callers treat these as
   * failure.
   */
  private List<TrainsInfo> parseTrains(String paramString)
  {
    List<TrainsInfo> localList = null;
    if ((!paramString.equals("null")) && (!paramString.equals("[null]"))) {
      try
      {
        localList = JSON.parseObject(paramString, new TypeReference<List<TrainsInfo>>() {});
      }
      catch (Throwable localThrowable)
      {
        localList = null;
      }
    }
    return localList;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    // The middle station is sent as a query parameter, and every station value is trimmed and
    // upper-cased first.
    String str1 = this.app.serverConfig.host + "/train_query_middle";
    // from, to and middle must not be null, because trim() is called on them.
    String str2 = str1 + "?api=2&from=" + HttpClient.urlEncode(this.from.trim().toUpperCase()) + "&to=" + HttpClient.urlEncode(this.to.trim().toUpperCase()) + "&middle=" + HttpClient.urlEncode(this.middle.trim().toUpperCase());
    // The date is sent unless remote config sets this flag to something other than "true"
    // (case-insensitive).
    if (this.app.getConfig("use_date_for_trains_query", "true").equalsIgnoreCase("true")) {
      str2 = str2 + "&date=" + this.date;
    }
    String str3 = str2 + "&lang=" + HttpClient.urlEncode(this.app.getLocale());
    HttpClient localHttpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder localBuilder = new CacheRequest.Builder().url(str3);
    // 43200 seconds is 12 hours of cache freshness.
    localBuilder.maxAge = 43200;
    // The cache is forced only when the caller allows it and the device is offline.
    if ((this.useCache) && (this.app.isOffline())) {
      localBuilder.forceCache = true;
    }
    String str4 = localHttpClient.fetch(localBuilder.build());
    List<TrainsInfo> localList = null;
    if (str4 != null) {
      localList = parseTrains(str4);
    }
    this.succeeded = localList != null;
    this.result = localList;
  }
}
