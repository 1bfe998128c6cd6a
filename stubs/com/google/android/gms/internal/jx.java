// Stand-in for the mobile-ads client's settings holder (obfuscated name com.google.android.gms.internal.jx).
// It only holds the settings client the app puts into field b.
package com.google.android.gms.internal;

public final class jx {
    /** Lock guarding the one-time setup. */
    public static final Object a = new Object();

    private static final jx INSTANCE = new jx();

    /** The settings client; null until the app's setup sets it. */
    public AdsSettingsClient b;

    private jx() {
    }

    public static jx a() {
        return INSTANCE;
    }
}
