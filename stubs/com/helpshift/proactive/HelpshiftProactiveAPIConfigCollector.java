package com.helpshift.proactive;

import java.util.Map;

/** Stand-in for the Helpshift SDK (its service can't be had). */
public interface HelpshiftProactiveAPIConfigCollector {
    Map<String, Object> getAPIConfig();
}
