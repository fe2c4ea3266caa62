package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the ordered stop list of a train between two stations.
 */
public final class TrainStationDetailsTask
  extends AsyncQueryTask
{
  Application app;
  String toTelecode;
  String fromTelecode;
  String trainNo;
  String departDate;
  boolean useCache;
  
  public TrainStationDetailsTask(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean)
  {
    this.app = ((Application)paramContext.getApplicationContext());
    this.fromTelecode = paramString2;
    this.toTelecode = paramString3;
    this.trainNo = paramString1;
    this.departDate = paramString4;
    this.useCache = paramBoolean;
  }
  
  /**
   * One invalid stop fails the whole list by throwing; an empty array gives null, which execute
   * treats as failure.
   */
  private static List<TrainStationDetails> parseStations(JSONArray paramJSONArray)
    throws Exception
  {
    List<TrainStationDetails> localList = new ArrayList<>();
    for (int i = 0; i < paramJSONArray.length(); i++)
    {
      JSONObject localJSONObject = paramJSONArray.getJSONObject(i);
      TrainStationDetails localTrainStationDetails = new TrainStationDetails();
      localTrainStationDetails.setName(localJSONObject.getString("station_name"));
      // "-" is removed from the times, so a placeholder such as "----" becomes empty.
      localTrainStationDetails.setComeTime(localJSONObject.getString("arrive_time").replaceAll("-", ""));
      localTrainStationDetails.setLeaveTime(localJSONObject.getString("start_time").replaceAll("-", ""));
      // station_no must be numeric, or parseInt throws.
      localTrainStationDetails.setOrder(Integer.parseInt(localJSONObject.getString("station_no")));
      if (!localTrainStationDetails.isValid()) {
        throw new Exception("not valid");
      }
      localList.add(localTrainStationDetails);
    }
    return localList.size() == 0 ? null : localList;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    List<TrainStationDetails> localList = null;
    String str1 = "https://kyfw.12306.cn/otn/czxx/queryByTrainNo?train_no=" + HttpClient.urlEncode(this.trainNo) + "&from_station_telecode=" + HttpClient.urlEncode(this.fromTelecode) + "&to_station_telecode=" + HttpClient.urlEncode(this.toTelecode) + "&depart_date=" + HttpClient.urlEncode(this.departDate);
    HttpClient localHttpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder localBuilder = new CacheRequest.Builder().url(str1);
    // 1800 seconds is 30 minutes of cache.
    localBuilder.maxAge = 1800;
    localBuilder.sendUserAgent = true;
    if ((this.useCache) && (this.app.isOffline())) {
      localBuilder.forceCache = true;
    }
    String str2 = localHttpClient.fetch(localBuilder.build());
    JSONObject localJSONObject1 = new JSONObject(str2);
    // The stops are nested as data.data; a missing inner array leaves the result null.
    if ((localJSONObject1.getBoolean("status")) && (localJSONObject1.has("data")))
    {
      JSONObject localJSONObject2 = localJSONObject1.getJSONObject("data");
      if (localJSONObject2.has("data")) {
        localList = parseStations(localJSONObject2.getJSONArray("data"));
      }
    }
    this.succeeded = localList != null;
    this.result = localList;
  }
}
