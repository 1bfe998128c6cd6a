// Stand-in for the Firebase measurement name utilities (obfuscated name com.google.android.gms.internal.dy):
// name checks, error reporting into the MeasurementLog, and cutting names to a length.
package com.google.android.gms.internal;

public final class dy {
    /** The name is null or empty. */
    static final int NAME_EMPTY = 1;
    /** The name does not start with a letter or has a character other than a letter, digit or '_'. */
    static final int NAME_BAD_CHARACTER = 2;
    /** The name is longer than the maximum length. */
    static final int NAME_TOO_LONG = 3;

    private final MeasurementLog log;

    dy(MeasurementLog log) {
        this.log = log;
    }

    /** Checks an event name: 0 when acceptable, an error code otherwise. */
    public int b(String name) {
        return check(name, cp.y());
    }

    /** Checks a user property name: 0 when acceptable, an error code otherwise. */
    public int d(String name) {
        return check(name, cp.z());
    }

    /** Reports a rejected name: it is recorded in the log's errors. */
    public void a(int code, String paramName, String paramValue, int length) {
        log.errors.add(new MeasurementLog.ErrorReport(code, paramName, paramValue, length));
    }

    /** The name cut to maxLength, with "..." added when ellipsis is true and it was cut. */
    public static String a(String name, int maxLength, boolean ellipsis) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        String cut = name.substring(0, maxLength);
        return ellipsis ? cut + "..." : cut;
    }

    private static int check(String name, int maxLength) {
        if (name == null || name.isEmpty()) {
            return NAME_EMPTY;
        }
        if (!isLetter(name.charAt(0))) {
            return NAME_BAD_CHARACTER;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isLetter(c) && !(c >= '0' && c <= '9') && c != '_') {
                return NAME_BAD_CHARACTER;
            }
        }
        if (name.length() > maxLength) {
            return NAME_TOO_LONG;
        }
        return 0;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
