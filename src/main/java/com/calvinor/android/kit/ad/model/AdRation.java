/*
 * One ad source entry holding its network type, key, weight, url, priority and enabled flag,
 * defaulting to empty strings, zeros and disabled. compareTo orders entries by priority, lowest
 * first, and equal priorities compare as 0. copy and clone both return a shallow field copy that
 * shares the immutable strings.
 */
package com.calvinor.android.kit.ad.model;

public final class AdRation implements Cloneable, Comparable {
    public String name;
    public int type;
    public String key;
    public double weight;
    public String url;
    public String extra;
    public String color;
    public int priority;
    public boolean enabled;
    
    public AdRation() {
        name = "";
        type = 0;
        key = "";
        weight = 0.0D;
        url = "";
        extra = "";
        color = "";
        priority = 0;
        enabled = false;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public final int compareTo(Object obj) {
        // The cast assumes the other object is an AdRation; anything else throws
        // ClassCastException.
        int pri = ((AdRation) obj).priority;
        if (priority < pri) {
            return -1;
        }
        if (priority > pri) {
            return 1;
        } else {
            return 0;
        }
    }

    public final AdRation copy() {
        AdRation adRation = null;
        try {
            // Object.clone succeeds here because the class implements Cloneable, so null comes
            // back only if it throws anyway.
            adRation = (AdRation) super.clone();
        } catch (Exception e) {

        }
        return adRation;
    }
}
