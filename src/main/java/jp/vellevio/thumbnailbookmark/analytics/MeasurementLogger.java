package jp.vellevio.thumbnailbookmark.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.cp;
import com.google.android.gms.internal.dk;
import com.google.android.gms.internal.dy;
import com.google.android.gms.measurement.AppMeasurement;

/**
 * MeasurementLogger
 *
 * logEvent and setUserProperty methods of MeasurementLogger class logs
 * the event or property.
 */

public final class MeasurementLogger {
    /**
     * logEvent
     *
     * This method logs the event given by the parameter.
     */
    public static void logEvent(Context context, MeasurementNames.Event event) {
        dk firebase = dk.a(context);
        com.google.firebase.a.a_2 measurement = firebase.g;
        String eventName = event.eventName;
        AppMeasurement appMeasurement = measurement.a.f; //measurement instance
        // The bundle is always empty, so events carry only their name and no parameters.
        Bundle param = new Bundle();

        // names other than "_iap" are validated; an invalid one is reported instead of logged
        cp.V();
        if (!"_iap".equals(eventName)) {
            // A nonzero result means the name was rejected; zero lets the event through to the log
            // call below.
            int errorCode = appMeasurement.a.i().b(eventName);
            if (errorCode != 0) {
                String cutName = dy.a(eventName, cp.y(), true);
                // A null name is reported with length 0 instead of throwing.
                int length = 0;
                if (eventName != null) {
                    length = eventName.length();
                }
                appMeasurement.a.i().a(errorCode, "_ev", cutName, length);
                return;
            }
        }
        appMeasurement.a.h().a("app", eventName, param);
    }

    /**
     * Sets a user property under the "app" origin. The name is checked first, the same way
     * logEvent checks event names.
     */
    public static void setUserProperty(Context context, MeasurementNames.UserProperty userProperty, String value) {
        dk firebase = dk.a(context);
        com.google.firebase.a.a_2 measurement = firebase.g;
        String userPropertyName = userProperty.propertyName;
        AppMeasurement appMeasurement = measurement.a.f; //measurement instance
        // an invalid property name is reported instead of set
        int errorCode = appMeasurement.a.i().d(userPropertyName);
        if (errorCode != 0) {
            String cutName = dy.a(userPropertyName, cp.z(), true);
            int length = 0;
            if (userPropertyName != null) {
                length = userPropertyName.length();
            }
            appMeasurement.a.i().a(errorCode, "_ev", cutName, length);
            return;
        }
        // The value is passed on unchanged. Names come only from the UserProperty enum, so callers
        // cannot pass a free-form name.
        appMeasurement.a("app", userPropertyName, value);
    }
}
