/*
 * Carries one train's route (id, start, end) and its ordered list of TrainStationDetails, plus a
 * result code from the CODE_ constants that records how the lookup ended. isValid accepts any code
 * reporting a definite outcome. isStrictValid also needs a non-empty id and at least one station.
 * getFormattedString builds a text block from the route and each station's own line.
 */
package com.calvinor.android.atrain.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class TrainDetails implements Serializable {

    public static int CODE_UNKNOWN = 0;

    public static int CODE_OK = 1;

    public static int CODE_NO_TRAIN = -1;

    public static int CODE_ERROR_INPUT = -2;

    public static int CODE_PARSE_ERROR = -3;

    public static int CODE_ERROR_RETURN = -4;

    private static final long serialVersionUID = -1982309736842206998L;

    /**
     * This field is transient and so is not serialized. A deserialized copy reads 0, which is
     * CODE_UNKNOWN, and both isValid and isStrictValid then return false.
     */
    private transient int resultCode;

    private String end;

    private String id;

    private String start;

    private List<TrainStationDetails> stations;

    /**
     * Accepts CODE_OK, CODE_NO_TRAIN, CODE_ERROR_INPUT and CODE_ERROR_RETURN. Only CODE_UNKNOWN,
     * CODE_PARSE_ERROR or an unlisted value give false, so a valid result can still have no
     * stations.
     */
    public boolean isValid() {
        boolean result = false;
        if (resultCode == CODE_OK ||
                resultCode == CODE_NO_TRAIN ||
                resultCode == CODE_ERROR_INPUT ||
                resultCode == CODE_ERROR_RETURN) {
            result = true;
        }

        return result;
    }

    public boolean isStrictValid() {
        boolean result = false;

        if (resultCode == CODE_OK &&
                TextUtils.isEmpty(id) == false &&
                stations != null &&
                stations.size() > 0) {
            result = true;
        }

        return result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "TrainDetails [end=" + end + ", id=" + id + ", start=" + start + ", stations=" + stations + "]";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public List<TrainStationDetails> getStations() {
        return stations;
    }

    public void setStations(List<TrainStationDetails> stations) {
        this.stations = stations;
    }

    public String getFormattedString() {
        // A null id, start or end is appended as the text "null". A null station list yields only
        // the header line, and each station adds its own getFormattedString line.
        StringBuilder sb = new StringBuilder();
        sb.append(id).append("(").append(start).append("-").append(end).append(")的列车信息( 来自Android猜火车 http://m.trainapp.example/train.html )：\n\n");
        if (stations != null) {
            for (TrainStationDetails details : stations) {
                sb.append(details.getFormattedString()).append("\n");
            }
        }

        return sb.toString();
    }
}
