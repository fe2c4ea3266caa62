/*
 * Chooses which of a fixed list of servers the app talks to and remembers the choice in shared
 * preferences. checkHostIfNeeded starts checkHostTask on a new thread when the network is up and
 * more than 30 minutes have passed since the last stored check. The task probes each candidate's
 * status path in order, stores the first that answers ok, tells the listener and records the check
 * time, which getHostUrl and the next checkHostIfNeeded then read.
 */
package com.calvinor.android.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvinor.android.common.Application;
import com.calvinor.android.common.http.MyHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostServer {
	private Application application;
	
	private HostServerListener listener;
	
	private String checkTimeKey = "SERVER_HOST_CHECK_TIME";
	private String hostUrlKey = "SERVER_HOST_URL";
	
	private String defaultHostUrl = "http://apps.example";
	
	public HostServer(Application application) {
		this.application = application;
	}

	public final void setListener(HostServerListener listener) {
		this.listener = listener;
	}
	
	public final String getHostUrl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
		return prefs.getString(hostUrlKey, defaultHostUrl);
	}
		
	/**
	 * Lets one probe run at a time; a thread started while another is running returns at once.
	 */
	private final AtomicBoolean checking = new AtomicBoolean();
	
	Runnable checkHostTask = new Runnable() {
		@Override
		public void run() {
			if (application.isNetworkAvailable() && checking.compareAndSet(false, true)) {
				String host = null;
				List<String> urlCandidates = new ArrayList<String>();
				urlCandidates.add("http://apps.example");
				urlCandidates.add("http://apps2.example");
				
				MyHttpClient client = MyHttpClient.getInstance(application, null);
				boolean checkOK = false;
				int candidatesSize = urlCandidates.size();
				// Stops at the first candidate whose body equals ok, ignoring case; a null or any
				// other reply moves on to the next one.
				for (int i = 0; i < candidatesSize && !checkOK; i++) {
					String urlCandidate = urlCandidates.get(i);
					String result = client.getText(urlCandidate + "/_status", null, "utf-8", null);
					if (result != null && result.equalsIgnoreCase("ok")) {
						checkOK = true;
						host = urlCandidate;
					}
				}
				
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(application);
				SharedPreferences.Editor editor = prefs.edit();
				// When no candidate answers, the stored URL stays as it was.
				if (!StringUtils.isBlank(host)) {
					String logTag = "checkHost";
					String log1 = String.format("%s found a candidate %s", logTag, host);
					
					editor.putString(hostUrlKey, host);
					// onHostFound runs on the probing thread, not on the thread that called
					// checkHostIfNeeded.
					if (listener != null) {
						listener.onHostFound(host);
					}
				} 
				
				// The time is stored even after a failed probe, so the next attempt also waits 30
				// minutes.
				editor.putLong(checkTimeKey, System.currentTimeMillis());
				editor.commit();
				checking.set(false);
			}
		}
	};

	public final void checkHostIfNeeded() {
		if (application.isNetworkAvailable()) {
			long checkTime;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(application);
			checkTime = prefs.getLong(checkTimeKey, 0);
			
			long timeGap = System.currentTimeMillis() - checkTime;
			// 30 * 60 * 1000 = 1,800,000 ms; a stored time of 0 makes the first call with network
			// up probe.
			long triggerTimeGap = 1 * 30 * 60 * 1000; // 30 minutes
			if (timeGap > triggerTimeGap) {
				new Thread(checkHostTask).start();
			}
		}
	}

	public static interface HostServerListener {
		void onHostFound(String url);
	}
}
