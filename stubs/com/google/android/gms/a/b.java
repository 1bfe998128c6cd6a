// Stand-in for the object wrapper passed to the mobile-ads client (obfuscated name com.google.android.gms.a.b).
package com.google.android.gms.a;

public final class b {
    private final Object wrapped;

    private b(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static b a(Object object) {
        return new b(object);
    }
}
