/*
 * Orders TicketsInfoItem objects by departure time, arrival time, train type, ticket counts or
 * duration, chosen by the sortBy code. compare returns 0 for equal or both-null pairs and
 * otherwise passes the pair to one private helper. Each helper breaks ties, and handles null or
 * unparseable values, by calling compareByType, which ranks by train type level. Here
 * compareByTime catches parse failures and ranks by type instead. getSortBy and setSortBy let one
 * instance be inspected and switched between orders.
 */
package com.calvinor.android.atrain.model;

import com.calvinor.android.atrain.utils.SafeStrings;
import com.calvinor.android.atrain.utils.TrainTypeUtils;

import java.util.Comparator;

public final class TicketsInfoItemComparator implements Comparator<TicketsInfoItem> {

    public static final int SORT_BY_FROM_TIME = 0;
    public static final int SORT_BY_TO_TIME = 1;
    public static final int SORT_BY_TYPE = 2;
    public static final int SORT_BY_TICKETS = 3;
    public static final int SORT_BY_DURATION = 4;

    /**
     * Holds one of the five SORT_BY_ codes; any other value leaves i at 0, so all pairs compare
     * equal.
     */
    private int sortBy = SORT_BY_FROM_TIME;

    public TicketsInfoItemComparator() {
        sortBy = SORT_BY_FROM_TIME;
    }

    public TicketsInfoItemComparator(int sn) {
        sortBy = sn;
    }

    public final void setSortBy(int sn) {
        sortBy = sn;
    }
    
    public final int getSortBy() {
        return sortBy;
    }

    @Override
    public final int compare(TicketsInfoItem o1, TicketsInfoItem o2) {
        int i = 0;

        // A match under equals() short-circuits to 0 before sortBy is looked at.
        if (o1 == null || o2 == null || !o1.equals(o2)) {
            if (o1 == null && o2 == null) {
                i = 0;
            } else if (sortBy == SORT_BY_TYPE) {
                i = compareByType(o1, o2);
            } else if (sortBy == SORT_BY_TICKETS) {
                i = compareByTickets(o1, o2);
            } else if (sortBy == SORT_BY_FROM_TIME) {
                i = compareByTime(o1, o2, false);
            } else if (sortBy == SORT_BY_TO_TIME) {
                i = compareByTime(o1, o2, true);
            } else if (sortBy == SORT_BY_DURATION) {
                i = compareByDuration(o1, o2);
            }
        }
        return i;
    }

    private int compareByType(TicketsInfoItem o1, TicketsInfoItem o2) {
        int i = -1;
        // A null o2 returns -1 here and in every other helper, so it is ordered after a non-null
        // o1.
        if (o2 != null) {
            String trainType2 = o2.getId();
            String trainType1 = o1.getId();
            int priority2 = TrainTypeUtils.trainTypeLevel(trainType2);
            int priority1 = TrainTypeUtils.trainTypeLevel(trainType1);

            // Ranking is descending: a higher trainTypeLevel for o2 returns 1, moving o2 first,
            // and equal levels such as 2 and 2 give 0.
            if (priority2 > priority1) {
                i = 1;
            } else if (priority2 < priority1) {
                i = -1;
            } else {
                i = 0;
            }
        }
        return i;
    }

    private int compareByDuration(TicketsInfoItem o1, TicketsInfoItem o2) {
        int i = -1;
        if (o2 != null) {
            String duration1 = o1.getDuration();
            String duration2 = o2.getDuration();
            // Durations parse like times, "1:45" as 1.45 and "0:50" as 0.5, so shorter trips come
            // first. Null or equal durations fall to train type.
            if (duration1 != null && duration2 != null) {
                // 01:00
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
                if (lDuration1 > lDuration2) {
                    i = 1;
                } else if (lDuration1 < lDuration2) {
                    i = -1;
                } else {
                    i = compareByType(o1, o2);
                }
            } else {
                i = compareByType(o1, o2);
            }
        }

        return i;
    }

    // More sleeper tickets first, then seats, then standing, then train type
    private int compareByTickets(TicketsInfoItem o1, TicketsInfoItem o2) {
        // Each level tests o2 against o1, so larger counts sort first: o1 with 3 sleepers and o2
        // with 5 returns 1, putting o2 ahead.
        int i = -1;
        if (o2 != null) {
            int total2 = o2.getTotalSleepToCompare();
            int total1 = o1.getTotalSleepToCompare();

            if (total2 > total1) {
                i = 1;
            } else if (total2 < total1) {
                i = -1;
            } else {
                // With equal sleeper totals, seat totals decide.
                total2 = o2.getTotalSitToCompare();
                total1 = o1.getTotalSitToCompare();

                if (total2 > total1) {
                    i = 1;
                } else if (total2 < total1) {
                    i = -1;
                } else {
                    // Standing counts are held as strings, and parseCountOrZero yields the ints
                    // for the last count check. Train type is the final tie-breaker.
                    total2 = SafeStrings.parseCountOrZero(o2.getStand());
                    total1 = SafeStrings.parseCountOrZero(o1.getStand());
                    if (total2 > total1) {
                        i = 1;
                    } else if (total2 < total1) {
                        i = -1;
                    } else {
                        i = compareByType(o1, o2);
                    }
                }
            }

        }
        return i;
    }

    private int compareByTime(TicketsInfoItem o1, TicketsInfoItem o2, boolean toTime) {
        int i = -1;
        if (o2 != null) {
            String fromTime2;
            String fromTime1;

            if (!toTime) {
                fromTime1 = o1.getFromTime();
                fromTime2 = o2.getFromTime();
            } else {
                fromTime1 = o1.getToTime();
                fromTime2 = o2.getToTime();
            }

            // "09:10" reads as 9.1 and sorts before "9:30" at 9.3. If either string fails to
            // parse, the catch ranks the pair by train type, so compare does not throw here.
            if (fromTime1 != null && fromTime2 != null) {
                // 01:00
                try {
                    double minute1 = Double.parseDouble(fromTime1.replace(":", "."));
                    double minute2 = Double.parseDouble(fromTime2.replace(":", "."));
                    if (minute1 > minute2) {
                        i = 1;
                    } else if (minute1 < minute2) {
                        i = -1;
                    } else {
                        i = compareByType(o1, o2);
                    }
                } catch (Exception e) {
                    i = compareByType(o1, o2);
                }
            } else {
                i = compareByType(o1, o2);
            }
        }

        return i;
    }

}
