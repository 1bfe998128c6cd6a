// Stand-in for the mobile-ads client factory (obfuscated name com.google.android.gms.internal.jb).
package com.google.android.gms.internal;

import android.content.Context;

public final class jb {
    private static final jb INSTANCE = new jb();

    private jb() {
    }

    public static jb b() {
        return INSTANCE;
    }

    /** A settings client for the context; it does nothing. */
    public AdsSettingsClient a(Context context) {
        return new AdsSettingsClient();
    }
}
