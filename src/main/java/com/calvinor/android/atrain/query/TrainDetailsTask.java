/*
 * Fetches the timetable of one train by its id from the configured server and parses the JSON
 * reply into TrainDetails. It uses the same endpoint as the station-to-station timetable query,
 * but sends an "id" parameter instead of "from" and "to". Only a non-null parse sets succeeded and
 * result.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

public final class TrainDetailsTask extends AsyncQueryTask {
    Application app;
    
    private String trainId;
    private String date;
    private boolean useCache;

    public TrainDetailsTask(Context context, String id, String date,
            boolean useCache) {
        app = (Application) context.getApplicationContext();
        this.trainId = id;
        this.date = date;
        this.useCache = useCache;
    }
    
    /**
     * A literal "null" reply and any parsing error both give null.
     */
    private static TrainDetails parseDetails(String data) {
        TrainDetails info = null;
        if (data.equals("null")) {
            info = null;
        } else {
            try {
                info = JSON.parseObject(data, TrainDetails.class);
            } catch (Throwable e) {
                info = null;
            }
        }
        return info;
    }

    @Override
    public final void execute() throws Exception {
        TrainDetails details;
        
        String url = app.serverConfig.host + "/train_query_timetable";
        // The id is trimmed and upper-cased before encoding, so " z1" is sent as "Z1" whatever the
        // form passed in.
        url += "?api=2&id=" + HttpClient.urlEncode(trainId.trim().toUpperCase());
        
        // The date is added only while the config flag is "true" in any case, which is its
        // default.
        String showdate = app.getConfig("use_date_for_trains_query", "true");
        if (showdate.equalsIgnoreCase("true")) {
            url += "&date=" + date;
        }
        
        url += "&lang=" + HttpClient.urlEncode(app.getLocale());
        
        HttpClient httpClient = HttpClient.getInstance(app, "chc");

        CacheRequest.Builder request = new CacheRequest.Builder().url(url);
        request.maxAge = 43200;
        // The cache is forced only when cached data is allowed and the app is offline.
        if (useCache && app.isOffline()) {
            request.forceCache = true;
        }
        String rcv = httpClient.fetch(request.build());
        if (rcv != null) {
            details = parseDetails(rcv);
        } else {
            details = null;
        }
        
        if (details != null) {
            succeeded = true;
            result = details;
        }
    }
}
