// Stand-in for a Google Play services task (obfuscated name com.google.android.gms.b.b). The
// stand-in's tasks are complete when created, so listeners are called at once.
package com.google.android.gms.b;

public final class b<T> {
    private final boolean successful;

    /** A complete task that succeeded or failed. */
    public b(boolean successful) {
        this.successful = successful;
    }

    /** Whether the task succeeded. */
    public boolean a() {
        return successful;
    }

    /** Adds a completion listener; the task is already complete, so it is called at once. */
    public b<T> a(a_2<T> listener) {
        listener.a(this);
        return this;
    }
}
