/*
 * Holds a city name with a mutable list of WeatherItem entries, and getItems returns the stored
 * list itself rather than a copy.
 */
package com.calvinor.android.atrain.model;

import java.util.ArrayList;

public final class CityTrainsInfo {
    private String city;
    /**
     * Starts as an empty list, so getItems returns non-null unless setItems was given null.
     */
    private ArrayList<WeatherItem> items = new ArrayList<WeatherItem>();

    public final ArrayList<WeatherItem> getItems() {
        return items;
    }

    public final void setItems(ArrayList<WeatherItem> items) {
        this.items = items;
    }

    public final String getCity() {
        return city;
    }

    public final void setCity(String city) {
        this.city = city;
    }
}
