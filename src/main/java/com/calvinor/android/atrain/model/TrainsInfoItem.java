/*
 * Holds one train row of a query between two places: train id and type, start and end as well as
 * from and to, the times and duration, a numeric lowest price with its source, and one text price
 * per seat class. isValid and getFormattedString hold the only logic, and the rest are plain
 * accessors. Nothing here parses or converts a value, so each field keeps exactly what its setter
 * was given.
 */
package com.calvinor.android.atrain.model;

import com.calvinor.android.common.util.StringUtils;

import java.io.Serializable;

/**
 * One train of a query between two places: where and when it boards and alights, and its prices
 * per class as text.
 */
public class TrainsInfoItem implements Serializable, Cloneable {

    /**
     * Changing this value stops rows serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String start;
    private String end;
    private String from;
    private String to;
    private String fromTime;
    private String toTime;
    private String duration;
    /**
     * The only numeric price; it reads 0 until set, while every String field reads null.
     */
    private float lowestPrice;
    private String priceSource;
    /**
     * Every price from here on is free text, never checked or parsed by this class, and null until
     * set.
     */
    private String hardSitPrice;
    private String softSitPrice;
    private String hardSleepPrices;
    private String softSleepPrices;
    private String specialSitPrices;
    private String advPrices;
    private String firstClassSitPrice;
    private String secondClassSitPrice;
    private String firstClassBaoSitPrice;
    private String commercialSitPrice;
    private String tourSitPrice;

    /**
     * A row needs its id and the two stations it runs between.
     */
    public boolean isValid() {
        // Only these three fields are checked. A valid row can still lack times, duration or
        // prices, and getFormattedString then prints "null" for them.
        return !StringUtils.isBlank(id) && !StringUtils.isBlank(from) && !StringUtils.isBlank(to);
    }

    /**
     * One share line, e.g. "G1 北京南(09:00)-上海虹桥(13:28) 4:28".
     */
    public String getFormattedString() {
        // Concatenation prints an unset field as "null". A row with only id G1, from A and to B
        // gives "G1 A(null)-B(null) null".
        return id + " " + from + "(" + fromTime + ")-" + to + "(" + toTime + ") " + duration;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field value. All fields are immutable Strings or a float, so
        // calling a setter on the clone leaves the original unchanged.
        return super.clone();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public float getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public String getPriceSource() {
        return priceSource;
    }

    public void setPriceSource(String priceSource) {
        this.priceSource = priceSource;
    }

    public String getHardSitPrice() {
        return hardSitPrice;
    }

    public void setHardSitPrice(String hardSitPrice) {
        this.hardSitPrice = hardSitPrice;
    }

    public String getSoftSitPrice() {
        return softSitPrice;
    }

    public void setSoftSitPrice(String softSitPrice) {
        this.softSitPrice = softSitPrice;
    }

    public String getHardSleepPrices() {
        return hardSleepPrices;
    }

    public void setHardSleepPrices(String hardSleepPrices) {
        this.hardSleepPrices = hardSleepPrices;
    }

    public String getSoftSleepPrices() {
        return softSleepPrices;
    }

    public void setSoftSleepPrices(String softSleepPrices) {
        this.softSleepPrices = softSleepPrices;
    }

    public String getSpecialSitPrices() {
        return specialSitPrices;
    }

    public void setSpecialSitPrices(String specialSitPrices) {
        this.specialSitPrices = specialSitPrices;
    }

    public String getAdvPrices() {
        return advPrices;
    }

    public void setAdvPrices(String advPrices) {
        this.advPrices = advPrices;
    }

    public String getFirstClassSitPrice() {
        return firstClassSitPrice;
    }

    public void setFirstClassSitPrice(String firstClassSitPrice) {
        this.firstClassSitPrice = firstClassSitPrice;
    }

    public String getSecondClassSitPrice() {
        return secondClassSitPrice;
    }

    public void setSecondClassSitPrice(String secondClassSitPrice) {
        this.secondClassSitPrice = secondClassSitPrice;
    }

    public String getFirstClassBaoSitPrice() {
        return firstClassBaoSitPrice;
    }

    public void setFirstClassBaoSitPrice(String firstClassBaoSitPrice) {
        this.firstClassBaoSitPrice = firstClassBaoSitPrice;
    }

    public String getCommercialSitPrice() {
        return commercialSitPrice;
    }

    public void setCommercialSitPrice(String commercialSitPrice) {
        this.commercialSitPrice = commercialSitPrice;
    }

    public String getTourSitPrice() {
        return tourSitPrice;
    }

    public void setTourSitPrice(String tourSitPrice) {
        this.tourSitPrice = tourSitPrice;
    }
}
