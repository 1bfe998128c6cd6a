// Stand-in for Firebase measurement configuration (obfuscated name com.google.android.gms.internal.cp).
package com.google.android.gms.internal;

public final class cp {
    private cp() {
    }

    /** A precondition check: nothing to check in the stand-in. */
    public static void V() {
    }

    /** Maximum event name length. */
    public static int y() {
        return 40;
    }

    /** Maximum user property name length. */
    public static int z() {
        return 24;
    }
}
