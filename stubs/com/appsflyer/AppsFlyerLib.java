// Stand-in for the AppsFlyer SDK 4.x AppsFlyerLib: an analytics service that logs each call (tag AppsFlyer),
// event values in sorted key order.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "enableUninstallTracking " + senderId);
    }

    /**
     * The listener is ignored here, so no attribution callback ever arrives; the real SDK reports
     * conversion data through it.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener) {
        Log.i(TAG, "init " + devKey);
        return this;
    }

    public void startTracking(Application application) {
        Log.i(TAG, "startTracking " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
    }
}
