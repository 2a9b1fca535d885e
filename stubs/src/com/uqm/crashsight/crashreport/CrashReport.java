/*
 * Stand-in for the crash-reporting SDK's CrashReport, which no registry here serves. It records
 * what the game activity hands it and sends nothing over the network.
 */
package com.uqm.crashsight.crashreport;

import android.content.Context;

public class CrashReport {
    public static String serverUrl;
    public static String appId;
    public static String appChannel;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
    }

    public static void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }
}
