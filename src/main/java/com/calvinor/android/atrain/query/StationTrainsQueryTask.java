/*
 * Fetches the train list for one station from the configured server and parses the JSON reply into
 * StationTrainsInfo. The request URL is built in execute from the station, an optional date and
 * the locale, and it goes through the shared cached HTTP client. A parsed reply sets succeeded and
 * result; an empty, "null" or unparsable reply leaves both as they were.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.StationTrainsInfo;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

public final class StationTrainsQueryTask extends AsyncQueryTask {
    Application app;
    
    private String station;
    private String date;
    private boolean useCache;

    public StationTrainsQueryTask(Context context, String station, String date,
            boolean useCache) {
        app = (Application) context.getApplicationContext();
        this.station = station;
        this.date = date;
        this.useCache = useCache;
    }
    
    /**
     * A literal "null" body and any error thrown while parsing both give null, so execute sees one
     * failure value.
     */
    private static StationTrainsInfo parseStations(String data) {
        StationTrainsInfo info = null;
        if (data.equals("null")) {
            info = null;
        } else {
            try {
                info = JSON.parseObject(data, StationTrainsInfo.class);
            } catch (Throwable e) {
                info = null;
            }
        }
        return info;
    }

    @Override
    public final void execute() throws Exception {
        StationTrainsInfo trainsInfo;
        
        // The date is sent only when the app config "use_date_for_trains_query" is "true" in any
        // letter case, which is also the default.
        String showdate = app.getConfig("use_date_for_trains_query", "true");
        boolean withDate = showdate.equalsIgnoreCase("true");
        
        String url = app.serverConfig.host + "/train_query_station";
        // The station is trimmed and URL-encoded; the date is appended as given.
        url += "?api=2&station=" + HttpClient.urlEncode(station.trim());
        if (withDate) {
            url += "&date=" + date;
        }
        
        url += "&lang=" + HttpClient.urlEncode(app.getLocale());
        
        HttpClient httpClient = HttpClient.getInstance(app, "chc");

        CacheRequest.Builder request = new CacheRequest.Builder().url(url);
        request.maxAge = 43200;
        // The cache is forced only when the caller allows cached data and the app is offline;
        // otherwise the client decides based on maxAge.
        if (useCache && app.isOffline()) {
            request.forceCache = true;
        }
        String rcv = httpClient.fetch(request.build());
        if (rcv != null) {
            trainsInfo = parseStations(rcv);
        } else {
            trainsInfo = null;
        }
        if (trainsInfo != null) {
            succeeded = true;
            result = trainsInfo;
        }
    }
}
