/*
 * Downloads whatever the captcha URL returns on a background thread and reports progress to a
 * Handler. It sends message 0 before starting. Afterwards it sends message 1 carrying the
 * downloaded object, or -1 when the download returned null. Without a handler it sends nothing.
 */
package com.calvinor.android.atrain.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.http.MyHttpClient;

import java.util.HashMap;
import java.util.Map;

public class CaptchaTask extends AsyncTask<Object, Integer, Object> {
	
	Handler handler;
	protected Application app;    
    protected MyHttpClient httpClient;    
    protected String captchaUrl;
    
    /**
     * A URL given to the constructor is used as is. Otherwise the configured
     * "tickets_captcha_url", or its built-in default, gets "&" plus Math.random() appended, for
     * example "...rand=rrand&0.4137". This makes each request URL different.
     */
    protected String buildCaptchaUrl() {
		String url = null;
		if (!TextUtils.isEmpty(captchaUrl)) {
			url = captchaUrl;
		} else {
			String baseUrl = app.getConfigString("tickets_captcha_url", "http://dynamic.12306.cn/TrainQuery/passCodeAction.do?rand=rrand");
			url = baseUrl + "&" + Math.random();
		}
		return url;
	}
		
	public CaptchaTask(Context context, Handler handler, String captchaUrl) {
		this.handler = handler;
        this.app = (Application) context.getApplicationContext();     
        this.httpClient = this.app.getHttpClient();
        this.captchaUrl = captchaUrl;
    }
	
	@Override
	protected Object doInBackground(Object... args) {
		Map<String, String> headers = new HashMap<String, String>();		
		headers.put("User-Agent", MyHttpClient.getUserAgent());
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.6,en;q=0.4");
		headers.put("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
		// Asks that the response not be served from a stored copy, so each run gets a fresh value.
		headers.put("Cache-Control", "max-age=0");
		
		String url = buildCaptchaUrl();
		
        // The task itself is handed to the client together with the URL and headers.
        Object result = this.httpClient.download(url, headers, this);
        return result;
    }	
	
	@Override
    protected void onPostExecute(Object result) {
        if (handler != null) {
        	if (result == null) {
        		handler.sendEmptyMessage(-1);
        	} else {
	            Message msg = handler.obtainMessage(1, result);
	            handler.sendMessage(msg);
        	}
        }
    }
	
	@Override
    protected void onPreExecute() {
        if (handler != null) {
        	handler.sendEmptyMessage(0);
        }
    }
}
