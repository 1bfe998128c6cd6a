// Stand-in for Firebase measurement internals (obfuscated name com.google.android.gms.internal.dk).
// One instance per application, so every caller in the app records into the same MeasurementLog.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

import java.util.Map;
import java.util.WeakHashMap;

public final class dk {
    private static final Map<Context, dk> INSTANCES = new WeakHashMap<>();

    public final AppMeasurement f;
    public final com.google.firebase.a.a_2 g;

    private final MeasurementLog log = new MeasurementLog();
    private final dy validator = new dy(log);

    private dk() {
        f = new AppMeasurement(this);
        g = new com.google.firebase.a.a_2(this);
    }

    /** The instance for the context's application. */
    public static dk a(Context context) {
        Context app = context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (INSTANCES) {
            dk instance = INSTANCES.get(key);
            if (instance == null) {
                instance = new dk();
                INSTANCES.put(key, instance);
            }
            return instance;
        }
    }

    /** The event logger; it is also where everything recorded can be read. */
    public MeasurementLog h() {
        return log;
    }

    /** The name checker. */
    public dy i() {
        return validator;
    }
}
