/*
 * Holds one stop of a train's timetable: its position, name, train id, arrival, departure and
 * elapsed time, plus a price string for each seat or berth class. parse12306 builds an instance
 * from one quoted, comma-separated record, or returns null if any step fails. getFormattedString
 * renders the stop as the line TrainDetails.getFormattedString appends for it. isValid checks only
 * the position and the name.
 */
package com.calvinor.android.atrain.model;

import com.calvinor.android.common.util.StringUtils;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TrainStationDetails implements Serializable {

    /**
     * 商务座特等座
     */
    private String commercialSitPrice;

    /**
     * tourSitPrice and firstClassBaoSitPrice are never filled by parse12306; only their setters
     * assign them.
     */
    private String tourSitPrice;

    private String specialSitPrices;

    private String firstClassBaoSitPrice;

    private static final long serialVersionUID = -4456899588567002618L;

    /**
     * Returns if the station detail is valid.
     *
     * @return true if {@code order} > 0, and {@code name} is not blank.
     */
    public boolean isValid() {
        // order is 0 until it is set, so a default instance is invalid. A parsed record whose
        // first field is 0 or negative also parses but fails this check.
        return order > 0 && StringUtils.isBlank(name) == false;
    }

    /**
     * 特殊座位票价
     */
    public String getSpecialSitPrices() {
        return specialSitPrices;
    }

    @Override
    public String toString() {
        return "TrainStationDetails [advPrices=" + advPrices + ", comeTime="
                + comeTime + ", commercialSitPrice=" + commercialSitPrice
                + ", duration=" + duration + ", firstClassBaoSitPrice="
                + firstClassBaoSitPrice + ", firstClassSitPrice=" + firstClassSitPrice
                + ", hardSitPrice=" + hardSitPrice + ", hardSleepPrices=" + hardSleepPrices
                + ", leaveTime=" + leaveTime + ", name=" + name + ", order="
                + order + ", secondClassSitPrice=" + secondClassSitPrice
                + ", softSitPrice=" + softSitPrice + ", softSleepPrices="
                + softSleepPrices + ", specialSitPrices=" + specialSitPrices
                + ", tourSitPrice=" + tourSitPrice + ", trainId=" + trainId + "]";
    }

    public String getCommercialSitPrice() {
        return commercialSitPrice;
    }

    public void setCommercialSitPrice(final String commercialSitPrice) {
        this.commercialSitPrice = commercialSitPrice;
    }

    public String getTourSitPrice() {
        return tourSitPrice;
    }

    public void setTourSitPrice(final String tourSitPrice) {
        this.tourSitPrice = tourSitPrice;
    }

    public String getFirstClassBaoSitPrice() {
        return firstClassBaoSitPrice;
    }

    public void setFirstClassBaoSitPrice(final String firstClassBaoSitPrice) {
        this.firstClassBaoSitPrice = firstClassBaoSitPrice;
    }

    public void setSpecialSitPrices(final String specialSitPrices) {
        this.specialSitPrices = specialSitPrices;
    }


    /**
     * 车站名
     */
    private String name;

    private String trainId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTrainId() {
        return trainId;
    }

    public void setTrainId(String trainId) {
        this.trainId = trainId;
    }

    public String getComeTime() {
        return comeTime;
    }

    public void setComeTime(String comeTime) {
        this.comeTime = comeTime;
    }

    public String getLeaveTime() {
        return leaveTime;
    }

    public void setLeaveTime(String leaveTime) {
        this.leaveTime = leaveTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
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

    public String getAdvPrices() {
        return advPrices;
    }

    public void setAdvPrices(String advPrices) {
        this.advPrices = advPrices;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    // 按顺序索引
    private int order;

    private String comeTime;

    private String leaveTime;

    private String duration;

    private String hardSitPrice;

    private String softSitPrice;

    private String hardSleepPrices;

    private String softSleepPrices;

    private String firstClassSitPrice;

    private String secondClassSitPrice;

    private String advPrices;

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getFormattedString() {
        // The stop with order 1 shows leaveTime, and every other stop shows comeTime. Example:
        // order 1, name "A" and leaveTime "08:00" give "A (08:00)"; with order 2 the same stop
        // would show its comeTime instead.
        if (order == 1) {
            return name + " (" + leaveTime + ")";
        } else {
            return name + " (" + comeTime + ")";
        }
    }

    // Takes the quoted part of the input, splits it on commas and keeps the text before the first '^' of each field.
    // Returns null if the input cannot be parsed.
    public static TrainStationDetails parse12306(String item) {
        // The object is created before the try so the switch can fill fields one by one. Because
        // any exception replaces it with null, a failed parse never returns a half-filled object.
        TrainStationDetails details = new TrainStationDetails();

        try {
            // Keeps the text between the first and second double quote. With no quote, or with a
            // quote only at the very end, split leaves no element 1, so the index throws. A null
            // item also throws. Both cases end in null.
            item = item.split("\"")[1];

            // String.split drops trailing empty strings, so empty fields at the end of a record
            // are never visited and their properties stay null. Fields past index 14 are visited
            // but ignored.
            String[] nameList = item.split(",");

            // The caret is escaped because a bare ^ in a regex is the start anchor, not a literal
            // character. The pattern is compiled once per call and reused for every field.
            final Pattern compile = Pattern.compile("\\^");

            for (int index = 0; index < nameList.length; index++) {
                String name = nameList[index];
                // Positions are fixed: 0 to 5 are order, name, train id, arrival, departure and
                // duration. Positions 6 to 14 are prices for commercial, special, first class,
                // second class, adv, soft sleep, hard sleep, soft seat and hard seat. Example:
                // "08:00^x" becomes "08:00", and a field that starts with a caret becomes an empty
                // string.
                switch (index) {
                    case 0:
                        // 第几站
                        details.order = Integer.parseInt(compile.split(name)[0].trim());
                        break;
                    case 1:
                        // 站名
                        details.name = compile.split(name)[0].trim();
                        break;
                    case 2:
                        // 车次ID
                        details.trainId = compile.split(name)[0].trim();
                        break;
                    case 3:
                        // 到达时间
                        details.comeTime = compile.split(name)[0].trim();
                        break;
                    case 4:
                        // 出发时间
                        details.leaveTime = compile.split(name)[0].trim();
                        break;
                    case 5:
                        // 历时
                        details.duration = compile.split(name)[0].trim();
                        break;
                    case 6:
                        details.commercialSitPrice = compile.split(name)[0].trim();
                        break;
                    case 7:
                        details.specialSitPrices = compile.split(name)[0].trim();
                        break;
                    case 8:
                        details.firstClassSitPrice = compile.split(name)[0].trim();
                        break;
                    case 9:
                        details.secondClassSitPrice = compile.split(name)[0].trim();
                        break;
                    case 10:
                        details.advPrices = compile.split(name)[0].trim();
                        break;
                    case 11:
                        details.softSleepPrices = compile.split(name)[0].trim();
                        break;
                    case 12:
                        details.hardSleepPrices = compile.split(name)[0].trim();
                        break;
                    case 13:
                        details.softSitPrice = compile.split(name)[0].trim();
                        break;
                    case 14:
                        details.hardSitPrice = compile.split(name)[0].trim();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            details = null;
        }

        return details;
    }
}
