/*
 * When the task completes, calls b() on the object given to the constructor, but only if the task
 * succeeded; a failed task leaves that object untouched.
 */
package jp.vellevio.thumbnailbookmark.util;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ConfigFetchListener implements OnCompleteListener<Void> {
    final com.google.firebase.b.a_2 config;

    public ConfigFetchListener(com.google.firebase.b.a_2 remoteConfig) {
        config = remoteConfig;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            config.b();
        }
    }

}
