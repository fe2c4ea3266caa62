/*
 * Carries the answer to one remaining-ticket query: the route, the date, an optional train id, the
 * per-train rows and a code telling how the query ended. resultCode is transient, so serialization
 * drops it and a read-back copy holds 0, which is CODE_UNKNOWN and makes isValid false.
 * getFormattedString builds shareable text by asking each TicketsInfoItem for its own line.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;
import java.util.List;

/**
 * The remaining tickets of the trains between two stations on one date.
 */
public class TicketsInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * isValid compares resultCode with these fields as they are at the time of the call;
     * CODE_PARSE_ERROR and both captcha codes make it false.
     */
    public static int CODE_UNKNOWN = 0;
    public static int CODE_OK = 1;
    public static int CODE_NO_TICKETS_INFO = -1;
    public static int CODE_ERROR_INPUT = -2;
    public static int CODE_PARSE_ERROR = -3;
    public static int CODE_CAPTCHA_INPUT_ERROR = -5;
    public static int CODE_CAPTCHA_EXPIRE_ERROR = -6;

    private String from;
    private String to;
    private String trainID;
    private String date;
    private List<TicketsInfoItem> items;

    private transient int resultCode;

    /**
     * Shallow copy: the clone shares the items list.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * An answer with tickets, without tickets, or rejecting the input can be shown as it is.
     */
    public boolean isValid() {
        return resultCode == CODE_OK || resultCode == CODE_NO_TICKETS_INFO || resultCode == CODE_ERROR_INPUT;
    }

    public String getFormattedString() {
        StringBuilder sb = new StringBuilder();
        // StringBuilder appends a null from, to or date as "null", and the two newlines leave a
        // blank line before the rows.
        sb.append(from).append("-").append(to).append(" ").append(date).append("的余票信息：\n\n");
        // With a null list the text is only the header; each row is followed by its own newline.
        if (items != null) {
            for (TicketsInfoItem item : items) {
                sb.append(item.getFormattedString()).append("\n");
            }
        }
        return sb.toString();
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

    public String getTrainID() {
        return trainID;
    }

    public void setTrainID(String trainID) {
        this.trainID = trainID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<TicketsInfoItem> getItems() {
        return items;
    }

    public void setItems(List<TicketsInfoItem> items) {
        this.items = items;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
