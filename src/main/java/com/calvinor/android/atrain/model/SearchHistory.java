package com.calvinor.android.atrain.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One recent search. Type 0 is a timetable route, 1 a train id, 4 a tickets route and 8 a
 * running-time query (from is then the station, extra 0 for arrival and 1 for departure).
 */
public class SearchHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String from;
    private String to;
    private String id;
    private int type;
    private int extra;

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    /**
     * Two searches are the same search when their type, stations, train and direction are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchHistory that = (SearchHistory) o;
        return type == that.type && extra == that.extra && Objects.equals(from, that.from)
                && Objects.equals(to, that.to) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, from, to, id, extra);
    }
}
