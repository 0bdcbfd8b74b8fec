package com.helpshift;

import android.app.Application;

import com.helpshift.proactive.HelpshiftProactiveAPIConfigCollector;

import java.util.Map;

/**
 * Plain stand-in for the Helpshift support SDK (its service can't be had): it keeps its install
 * settings and the listeners it is given, which a test calls as the SDK would.
 */
public class Helpshift {
    public static String platformId;
    public static String domain;
    public static HelpshiftEventsListener eventsListener;
    public static HelpshiftProactiveAPIConfigCollector proactiveConfigCollector;

    /**
     * The config map is ignored here.
     */
    public static void install(Application application, String platformId, String domain, Map<String, Object> config) {
        Helpshift.platformId = platformId;
        Helpshift.domain = domain;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        eventsListener = listener;
    }

    public static void setHelpshiftProactiveConfigCollector(HelpshiftProactiveAPIConfigCollector collector) {
        proactiveConfigCollector = collector;
    }
}
