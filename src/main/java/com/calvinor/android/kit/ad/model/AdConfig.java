package com.calvinor.android.kit.ad.model;

/**
 * Holds display and timing settings, defaulting to a white background, black text, a refresh
 * interval of 30 and zero timeouts. With minTimeout left at 0, AdAdapter.scheduleTimeout treats it
 * as under its 5000 ms floor and arms no timeout.
 */
public final class AdConfig {
    public int backgroundRed;
    public int backgroundGreen;
    public int backgroundBlue;
    public int transition;
    public int textRed;
    public int textGreen;
    public int textBlue;
    public int animationMode;
    public int refreshInterval;
    public int timeoutSeconds;
    public long minTimeout;
    
    public AdConfig() {
        backgroundRed = 255;
        backgroundGreen = 255;
        backgroundBlue = 255;
        transition = 1;
        textRed = 0;
        textGreen = 0;
        textBlue = 0;
        animationMode = 1;
        refreshInterval = 30;
        timeoutSeconds = 0;
        minTimeout = 0;
    }    
}
