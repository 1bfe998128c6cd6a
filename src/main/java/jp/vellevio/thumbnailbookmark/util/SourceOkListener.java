/*
 * Dialog OK handler that commits the source chosen in the dialog. It saves
 * AppConfig.pendingDataSource, which must index bookmark_source_values, then clears the first-run
 * flag, then broadcasts a local restart request.
 */
package jp.vellevio.thumbnailbookmark.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class SourceOkListener implements DialogInterface.OnClickListener {
    final Context appContext;

    public SourceOkListener(Context context) {
        appContext = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // save selected value
        AppConfig.saveBookmarkDataSource(appContext, AppConfig.pendingDataSource);
        // mark first time flag
        AppConfig.setFirstRunDone(appContext);
        // send request to relaunch activity
        Intent intent = new Intent("jp.vellevio.thumbnailbookmark.RESTART_REQUIRED");
        // Unlike AppConfig.sendRestartBroadcast, this restart carries the welcome extra set to
        // true.
        intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_LAUNCH_WITH_WELCOME", true);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

}
