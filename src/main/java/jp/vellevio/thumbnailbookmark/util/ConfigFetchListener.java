package jp.vellevio.thumbnailbookmark.util;

import android.support.annotation.NonNull;

public final class ConfigFetchListener implements com.google.android.gms.b.a_2<Void> {
    final com.google.firebase.b.a_2 config;

    public ConfigFetchListener(com.google.firebase.b.a_2 firmConfig) {
        config = firmConfig;
    }

    @Override
    public void a(@NonNull com.google.android.gms.b.b<Void> task) {
        // Otherwise nothing happens: this listener has no retry or error path.
        if (task.a()) {
            config.b();
        }
    }

}
