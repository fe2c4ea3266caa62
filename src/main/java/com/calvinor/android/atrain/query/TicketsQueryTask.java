/*
 * Background query for the tickets left between two stations on a date, done in two steps. First
 * it makes sure a query path is known: the path is scraped from the init page and kept in static
 * fields that all instances share. It is scraped again when blank, older than 30 minutes, or
 * flagged after a failed fetch. Then it fills a URL template (taken from config, or a default
 * built on that path) and fetches the reply. Each pipe-separated record becomes a TicketsInfoItem,
 * and the result code reports success, no tickets, or a parse error.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.model.TicketsInfo;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.utils.BlankChecks;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TicketsQueryTask
  extends AsyncQueryTask
{
  /**
   * Set after every fetch: true when the body came back null, which forces the next execute to
   * scrape the path again.
   */
  static boolean needRefresh = false;
  /**
   * Last scraped query path, shared across instances; it stays empty until the first successful
   * scrape.
   */
  static String queryPath = "";
  /**
   * Time of the last successful scrape in milliseconds; the starting value of 0 makes the first
   * check count as expired.
   */
  static long pathFetchTime;
  Application app;
  String toCode;
  String fromCode;
  String trainId;
  String fromName;
  String toName;
  String date;
  boolean useCache;
  
  static
  {
    pathFetchTime = 0L;
  }
  
  public TicketsQueryTask(Context context, String trainId, String fromName, String fromCode, String toName, String toCode, String date, boolean useCache)
  {
    this.app = ((Application)context.getApplicationContext());
    this.toCode = toCode;
    this.fromCode = fromCode;
    this.trainId = trainId;
    this.fromName = fromName;
    this.toName = toName;
    this.date = date;
    this.useCache = useCache;
  }
  
  // Resolves a station code through the response map, falling back to the locally known names
  private String getStationName(JSONObject stationMap, String code)
    throws JSONException
  {
    // Codes in the response map win. Otherwise the helper's stationNames are tried if loaded, and
    // an unknown code comes back unchanged, so ABC with no entry anywhere returns ABC.
    if (stationMap.has(code))
    {
      code = stationMap.getString(code);
    }
    else
    {
      AppHelper helper = AppHelper.getInstance(this.app);
      String name;
      if (helper.stationNames == null) {
        name = null;
      } else {
        name = helper.stationNames.get(code);
      }
      if (name != null) {
        code = name;
      }
    }
    return code;
  }
  
  /**
   * Blanks seat values that start with - or equal 无; null passes through, and anything else, such
   * as a count, is kept.
   */
  private static String removeInvalidString(String value)
  {
    if ((value != null) && ((value.startsWith("-")) || (value.equals("无")))) {
      value = "";
    }
    return value;
  }
  
  /**
   * Maps one record to an item by fixed field positions from 2 to 34, and turns the station codes
   * in fields 4 to 7 into names. Any exception, such as an index error from a record with fewer
   * than 35 fields, is printed and gives null, which the caller counts as a failure. split drops
   * trailing empty fields, so a record whose last fields are empty is also too short.
   */
  private TicketsInfoItem toTicketsInfoItem(String record, JSONObject stationMap)
  {
    TicketsInfoItem item = new TicketsInfoItem();
    try
    {
      String[] fields = record.split("\\|");
      item.setId(fields[3]);
      item.setStart(getStationName(stationMap, fields[4]));
      item.setEnd(getStationName(stationMap, fields[5]));
      item.setFrom(getStationName(stationMap, fields[6]));
      item.setTo(getStationName(stationMap, fields[7]));
      item.setFromTime(fields[8]);
      item.setToTime(fields[9]);
      item.setDuration(fields[10]);
      item.setFirstClassSit(removeInvalidString(fields[31]));
      item.setSecondClassSit(removeInvalidString(fields[30]));
      item.setSpecialSit(removeInvalidString(fields[25]));
      item.setHardSleep(removeInvalidString(fields[28]));
      item.setHardSit(removeInvalidString(fields[29]));
      item.setSoftSleep(removeInvalidString(fields[23]));
      item.setSoftSit(removeInvalidString(fields[24]));
      item.setCommercialSit(removeInvalidString(fields[32]));
      item.setStand(removeInvalidString(fields[26]));
      item.setAdv(removeInvalidString(fields[21]));
      item.setFirstClassBaoSit(removeInvalidString(fields[27]));
      item.setTourSit(removeInvalidString(fields[20]));
      item.setOther(removeInvalidString(fields[22]));
      item.setTrain_no(fields[2]);
      item.setFrom_no(fields[16]);
      item.setTo_no(fields[17]);
      item.setSeat_types(fields[34]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      item = null;
    }
    return item;
  }
  
  /**
   * Status false, or a data object that lacks the map or the result array, gives an empty list
   * with no parse error and so CODE_NO_TICKETS_INFO. Status true with no data object at all sets a
   * parse error.
   */
  private TicketsInfo toTicketsInfo(String from, String to, String json)
    throws JSONException
  {
    int failedItems = 0;
    TicketsInfo info = new TicketsInfo();
    info.setFrom(from.trim());
    info.setTo(to.trim());
    // A non-JSON body throws JSONException here, and the exception propagates out of execute.
    JSONObject response = new JSONObject(json);
    boolean status = response.optBoolean("status");
    List<TicketsInfoItem> items = new ArrayList<>();
    boolean parseError = false;
    if (status)
    {
      JSONObject data = response.optJSONObject("data");
      if (data != null)
      {
        JSONObject stationMap = data.optJSONObject("map");
        JSONArray records = data.optJSONArray("result");
        if ((records != null) && (stationMap != null))
        {
          for (int j = 0; j < records.length(); j++)
          {
            String record = records.optString(j);
            // Suspended, stopped and timetable-adjusted trains are skipped
            if ((record != null) && (!record.contains("暂停")) && (!record.contains("停止")) && (!record.contains("列车运行图调整")))
            {
              TicketsInfoItem item = toTicketsInfoItem(record, stationMap);
              if (item != null) {
                items.add(item);
              } else {
                failedItems++;
              }
            }
          }
        }
      }
      else
      {
        parseError = true;
      }
    }
    // A parse error is also set when every record that passed the filter failed. For example, 3
    // records that are all too short give 0 items and 3 failures, but one good item among any
    // number of failures still gives CODE_OK.
    if ((items.isEmpty()) && (failedItems > 0)) {
      parseError = true;
    }
    info.setItems(items);
    info.setDate(this.date);
    if (parseError) {
      info.setResultCode(TicketsInfo.CODE_PARSE_ERROR);
    } else if (items.size() == 0) {
      info.setResultCode(TicketsInfo.CODE_NO_TICKETS_INFO);
    } else {
      info.setResultCode(TicketsInfo.CODE_OK);
    }
    return info;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    TicketsInfo ticketsInfo = null;
    // 1800000 ms is 30 minutes since the last scrape.
    boolean expired = System.currentTimeMillis() - pathFetchTime > 1800000L;
    // The query path is read from the init page and reused for up to 30 minutes
    String path = null;
    if ((BlankChecks.isBlank(queryPath)) || (expired) || (needRefresh))
    {
      String initPage = HttpClient.getInstance(this.app, "chc").fetchUrl("https://kyfw.12306.cn/otn/leftTicket/init");
      int start = initPage.indexOf("var CLeftTicketUrl");
      if (start >= 0)
      {
        // The semicolon must come after the marker; otherwise path stays null and the cached value
        // is considered below.
        int end = initPage.indexOf(";", start);
        if (end > start)
        {
          // Takes the text between the marker and the semicolon, with quotes and = removed, so var
          // CLeftTicketUrl = 'leftTicket/query'; gives leftTicket/query.
          path = initPage.substring(start + "var CLeftTicketUrl".length(), end).replaceAll("'", "").replaceAll("\"", "").replaceAll("=", "").trim();
          queryPath = path;
          pathFetchTime = System.currentTimeMillis();
        }
      }
    }
    // If the scrape found nothing but the cached path is still fresh, for instance after
    // needRefresh forced a retry, the cached path is reused.
    if (path == null) {
      // If the path is expired and the scrape found nothing, path stays null and the query aborts
      // with "Invalid Path".
      path = expired ? null : queryPath;
    }
    if (BlankChecks.isBlank(path)) {
      throw new Exception("Invalid Path");
    }
    // Default template; a tickets_url_v4 config value replaces it entirely.
    String defaultUrl = "https://kyfw.12306.cn/otn/" + path + "?leftTicketDTO.train_date=__date__&leftTicketDTO.from_station=__fromcode__&leftTicketDTO.to_station=__tocode__&purpose_codes=ADULT";
    // Null codes and names become empty strings. The __id__, __from__ and __to__ placeholders only
    // take effect when the configured template contains them, since the default has none.
    String url = this.app.getConfig("tickets_url_v4", defaultUrl).replaceFirst("__date__", this.date)
      .replaceFirst("__fromcode__", this.fromCode == null ? "" : this.fromCode)
      .replaceFirst("__tocode__", this.toCode == null ? "" : this.toCode)
      .replaceFirst("__id__", this.trainId == null ? "" : this.trainId)
      .replaceFirst("__from__", this.fromName == null ? "" : this.fromName)
      .replaceFirst("__to__", this.toName == null ? "" : this.toName);
    HttpClient httpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder request = new CacheRequest.Builder().url(url);
    // maxAge is 10, the shortest of these queries, so ticket counts are fetched again soon.
    request.maxAge = 10;
    request.sendUserAgent = true;
    if ((this.useCache) && (this.app.isOffline())) {
      request.forceCache = true;
    }
    String body = httpClient.fetch(request.build());
    // A null body flags the path for a new scrape on the next run, and any body clears the flag.
    needRefresh = body == null;
    if (body != null) {
      ticketsInfo = toTicketsInfo(this.fromName, this.toName, body);
    }
    // Any non-null body gives succeeded true, even when the result code reports a parse error or
    // no tickets.
    this.succeeded = ticketsInfo != null;
    this.result = ticketsInfo;
  }
}
