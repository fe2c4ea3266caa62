/*
 * Holds one forecast day. The three strings are set only through the three-argument constructor
 * and have no setters, and the no-argument constructor leaves them null. The message flag is the
 * only field that can change after construction.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;

/**
 * One day of a weather forecast, or a message row in its place.
 */
public class WeatherItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;
    private String temp;
    private String title;
    private boolean message;

    public WeatherItem() {
    }

    public WeatherItem(String date, String temp, String title) {
        this.date = date;
        this.temp = temp;
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getTemp() {
        return temp;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMessage() {
        return message;
    }

    public void setMessage(boolean message) {
        this.message = message;
    }
}
