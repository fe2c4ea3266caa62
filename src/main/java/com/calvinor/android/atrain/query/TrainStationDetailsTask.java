/*
 * Background query for the stop list of one train. It fetches the stops for the given train
 * number, station telecodes and departure date, sending a user agent, and turns the nested
 * data.data array into TrainStationDetails. succeeded is true only when at least one stop was
 * parsed; when useCache is set and the app is offline, the cached copy is forced.
 */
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

public final class TrainStationDetailsTask
  extends AsyncQueryTask
{
  Application app;
  String toTelecode;
  String fromTelecode;
  String trainNo;
  String departDate;
  boolean useCache;
  
  public TrainStationDetailsTask(Context context, String trainNo, String fromTelecode, String toTelecode, String departDate, boolean useCache)
  {
    this.app = ((Application)context.getApplicationContext());
    this.fromTelecode = fromTelecode;
    this.toTelecode = toTelecode;
    this.trainNo = trainNo;
    this.departDate = departDate;
    this.useCache = useCache;
  }
  
  /**
   * Parses the stops in array order. Dashes are removed from the arrival and start times, so a
   * time of ---- becomes an empty string, and station_no must be numeric or parseInt throws. A
   * stop that fails isValid aborts the whole list with an exception instead of being skipped, and
   * an empty array gives null.
   */
  private static List<TrainStationDetails> parseStations(JSONArray stops)
    throws Exception
  {
    List<TrainStationDetails> stations = new ArrayList<>();
    for (int i = 0; i < stops.length(); i++)
    {
      JSONObject stop = stops.getJSONObject(i);
      TrainStationDetails station = new TrainStationDetails();
      station.setName(stop.getString("station_name"));
      station.setComeTime(stop.getString("arrive_time").replaceAll("-", ""));
      station.setLeaveTime(stop.getString("start_time").replaceAll("-", ""));
      station.setOrder(Integer.parseInt(stop.getString("station_no")));
      if (!station.isValid()) {
        throw new Exception("not valid");
      }
      stations.add(station);
    }
    return stations.size() == 0 ? null : stations;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    List<TrainStationDetails> stations = null;
    String url = "https://kyfw.12306.cn/otn/czxx/queryByTrainNo?train_no=" + HttpClient.urlEncode(this.trainNo) + "&from_station_telecode=" + HttpClient.urlEncode(this.fromTelecode) + "&to_station_telecode=" + HttpClient.urlEncode(this.toTelecode) + "&depart_date=" + HttpClient.urlEncode(this.departDate);
    HttpClient httpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder request = new CacheRequest.Builder().url(url);
    // maxAge is 1800, between the ticket query's 10 and the route queries' 43200.
    request.maxAge = 1800;
    request.sendUserAgent = true;
    if ((this.useCache) && (this.app.isOffline())) {
      request.forceCache = true;
    }
    String body = httpClient.fetch(request.build());
    // A null or non-JSON body makes this constructor throw, so execute ends with an exception.
    JSONObject response = new JSONObject(body);
    if ((response.getBoolean("status")) && (response.has("data")))
    {
      JSONObject data = response.getJSONObject("data");
      // The stops sit one level deeper, under data.data; without that key, stations stays null and
      // succeeded is false.
      if (data.has("data")) {
        stations = parseStations(data.getJSONArray("data"));
      }
    }
    this.succeeded = stations != null;
    this.result = stations;
  }
}
