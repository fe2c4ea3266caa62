/*
 * Background query for the fares of one train between two stop numbers on a date. It builds the
 * price URL from URL-encoded parameters, sends a user agent, and reads the JSON reply. The result
 * is the data object when status is true and data exists; otherwise it is null and succeeded is
 * false. When useCache is set and the app is offline, the cached copy is forced.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import org.json.JSONObject;

public final class TicketPriceTask
  extends AsyncQueryTask
{
  Application app;
  String fromStationNo;
  String toStationNo;
  String trainNo;
  String seatTypes;
  String trainDate;
  boolean useCache;
  
  public TicketPriceTask(Context context, String trainNo, String fromStationNo, String toStationNo, String seatTypes, String trainDate, boolean useCache)
  {
    this.app = ((Application)context.getApplicationContext());
    this.fromStationNo = fromStationNo;
    this.toStationNo = toStationNo;
    this.trainNo = trainNo;
    this.seatTypes = seatTypes;
    this.trainDate = trainDate;
    this.useCache = useCache;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    String url = "https://kyfw.12306.cn/otn/leftTicket/queryTicketPrice?train_no=" + HttpClient.urlEncode(this.trainNo) + "&from_station_no=" + HttpClient.urlEncode(this.fromStationNo) + "&to_station_no=" + HttpClient.urlEncode(this.toStationNo) + "&seat_types=" + HttpClient.urlEncode(this.seatTypes) + "&train_date=" + HttpClient.urlEncode(this.trainDate);
    HttpClient httpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder request = new CacheRequest.Builder().url(url);
    request.maxAge = 43200;
    request.sendUserAgent = true;
    if ((this.useCache) && (this.app.isOffline())) {
      request.forceCache = true;
    }
    String body = httpClient.fetch(request.build());
    JSONObject prices = null;
    // A null or non-JSON body makes this constructor throw, so execute ends with an exception
    // rather than a null result.
    JSONObject response = new JSONObject(body);
    // getBoolean throws when status is missing or cannot be read as a boolean.
    if ((response.getBoolean("status")) && (response.has("data"))) {
      prices = response.getJSONObject("data");
    }
    this.succeeded = prices != null;
    this.result = prices;
  }
}
