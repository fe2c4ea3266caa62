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

/**
 * Queries ticket availability; the query path is found by scraping and shared by all instances
 * through static fields.
 */
public final class TicketsQueryTask
  extends AsyncQueryTask
{
  /**
   * Set after a fetch that returns null, so the next run re-reads the path even within the
   * 30-minute window.
   */
  static boolean needRefresh = false;
  static String queryPath = "";
  /**
   * A value of 0 makes the first run always count as expired.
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
  
  public TicketsQueryTask(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, boolean paramBoolean)
  {
    this.app = ((Application)paramContext.getApplicationContext());
    this.toCode = paramString5;
    this.fromCode = paramString3;
    this.trainId = paramString1;
    this.fromName = paramString2;
    this.toName = paramString4;
    this.date = paramString6;
    this.useCache = paramBoolean;
  }
  
  // Resolves a station code through the response map, falling back to the locally known names
  private String getStationName(JSONObject paramJSONObject, String paramString)
    throws JSONException
  {
    // The response's own station map is used first; the app's station names are the fallback, and
    // if neither has an entry the raw code is returned.
    if (paramJSONObject.has(paramString))
    {
      paramString = paramJSONObject.getString(paramString);
    }
    else
    {
      AppHelper localAppHelper = AppHelper.getInstance(this.app);
      String str;
      if (localAppHelper.stationNames == null) {
        str = null;
      } else {
        str = localAppHelper.stationNames.get(paramString);
      }
      if (str != null) {
        paramString = str;
      }
    }
    return paramString;
  }
  
  /**
   * Values starting with "-" or equal to "无" mean the seat is not available, and are stored as
   * empty. Null is passed through.
   */
  private static String removeInvalidString(String paramString)
  {
    if ((paramString != null) && ((paramString.startsWith("-")) || (paramString.equals("无")))) {
      paramString = "";
    }
    return paramString;
  }
  
  /**
   * Splits one "|" separated record by position. A short record raises an index exception, and the
   * method returns null.
   */
  private TicketsInfoItem toTicketsInfoItem(String paramString, JSONObject paramJSONObject)
  {
    TicketsInfoItem localTicketsInfoItem = new TicketsInfoItem();
    try
    {
      // Field positions: 2 train_no, 3 id, 4 to 7 station codes, 8 to 10 times, 16 and 17 station
      // numbers, 20 to 32 seat counts, 34 seat types.
      String[] arrayOfString = paramString.split("\\|");
      localTicketsInfoItem.setId(arrayOfString[3]);
      localTicketsInfoItem.setStart(getStationName(paramJSONObject, arrayOfString[4]));
      localTicketsInfoItem.setEnd(getStationName(paramJSONObject, arrayOfString[5]));
      localTicketsInfoItem.setFrom(getStationName(paramJSONObject, arrayOfString[6]));
      localTicketsInfoItem.setTo(getStationName(paramJSONObject, arrayOfString[7]));
      localTicketsInfoItem.setFromTime(arrayOfString[8]);
      localTicketsInfoItem.setToTime(arrayOfString[9]);
      localTicketsInfoItem.setDuration(arrayOfString[10]);
      localTicketsInfoItem.setFirstClassSit(removeInvalidString(arrayOfString[31]));
      localTicketsInfoItem.setSecondClassSit(removeInvalidString(arrayOfString[30]));
      localTicketsInfoItem.setSpecialSit(removeInvalidString(arrayOfString[25]));
      localTicketsInfoItem.setHardSleep(removeInvalidString(arrayOfString[28]));
      localTicketsInfoItem.setHardSit(removeInvalidString(arrayOfString[29]));
      localTicketsInfoItem.setSoftSleep(removeInvalidString(arrayOfString[23]));
      localTicketsInfoItem.setSoftSit(removeInvalidString(arrayOfString[24]));
      localTicketsInfoItem.setCommercialSit(removeInvalidString(arrayOfString[32]));
      localTicketsInfoItem.setStand(removeInvalidString(arrayOfString[26]));
      localTicketsInfoItem.setAdv(removeInvalidString(arrayOfString[21]));
      localTicketsInfoItem.setFirstClassBaoSit(removeInvalidString(arrayOfString[27]));
      localTicketsInfoItem.setTourSit(removeInvalidString(arrayOfString[20]));
      localTicketsInfoItem.setOther(removeInvalidString(arrayOfString[22]));
      localTicketsInfoItem.setTrain_no(arrayOfString[2]);
      localTicketsInfoItem.setFrom_no(arrayOfString[16]);
      localTicketsInfoItem.setTo_no(arrayOfString[17]);
      localTicketsInfoItem.setSeat_types(arrayOfString[34]);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      localTicketsInfoItem = null;
    }
    return localTicketsInfoItem;
  }
  
  private TicketsInfo toTicketsInfo(String paramString1, String paramString2, String paramString3)
    throws JSONException
  {
    int failedItems = 0;
    TicketsInfo localTicketsInfo = new TicketsInfo();
    localTicketsInfo.setFrom(paramString1.trim());
    localTicketsInfo.setTo(paramString2.trim());
    JSONObject localJSONObject = new JSONObject(paramString3);
    // A missing or false "status" leaves the list empty, which gives CODE_NO_TICKETS_INFO rather
    // than a parse error.
    boolean bool = localJSONObject.optBoolean("status");
    List<TicketsInfoItem> localArrayList = new ArrayList<>();
    boolean parseError = false;
    if (bool)
    {
      JSONObject localJSONObject1 = localJSONObject.optJSONObject("data");
      if (localJSONObject1 != null)
      {
        JSONObject localJSONObject2 = localJSONObject1.optJSONObject("map");
        JSONArray localJSONArray = localJSONObject1.optJSONArray("result");
        if ((localJSONArray != null) && (localJSONObject2 != null))
        {
          for (int j = 0; j < localJSONArray.length(); j++)
          {
            String str = localJSONArray.optString(j);
            // Suspended, stopped and timetable-adjusted trains are skipped
            if ((str != null) && (!str.contains("暂停")) && (!str.contains("停止")) && (!str.contains("列车运行图调整")))
            {
              TicketsInfoItem localTicketsInfoItem = toTicketsInfoItem(str, localJSONObject2);
              if (localTicketsInfoItem != null) {
                localArrayList.add(localTicketsInfoItem);
              } else {
                failedItems++;
              }
            }
          }
        }
      }
      else
      {
        // A true status with no "data" object is reported as a parse error.
        parseError = true;
      }
    }
    // A parse error is reported only when every record failed; one good record makes the result
    // OK.
    if ((localArrayList.isEmpty()) && (failedItems > 0)) {
      parseError = true;
    }
    localTicketsInfo.setItems(localArrayList);
    localTicketsInfo.setDate(this.date);
    if (parseError) {
      localTicketsInfo.setResultCode(TicketsInfo.CODE_PARSE_ERROR);
    } else if (localArrayList.size() == 0) {
      localTicketsInfo.setResultCode(TicketsInfo.CODE_NO_TICKETS_INFO);
    } else {
      localTicketsInfo.setResultCode(TicketsInfo.CODE_OK);
    }
    return localTicketsInfo;
  }
  
  @Override
  public final void execute()
    throws Exception
  {
    TicketsInfo localTicketsInfo = null;
    int i;
    // 1800000 ms is 30 minutes. After that the cached path is refreshed, and it is not reused if
    // scraping fails.
    if (System.currentTimeMillis() - pathFetchTime > 1800000L) {
      i = 1;
    } else {
      i = 0;
    }
    // The query path is read from the init page and reused for up to 30 minutes
    String str2 = null;
    if ((BlankChecks.isBlank(queryPath)) || (i != 0) || (needRefresh))
    {
      String str1 = HttpClient.getInstance(this.app, "chc").fetchUrl("https://kyfw.12306.cn/otn/leftTicket/init");
      // The path is the text between the marker and the next ";", with quotes, "=" and whitespace
      // removed.
      int j = str1.indexOf("var CLeftTicketUrl");
      if (j >= 0)
      {
        int k = str1.indexOf(";", j);
        if (k > j)
        {
          str2 = str1.substring(j + "var CLeftTicketUrl".length(), k).replaceAll("'", "").replaceAll("\"", "").replaceAll("=", "").trim();
          queryPath = str2;
          pathFetchTime = System.currentTimeMillis();
        }
      }
    }
    if (str2 == null) {
      // If the path is expired and the scrape found nothing, str2 stays null and the query aborts
      // with "Invalid Path".
      str2 = i != 0 ? null : queryPath;
    }
    if (BlankChecks.isBlank(str2)) {
      throw new Exception("Invalid Path");
    }
    String str3 = "https://kyfw.12306.cn/otn/" + str2 + "?leftTicketDTO.train_date=__date__&leftTicketDTO.from_station=__fromcode__&leftTicketDTO.to_station=__tocode__&purpose_codes=ADULT";
    // Remote config can replace the URL template; each placeholder is replaced once, and null
    // values become empty strings.
    String str4 = this.app.getConfig("tickets_url_v4", str3).replaceFirst("__date__", this.date)
      .replaceFirst("__fromcode__", this.fromCode == null ? "" : this.fromCode)
      .replaceFirst("__tocode__", this.toCode == null ? "" : this.toCode)
      .replaceFirst("__id__", this.trainId == null ? "" : this.trainId)
      .replaceFirst("__from__", this.fromName == null ? "" : this.fromName)
      .replaceFirst("__to__", this.toName == null ? "" : this.toName);
    HttpClient localHttpClient = HttpClient.getInstance(this.app, "chc");
    CacheRequest.Builder localBuilder = new CacheRequest.Builder().url(str4);
    // 10 seconds of cache, because availability changes quickly.
    localBuilder.maxAge = 10;
    localBuilder.sendUserAgent = true;
    if ((this.useCache) && (this.app.isOffline())) {
      localBuilder.forceCache = true;
    }
    String str5 = localHttpClient.fetch(localBuilder.build());
    // A null body sets the flag so that the next query re-scrapes the path.
    needRefresh = str5 == null;
    if (str5 != null) {
      localTicketsInfo = toTicketsInfo(this.fromName, this.toName, str5);
    }
    this.succeeded = localTicketsInfo != null;
    this.result = localTicketsInfo;
  }
}
