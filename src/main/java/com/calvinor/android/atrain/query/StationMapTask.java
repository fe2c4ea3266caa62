package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fetches the raw response for a train's delay or time at a station; the body is stored unparsed.
 */
public final class StationMapTask
  extends AsyncQueryTask
{
  Application app;
  private String trainCode;
  private String stationName;
  private boolean departure;
  /**
   * Always true, so an offline device always reads from the cache.
   */
  private boolean useCache = true;
  
  public StationMapTask(Context paramContext, String paramString1, String paramString2, boolean paramBoolean)
  {
    this.app = ((Application)paramContext.getApplicationContext());
    this.trainCode = paramString1;
    this.stationName = paramString2;
    this.departure = paramBoolean;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    String str1 = HttpClient.urlEncode(this.stationName);
    String str2 = HttpClient.urlEncode(this.trainCode);
    // The date is today's date on the device; cxlx is 0 for departure and 1 for arrival; czEn is
    // the encoded name with "%" changed to "-".
    String str3 = "http://dynamic.12306.cn/map_zwdcx/cx.jsp?cz=" + str1 + "&cc=" + str2 + "&rq=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "&cxlx=" + (this.departure ? 0 : 1) + "&czEn=" + str1.replaceAll("%", "-");
    HttpClient localHttpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder localBuilder = new CacheRequest.Builder().url(str3);
    // 60 seconds of cache.
    localBuilder.maxAge = 60;
    if ((this.useCache) && (this.app.isOffline())) {
      localBuilder.forceCache = true;
    }
    this.result = localHttpClient.fetch(localBuilder.build());
    this.succeeded = this.result != null;
  }
}
