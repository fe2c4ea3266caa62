/*
 * Supplies the display mode and query date that TrainsInfoAdapter reads from its Context.
 */
package com.calvinor.android.atrain.adapter;

public interface TrainsQueryProvider {

    int getDisplayMode();

    String getDate();

}
