/*
 * Holds one row of a station's timetable as plain strings, filled through setters and read back
 * through getters with no checks or conversion. Every field stays null until set, and Java
 * serialization writes all of them along with whatever object holds the item.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;

/**
 * One train passing a station: its number, the stations it runs from and to, and its times at
 * the station (HH:mm).
 */
public class StationTrainsInfoItem implements Serializable {

    /**
     * Changing this value stops items serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String from;
    private String to;
    private String fromTime;
    private String toTime;
    private String duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
