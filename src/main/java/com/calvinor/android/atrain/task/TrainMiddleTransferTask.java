/*
 * Background job that asks the app's own server either for candidate middle stations between two
 * stations or, when a middle station is given, for transfer trains through it. The GenericTask
 * base then posts the result to the handler. The forceRefresh flag is inverted into allowCache, so
 * a forced refresh skips the cache read but still stores a valid reply.
 */
package com.calvinor.android.atrain.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.calvinor.android.atrain.Application;

public class TrainMiddleTransferTask extends GenericTask {
	
	boolean forceRefresh;
	String middleStation;
	String date;
	String fromStation;
	String toStation;
	
	public TrainMiddleTransferTask(Context context, Handler handler, String fromStation, String toStation, String middleStation, String date, boolean forceRefresh) {
        this.context = context;
        this.handler = handler;     
        this.httpClient = ((Application) context.getApplicationContext()).getHttpClient();
        this.middleStation = middleStation;
        this.date = date;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.forceRefresh = forceRefresh;
    }
	
	@Override
	protected Object doInBackground(Object... arg0) {
		// A new service object is built from the stored context on every run.
		ATrainServerServices trainServices = new ATrainServerServices(this.context);
		Object result = null;
		// A null or empty middle station returns a MiddleStationResult; otherwise a list of
		// TrainsInfo is returned. The receiver must know which kind it asked for. A null from
		// either call becomes message -1.
		if (TextUtils.isEmpty(middleStation)) {
			result = trainServices.getMiddleStations(fromStation, toStation, date, !forceRefresh, this);
		} else {
			result = trainServices.getTransferTrains(fromStation, toStation, middleStation, date, !forceRefresh, this);
		}
				
		return result;
    }
}
