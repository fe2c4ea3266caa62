/*
 * A serializable value object for one push message, whose fields PushMessageService fills directly
 * and which exposes only title, description and URL.
 */
package com.calvinor.android.common;

import java.io.Serializable;

public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    int sequence;
    
    String title;
    String desc;
    String url;
    
    long create_time;
    long expire_time;
    
    public final String getTitle() {
        return title;
    }

    public final String getDesc() {
        return desc;
    }

    public final String getUrl() {
        return url;
    }
}
