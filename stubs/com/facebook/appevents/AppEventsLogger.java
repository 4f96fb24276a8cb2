// Stand-in for the Facebook SDK's AppEventsLogger: logs each app event and purchase with its
// parameters in key order.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Only writes the event to logcat. The SDK's logger queues events and sends them to
        // Facebook.
        Log.i(TAG, "logEvent " + eventName + " " + sorted(parameters));
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + amount.toPlainString() + " " + currency.getCurrencyCode() + " "
                + sorted(parameters));
    }

    private static Map<String, Object> sorted(Bundle parameters) {
        Map<String, Object> map = new TreeMap<String, Object>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                map.put(key, parameters.get(key));
            }
        }
        return map;
    }
}
