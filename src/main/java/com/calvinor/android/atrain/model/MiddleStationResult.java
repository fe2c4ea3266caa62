/*
 * Carries the answer of a transfer search: a list of middle stations, direct trains, and a result
 * code.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;
import java.util.List;

/**
 * The transfer stations between two places, or, with CODE_HAS_DIRECT, the direct trains.
 */
public class MiddleStationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Neither code is 0, so a result after clear matches neither.
     */
    public static int CODE_OK = 1;
    public static int CODE_HAS_DIRECT = 2;

    private List<MiddleStation> items;
    private TrainsInfo directTrains;
    private int resultCode;

    public void clear() {
        items = null;
        directTrains = null;
        // Resets the result code to 0, which is neither CODE_OK nor CODE_HAS_DIRECT.
        resultCode = 0;
    }

    public List<MiddleStation> getItems() {
        return items;
    }

    public void setItems(List<MiddleStation> items) {
        this.items = items;
    }

    public TrainsInfo getDirectTrains() {
        return directTrains;
    }

    public void setDirectTrains(TrainsInfo directTrains) {
        this.directTrains = directTrains;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
