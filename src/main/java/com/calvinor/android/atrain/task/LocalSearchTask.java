/*
 * Searches a place-search web API with a fixed query, either around a coordinate or within a named
 * region depending on whether a keyword was given. The parsed list is posted to a Handler: message
 * 0 before starting, then 1 with the list, or -1 when the request or parse produced null. Each
 * result's name, address, telephone and location become one BaiduPlaceResultItem.
 */
package com.calvinor.android.atrain.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.BaiduPlaceResultItem;
import com.calvinor.android.common.http.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalSearchTask extends AsyncTask {
	
	private String keyword;
	private double latitude;
	private double longitude;
	
	private Handler handler;
	private MyHttpClient httpClient;
	
	/**
	 * A null or empty keyword selects the coordinate search. Any other keyword is used as the
	 * region.
	 */
	@Override
	protected Object doInBackground(Object[] aobj) {
		List<BaiduPlaceResultItem> list = null;
		
		if (TextUtils.isEmpty(keyword)) {
			list = searchNearby(latitude, longitude);
		} else {
			list = searchByRegion(keyword);
		}
		
		return list;
	}
	
	@Override 
    protected void onPostExecute(Object result) {
		// A null list, meaning the request or parse failed, becomes message -1. An empty list is
		// still delivered as message 1.
		List<BaiduPlaceResultItem> list = (List<BaiduPlaceResultItem>)result;
		
        if (handler != null) {
        	if (list == null) {
        		handler.sendEmptyMessage(-1);
        	} else {
        		Message msg = handler.obtainMessage(1, list);
	            handler.sendMessage(msg);
        	}
        }
    }
	
	public LocalSearchTask(Context context, Handler handler, String keyword, double latitude, double longitude) {
		this.handler = handler;     
        this.httpClient = ((Application) context.getApplicationContext()).getHttpClient();
        this.keyword = keyword;
        this.latitude = latitude;
        this.longitude = longitude;
    }
	
	/**
	 * cancel(false) lets a running request finish. With the handler already cleared, its result is
	 * not posted.
	 */
	public final void detach() {
        handler = null;
        this.cancel(false);
    }
	
	@Override
    protected void onPreExecute() {
        if (handler != null) {
        	handler.sendEmptyMessage(0);
        }
    }
	
	private List<BaiduPlaceResultItem> searchNearby(double latitude, double longitude) {
		// The coordinate is appended as "lat,lng" after a 10000 radius. For example, 39.9 and
		// 116.4 give "location=39.9,116.4".
		String url = "http://api.map.baidu.com/place/search?&query=%E7%81%AB%E8%BD%A6%E7%A5%A8&output=json&key=YOUR_BAIDU_API_KEY&radius=10000&location=";
		url = url + latitude + "," + longitude;
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Language", "zh-cn");
				
		String json = this.httpClient.getText(url, headers, "utf-8", this);
		List<BaiduPlaceResultItem> results = null;
		if (json != null) {
			try {
				// Any exception while parsing is swallowed and leaves the result null, which the
				// handler receives as -1.
				results = LocalSearchTask.parseResults(json);
			} catch (Exception e) { }
		}
		
		return results;
	}
	
	private List<BaiduPlaceResultItem> searchByRegion(String keyword) {
		String url = "http://api.map.baidu.com/place/search?&query=%E7%81%AB%E8%BD%A6%E7%A5%A8&output=json&key=YOUR_BAIDU_API_KEY&region=";
		// The region keyword is encoded before being appended, unlike the numeric coordinate in
		// searchNearby.
		url += MyHttpClient.encodeParam(keyword);
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Language", "zh-cn");
				
		String json = this.httpClient.getText(url, headers, "utf-8", this);
		List<BaiduPlaceResultItem> results = null;
		if (json != null) {
			try {
				results = LocalSearchTask.parseResults(json);
			} catch (Exception e) { }
		}
		
		return results;
	}
	
	/**
	 * A status of "ok" (case-insensitive) with a results array gives one item per entry. "ok"
	 * without the array gives null, and any other status gives an empty list. A missing status,
	 * location, lat or lng throws JSONException, which the callers turn into null.
	 */
	private static List<BaiduPlaceResultItem> parseResults(String jsonString) throws JSONException
	{
		List<BaiduPlaceResultItem> results = new ArrayList<BaiduPlaceResultItem>();
		
        JSONObject json = new JSONObject(jsonString);
        String status = json.getString("status");
        
        if (status == null) {
        	return null;
        }
        if (status.equalsIgnoreCase("ok")) {
        	JSONArray jsonArr = json.optJSONArray("results");
    		if (jsonArr != null) {
    			for (int i = 0; i < jsonArr.length(); i++) {
    				JSONObject jsonItem = jsonArr.getJSONObject(i);
    						
    				BaiduPlaceResultItem item = new BaiduPlaceResultItem();
    				String address = jsonItem.optString("address");
    				String telephone = jsonItem.optString("telephone");
    				String name = jsonItem.optString("name");
    				JSONObject locationJson = jsonItem.getJSONObject("location");
    				
    				double lat = locationJson.getDouble("lat");
    				double lng = locationJson.getDouble("lng");
    						
    				item.address = address;
    				item.telephone = telephone;
    				item.name = name;
    				item.lat = lat;
    				item.lng = lng; 
    				results.add(item);
    			}
    		} else {
    			return null;
    		}
        }

		return results;
	}
}
