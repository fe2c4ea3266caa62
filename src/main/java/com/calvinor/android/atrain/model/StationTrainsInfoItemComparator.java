/*
 * Orders StationTrainsInfoItem objects by departure time, arrival time, train type or duration,
 * chosen by the sortBy code. compare returns 0 for equal or both-null pairs and otherwise passes
 * the pair to one private helper. The time and duration helpers fall back to compareByType on ties
 * or null values, so train type is the secondary key. setSortBy changes the order for later sorts.
 */
package com.calvinor.android.atrain.model;

import com.calvinor.android.atrain.utils.TrainTypeUtils;

import java.util.Comparator;

public final class StationTrainsInfoItemComparator implements Comparator<StationTrainsInfoItem> {

    public static final int SORT_BY_FROM_TIME = 0;
    public static final int SORT_BY_TO_TIME = 1;
    public static final int SORT_BY_TYPE = 2;
    public static final int SORT_BY_DURATION = 3;

    /**
     * One of the four SORT_BY_ codes; any other value makes compare return 0 for every pair.
     */
    private int sortBy = SORT_BY_FROM_TIME;

    public StationTrainsInfoItemComparator() {
        sortBy = SORT_BY_FROM_TIME;
    }

    public StationTrainsInfoItemComparator(int sn) {
        sortBy = sn;
    }
    
    public final void setSortBy(int sn) {
        sortBy = sn;
    }
    
    @Override
    public final int compare(
            StationTrainsInfoItem o1, StationTrainsInfoItem o2) {
        
        int i = 0;
        // A pair that equals() reports as the same item compares as 0 before sortBy is consulted.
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
    
    private int compareByTime(StationTrainsInfoItem o1, StationTrainsInfoItem o2, boolean toTime) {
        int i = -1;
        // A null o2 yields -1, placing a non-null o1 before it.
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
            
            // The colon is swapped for a dot, so "08:35" reads as 8.35 and sorts before "10:05" at
            // 10.05. A string Double.parseDouble rejects throws NumberFormatException out of
            // compare.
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
                    // Trains at the same minute are ranked by type level.
                    i = compareByType(o1, o2);
                }
            }
            else {
                i = compareByType(o1, o2);
            }
        }
        
        return i;
    }
    
    private int compareByType(StationTrainsInfoItem o1, StationTrainsInfoItem o2) {
        int i = -1;
        if ( o2 != null ) {
            String trainType2 = o2.getId();
            String trainType1 = o1.getId();
            int priority2 = TrainTypeUtils.trainTypeLevel(trainType2);
            int priority1 = TrainTypeUtils.trainTypeLevel(trainType1);
            
            // Higher trainTypeLevel sorts first: levels 5 for o1 and 3 for o2 return -1, keeping
            // o1 ahead.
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
    
    private int compareByDuration(StationTrainsInfoItem o1, StationTrainsInfoItem o2) {
        int i = -1;
        if ( o2 != null ) {
            String duration1 = o1.getDuration();
            String duration2 = o2.getDuration();
            // Durations read like times, "2:30" as 2.3 and "10:05" as 10.05, shortest first; a
            // null duration on either side ranks by train type.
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
