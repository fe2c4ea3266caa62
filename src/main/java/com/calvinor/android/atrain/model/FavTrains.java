/*
 * Holds favourite trains as id, start and end station, in insertion order. It is serialized
 * together with its list.
 */
package com.calvinor.android.atrain.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The favourite trains in the order they were added. Ids are compared ignoring case.
 */
public class FavTrains implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FavTrain> trains = new ArrayList<FavTrain>();

    public static class FavTrain implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        private final String from;
        private final String to;

        FavTrain(String id, String from, String to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }

        public String getId() {
            return id;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }

    /**
     * Always the same list, so adapters over it see every change.
     */
    public List<FavTrain> getTrains() {
        return trains;
    }

    public boolean hasSet(String id) {
        for (FavTrain train : trains) {
            if (train.getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    public void unfavTrain(String id) {
        for (Iterator<FavTrain> it = trains.iterator(); it.hasNext();) {
            // Removes every entry that matches, not just the first. A null id matches none.
            if (it.next().getId().equalsIgnoreCase(id)) {
                it.remove();
            }
        }
    }

    public void toggleFav(TrainDetails details) {
        // Adds only when no entry has the id, so toggling never creates duplicates. Toggling the
        // same train twice leaves the list as it was.
        if (hasSet(details.getId())) {
            unfavTrain(details.getId());
        } else {
            trains.add(new FavTrain(details.getId(), details.getStart(), details.getEnd()));
        }
    }
}
