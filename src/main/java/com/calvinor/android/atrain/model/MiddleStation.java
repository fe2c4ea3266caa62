package com.calvinor.android.atrain.model;

import java.io.Serializable;

/**
 * A station where one can change from a train from the start to a train to the destination.
 */
public class MiddleStation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String desc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
