// Stand-in for Firebase measurement (com.google.android.gms.measurement.AppMeasurement). User
// properties set here are recorded in the shared MeasurementLog (dk.h()).
package com.google.android.gms.measurement;

import com.google.android.gms.internal.dk;

public final class AppMeasurement {
    public final dk a;

    public AppMeasurement(dk measurement) {
        a = measurement;
    }

    /** Sets a user property. */
    public void a(String origin, String name, String value) {
        a.h().userProperties.put(name, value);
    }
}
