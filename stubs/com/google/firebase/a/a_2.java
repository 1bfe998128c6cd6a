// Stand-in for Firebase Analytics (obfuscated name com.google.firebase.a.a_2): it only gives access
// to the measurement internals.
package com.google.firebase.a;

import com.google.android.gms.internal.dk;

public final class a_2 {
    public final dk a;

    public a_2(dk measurement) {
        a = measurement;
    }
}
