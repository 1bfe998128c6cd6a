// Stand-in for Firebase Remote Config (obfuscated name com.google.firebase.b.a_2). There is no
// server: a fetch succeeds with no values. Values are answered from the activated set first, then
// the in-app defaults, then "" / false.
package com.google.firebase.b;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class a_2 {
    private static final String DEFAULT_NAMESPACE = "configns:firebase";
    private static final a_2 INSTANCE = new a_2();

    private final Map<String, Map<String, String>> defaults = new HashMap<>();
    private Map<String, Map<String, String>> active = new HashMap<>();
    /** Values fetched and not yet activated; null when there are none. */
    private Map<String, Map<String, String>> fetched;

    private a_2() {
    }

    public static a_2 a() {
        return INSTANCE;
    }

    /** Sets the in-app defaults, replacing earlier ones. */
    public synchronized void a(Map<String, Object> values) {
        Map<String, String> strings = new HashMap<>();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                strings.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        defaults.put(DEFAULT_NAMESPACE, strings);
    }

    /** Fetches values: with no server the fetch succeeds with an empty set. */
    public synchronized Task<Void> c() {
        // No request is made and the set is always empty, whereas Firebase Remote Config fetches
        // the project's values from its server.
        fetched = new HashMap<>();
        return Tasks.forResult(null);
    }

    /** Activates the fetched values; false when there were none to activate. */
    public synchronized boolean b() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The string value of a key, or "". */
    public synchronized String a(String key, String namespace) {
        String value = lookup(key, namespace);
        return value != null ? value : "";
    }

    /** The boolean value of a key ("true" or "1", any case), or false. */
    public synchronized boolean b(String key, String namespace) {
        String value = lookup(key, namespace);
        // Firebase Remote Config also reads "t", "yes", "y" and "on" as true, in any case; this
        // stub gives false for them.
        return value != null && ("true".equalsIgnoreCase(value) || "1".equals(value));
    }

    private String lookup(String key, String namespace) {
        Map<String, String> values = active.get(namespace);
        if (values != null && values.containsKey(key)) {
            return values.get(key);
        }
        values = defaults.get(namespace);
        return values != null ? values.get(key) : null;
    }
}
