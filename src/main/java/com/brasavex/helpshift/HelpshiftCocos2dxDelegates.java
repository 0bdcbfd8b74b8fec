/*
 * Receives Helpshift SDK events and user authentication failures and passes them to the Cocos
 * bridge, events with their extras unchanged and failure reasons as enum constant names.
 */
package com.brasavex.helpshift;

import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;

import java.util.Map;

public class HelpshiftCocos2dxDelegates implements HelpshiftEventsListener {
    @Override
    public void onEventOccurred(String event, Map<String, Object> extras) {
        HelpshiftCocosBridge.onEventOccurred(event, extras);
    }

    @Override
    public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) {
        HelpshiftCocosBridge.onUserAuthenticationFailure(reason.name());
    }
}
