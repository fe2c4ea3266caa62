/*
 * Holds one train's row from a ticket-availability result: identity and route strings, plus one
 * string per seat or berth class that holds either a count or the literal "有". Seat fields and
 * berth fields are totalled separately through SafeStrings. The totals feed the display methods
 * getTotalSitString, getTotalSleepString and getFormattedString, and the availability check
 * haveTickets. equals and hashCode cover every field, so two rows match only when all their
 * strings match. compareTo orders rows by the level TrainTypeUtils assigns to their id, not by
 * seat content.
 */
package com.calvinor.android.atrain.model;

import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.atrain.utils.TrainTypeUtils;
import com.calvinor.android.common.util.StringUtils;

import java.io.Serializable;

public class TicketsInfoItem implements Serializable, Cloneable, Comparable<TicketsInfoItem> {


    /**
     * All fields are immutable Strings, so the shallow copy from Object.clone shares no mutable
     * state with the original. The declared exception cannot occur here, because the class
     * implements Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3274678020326271794L;

    /**
     * compareTo passes id to TrainTypeUtils.trainTypeLevel, so it decides sort order, and isValid
     * requires it to be non-blank.
     */
    private String id;

    private String from;

    private String to;

    private String fromTime;

    private String toTime;

    private String duration;

    /**
     * These four fields take no part in isValid or in the seat and berth totals, but they do count
     * in equals and hashCode.
     */
    private String from_no;
    private String to_no;
    private String train_no;
    private String seat_types;

    /**
     * Requires id, from, to, fromTime and toTime to be non-blank by StringUtils.isBlank. Duration,
     * station codes and every seat field go unchecked, so a row with no seat data can still be
     * valid.
     */
    public boolean isValid() {
        return StringUtils.isBlank(id) == false && StringUtils.isBlank(from) == false && StringUtils.isBlank(to) == false && StringUtils.isBlank(fromTime) == false
                && StringUtils.isBlank(toTime) == false;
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

    public String getCommercialSit() {
        return commercialSit;
    }

    public void setCommercialSit(String commercialSit) {
        this.commercialSit = commercialSit;
    }

    public String getTourSit() {
        return tourSit;
    }

    public void setTourSit(String tourSit) {
        this.tourSit = tourSit;
    }

    public String getFirstClassBaoSit() {
        return firstClassBaoSit;
    }

    public void setFirstClassBaoSit(String firstClassBaoSit) {
        this.firstClassBaoSit = firstClassBaoSit;
    }

    public String getSpecialSit() {
        return specialSit;
    }

    public void setSpecialSit(String specialSit) {
        this.specialSit = specialSit;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getHardSit() {
        return hardSit;
    }

    public void setHardSit(String hardSit) {
        this.hardSit = hardSit;
    }

    public String getSoftSit() {
        return softSit;
    }

    public void setSoftSit(String softSit) {
        this.softSit = softSit;
    }

    public String getFirstClassSit() {
        return firstClassSit;
    }

    public void setFirstClassSit(String firstClassSit) {
        this.firstClassSit = firstClassSit;
    }

    public String getSecondClassSit() {
        return secondClassSit;
    }

    public void setSecondClassSit(String secondClassSit) {
        this.secondClassSit = secondClassSit;
    }

    public String getHardSleep() {
        return hardSleep;
    }

    public void setHardSleep(String hardSleep) {
        this.hardSleep = hardSleep;
    }

    public String getSoftSleep() {
        return softSleep;
    }

    public void setSoftSleep(String softSleep) {
        this.softSleep = softSleep;
    }

    public String getAdv() {
        return adv;
    }

    public void setAdv(String adv) {
        this.adv = adv;
    }

    public String getStand() {
        return stand;
    }

    public void setStand(String stand) {
        this.stand = stand;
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

    /**
     * start and end are read by nothing here except their getters, equals and hashCode.
     */
    private String start;

    private String end;

    /**
     * These five fields, together with hardSit, softSit, firstClassSit and secondClassSit, are the
     * nine seat classes that getTotalSit and getTotalSitToCompare sum and that getTotalSitString
     * scans for "有".
     */
    private String commercialSit; // 商务座特等座
    private String tourSit;
    private String specialSit;
    private String firstClassBaoSit;
    private String other; // 其他

    private String hardSit;

    private String softSit;

    private String firstClassSit;

    private String secondClassSit;

    /**
     * hardSleep, softSleep and adv are the three berth fields summed by getTotalSleep and
     * getTotalSleepToCompare.
     */
    private String hardSleep;

    private String softSleep;

    private String adv;

    /**
     * stand belongs to neither the seat total nor the berth total; haveTickets checks it on its
     * own.
     */
    private String stand;

    /**
     * otherInfo and bookInfo take part only in equals and hashCode.
     */
    private String otherInfo;

    private String bookInfo;

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(String bookInfo) {
        this.bookInfo = bookInfo;
    }

    /**
     * Display total of the nine seat fields, each converted by SafeStrings.parseIntOrZero.
     * getTotalSitString uses it only when no field holds "有", while getFormattedString always uses
     * it.
     */
    private int getTotalSit() {
        return SafeStrings.parseIntOrZero(getHardSit())
                + SafeStrings.parseIntOrZero(getSoftSit())
                + SafeStrings.parseIntOrZero(getFirstClassSit())
                + SafeStrings.parseIntOrZero(getSecondClassSit())
                + SafeStrings.parseIntOrZero(getSpecialSit())
                + SafeStrings.parseIntOrZero(getCommercialSit())
                + SafeStrings.parseIntOrZero(getTourSit())
                + SafeStrings.parseIntOrZero(getFirstClassBaoSit())
                + SafeStrings.parseIntOrZero(getOther());
    }

    /**
     * Sums the same nine seat fields as getTotalSit, but converts each with
     * SafeStrings.parseCountOrZero. haveTickets relies on this variant rather than on the display
     * total.
     */
    public int getTotalSitToCompare() {
        return SafeStrings.parseCountOrZero(getHardSit())
                + SafeStrings.parseCountOrZero(getSoftSit())
                + SafeStrings.parseCountOrZero(getFirstClassSit())
                + SafeStrings.parseCountOrZero(getSecondClassSit())
                + SafeStrings.parseCountOrZero(getSpecialSit())
                + SafeStrings.parseCountOrZero(getCommercialSit())
                + SafeStrings.parseCountOrZero(getTourSit())
                + SafeStrings.parseCountOrZero(getFirstClassBaoSit())
                + SafeStrings.parseCountOrZero(getOther());
    }

    /**
     * Berth counterpart of getTotalSitToCompare over hardSleep, softSleep and adv, also using
     * parseCountOrZero.
     */
    public int getTotalSleepToCompare() {
        return SafeStrings.parseCountOrZero(getHardSleep())
                + SafeStrings.parseCountOrZero(getSoftSleep())
                + SafeStrings.parseCountOrZero(getAdv());
    }

    /**
     * Returns true only for the exact marker "有". A null gives false, as does any other text,
     * including a number.
     */
    boolean have(String input) {
        return input != null && input.equalsIgnoreCase("有");
    }

    /**
     * True when the berth total, the seat total or the standing count, each taken through
     * parseCountOrZero, is positive. Standing is checked separately because neither total includes
     * it.
     */
    public boolean haveTickets() {
        return getTotalSleepToCompare() > 0 || getTotalSitToCompare() > 0 || SafeStrings.parseCountOrZero(getStand()) > 0;
    }

    /**
     * A single seat field equal to "有" makes the whole result "有"; otherwise the result is the
     * getTotalSit sum as text. Example: hardSit "有" and secondClassSit "12" give "有". If
     * parseIntOrZero yields 5 and 12 for those two fields and 0 for the rest, the result is "17".
     */
    public String getTotalSitString() {
        if (have(hardSit) ||
                have(softSit) ||
                        have(firstClassSit) ||
                        have(secondClassSit) ||
                        have(specialSit) ||
                        have(commercialSit) ||
                        have(tourSit) ||
                        have(firstClassBaoSit) ||
                        have(other)) {
            return "有";
        } else {
            return String.valueOf(getTotalSit());
        }
    }

    /**
     * Applies the same rule as getTotalSitString to the three berth fields: any "有" wins,
     * otherwise getTotalSleep is returned as text.
     */
    public String getTotalSleepString() {
        if (have(hardSleep) ||
                have(softSleep) ||
                        have(adv)) {
            return "有";
        } else {
            return String.valueOf(getTotalSleep());
        }
    }

    /**
     * Display total of the three berth fields through parseIntOrZero, the berth counterpart of
     * getTotalSit.
     */
    private int getTotalSleep() {
        return SafeStrings.parseIntOrZero(getHardSleep())
                + SafeStrings.parseIntOrZero(getSoftSleep())
                + SafeStrings.parseIntOrZero(getAdv());
    }

    public String getTrain_no() {
        return train_no;
    }

    public void setTrain_no(String train_no) {
        this.train_no = train_no;
    }

    public String getFrom_no() {
        return from_no;
    }

    public void setFrom_no(String from_no) {
        this.from_no = from_no;
    }

    public String getTo_no() {
        return to_no;
    }

    public void setTo_no(String to_no) {
        this.to_no = to_no;
    }

    public String getSeat_types() {
        return seat_types;
    }

    public void setSeat_types(String seat_types) {
        this.seat_types = seat_types;
    }

    /**
     * Compares every field with a null-safe check, in the same order hashCode uses. Because the
     * check uses getClass() rather than instanceof, a subclass instance never equals a
     * TicketsInfoItem. A field added to the class has to be added here and in hashCode together.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TicketsInfoItem that = (TicketsInfoItem) o;

        if (train_no != null ? !train_no.equals(that.train_no) : that.train_no != null)
            return false;
        if (from_no != null ? !from_no.equals(that.from_no) : that.from_no != null) return false;
        if (to_no != null ? !to_no.equals(that.to_no) : that.to_no != null) return false;
        if (seat_types != null ? !seat_types.equals(that.seat_types) : that.seat_types != null)
            return false;
        if (hardSit != null ? !hardSit.equals(that.hardSit) : that.hardSit != null) return false;
        if (softSit != null ? !softSit.equals(that.softSit) : that.softSit != null) return false;
        if (firstClassSit != null ? !firstClassSit.equals(that.firstClassSit) : that.firstClassSit != null)
            return false;
        if (secondClassSit != null ? !secondClassSit.equals(that.secondClassSit) : that.secondClassSit != null)
            return false;
        if (specialSit != null ? !specialSit.equals(that.specialSit) : that.specialSit != null)
            return false;
        if (hardSleep != null ? !hardSleep.equals(that.hardSleep) : that.hardSleep != null)
            return false;
        if (softSleep != null ? !softSleep.equals(that.softSleep) : that.softSleep != null)
            return false;
        if (adv != null ? !adv.equals(that.adv) : that.adv != null) return false;
        if (stand != null ? !stand.equals(that.stand) : that.stand != null) return false;
        if (other != null ? !other.equals(that.other) : that.other != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        if (start != null ? !start.equals(that.start) : that.start != null) return false;
        if (end != null ? !end.equals(that.end) : that.end != null) return false;
        if (fromTime != null ? !fromTime.equals(that.fromTime) : that.fromTime != null)
            return false;
        if (toTime != null ? !toTime.equals(that.toTime) : that.toTime != null) return false;
        if (duration != null ? !duration.equals(that.duration) : that.duration != null)
            return false;
        if (commercialSit != null ? !commercialSit.equals(that.commercialSit) : that.commercialSit != null)
            return false;
        if (tourSit != null ? !tourSit.equals(that.tourSit) : that.tourSit != null) return false;
        if (firstClassBaoSit != null ? !firstClassBaoSit.equals(that.firstClassBaoSit) : that.firstClassBaoSit != null)
            return false;
        if (otherInfo != null ? !otherInfo.equals(that.otherInfo) : that.otherInfo != null)
            return false;
        return !(bookInfo != null ? !bookInfo.equals(that.bookInfo) : that.bookInfo != null);

    }

    /**
     * Combines the same fields in the same order as equals, multiplying by 31 and counting null as
     * 0, so items that are equal always get the same hash.
     */
    @Override
    public int hashCode() {
        int result = train_no != null ? train_no.hashCode() : 0;
        result = 31 * result + (from_no != null ? from_no.hashCode() : 0);
        result = 31 * result + (to_no != null ? to_no.hashCode() : 0);
        result = 31 * result + (seat_types != null ? seat_types.hashCode() : 0);
        result = 31 * result + (hardSit != null ? hardSit.hashCode() : 0);
        result = 31 * result + (softSit != null ? softSit.hashCode() : 0);
        result = 31 * result + (firstClassSit != null ? firstClassSit.hashCode() : 0);
        result = 31 * result + (secondClassSit != null ? secondClassSit.hashCode() : 0);
        result = 31 * result + (specialSit != null ? specialSit.hashCode() : 0);
        result = 31 * result + (hardSleep != null ? hardSleep.hashCode() : 0);
        result = 31 * result + (softSleep != null ? softSleep.hashCode() : 0);
        result = 31 * result + (adv != null ? adv.hashCode() : 0);
        result = 31 * result + (stand != null ? stand.hashCode() : 0);
        result = 31 * result + (other != null ? other.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + (fromTime != null ? fromTime.hashCode() : 0);
        result = 31 * result + (toTime != null ? toTime.hashCode() : 0);
        result = 31 * result + (duration != null ? duration.hashCode() : 0);
        result = 31 * result + (commercialSit != null ? commercialSit.hashCode() : 0);
        result = 31 * result + (tourSit != null ? tourSit.hashCode() : 0);
        result = 31 * result + (firstClassBaoSit != null ? firstClassBaoSit.hashCode() : 0);
        result = 31 * result + (otherInfo != null ? otherInfo.hashCode() : 0);
        result = 31 * result + (bookInfo != null ? bookInfo.hashCode() : 0);
        return result;
    }

    /**
     * Returns 0 for equal items. Otherwise it compares the TrainTypeUtils.trainTypeLevel of both
     * ids: 1 when the other level is greater, 0 when the levels tie, -1 when this item's level is
     * greater. A null argument gives -1 rather than throwing. Example: levels 3 for another and 1
     * for this give 1, so this item sorts after it in ascending order.
     */
    @Override
    public int compareTo(TicketsInfoItem another) {
        // -1 stays the result both for a null argument and for the case where the other side's
        // level is lower.
        int result = -1;

        if (another != null) {
            if (equals(another)) {
                result = 0;
            } else {
                String anotherId = another.getId();
                String myId = getId();
                int anotherTypeLevel = TrainTypeUtils.trainTypeLevel(anotherId);
                int myTypeLevel = TrainTypeUtils.trainTypeLevel(myId);
                if (anotherTypeLevel > myTypeLevel) {
                    result = 1;
                } else {
                    // Only reached when anotherTypeLevel <= myTypeLevel, so this branch is exactly
                    // a tie. Two unequal items of the same level therefore compare as 0.
                    if (anotherTypeLevel >= myTypeLevel) {
                        result = 0;
                    }
                }
            }
        }

        return result;
    }

    public String getFormattedString() {
        // Uses the numeric totals rather than the "有"-aware strings, so a field holding "有"
        // contributes only whatever parseIntOrZero returns for it. An unset id is appended as
        // "null".
        return id + " 剩余卧铺" + getTotalSleep() + "，座位" + getTotalSit() + "。";
    }
}
