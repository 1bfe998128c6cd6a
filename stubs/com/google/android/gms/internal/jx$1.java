// Stand-in for the mobile-ads init-complete callback (obfuscated name com.google.android.gms.internal.jx$1).
// The stand-in ads client never calls it back.
package com.google.android.gms.internal;

import android.content.Context;

public final class jx$1 {
    public jx$1(jx settings, Context context) {
    }
}
