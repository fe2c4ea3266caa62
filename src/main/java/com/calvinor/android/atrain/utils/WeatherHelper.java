/*
 * Loads city-to-alias pairs from a bundled raw resource into the shared cityAliases map. It also
 * parses weather JSON into a CityTrainsInfo and resolves a city or station name to a known city
 * and its alias. The map is filled on a separate thread, and resolveCity returns null while the
 * map is still empty.
 */
package com.calvinor.android.atrain.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.CityTrainsInfo;
import com.calvinor.android.atrain.model.WeatherItem;
import com.calvinor.android.common.util.StreamUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherHelper {

    public static void loadCityAliases(final Context context) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    String result = StreamUtils.readStream(
                            context.getResources().openRawResource(R.raw.weather), "utf-8");

                    String[] lines = result.split("\n");

                    for (String line : lines) {

                        if (line.contains("=")) {
                            // Only the text before the first "=" and between the first and second
                            // "=" is kept. Any exception, such as set[1] on a line like "X=", ends
                            // loading but keeps the entries already added.
                            String[] set = line.split("=");
                            String cityName = set[0];
                            String alias = set[1];

                            cityAliases.put(cityName, alias);
                        }
                    }

                } catch (Exception e) {
                }
            }
        }).start();
    }

    public static CityTrainsInfo parseWeather(JSONObject object) {

        CityTrainsInfo cityTrainsInfo = new CityTrainsInfo();

        try {

            String updateDate = object.getString("date");

            // Only the first element of "results" is read. Any missing key or type mismatch goes
            // to the catch, and the method returns null, dropping the items parsed so far.
            JSONObject currCity = object.getJSONArray("results").getJSONObject(0);
            String city = currCity.getString("currentCity");
            JSONArray weatherData = currCity.getJSONArray("weather_data");

            cityTrainsInfo.setCity(city);

            for (int i = 0, l = weatherData.length(); i < l; ++i) {

                JSONObject weather = weatherData.getJSONObject(i);
                // The first entry's date is prefixed with the top-level "date" and a space; later
                // entries keep their own date.
                String dateTime = i == 0 ? updateDate + " " + weather.getString("date")
                        : weather.getString("date");
                String temperature = weather.getString("temperature");
                String weathertype = weather.getString("weather");

                WeatherItem wi = new WeatherItem(dateTime, temperature, weathertype);

                cityTrainsInfo.getItems().add(wi);
            }

            // A non-empty list gets one extra item at its end, flagged as a message. An empty
            // weather_data leaves the list empty.
            if (cityTrainsInfo.getItems().size() > 0) {
                WeatherItem wi = new WeatherItem();
                wi.setMessage(true);

                cityTrainsInfo.getItems().add(wi);
            }

        } catch (Exception e) {
            cityTrainsInfo = null;
            e.printStackTrace();
        }

        return cityTrainsInfo;
    }

    public static String[] resolveCity(String city) {

        if (cityAliases.isEmpty() || TextUtils.isEmpty(city)) {
            return null;
        }

        // Both names are replaced by "武汉" before lookup.
        if (city.equalsIgnoreCase("汉口") || city.equalsIgnoreCase("武昌")) {
            city = "武汉";
        }

        String alias = "";

        if (cityAliases.containsKey(city)) {
            alias = cityAliases.get(city);

            return new String[] {
                    city, alias
            };
        }

        int cityLength = city.length();

        // Names of one or two characters get no fuzzy match. For longer names, a trailing 东, 北, 西
        // or 南 is dropped, so "北京西" becomes "北京". When the original length is over 3, a trailing
        // "园区" or "虹桥" is dropped, so "上海虹桥" becomes "上海".
        if (cityLength <= 2) {
            return null;
        } else if (cityLength > 2) {

            if (city.endsWith("东")
                    || city.endsWith("北")
                    || city.endsWith("西")
                    || city.endsWith("南")) {
                city = city.substring(0, cityLength - 1);

            }

            if (cityLength > 3 && (city.endsWith("园区") || city.endsWith("虹桥"))) {
                city = city.substring(0, city.length() - 2);
            }
        }

        if (cityAliases.containsKey(city)) {
            alias = cityAliases.get(city);

            // The returned pair holds the shortened name, not the input.
            return new String[] {
                    city, alias
            };
        }

        return null;
    }

    /**
     * Written by the loader thread and read elsewhere, so every access is synchronized.
     */
    static Map<String, String> cityAliases = Collections.synchronizedMap(new HashMap<String, String>());
}
