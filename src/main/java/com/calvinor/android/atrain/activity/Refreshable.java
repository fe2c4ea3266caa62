package com.calvinor.android.atrain.activity;

/**
 * On refresh operation
 * 
 */
public interface Refreshable {

    /**
     * Reloads the implementer's data.
     */
    void refresh();

}
