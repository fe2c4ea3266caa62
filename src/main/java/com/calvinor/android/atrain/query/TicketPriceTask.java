package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import org.json.JSONObject;

/**
 * Fetches seat prices for one train segment; the result is the response's "data" object.
 */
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
  
  public TicketPriceTask(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean paramBoolean)
  {
    this.app = ((Application)paramContext.getApplicationContext());
    this.fromStationNo = paramString2;
    this.toStationNo = paramString3;
    this.trainNo = paramString1;
    this.seatTypes = paramString4;
    this.trainDate = paramString5;
    this.useCache = paramBoolean;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    // Every parameter is URL-encoded; the station numbers and seat types come from the fields of a
    // ticket record.
    String str = "https://kyfw.12306.cn/otn/leftTicket/queryTicketPrice?train_no=" + HttpClient.urlEncode(this.trainNo) + "&from_station_no=" + HttpClient.urlEncode(this.fromStationNo) + "&to_station_no=" + HttpClient.urlEncode(this.toStationNo) + "&seat_types=" + HttpClient.urlEncode(this.seatTypes) + "&train_date=" + HttpClient.urlEncode(this.trainDate);
    HttpClient localHttpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder localBuilder = new CacheRequest.Builder().url(str);
    // 43200 seconds (12 hours) of cache.
    localBuilder.maxAge = 43200;
    localBuilder.sendUserAgent = true;
    if ((this.useCache) && (this.app.isOffline())) {
      localBuilder.forceCache = true;
    }
    String str2 = localHttpClient.fetch(localBuilder.build());
    JSONObject localJSONObject2 = null;
    JSONObject localJSONObject1 = new JSONObject(str2);
    // getBoolean throws when "status" is missing, which fails execute rather than giving
    // succeeded=false.
    if ((localJSONObject1.getBoolean("status")) && (localJSONObject1.has("data"))) {
      localJSONObject2 = localJSONObject1.getJSONObject("data");
    }
    this.succeeded = localJSONObject2 != null;
    this.result = localJSONObject2;
  }
}
