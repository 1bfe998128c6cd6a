// Stand-in for the Firebase measurement event logger returned by dk.h() (its real type has an
// obfuscated name the app never spells out). It keeps, in memory, the events logged, the user
// properties set and the name errors reported, in public fields a test can read.
package com.google.android.gms.internal;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MeasurementLog {
    /** Events logged, oldest first. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    /** User properties set, name to latest value. */
    public final Map<String, String> userProperties =
            Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Name errors reported, oldest first. */
    public final List<ErrorReport> errors = Collections.synchronizedList(new ArrayList<ErrorReport>());

    MeasurementLog() {
    }

    /** Logs an event. */
    public void a(String origin, String name, Bundle params) {
        events.add(new Event(origin, name, params == null ? new Bundle() : new Bundle(params)));
    }

    public static final class Event {
        public final String origin;
        public final String name;
        public final Bundle params;

        Event(String origin, String name, Bundle params) {
            this.origin = origin;
            this.name = name;
            this.params = params;
        }
    }

    public static final class ErrorReport {
        public final int code;
        public final String paramName;
        public final String paramValue;
        public final int length;

        ErrorReport(int code, String paramName, String paramValue, int length) {
            this.code = code;
            this.paramName = paramName;
            this.paramValue = paramValue;
            this.length = length;
        }
    }
}
