package com.calvinor.android.atrain.query;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.MiddleStationResult;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

/**
 * Uses the same endpoint as the trains query but without a middle station, and parses the body as
 * a MiddleStationResult.
 */
public final class MiddleStationTask
  extends AsyncQueryTask
{
  Application app;
  private String date;
  private String from;
  private String to;
  private boolean useCache;
  
  public MiddleStationTask(Context paramContext, String paramString1, String paramString2, String paramString3, boolean paramBoolean)
  {
    this.app = ((Application)paramContext.getApplicationContext());
    this.from = paramString1;
    this.to = paramString2;
    this.date = paramString3;
    this.useCache = paramBoolean;
  }
  
  /**
   * Parse failures are swallowed and give null; "null" and "[null]" bodies are also treated as no
   * result.
   */
  private static MiddleStationResult parseResult(String paramString)
  {
    MiddleStationResult localMiddleStationResult = null;
    if ((!paramString.equals("null")) && (!paramString.equals("[null]"))) {
      try
      {
        localMiddleStationResult = JSON.parseObject(paramString, MiddleStationResult.class);
      }
      catch (Throwable localThrowable) {}
    }
    return localMiddleStationResult;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    String str1 = this.app.serverConfig.host + "/train_query_middle";
    // from and to must not be null, because they are trimmed before encoding.
    String str2 = str1 + "?api=2&from=" + HttpClient.urlEncode(this.from.trim().toUpperCase()) + "&to=" + HttpClient.urlEncode(this.to.trim().toUpperCase());
    if (this.app.getConfig("use_date_for_trains_query", "true").equalsIgnoreCase("true")) {
      str2 = str2 + "&date=" + this.date;
    }
    String str3 = str2 + "&lang=" + HttpClient.urlEncode(this.app.getLocale());
    HttpClient localHttpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder localBuilder = new CacheRequest.Builder().url(str3);
    // 43200 seconds is 12 hours.
    localBuilder.maxAge = 43200;
    if ((this.useCache) && (this.app.isOffline())) {
      localBuilder.forceCache = true;
    }
    String str4 = localHttpClient.fetch(localBuilder.build());
    MiddleStationResult localMiddleStationResult = null;
    if (str4 != null) {
      localMiddleStationResult = parseResult(str4);
    }
    // Success means only that the body parsed into an object; its contents are not checked.
    this.succeeded = localMiddleStationResult != null;
    this.result = localMiddleStationResult;
  }
}
