package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Facebook's app-events logger (served only as an Android archive; its service can't
 * be had): keeps what it is sent.
 */
public class AppEventsLogger {
    public static final List<String> logged = new ArrayList<>();
    public static final List<Bundle> loggedParams = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public synchronized void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // Only recorded in a list; Facebook's logger sends the event to its servers.
        logged.add("purchase " + purchaseAmount + " " + currency.getCurrencyCode());
        loggedParams.add(parameters);
    }

    public synchronized void logEvent(String eventName, double valueToSum, Bundle parameters) {
        logged.add(eventName + " " + valueToSum);
        loggedParams.add(parameters);
    }
}
