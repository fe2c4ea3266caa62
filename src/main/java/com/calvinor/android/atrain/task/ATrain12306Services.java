/*
 * Fetches a train's stop list, and the trains running between two stations, straight from the
 * 12306 query pages. It turns each embedded grid-row script call in the HTML into a model object.
 * Both public methods split the date on hyphens into year, month and day, and build a URL from it.
 * When allowed, they try the application cache first. They go to the network only if the cached
 * text is missing or does not parse into a strictly valid result. Raw HTML is cached under the URL
 * only after it parses strictly valid, so the private parsers handle both cached and fresh text.
 */
package com.calvinor.android.atrain.task;

import android.content.Context;
import android.os.AsyncTask;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.common.http.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATrain12306Services implements ITrainTimeTableServices {
	
	/**
	 * Shared client taken from the Application in the constructor. Both query methods send their
	 * requests through it.
	 */
	MyHttpClient httpClient;    
    String defaultStationCode;
    Application app;
	
	/**
	 * The context's application context must be the app's Application class, or the cast throws
	 * ClassCastException.
	 */
	public ATrain12306Services(Context context) {
    	this.app = (Application) context.getApplicationContext();
    	defaultStationCode = "CHC";
    	this.httpClient = this.app.getHttpClient();
    }
	
	/**
	 * Returns null when the date does not split into exactly three hyphen-separated parts. For
	 * example, "2013-5-1" gives year 2013, month 5 and day 1, while "20130501" gives null.
	 * Otherwise the result is null when no text parsed, or a TrainDetails whose result code may
	 * mark an error page or a failed parse.
	 */
	@Override
	public final TrainDetails getTrainDetails(String trainId, String date, boolean allowCache, AsyncTask task) {
		TrainDetails trainDetails = null;
		String[] dateParts = date.split("-");
		if (dateParts.length != 3 ) {
			return null;
		}
		
		// These parameters travel as the query string of a GET. The train code is trimmed and
		// upper-cased, so " g101 " and "G101" produce the same URL and share one cache entry.
		String postParams = "trainCode_new_value=true&nday1_new_value=false&nyear1_new_value=false&nmonth1_new_value=false";
		postParams += "&nmonth1=" + dateParts[1] + "&nday1=" + dateParts[2] + "&nyear1=" + dateParts[0];
		postParams += "&trainCode=" + trainId.trim().toUpperCase();
		
		final String url = "http://dynamic.12306.cn/TrainQuery/iframeTrainPassStationByTrainCode.jsp?" + postParams;
		if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		trainDetails = parseTrainDetails(trainId, cached);
        	}
        }
		
		// The network is used when caching was not allowed, nothing was cached, or the cached text
		// no longer yields a strictly valid result.
		if (trainDetails == null || !trainDetails.isStrictValid()) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", MyHttpClient.getUserAgent());
			headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			headers.put("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.6,en;q=0.4");
			headers.put("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
			headers.put("Referer", "http://dynamic.12306.cn/TrainQuery/iframeTrainPassStationByTrainCode.jsp");
			
			String htmltext = this.httpClient.getText(url, headers, "utf-8", task);
			if (htmltext != null) {            	
	        	trainDetails = parseTrainDetails(trainId, htmltext);
	        }
			
			// Only strictly valid results are cached, so error pages and failed parses are never
			// stored. A failed cache write is ignored and the parsed result is still returned.
			if (trainDetails != null && trainDetails.isStrictValid()) {
				try {
					app.getCache().put(url, htmltext.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
		}        
        
        return trainDetails;
	}
	
	/**
	 * Uses the same three-part date check as getTrainDetails and returns null when it fails. The
	 * search form is posted as a map, while the cache key is a separate URL built from the from,
	 * to and date arguments.
	 */
	@Override
	public final TrainsInfo queryTrainsInfo(String from, String to, String date, boolean allowCache, AsyncTask task) {
		TrainsInfo trainsInfo = null;
		String[] dateParts = date.split("-");
		if (dateParts.length != 3) {
			return trainsInfo;
		}
		
		Map<String, String> postParams = new HashMap<String, String>();
		
        postParams.put("nyear1_new_value", "true");
        postParams.put("nday1_new_value", "true");
        postParams.put("nmonth1_new_value", "true");
        postParams.put("nyear1", dateParts[0]);
        postParams.put("nmonth1", dateParts[1]);
        postParams.put("nday1", dateParts[2]);
        postParams.put("startStation", from);
        postParams.put("arriveStation", to);
        postParams.put("startStation_new_value", "true");
        postParams.put("arriveStation_new_value", "true");
        postParams.put("name_ckball", "value_ckball");

        // Fixed form fields that are sent unchanged with every station-to-station query.
        postParams.put("rFlag", "1");
        postParams.put("tFlagPK", "PK");
        postParams.put("tFlagPKE", "PKE");
        postParams.put("tFlagLK", "LK");
        postParams.put("tFlagZ", "Z");
        postParams.put("tFlagT", "T");
        postParams.put("tFlagK", "K");
        postParams.put("tFlagDC", "DC");
        
        // This URL is only a cache key. The request itself posts to the same page without these
        // query parameters. The station names are appended without encoding.
        final String url = "http://dynamic.12306.cn/TrainQuery/iframeTrainInfoByStation.jsp" + "?from=" + from + "&to=" + to + "&date=" + date;
        if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		trainsInfo = parseTrainsInfo(from, to, cached);
        	}
        }
        
        if (trainsInfo == null || !trainsInfo.isStrictValid()) {
        	Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", MyHttpClient.getUserAgent());
			headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			headers.put("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.6,en;q=0.4");
			headers.put("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
			headers.put("Referer", "http://dynamic.12306.cn/TrainQuery/trainInfoByStation.jsp");
			
	        
	        // The posted form carries the date and stations. The Referer differs from the one used
	        // for train details.
	        String htmltext = this.httpClient.postText(
	        		"http://dynamic.12306.cn/TrainQuery/iframeTrainInfoByStation.jsp", postParams, headers, "utf-8", task);
	        
	        if (htmltext != null) {
	        	trainsInfo = parseTrainsInfo(from, to, htmltext);
	        }
	        
	        if (trainsInfo != null && trainsInfo.isStrictValid()) {
				try {
					app.getCache().put(url, htmltext.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
        }        
        
        return trainsInfo;
	}
	
	/**
	 * The literal text "null" yields null. Any other text yields a TrainsInfo carrying the two
	 * stations and a result code: CODE_ERROR_RETURN when the fixed marker string appears,
	 * CODE_PARSE_ERROR when a row fails, CODE_NO_TRAIN for zero rows, and CODE_OK otherwise.
	 */
	private static TrainsInfo parseTrainsInfo(String fromStation, String toStation, String htmltext)
    {
		TrainsInfo t = null;
		if (htmltext.equals("null")) {
			t = null;
		} else {
			List<TrainsInfoItem> items = new ArrayList<TrainsInfoItem>();
			t = new TrainsInfo();        	
        	t.setFrom(fromStation);
        	t.setTo(toStation);
        	t.setItems(items);
        	
        	// The marker is checked before any row is parsed, so a page containing both the marker
        	// and rows is still reported as an error with an empty item list.
        	if (htmltext.contains("\u67e5\u8be2\u51fa\u9519")) {
        		t.setResultCode(TrainsInfo.CODE_ERROR_RETURN);
        		return t;
        	}
        	// build regular expression
        	Pattern pattern = Pattern.compile("\\sparent\\.mygrid\\.addRow(.*?)\\);");
            Matcher matcher = pattern.matcher(htmltext);
            boolean isParseSuccess = true;
            // The first null or invalid row stops the loop and marks the whole result as a parse
            // error. Rows parsed before it stay in the list.
            while (matcher.find()) {
            	String entireMatch = matcher.group();
            	TrainsInfoItem item = TrainsInfoItem.parse12306(entireMatch);
            	if (item != null && item.isValid()) {
            		items.add(item);
            	} else {
            		isParseSuccess = false;
            		break;
            	}
            }
            
            if (!isParseSuccess) {
        		t.setResultCode(TrainsInfo.CODE_PARSE_ERROR);
        		return t;
        	}
            if (items.size() == 0) {
        		t.setResultCode(TrainsInfo.CODE_NO_TRAIN);
        		return t;
        	}   
            
            t.setResultCode(TrainsInfo.CODE_OK);
		}
		
		return t;
    }
	
	/**
	 * Follows the same contract as parseTrainsInfo, but for stops. The id is trimmed and
	 * upper-cased. The error-marker case sets the code constant from TrainsInfo, while the other
	 * cases use TrainDetails constants.
	 */
	private static TrainDetails parseTrainDetails(String trainId, String htmltext)
    {
		TrainDetails t = null;
		if (htmltext.equals("null")) {
			t = null;
		} else {
			List<TrainStationDetails> items = new ArrayList<TrainStationDetails>();
			t = new TrainDetails();        	
        	t.setId(trainId.trim().toUpperCase());
        	t.setStations(items);
        	
        	if (htmltext.contains("\u67e5\u8be2\u51fa\u9519")) {
        		t.setResultCode(TrainsInfo.CODE_ERROR_RETURN);
        		return t;
        	}
        	// build regular expression
        	Pattern pattern = Pattern.compile("\\sparent\\.mygrid\\.addRow(.*?)\\);");
            Matcher matcher = pattern.matcher(htmltext);
            boolean isParseSuccess = true;
            // The matcher advances only after a valid stop is added. The loop ends at the first
            // invalid stop, which is flagged, or when no further match exists.
            if (matcher.find()) {
	            do {
	            	String entireMatch = matcher.group();
	            	TrainStationDetails item = TrainStationDetails.parse12306(entireMatch);
	            	if (item != null && item.isValid()) {
	            		items.add(item);
	            		if (!matcher.find()) {
	            			break;
	            		}
	            	} else {
	            		isParseSuccess = false;
	            		break;
	            	}
	            } while (true);
            }
            
            if (!isParseSuccess) {
        		t.setResultCode(TrainDetails.CODE_PARSE_ERROR);
        		return t;
        	}
            // Fewer than two stops gives CODE_NO_TRAIN. A CODE_OK result therefore always has a
            // separate first and last entry to supply the start and end names.
            if (items.size() <= 1) {
        		t.setResultCode(TrainDetails.CODE_NO_TRAIN);
        		return t;
        	}
            
            // Start and end come from the first and last parsed stops. Any exception while reading
            // their names is ignored, and CODE_OK is still set.
            try {
            	t.setStart(items.get(0).getName());
            	t.setEnd(items.get(items.size() - 1).getName());
            } catch (Exception e) {}
            t.setResultCode(TrainDetails.CODE_OK);
		}
		
		return t;
    }

}
