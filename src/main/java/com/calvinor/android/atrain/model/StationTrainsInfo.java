/*
 * Holds the trains that pass one station on one date, with a result code that isValid checks.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;
import java.util.List;

/**
 * The trains passing one station on one date; the codes are those of TrainsInfo.
 */
public class StationTrainsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These constants copy the TrainsInfo values when this class is initialized, so the two
     * classes compare equal.
     */
    public static int CODE_UNKNOWN = TrainsInfo.CODE_UNKNOWN;
    public static int CODE_OK = TrainsInfo.CODE_OK;
    public static int CODE_NO_TRAIN = TrainsInfo.CODE_NO_TRAIN;
    public static int CODE_ERROR_INPUT = TrainsInfo.CODE_ERROR_INPUT;
    public static int CODE_PARSE_ERROR = TrainsInfo.CODE_PARSE_ERROR;
    public static int CODE_ERROR_RETURN = TrainsInfo.CODE_ERROR_RETURN;

    private String station;
    private String date;
    private List<StationTrainsInfoItem> items;

    /**
     * Transient, so it is not serialized. After deserialization it holds the int default 0,
     * whatever code the object had before.
     */
    private transient int resultCode;

    /**
     * The same rule as TrainsInfo: a no-train or bad-input answer is still a usable result.
     */
    public boolean isValid() {
        // OK, no-train, bad-input and error-return codes pass. An unknown or parse-error code
        // fails, as does any code not listed here.
        return resultCode == CODE_OK || resultCode == CODE_NO_TRAIN || resultCode == CODE_ERROR_INPUT || resultCode == CODE_ERROR_RETURN;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<StationTrainsInfoItem> getItems() {
        return items;
    }

    public void setItems(List<StationTrainsInfoItem> items) {
        this.items = items;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
