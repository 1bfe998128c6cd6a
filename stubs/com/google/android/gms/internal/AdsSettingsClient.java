// Stand-in for the mobile-ads settings client returned by jb.b().a(Context) (its real type has an
// obfuscated name the app never spells out). Setup does nothing: no network, no callbacks.
package com.google.android.gms.internal;

import android.os.RemoteException;

public final class AdsSettingsClient {
    AdsSettingsClient() {
    }

    /** Initializes the client: nothing to do. */
    public void b() throws RemoteException {
    }

    /** Sets the app id with an init-complete callback: nothing to do. */
    public void a(String appId, com.google.android.gms.a.b callback) throws RemoteException {
    }
}
