package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Background query that fetches the raw page for a train's position at a station on today's date
 * and returns the body string unparsed. departure selects query type 0, otherwise 1. useCache is
 * always true, so whenever the app is offline the cached copy is forced; succeeded only means that
 * the body is not null.
 */
public final class StationMapTask
  extends AsyncQueryTask
{
  Application app;
  private String trainCode;
  private String stationName;
  private boolean departure;
  private boolean useCache = true;
  
  public StationMapTask(Context context, String trainCode, String stationName, boolean departure)
  {
    this.app = ((Application)context.getApplicationContext());
    this.trainCode = trainCode;
    this.stationName = stationName;
    this.departure = departure;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    String station = HttpClient.urlEncode(this.stationName);
    String train = HttpClient.urlEncode(this.trainCode);
    // The date is the device's current day in its default time zone. czEn repeats the encoded
    // station with each % replaced by -, so %AB%CD becomes -AB-CD.
    String url = "http://dynamic.12306.cn/map_zwdcx/cx.jsp?cz=" + station + "&cc=" + train + "&rq=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "&cxlx=" + (this.departure ? 0 : 1) + "&czEn=" + station.replaceAll("%", "-");
    HttpClient httpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder request = new CacheRequest.Builder().url(url);
    // maxAge is 60 here, far below the 43200 used by the route queries.
    request.maxAge = 60;
    if ((this.useCache) && (this.app.isOffline())) {
      request.forceCache = true;
    }
    this.result = httpClient.fetch(request.build());
    this.succeeded = this.result != null;
  }
}
