/*
 * Fetches the timetable of trains between two stations from the configured server and parses the
 * JSON reply into TrainsInfo. execute builds the URL from the stations, an optional date and the
 * locale, then fetches it through the shared cached HTTP client. Only a non-null parse sets
 * succeeded and result.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.model.TrainsInfo;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

public final class TimetableQueryTask extends AsyncQueryTask {
    Application app;
    
    private String from;
    private String to;
    private String date;
    /**
     * When true, the request asks for fresh data instead of using the cache.
     */
    private boolean forceRefresh;

    public TimetableQueryTask(Context context, String from, String to,
            String date, boolean forceRefresh) {
        app = (Application) context.getApplicationContext();
        this.from = from;
        this.to = to;
        this.date = date;
        this.forceRefresh = forceRefresh;
    }
    
    /**
     * Gives null both for a literal "null" body and for any parsing error, so both count as a
     * failure.
     */
    private static TrainsInfo parseInfo(String data) {
        TrainsInfo info = null;
        if (data.equals("null")) {
            info = null;
        } else {
            try {
                info = JSON.parseObject(data, TrainsInfo.class);
            } catch (Throwable e) {
                info = null;
            }
        }
        return info;
    }

    @Override
    public final void execute() throws Exception {
        TrainsInfo trainsInfo;
        
        // The date is included only when the config "use_date_for_trains_query" is "true",
        // ignoring case; that is also the default.
        String showdate = app.getConfig("use_date_for_trains_query", "true");
        boolean withDate = showdate.equalsIgnoreCase("true");
        
        String url = app.serverConfig.host + "/train_query_timetable";
        // Both stations are trimmed and URL-encoded, for example "?api=2&from=A&to=B" before the
        // date and locale are added.
        url += "?api=2&from=" + HttpClient.urlEncode(from.trim()) + "&to=" + HttpClient.urlEncode(to.trim());
        if (withDate) {
            url += "&date=" + date;
        }
        url += "&lang=" + HttpClient.urlEncode(app.getLocale());
        
        HttpClient httpClient = HttpClient.getInstance(app, "chc");

        CacheRequest.Builder request = new CacheRequest.Builder().url(url);
        request.maxAge = 43200;
        // A forced refresh asks the server; without a connection it gets the cached answer.
        request.forceNetwork = forceRefresh;
        if (forceRefresh && app.isOffline()) {
            request.forceCache = true;
        }
        String rcv = httpClient.fetch(request.build());
        if (rcv != null) {
            trainsInfo = parseInfo(rcv);
        } else {
            trainsInfo = null;
        }
        
        // On a failed fetch or parse, succeeded and result are left untouched.
        if (trainsInfo != null) {
            succeeded = true;
            result = trainsInfo;
        }
    }
}
