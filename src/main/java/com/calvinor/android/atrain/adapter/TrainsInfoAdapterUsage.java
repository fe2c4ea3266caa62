/*
 * Declares a text label and an integer mode for implementers to supply.
 */
package com.calvinor.android.atrain.adapter;

public interface TrainsInfoAdapterUsage {
	public String getLabel();
	
	public int getMode();
}
