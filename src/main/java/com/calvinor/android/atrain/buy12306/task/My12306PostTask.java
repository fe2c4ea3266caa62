/*
 * Sends a form POST on a background thread and reports to a Handler. It sends what 0 before the
 * request, then 1 with the response body in obj, or -1 when the body is null or empty. The post
 * string is split into key/value pairs, values are URL-decoded as UTF-8, and the request goes
 * through the application's shared MyHttpClient with fixed browser-style headers.
 */
package com.calvinor.android.atrain.buy12306.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.http.MyHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class My12306PostTask extends AsyncTask {

    Handler handler;
    MyHttpClient httpClient;
    String url;
    String postData;

    public My12306PostTask(Context context, Handler handler,
                          String url, String postData
                          ) {
    	this.handler = handler;
        // The application context must be the app's Application class, or this cast throws
        // ClassCastException.
        this.httpClient = ((Application) context.getApplicationContext()).getHttpClient();
        this.url = url;
        this.postData = postData;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return executePost();
    }

    @Override
    protected void onPostExecute(Object o) {
        // doInBackground always returns the String from executePost, so this cast holds.
        String result = (String) o;
        if (handler != null) {
            if (TextUtils.isEmpty(result)) {
                handler.sendEmptyMessage(-1);
            } else {
            	// what 1 carries the response body as the message's obj.
            	Message msg = handler.obtainMessage(1, result);
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Parsing trace for "a=1&b&c=&d=1=2": "a" gets "1"; "b" is skipped for lacking "="; "c="
     * splits to ["c"], since trailing empty strings are dropped, so it gets ""; "d=1=2" splits
     * into three parts and also gets "".
     */
    private String executePost() {
        Map<String, String > headers = new HashMap<String, String>();
        headers.put("User-Agent", MyHttpClient.getUserAgent());
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        headers.put("Accept-Language", "en-gb");
        headers.put("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
        String referer = "https://dynamic.12306.cn/otsweb/order/querySingleAction.do?method=init";
        headers.put("Referer",referer);

        List<MyHttpClient.KeyValuePair> postList = new ArrayList<MyHttpClient.KeyValuePair>();
        String[] posts = postData.split("&");
        for ( String post: posts ) {
            if ( post.contains("=") ) {
                String[] kv = post.split("=");
                if ( kv.length == 2 ) {
                    // If decoding throws UnsupportedEncodingException, that pair is silently
                    // dropped.
                    try {
                        postList.add(new MyHttpClient.KeyValuePair(kv[0], URLDecoder.decode(kv[1], "utf-8")));
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    postList.add(new MyHttpClient.KeyValuePair(kv[0], ""));
                }
            }
        }

        String result = httpClient.post(url, postList, headers, "utf-8", this);
        return result;
    }

    @Override
    protected void onPreExecute() {
        if (handler != null) {
            // onPreExecute runs on the UI thread before doInBackground, so this 0 message always
            // precedes the result message.
            handler.sendEmptyMessage(0);
        }
    }
}
