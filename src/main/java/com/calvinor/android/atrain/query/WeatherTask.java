/*
 * Fetches weather for a city as JSON through the shared cached HTTP client and, after a few status
 * checks, parses it with WeatherHelper. The URL is fixed in the constructor with the city
 * URL-encoded. execute sets succeeded to whether result is non-null.
 */
package com.calvinor.android.atrain.query;

import android.content.Context;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.utils.WeatherHelper;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.http.CacheRequest;

import org.json.JSONObject;

public final class WeatherTask extends AsyncQueryTask {
    Application app;
    
    String url;
    String city;
    boolean useCache;
    public WeatherTask(Context context, String city, boolean useCache) {
        app = (Application) context.getApplicationContext();
        this.city = city;
        this.url = "http://api.map.baidu.com/telematics/v3/weather?" +
                "output=json&ak=YOUR_BAIDU_API_KEY&location=" + HttpClient.urlEncode(city);
        this.useCache = useCache;
    }

    @Override
    public final void execute() throws Exception {
        HttpClient httpClient = HttpClient.getInstance(app, "chc");
        CacheRequest.Builder request = new CacheRequest.Builder().url(url);
        // Weather uses a shorter cache max age than the train queries.
        request.maxAge = 1800;
        
        if (useCache && app.isOffline()) {
            request.forceCache = true;
        }
        
        String data = httpClient.fetch(request.build());
        // A body that is not a JSON object throws here, and the exception leaves execute.
        JSONObject json = new JSONObject(data);
        
        // Parses only when error is 0, status is "success" and a "date" key exists; getInt and
        // getString throw if a key is missing.
        if (json.getInt("error") == 0) {
            if (json.getString("status").equals("success")) {
                if (json.getString("date") != null) {
                    result = WeatherHelper.parseWeather(json);
                }
            }
        }
        succeeded = (result == null) ? false : true;
    }
}
