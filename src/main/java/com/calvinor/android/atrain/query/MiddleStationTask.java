/*
 * Background query that asks the app's own server for route data between two stations and parses
 * the reply into a MiddleStationResult. The from and to values are trimmed and upper-cased, the
 * date is added only when the use_date_for_trains_query config is true, and the locale is always
 * added. When the caller allows cache and the app is offline, the cached copy is forced. succeeded
 * is true only when parsing yields an object.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.MiddleStationResult;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

public final class MiddleStationTask
  extends AsyncQueryTask
{
  Application app;
  private String date;
  private String from;
  private String to;
  private boolean useCache;
  
  public MiddleStationTask(Context context, String from, String to, String date, boolean useCache)
  {
    this.app = ((Application)context.getApplicationContext());
    this.from = from;
    this.to = to;
    this.date = date;
    this.useCache = useCache;
  }
  
  private static MiddleStationResult parseResult(String body)
  {
    MiddleStationResult parsed = null;
    // A literal null or [null] body means no result, and a parse failure is swallowed and also
    // leaves null, so listeners see both as a failed query.
    if ((!body.equals("null")) && (!body.equals("[null]"))) {
      try
      {
        parsed = JSON.parseObject(body, MiddleStationResult.class);
      }
      catch (Throwable e) {}
    }
    return parsed;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    String endpoint = this.app.serverConfig.host + "/train_query_middle";
    // A null from or to throws here before any request is made.
    String query = endpoint + "?api=2&from=" + HttpClient.urlEncode(this.from.trim().toUpperCase()) + "&to=" + HttpClient.urlEncode(this.to.trim().toUpperCase());
    if (this.app.getConfig("use_date_for_trains_query", "true").equalsIgnoreCase("true")) {
      query = query + "&date=" + this.date;
    }
    String url = query + "&lang=" + HttpClient.urlEncode(this.app.getLocale());
    HttpClient httpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder request = new CacheRequest.Builder().url(url);
    // Same maxAge as the trains query, which calls the same endpoint.
    request.maxAge = 43200;
    if ((this.useCache) && (this.app.isOffline())) {
      request.forceCache = true;
    }
    String body = httpClient.fetch(request.build());
    MiddleStationResult middleStationResult = null;
    if (body != null) {
      middleStationResult = parseResult(body);
    }
    this.succeeded = middleStationResult != null;
    this.result = middleStationResult;
  }
}
