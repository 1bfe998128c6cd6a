/*
 * Saves the bookmark database to a file the user chooses and restores it from a file the user
 * picks, with the last backup's details shown on screen. Each button starts a system picker. The
 * returned URI is handed to BackupTask, or to PrepareRestoreTask, which shows a confirmation
 * dialog and only then runs RestoreTask. All three tasks show a spinner on the UI thread, do their
 * file work in the background, and report back in onPostExecute. They share the backupStore and
 * provisioner fields set in onCreate, and refreshLastBackupInfo redraws the summary from the
 * "AppConf" preferences.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.core.LocaleManager;
import jp.vellevio.thumbnailbookmark.core.UriOperation;
import jp.vellevio.thumbnailbookmark.bookmark.DefaultBookmarkProvisioner;
import jp.vellevio.thumbnailbookmark.bookmark.SqliteDbTransfer;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkFileException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

public class BackupRestoreActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Static, so the date is computed once when the class is initialised; every backup in the same
	 * process gets that day's eight-digit yyyyMMdd stamp, even after midnight passes.
	 */
	private static final String backupDateStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Only a suggested name passed as EXTRA_TITLE; the user can rename it in the picker, and the
	 * URI that comes back is what gets written.
	 */
	private static final String backupFileName  = String.format("backup-bookmark-thumbnails-%s.db", backupDateStamp);

	/**
	 * Request codes let onActivityResult tell the two picker results apart; they must stay
	 * distinct.
	 */
	private static final int RC_LOAD_BACKUP = 44;
	private static final int RC_SAVE_BACKUP = 45;

	/**
	 * Keys read by refreshLastBackupInfo, with defaults 0L, 0 and "Unknown" when nothing is
	 * stored.
	 */
	private static final String PREF_KEY_LAST_BACKUP_TIME = "last_backup_time";
	private static final String PREF_KEY_LAST_BACKUP_BOOKMARK_COUNT = "last_backup_bookmark_count";
	private static final String PREF_KEY_LAST_BACKUP_FILE_NAME = "last_backup_file_name";

	Button backupButton;
	Button restoreButton;

	/**
	 * Both are created in onCreate and then used from the background threads of BackupTask and
	 * RestoreTask, so onCreate must run before any task starts.
	 */
	private UriOperation backupStore;
	private LocaleManager provisioner;
	private LocalBroadcastManager localBroadcastManager;

	private SharedPreferences preferences;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns a result other than RESULT_OK and nothing happens; a null
		// Intent is ignored too.
		if (requestCode == RC_SAVE_BACKUP && resultCode == RESULT_OK) {
			// 結果のURIから書き込み処理
			if (data != null) {
				Uri uri = data.getData();

				BackupTask doBackup = new BackupTask(BackupRestoreActivity.this, uri);
				// The string argument is ignored, because doInBackground does not read its params.
				doBackup.execute("doInBackground!");
			}
		}

		if (requestCode == RC_LOAD_BACKUP && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();

				PrepareRestoreTask prepareRestoreTask = new PrepareRestoreTask(BackupRestoreActivity.this, uri);
				prepareRestoreTask.execute("doInBackground!");
			}
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
			case R.id.buttonBackup:
				// Uses the class-level name, so repeated backups on the same day suggest the same
				// file name.
				String fileName = backupFileName;

				// バックアップ行動
				intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/*");
				intent.putExtra(Intent.EXTRA_TITLE, fileName);

				startActivityForResult(intent, RC_SAVE_BACKUP);
				break;
			case R.id.buttonRestore:
				// リストア行動
				// ファイルピッカー使用
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("application/*");

				startActivityForResult(intent, RC_LOAD_BACKUP);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore);

		backupButton = (Button)findViewById(R.id.buttonBackup);
		restoreButton = (Button)findViewById(R.id.buttonRestore);

		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);

		// These must be assigned before any task can run, because the tasks read the outer fields
		// directly.
		backupStore = new SqliteDbTransfer(this);
		provisioner = new DefaultBookmarkProvisioner(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		preferences = getSharedPreferences("AppConf", MODE_PRIVATE);

		// Fills the summary views right away, so the screen shows the stored backup info, or the
		// "none" text, on first display.
		refreshLastBackupInfo();

		AnalyticsReporter.sendScreenView(this, AnalyticsTypes.Screen.BackupRestoreScreen);
	}

	/**
	 * Both branches show the stored file name and count; only the time line differs. For example,
	 * a stored count of 12 shows "12 bookmarks", while with nothing stored the views show the
	 * backup_last_none text, "Unknown" and "0 bookmarks".
	 */
	private void refreshLastBackupInfo() {
		long createdAt = preferences.getLong(PREF_KEY_LAST_BACKUP_TIME, 0L);
		int bookmarkCount = preferences.getInt(PREF_KEY_LAST_BACKUP_BOOKMARK_COUNT, 0);
		String summary = preferences.getString(PREF_KEY_LAST_BACKUP_FILE_NAME, "Unknown");

		TextView fileTimeView = (TextView)findViewById(R.id.lastBackupTime);
		TextView infoView = (TextView)findViewById(R.id.lastBackupFileName);
		TextView countView = (TextView)findViewById(R.id.lastBackupBookmarkCount);

		// A time of 0L is the default from getLong, so it means no backup time has been stored.
		if (createdAt != 0L) {
			fileTimeView.setText(new Date(createdAt).toLocaleString());
			infoView.setText(summary);

			countView.setText(
					new StringBuilder()
							.append(String.valueOf(bookmarkCount))
							.append(" bookmarks")
							.toString()
			);
		} else {
			fileTimeView.setText(getText(R.string.backup_last_none));
			infoView.setText(summary);

			countView.setText(
					new StringBuilder()
							.append(String.valueOf(bookmarkCount))
							.append(" bookmarks")
							.toString()
			);
		}
	}

	/**
	 * Runs the actual restore once the user confirms in PrepareRestoreTask's dialog. On success it
	 * switches the app's data source and asks for a restart; on failure it shows the error and
	 * leaves the screen open.
	 */
	final class RestoreTask extends AsyncTask {

		private String errorMessage;

		private Uri uri;

		private Context context;
		private ProgressDialog progressDialog;

		/**
		 * bookmarkCount is the number PrepareRestoreTask counted in the chosen file; here it is
		 * used only as the analytics label.
		 */
		public RestoreTask(Context context, Uri uri, int bookmarkCount) {
			this.context = context;

			progressDialog = new ProgressDialog(context);

			this.uri = uri;

			this.bookmarkCount = bookmarkCount;
		}

		private int bookmarkCount;

		@Override
		protected final void onPreExecute() {
			// ダイアログ表示
			progressDialog.setMessage(getText(R.string.restore_in_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			// The spinner cannot be dismissed by back or by an outside touch, so the user cannot
			// interact during the restore; only onPostExecute closes it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return restoreDatabase();
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from restoreDatabase; false means errorMessage holds the
			// exception message.
			Boolean resultValue = (Boolean)result;
			progressDialog.dismiss();

			if (resultValue) {
				Toast.makeText(
						context,
						getString(R.string.restore_confirm_done),
						Toast.LENGTH_LONG
				).show();

				// Stores data source value 2 and sends the restart broadcast only after a
				// successful restore; then the activity closes.
				AppConfig.saveBookmarkDataSource(context, 2);
				AppConfig.sendRestartBroadcast(context);
				finish();
			} else {
				// errorMessage is whatever the exception carried, so it can read "null" if the
				// exception had no message.
				Toast.makeText(context, String.format("restore error: %s", errorMessage), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Returns true only if restore finishes without a BookmarkFileException. errorMessage is
		 * set only on failure, for onPostExecute to show. The analytics label is the count read
		 * during preparation.
		 */
		private Boolean restoreDatabase() {
			boolean result = false;

			try {
				// Only BookmarkFileException is caught below; the completed event is sent only if
				// restore returns normally.
				backupStore.restore(uri);

				result = true;

				AnalyticsReporter.sendEventWithLabel(
						context,
						AnalyticsTypes.Category.Restore,
						AnalyticsTypes.Action.RestoreCompleted,
						String.valueOf(bookmarkCount),
						0L);
			} catch (BookmarkFileException bfe) {
				errorMessage = bfe.getMessage();

				AnalyticsReporter.sendEventWithLabel(
						context,
						AnalyticsTypes.Category.Restore,
						AnalyticsTypes.Action.RestoreFailed,
						bfe.getMessage(),
						0L);
			}

			return result;
		}
	}

	/**
	 * リストア前準備(読み込みファイルから内容を抽出)
	 *
	 */
	final class PrepareRestoreTask extends AsyncTask {
		private Context context;
		private ProgressDialog progressDialog;

		private Uri uri;

		private String summary;
		private String fileSize;
		private int bookmarkCount;

		public PrepareRestoreTask(Context context, Uri uri) {
			this.context = context;

			progressDialog = new ProgressDialog(context);

			this.uri = uri;
		}

		@Override
		protected final void onPreExecute() {
			progressDialog.setMessage(getText(R.string.restore_in_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// 名前/サイズなどを取得しておく
			summary = BookmarkFileIo.getDisplayName(context, uri);
			fileSize = BookmarkFileIo.getFileSize(context, uri);
			// The count is read from the chosen file itself, not from the current data, so the
			// dialog shows what will be restored.
			bookmarkCount = BookmarkFileIo.countDatabaseBookmarks(context, uri);

			// Always true, so onPostExecute always shows the confirmation dialog, whatever these
			// lookups returned.
			return true;
		}

		@Override
		protected final void onPostExecute(Object result) {
			progressDialog.dismiss();


			LinearLayout layout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.confirm_restore, null);

			TextView textView = (TextView)layout.findViewById(R.id.metaInfo);

			// Locale.US fixes how the count is formatted in the title; for example, a count of 8
			// fills the format with 8.
			String successText = String.format(Locale.US, getString(R.string.restore_confirm_mesg), bookmarkCount);
			// Formatting through "%s" turns a null display name into the text "null" rather than
			// failing.
			textView.setText(String.format("%s", summary));

			// Built now but executed only from the positive button; CANCEL just closes the dialog
			// and no restore runs.
			final RestoreTask restoreTask = new RestoreTask(context, uri, bookmarkCount);

			new AlertDialog.Builder(context)
					.setView(layout)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(successText)
					.setPositiveButton(getString(R.string.restore_confirm_ok), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							// An AsyncTask can be executed only once, and the dialog closes on
							// this click, so each confirmation starts exactly one restore.
							restoreTask.execute("doInBackground!");
						}
					})
					.setNegativeButton("CANCEL", null)
					.setCancelable(false)
					.create()
					.show();
		}
	}
	/**
	 * バックアップ処理を担うタスク
	 *
	 */
	private final class BackupTask extends AsyncTask {

		private Uri uri;

		private Context context;
		private ProgressDialog progressDialog;

		private String summary;
		private String fileSize;
		private int bookmarkCount;

		private String errorMessage;

		public BackupTask(Context context, Uri uri) {
			this.context = context;

			progressDialog = new ProgressDialog(context);

			this.uri = uri;
		}

		@Override
		protected final void onPreExecute() {
			// バックアップ中...表示
			progressDialog.setMessage(getText(R.string.backup_in_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return performBackup();
		}

		/**
		 * バックアップ実処理を行う
		 *
 		 * @return 処理の成功/失敗を返す
		 */
		private Boolean performBackup() {
			// Metadata is read only after backup succeeds, so on failure summary, fileSize and
			// bookmarkCount stay unset.
			boolean backupAction;

			// The migration runs before the try, so it happens even if the backup then fails.
			if (BookmarkFileIo.needsLegacyPicker(context)) {
				provisioner.migrateBookmarks();
			}

			try {
				// Writes the current bookmark database to the URI returned by the create-document
				// picker.
				backupStore.backup(uri);

				backupAction = true;

				summary = BookmarkFileIo.getDisplayName(context, uri);
				fileSize = BookmarkFileIo.getFileSize(context, uri);
				// Unlike restore, this count comes from the app's current bookmarks, not from the
				// written file.
				bookmarkCount = BookmarkFileIo.getBookmarkCount(context);

				AnalyticsReporter.sendEventWithLabel(
						context,
						AnalyticsTypes.Category.Backup,
						AnalyticsTypes.Action.BackupCompleted,
						String.valueOf(bookmarkCount),
						0L);

			} catch (BookmarkFileException bfe) {
				// On failure, errorMessage is set here and shown in the toast from onPostExecute.
				errorMessage = bfe.getMessage();
				backupAction = false;

				AnalyticsReporter.sendEventWithLabel(
						context,
						AnalyticsTypes.Category.Backup,
						AnalyticsTypes.Action.BackupFailed,
						bfe.getMessage(),
						0L);
			}

			return backupAction;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean backupProcess = (Boolean)result;
			progressDialog.dismiss();

			if (backupProcess) {
				// 最終バックアップ日時テーブル更新
				long backupTime = System.currentTimeMillis();
				// Saves the details before refreshLastBackupInfo runs, so the refreshed screen can
				// show them.
				BookmarkFileIo.saveBackupInfo(context, uri, backupTime, summary, fileSize, bookmarkCount);

				// UI 更新
				refreshLastBackupInfo();
				LinearLayout layout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.confirm_backup, null);

				TextView textView = (TextView)layout.findViewById(R.id.metaInfo);

				// Unlike the restore dialog, this uses the default locale to format the count.
				String successText = String.format(getString(R.string.backup_confirm_mesg), bookmarkCount);
				textView.setText(String.format("%s", summary));

				new AlertDialog.Builder(context)
						.setView(layout)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(successText)
						.setPositiveButton("OK", null)
						.setCancelable(false)
						.create()
						.show();
			} else {
				Toast.makeText(context, String.format("backup error: %s", errorMessage), Toast.LENGTH_LONG).show();
			}
		}
	}
}
