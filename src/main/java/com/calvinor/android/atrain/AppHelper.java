/*
 * Keeps one helper per application context that loads the station list from the application's
 * "stations" store, which holds one "name|code|short|full" record per line. getStations loads on
 * first use and notifyStationsChanged reloads. Each load builds a fresh station list and a fresh
 * code-to-name map, then publishes both through volatile fields, so readers see either the old
 * pair or the new one. onHomeReady starts StationsMetaDataService.
 */
package com.calvinor.android.atrain;

import android.content.Context;
import android.content.Intent;

import com.calvinor.android.atrain.activity.HomeActivity;
import com.calvinor.android.atrain.model.Station;
import com.calvinor.android.atrain.service.StationsMetaDataService;
import com.calvinor.android.common.AbsApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of stations, as StationsMetaDataService stored it: one station a line,
 * "name|telecode|short pinyin|full pinyin".
 */
public final class AppHelper {

    private static AppHelper instance;

    private final AbsApplication application;
    /**
     * Null until the first load. After that it is replaced whole on each load and never changed in
     * place.
     */
    private volatile List<Station> stations;
    /**
     * Telecode to station name.
     */
    public volatile Map<String, String> stationNames;

    private AppHelper(Context context) {
        application = (AbsApplication) context.getApplicationContext();
    }

    public static synchronized AppHelper getInstance(Context context) {
        // A different application context replaces the helper, so the cached stations never belong
        // to another Application object.
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new AppHelper(context);
        }
        return instance;
    }

    /**
     * The home screen is up: refresh the stored stations from the server.
     */
    public void onHomeReady(HomeActivity activity) {
        activity.startService(new Intent(activity, StationsMetaDataService.class));
    }

    public List<Station> getStations() {
        if (stations == null) {
            load();
        }
        return stations;
    }

    /**
     * The telecode of the station with that name, or null.
     */
    public String getStationCode(String name) {
        // A linear scan where the first match wins. A null name matches nothing, so the method
        // returns null.
        for (Station station : getStations()) {
            if (station.getName().equals(name)) {
                return station.getCode();
            }
        }
        return null;
    }

    public void notifyStationsChanged(Context context) {
        load();
    }

    /**
     * Synchronized, so concurrent loads run one after the other rather than mixing their lists. A
     * missing store content leaves both collections empty, not null.
     */
    private synchronized void load() {
        List<Station> list = new ArrayList<Station>();
        Map<String, String> names = new HashMap<String, String>();
        String content = application.getStore("stations").getContent();
        if (content != null) {
            for (String line : content.split("\n")) {
                // Trimming drops a trailing "\r". split discards trailing empty fields, so
                // "a|b|c|" yields 3 fields and the line is skipped, while "Name|CODE|ab|abcd"
                // becomes Station(Name, CODE, AB, ABCD) and maps CODE to Name.
                String[] fields = line.trim().split("\\|");
                if (fields.length == 4) {
                    list.add(new Station(fields[0], fields[1], fields[2].toUpperCase(), fields[3].toUpperCase()));
                    names.put(fields[1], fields[0]);
                }
            }
        }
        // The map is set before the list, so once getStations returns a non-null list,
        // stationNames is already filled.
        stationNames = names;
        stations = Collections.unmodifiableList(list);
    }
}
