/*
 * Orders TrainsInfoItem objects by departure time, arrival time, train type or duration, chosen by
 * the sortBy code. compare returns 0 for pairs that are equal or both null and otherwise passes
 * the pair to one private helper. Ties and null values in the time and duration helpers go to
 * compareByType, so train type level is the fallback key. sortBy can be read and changed between
 * sorts.
 */
package com.calvinor.android.atrain.model;

import com.calvinor.android.atrain.utils.TrainTypeUtils;

import java.util.Comparator;

public final class TrainsInfoItemComparator implements Comparator<TrainsInfoItem> {

    public static final int SORT_BY_FROM_TIME = 0;
    public static final int SORT_BY_TO_TIME = 1;
    public static final int SORT_BY_TYPE = 2;
    public static final int SORT_BY_DURATION = 3;

    /**
     * Holds a SORT_BY_ code from 0 to 3; any other value makes every pair compare as 0.
     */
    private int sortBy = SORT_BY_FROM_TIME;

    public TrainsInfoItemComparator() {
        sortBy = SORT_BY_FROM_TIME;
    }

    public TrainsInfoItemComparator(int sn) {
        sortBy = sn;
    }
    
    public final int getSortBy() {
        return sortBy;
    }
    
    public final void setSortBy(int sn) {
        sortBy = sn;
    }
    
    @Override
    public final int compare(
            TrainsInfoItem o1, TrainsInfoItem o2) {
        
        int i = 0;
        // Equal items give 0 whatever sortBy holds.
        if ( o1 == null || o2 == null || !o1.equals(o2) ) {
            if ( o1 == null && o2 == null ) {
                i = 0;
            }
            else if ( sortBy == SORT_BY_TYPE ) {
                i = compareByType(o1, o2);
            }
            else if ( sortBy == SORT_BY_FROM_TIME ) {
                i = compareByTime(o1, o2, false);
            }
            else if ( sortBy == SORT_BY_TO_TIME ) {
                i = compareByTime(o1, o2, true);
            }
            else if ( sortBy == SORT_BY_DURATION ) {
                i = compareByDuration(o1, o2);
            }
        }
        return i;
    }
    
    private int compareByTime(TrainsInfoItem o1, TrainsInfoItem o2, boolean toTime) {
        int i = -1;
        // When o2 is null the result stays -1, which orders o2 after o1.
        if ( o2 != null ) {
            String fromTime2;
            String fromTime1;
            
            if ( !toTime ) {
                fromTime1 = o1.getFromTime();
                fromTime2 = o2.getFromTime();
            }
            else {
                fromTime1 = o1.getToTime();
                fromTime2 = o2.getToTime();
            }
            
            // "07:05" becomes 7.05 and "7:40" becomes 7.4, so the earlier train sorts first. An
            // unparseable string throws NumberFormatException, because no catch surrounds these
            // calls.
            if ( fromTime1 != null && fromTime2 != null ) {
                //01:00
                double minute1 = Double.parseDouble(fromTime1.replace(":", "."));
                double minute2 = Double.parseDouble(fromTime2.replace(":", "."));
                if ( minute1 > minute2 ) {
                    i = 1;
                }
                else if ( minute1 < minute2 ) {
                    i = -1;
                }
                else {
                    // Trains with identical times are ranked by type.
                    i = compareByType(o1, o2);
                }
            }
            else {
                // If either time is missing, type alone decides.
                i = compareByType(o1, o2);
            }
        }
        
        return i;
    }
    
    private int compareByType(TrainsInfoItem o1, TrainsInfoItem o2) {
        int i = -1;
        if ( o2 != null ) {
            String trainType2 = o2.getId();
            String trainType1 = o1.getId();
            int priority2 = TrainTypeUtils.trainTypeLevel(trainType2);
            int priority1 = TrainTypeUtils.trainTypeLevel(trainType1);
            
            // Type levels sort high to low: o1 at 1 and o2 at 4 return 1, so o2 comes first.
            if ( priority2 > priority1 ) {
                i = 1;
            }
            else if ( priority2 < priority1 ) {
                i = -1;
            }
            else {
                i = 0;
            }
        }
        return i;
    }
    
    private int compareByDuration(TrainsInfoItem o1, TrainsInfoItem o2) {
        int i = -1;
        if ( o2 != null ) {
            String duration1 = o1.getDuration();
            String duration2 = o2.getDuration();
            // "3:20" parses to 3.2 and "12:00" to 12.0, so the shorter trip sorts first. Equal
            // values, or a null on either side, fall back to train type.
            if ( duration1 != null && duration2 != null ) {
                //01:00
                double lDuration1 = 0;
                double lDuration2 = 0;
                // A duration that fails to parse counts as 0, whichever side it is on.
                try {
                    lDuration1 = Double.parseDouble(duration1.replace(":", "."));
                } catch (Exception e) {
                }
                try {
                    lDuration2 = Double.parseDouble(duration2.replace(":", "."));
                } catch (Exception e) {
                }
                if ( lDuration1 > lDuration2 ) {
                    i = 1;
                }
                else if ( lDuration1 < lDuration2 ) {
                    i = -1;
                }
                else {
                    i = compareByType(o1, o2);
                }
            }
            else {
                i = compareByType(o1, o2);
            }
        }
        
        return i;
    }
    
}
