/*
 * Collects the outcome of one HTTP request through its setters and turns it into a success flag or
 * an HTML-style error message. Success needs no exception, status 200, and either a non-empty body
 * or a bitmap. getErrorMessage chooses its wording by whether an exception was recorded, and both
 * branches add the request host when the URL parses.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.calvinor.android.common.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpResult {

    private String url;
    
    private Map<String, String> headers;
    private Exception exception;

    public HttpResult(String url) {
        super();
        
        this.url = url;
    }

    private String body;
    /**
     * Stays 0 until setStatusCode is called, so a result that never got a response reports status
     * 0 in its error message.
     */
    private int statusCode = 0;
    private Bitmap bitmap;

    public final boolean isSuccess() {
        return exception == null && statusCode == HttpURLConnection.HTTP_OK
                && (!TextUtils.isEmpty(body) || bitmap != null);
    }

    /**
     * Returns null for an empty or unparsable URL, which makes getErrorMessage leave out the host
     * line.
     */
    private String getHost2() {
        String host = null;
        
        if (!TextUtils.isEmpty(url)) {
            try {
                host = new URL(url).getHost();
            } catch (Exception ex) {
            }
        }
        return host;
    }

    public final String getErrorMessage(Context context) {
        if (exception != null) {
            String msgPrefix = context.getString(R.string.kit_error_prefix);
            // IOException and its subclasses get the network prefix; other exceptions keep the
            // general one.
            if (exception instanceof IOException) {
                msgPrefix = context.getString(R.string.kit_error_prefix_network);
            }

            StringBuffer msg = new StringBuffer(msgPrefix + "<br><br>");
            
            String host = getHost2();
            if (!TextUtils.isEmpty(host)) {
                msg.append(context.getString(R.string.kit_error_prefix_http_url)+"<br>"+host+"<br>");
            }
            msg.append(context.getString(R.string.kit_error_prefix_exception) + "<br>" + exception.toString());
            
            return msg.toString();
        } else {
            String msgPrefix = context.getString(R.string.kit_error_prefix_invalid_data);

            StringBuffer msg = new StringBuffer();
            msg.append(msgPrefix + "<br><br>");

            String host = getHost2();
            if (!TextUtils.isEmpty(host)) {
                msg.append(context.getString(R.string.kit_error_prefix_http_url)+"<br>"+host+"<br>");
            }
            
            // Without an exception the message shows the status code and the raw body inside a
            // CDATA section; a null body appears as the text null.
            msg.append(context.getString(R.string.kit_error_prefix_http_status) + " " + statusCode + "<br>")
                    .append(context.getString(R.string.kit_error_prefix_http_data) + "<br><![CDATA[" + body + "]]>");

            return msg.toString();
        }
    }
    public final void setException(Exception e) {
        this.exception = e;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final void setBody(String body) {
        this.body = body;
    }
    public final String getBody() {
        return body;
    }
    public final void setHeaders(Map<String,String> headers) {
        this.headers = headers;
    }
}
