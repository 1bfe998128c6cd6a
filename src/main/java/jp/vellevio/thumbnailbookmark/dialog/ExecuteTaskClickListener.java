/*
 * Dialog button listener that starts a new MigrationTask on each click, passing a fixed string
 * argument to execute.
 */
package jp.vellevio.thumbnailbookmark.dialog;

import android.content.Context;
import android.content.DialogInterface;

import jp.vellevio.thumbnailbookmark.widget.MigrationTask;

public final class ExecuteTaskClickListener implements DialogInterface.OnClickListener {

    final Context context;

    public ExecuteTaskClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new MigrationTask(context).execute("doInBackground!");
    }
}
