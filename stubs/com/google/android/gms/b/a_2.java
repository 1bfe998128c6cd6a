// Stand-in for the task completion listener of Google Play services tasks (obfuscated name com.google.android.gms.b.a_2).
package com.google.android.gms.b;

public interface a_2<T> {
    /** Called once the task is complete. */
    void a(b<T> task);
}
