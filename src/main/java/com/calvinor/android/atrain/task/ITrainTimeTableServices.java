/*
 * Timetable lookups implemented both against the 12306 pages and against the app's own server. One
 * looks up a train's stops by id and date, the other the trains between two stations on a date.
 * Each takes a flag that allows cached data, plus the calling task.
 */
package com.calvinor.android.atrain.task;

import android.os.AsyncTask;

import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.atrain.model.TrainsInfo;

public interface ITrainTimeTableServices {
	TrainDetails getTrainDetails(String trainId, String date, boolean allowCache, AsyncTask task);
	TrainsInfo queryTrainsInfo(String fromStation, String toStation, String date, boolean allowCache, AsyncTask task);
}
