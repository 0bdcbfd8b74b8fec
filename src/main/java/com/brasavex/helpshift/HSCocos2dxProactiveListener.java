/*
 * Gives Helpshift's proactive outreach its API config by returning the map that the Cocos bridge
 * collects from the game.
 */
package com.brasavex.helpshift;

import com.helpshift.proactive.HelpshiftProactiveAPIConfigCollector;

import java.util.Map;

public class HSCocos2dxProactiveListener implements HelpshiftProactiveAPIConfigCollector {
    @Override
    public Map<String, Object> getAPIConfig() {
        return HelpshiftCocosBridge.getAPIConfigFromCocos();
    }
}
