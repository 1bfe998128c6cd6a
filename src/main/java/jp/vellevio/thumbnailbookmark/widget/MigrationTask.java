/*
 * Runs the bookmark migration as an AsyncTask. onPreExecute shows a progress dialog,
 * doInBackground calls migrateBookmarks off the main thread, and onPostExecute dismisses the
 * dialog, toasts the returned count and broadcasts a refresh with scroll.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.bookmark.DefaultBookmarkProvisioner;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Copies the browser's bookmarks into the app's own behind a progress dialog, then reports how
 * many were added and reloads the list from its first page, where the new bookmarks show.
 */
public final class MigrationTask extends AsyncTask<String, Void, Integer> {
	private final Context context;
	private final ProgressDialog progressDialog;

	public MigrationTask(Context context) {
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(context.getText(R.string.migrate_in_progress));
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		return new DefaultBookmarkProvisioner(context).migrateBookmarks();
	}

	@Override
	protected void onPostExecute(Integer copied) {
		progressDialog.dismiss();
		// The copied count is the format argument of migrate_done: 12 copied bookmarks fill its
		// placeholder with 12.
		Toast.makeText(context, context.getString(R.string.migrate_done, copied), Toast.LENGTH_LONG).show();
		AppConfig.sendRefreshWithScrollBroadcast(context);
	}
}
