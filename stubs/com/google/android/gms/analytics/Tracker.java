// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker). It keeps
// every hit it is sent in memory, in the public list "hits", so a test can read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    /**
     * The hits sent so far, oldest first. Each is the hit map from HitBuilders plus, when a screen
     * name is set, the key "screenName".
     */
    public final List<Map<String, String>> hits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;

    Tracker() {
    }

    /** Nothing to collect in the stand-in. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** Attached to every later hit until it is set again. */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        // Hits are only stored here; the real Tracker.send dispatches them to Google Analytics and
        // exposes no list of sent hits.
        hits.add(Collections.unmodifiableMap(hit));
    }
}
