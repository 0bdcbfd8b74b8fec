package org.cocos2dx.cpp;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Sends purchases and events to Facebook's app-events logger.
 */
public class FacebookInterface {

    private static AppEventsLogger getLogger() {
        return AppEventsLogger.newLogger(AppActivity.getInstance());
    }

    public static void logPurchase(BigDecimal amount, String currencyCode, Bundle parameters) {
        getLogger().logPurchase(amount, Currency.getInstance(currencyCode), parameters);
    }

    public static void logFbEvent(String eventName, double valueToSum, Bundle parameters) {
        getLogger().logEvent(eventName, valueToSum, parameters);
    }
}
