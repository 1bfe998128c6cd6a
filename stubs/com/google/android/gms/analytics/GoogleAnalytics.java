// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), which is not
// available here. It hands out in-memory Trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleAnalytics {
    private static final Map<Context, GoogleAnalytics> INSTANCES = new WeakHashMap<>();

    private GoogleAnalytics() {
    }

    /** One instance per application. */
    public static GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (INSTANCES) {
            GoogleAnalytics instance = INSTANCES.get(key);
            if (instance == null) {
                instance = new GoogleAnalytics();
                INSTANCES.put(key, instance);
            }
            return instance;
        }
    }

    /** A new tracker for a property id. */
    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored here; the real GoogleAnalytics builds a tracker that sends
        // hits to that property.
        return new Tracker();
    }

    /** A new tracker for an XML configuration resource (the resource is not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
