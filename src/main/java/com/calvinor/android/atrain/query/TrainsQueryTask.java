/*
 * Background query that asks the app's own server for journeys from one station to another through
 * a given middle station, and parses the JSON reply into a list of TrainsInfo legs. It calls the
 * same endpoint as the middle-station query, adds a middle parameter, and uses the same optional
 * date, locale and cache settings. succeeded is true only when parsing yields a list.
 */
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
  Application app;
  private String date;
  private String from;
  private String middle;
  private String to;
  private boolean useCache;
  
  public TrainsQueryTask(Context context, String from, String middle, String to, String date, boolean useCache)
  {
    this.app = ((Application)context.getApplicationContext());
    this.from = from;
    this.middle = middle;
    this.to = to;
    this.date = date;
    this.useCache = useCache;
  }
  
  /**
   * A literal null or [null] body means no result, and any parse error is swallowed and also gives
   * null. An empty JSON array still parses to an empty list and counts as success.
   */
  private List<TrainsInfo> parseTrains(String body)
  {
    List<TrainsInfo> legs = null;
    if ((!body.equals("null")) && (!body.equals("[null]"))) {
      try
      {
        // The TypeReference keeps the generic element type, so fastjson builds TrainsInfo objects
        // rather than plain maps.
        legs = JSON.parseObject(body, new TypeReference<List<TrainsInfo>>() {});
      }
      catch (Throwable e)
      {
        legs = null;
      }
    }
    return legs;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    String endpoint = this.app.serverConfig.host + "/train_query_middle";
    // All three station values are trimmed and upper-cased, and a null from, to or middle throws
    // here before any request is made.
    String query = endpoint + "?api=2&from=" + HttpClient.urlEncode(this.from.trim().toUpperCase()) + "&to=" + HttpClient.urlEncode(this.to.trim().toUpperCase()) + "&middle=" + HttpClient.urlEncode(this.middle.trim().toUpperCase());
    if (this.app.getConfig("use_date_for_trains_query", "true").equalsIgnoreCase("true")) {
      query = query + "&date=" + this.date;
    }
    String url = query + "&lang=" + HttpClient.urlEncode(this.app.getLocale());
    HttpClient httpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder request = new CacheRequest.Builder().url(url);
    request.maxAge = 43200;
    // The cached copy is forced only when the caller allows cache and the app reports it is
    // offline; otherwise the usual maxAge rules apply.
    if ((this.useCache) && (this.app.isOffline())) {
      request.forceCache = true;
    }
    String body = httpClient.fetch(request.build());
    List<TrainsInfo> legs = null;
    if (body != null) {
      legs = parseTrains(body);
    }
    this.succeeded = legs != null;
    this.result = legs;
  }
}
