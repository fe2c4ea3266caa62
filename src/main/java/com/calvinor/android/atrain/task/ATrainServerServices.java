/*
 * Queries the app's own server, whose base URL comes from the server config, for station
 * timetables, train timetables, station-to-station trains, middle stations and transfer trains,
 * and decodes the JSON replies with Jackson. It also builds an uncached ticket-page request to the
 * 12306 site. Each cached query builds a URL with api=2, encoded station or train values, the date
 * and the app language. When allowed, it tries the cache first and fetches on a miss or a failed
 * validity check. It stores the raw JSON under the URL only when the decoded result passes
 * validation. The parse helpers turn the literal "null" and any decoding error into null.
 */
package com.calvinor.android.atrain.task;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.MiddleStationResult;
import com.calvinor.android.atrain.model.StationTrainsInfo;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.common.http.HttpResult;
import com.calvinor.android.common.http.MyHttpClient;

import java.util.List;

public class ATrainServerServices implements ITrainTimeTableServices {
	
	private MyHttpClient httpClient;
    private Application app;
    /**
     * One mapper per instance. Unknown JSON properties are ignored, so extra server fields do not
     * make decoding fail.
     */
    private ObjectMapper mapper;
    
    public ATrainServerServices(Context context)
    {
        app = (Application) context.getApplicationContext();
        httpClient = app.getHttpClient();       
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    
    /**
     * Returns null for the literal "null" and for any Throwable thrown during decoding, including
     * malformed JSON.
     */
    private StationTrainsInfo parseStationTrainsInfo(String json)
    {
        StationTrainsInfo stationTrains = null;
        if (json.equals("null")) {
        	stationTrains = null;
        } else {
        	try {
        		stationTrains = mapper.readValue(json, StationTrainsInfo.class);
        	} catch (Throwable e) {
            }        	
        }
        return stationTrains;
    }

    /**
     * The language is part of the URL, so entries are cached per language. The same station and
     * date in two languages are fetched and stored separately.
     */
    public final StationTrainsInfo getStationTrains(String stationName, String date, boolean allowCache, AsyncTask task) {
    	String url = app.getServerConfig().getBaseUrl() + "/train_query_station";
    	url += "?api=2";
    	url += "&station=" + MyHttpClient.encode(stationName.trim());
    	url += "&date=" + date;
    	url += "&lang=" + MyHttpClient.encode(app.getLanguage());
    	
        StationTrainsInfo stationTrains = null;
        if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		stationTrains = parseStationTrainsInfo(cached);
        	}
        }
        
        if (stationTrains == null || !stationTrains.isStrictValid()) {
        	// Passing null headers leaves the request headers to the client.
        	String response = this.httpClient.getText(url, null, "utf-8", task);
            if (response != null) {
            	stationTrains = parseStationTrainsInfo(response);
            }
            
            if (stationTrains != null && stationTrains.isStrictValid()) {
				try {
					app.getCache().put(url, response.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
        }
        
        return stationTrains;
    }

    /**
     * Uses the same endpoint as queryTrainsInfo but passes an id instead of from and to, so the
     * two never share a cache key. The id is trimmed and upper-cased before encoding.
     */
    @Override
	public final TrainDetails getTrainDetails(String trainId, String date, boolean allowCache, AsyncTask task)
    {
        String url = app.getServerConfig().getBaseUrl() + "/train_query_timetable";        
        url += "?api=2";
        url += "&id=" + MyHttpClient.encode(trainId.trim().toUpperCase());
        url += "&date=" + date;
        url += "&lang=" + MyHttpClient.encode(app.getLanguage());
        TrainDetails trainDetails = null;
        if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		trainDetails = parseTrainDetails(cached);
        	}
        }
        
        if (trainDetails == null || !trainDetails.isStrictValid()) {
        	String response = this.httpClient.getText(url, null, "utf-8", task);
            if (response != null)
            {
            	trainDetails = parseTrainDetails(response);
            }
            
            if (trainDetails != null && trainDetails.isStrictValid()) {
				try {
					app.getCache().put(url, response.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
        }
        
        return trainDetails;
    }

    @Override
	public final TrainsInfo queryTrainsInfo(String fromStation, String toStation, String date, boolean allowCache, AsyncTask task) {
        // Station names are trimmed but not upper-cased here, unlike the transfer queries. As a
        // result, "beijing" and "BEIJING" are cached under different keys.
        final String url = app.getServerConfig().getBaseUrl() + "/train_query_timetable"
        		+ "?api=2"
        		+ "&from=" + MyHttpClient.encode(fromStation.trim())
        		+ "&to=" + MyHttpClient.encode(toStation.trim())
        		+ "&date=" + date
        		+ "&lang=" + MyHttpClient.encode(app.getLanguage());
        
        TrainsInfo trainsInfo = null;
        if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		trainsInfo = parseTrainsInfo(cached);
        	}
        }
        
        if (trainsInfo == null || !trainsInfo.isStrictValid()) {
        	String response = this.httpClient.getText(url, null, "utf-8", task);
            if (response != null)
            {
            	trainsInfo = parseTrainsInfo(response);
            }
            
            if (trainsInfo != null && trainsInfo.isStrictValid()) {
				try {
					app.getCache().put(url, response.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
        }
        
        return trainsInfo;
    }
	
	private TrainsInfo parseTrainsInfo(String json)
    {
		TrainsInfo item = null;
        if (json.equals("null")) {
        	item = null;
        } else {
        	try {
        		item = mapper.readValue(json, TrainsInfo.class);
            }
            catch (Throwable e)
            {
            }
        }
        
        return item;
    }
	
	private TrainDetails parseTrainDetails(String json)
    {
		TrainDetails item = null;
        if (json.equals("null"))
        {
        	item = null;
        } else {
        	try {
        		item = mapper.readValue(json, TrainDetails.class);
            }
            catch (Throwable e)
            {
            }
        }
        
        return item;
    }
	
	/**
	 * Returns the raw HttpResult without caching or parsing. The cz parameter takes the departure
	 * station and cc takes the destination. cxlx is 0 for the first train kind and 1 otherwise.
	 * czEn is the encoded departure station with every "%" replaced by "-", so an encoded value
	 * like %AB%CD becomes -AB-CD.
	 */
	public final HttpResult queryTicketPage(String destinationStation, String departureStation, String date, boolean isGDTrain, AsyncTask task) {
		String czEn = MyHttpClient.encode(departureStation);
		czEn = czEn.replaceAll("%", "-");
		
		final String url = "http://dynamic.12306.cn/map_zwdcx/cx.jsp"
        		+ "?cz=" + MyHttpClient.encode(departureStation)
        		+ "&cc=" + MyHttpClient.encode(destinationStation)
        		+ "&rq=" + date
        		+ "&cxlx=" + (isGDTrain ? 0 : 1)
        		+ "&czEn=" + czEn;

		HttpResult result = this.httpClient.getResult(url, null, "utf-8", task);
		return result;
	}
	
	/**
	 * Station names are trimmed and upper-cased before encoding. A cached list is accepted
	 * whenever it is non-empty, without checking its entries. A fetched list is cached only if it
	 * is non-empty and every TrainsInfo in it passes isStrictValid.
	 */
	public final List<TrainsInfo> getTransferTrains(String fromStation, String toStation, String middleStation, String date, boolean allowCache, AsyncTask task) {
		String url = app.getServerConfig().getBaseUrl() + "/train_query_middle";
    	url += "?api=2";
    	url += "&from=" + MyHttpClient.encode(fromStation.trim().toUpperCase());    	
    	url += "&to=" + MyHttpClient.encode(toStation.trim().toUpperCase());
    	url += "&middle=" + MyHttpClient.encode(middleStation.trim().toUpperCase());
    	url += "&date=" + date;
    	url += "&lang=" + MyHttpClient.encode(app.getLanguage());
    	
    	List<TrainsInfo> list = null;
        if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		list = parseTrainsList(cached);
        	}
        }
        
        boolean isInvalid = (list == null || list.size() <= 0);
        if (isInvalid) {
        	String response = this.httpClient.getText(url, null, "utf-8", task);
            if (response != null) {
            	list = parseTrainsList(response);
            }
            
            boolean isValid = !(list == null || list.size() <= 0);
            if (isValid) {
            	for (TrainsInfo trainsInfo : list) {
            		if (!trainsInfo.isStrictValid()) {
            			isValid = false;
            			break;
            		}
            	}
            }
            
            if (isValid) {
				try {
					app.getCache().put(url, response.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
        }
        
        return list;
	}
	
	/**
	 * Both "null" and "[null]" give null. The TypeReference keeps the element type, so Jackson
	 * builds TrainsInfo objects rather than generic maps.
	 */
	private List<TrainsInfo> parseTrainsList(String json)
    {
		List<TrainsInfo> list = null;
        if (json.equals("null") || json.equals("[null]")) {
        	list = null;
        } else {
        	try {
				TypeReference<List<TrainsInfo>> typeref = new TypeReference<List<TrainsInfo>>(){};
				list = mapper.readValue(json, typeref);
            }
            catch (Throwable e)
            {
            }
        }
        
        return list;
    }
	
	/**
	 * Uses the same endpoint as getTransferTrains but without a middle parameter. The two queries
	 * therefore get separate cache entries for the same stations and date.
	 */
	public final MiddleStationResult getMiddleStations(String fromStation, String toStation, String date, boolean allowCache, AsyncTask task) {
		String url = app.getServerConfig().getBaseUrl() + "/train_query_middle";
    	url += "?api=2";
    	url += "&from=" + MyHttpClient.encode(fromStation.trim().toUpperCase());    	
    	url += "&to=" + MyHttpClient.encode(toStation.trim().toUpperCase());
    	url += "&date=" + date;
    	url += "&lang=" + MyHttpClient.encode(app.getLanguage());
    	
    	MiddleStationResult middleStationResult = null;
        if (allowCache) {        	
        	String cached = app.getCache().get(url);
        	if (cached != null) {
        		middleStationResult = parseMiddleStationResult(cached);
        	}
        }
        
        if (middleStationResult == null || !middleStationResult.isStrictValid()) {
        	String response = this.httpClient.getText(url, null, "utf-8", task);
            if (response != null) {
            	middleStationResult = parseMiddleStationResult(response);
            }
            
            if (middleStationResult != null && middleStationResult.isStrictValid()) {
				try {
					app.getCache().put(url, response.getBytes("UTF-8"));
				} catch (Exception e) {				
				} 
			}
        }
        
        return middleStationResult;
	}
	
	/**
	 * Same null handling as parseTrainsList, but decodes a single MiddleStationResult object.
	 */
	private MiddleStationResult parseMiddleStationResult(String json)
    {
		MiddleStationResult list = null;
        if (json.equals("null") || json.equals("[null]")) {
        	list = null;
        } else {
        	try {
        		list = mapper.readValue(json, MiddleStationResult.class);
            }
            catch (Throwable e)
            {
            }
        }
        
        return list;
    }
}
