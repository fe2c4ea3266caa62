/*
 * Deprecated holder for a server host URL that starts as a fixed example host and callers may
 * overwrite.
 */
package com.calvinor.android.common.util;

@Deprecated
final public class ServerConfig {
    private String hostCheckTimeKey = "SERVER_HOST_CHECK_TIME";
    private String hostUrlKey = "SERVER_HOST_URL";

    public String host = "http://apps.server.example";


}
