/*
 * Plain holder for one place result: coordinates, address, name and telephone, with no behavior.
 */
package com.calvinor.android.atrain.model;

public class BaiduPlaceResultItem {
    public double lat;
    public double lng;
    public String address;
    public String name;
    public String telephone;
}
