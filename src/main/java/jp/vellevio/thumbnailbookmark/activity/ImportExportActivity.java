/*
 * Lets the user import bookmarks from an HTML document they pick, and export bookmarks to a new
 * HTML document they create, through system document pickers started with request codes 42 and 43.
 * onCreate chooses the repository from the configured data source, onClick launches the matching
 * picker, and onActivityResult starts a background task with the returned Uri. Import runs in two
 * stages: ImportPreviewTask reads the file's name and link count and shows a confirmation dialog
 * with three options, and that dialog's OK button starts ImportTask. ExportTask writes the
 * document and then reports the count. Each task shows a spinner that cannot be cancelled from
 * onPreExecute until onPostExecute.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementLogger;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementNames;
import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.bookmark.ProviderBookmarkRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

public class ImportExportActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate before either button can start a task, and then used by ImportTask and
     * ExportTask from their background threads.
     */
    private BookmarkRepository bookmarkStore;
    private LocalBroadcastManager broadcastManager;

    /**
     * Computed once, when the class is loaded, so the suggested export name keeps that day's stamp
     * for as long as the process lives.
     */
    private static final String dateStamp = new SimpleDateFormat("yyyyMMdd")
            .format(new Date());
    /**
     * Only a suggested title for the create-document picker; the user may change it, and the Uri
     * that comes back is what gets written.
     */
    private static final String exportFileName = String.format(
            "bookmark-thumbnails-%s.html", dateStamp);


    Button buttonImport;
    Button buttonExport;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent resultIntent) {
        // Code 42 is the import picker from onClick; a cancelled pick or a null result intent
        // starts nothing.
        if (requestCode == 42
                && resultCode == RESULT_OK) {
            Uri uri = null;
            if (resultIntent != null) {
                uri = resultIntent.getData();

                final ImportPreviewTask task = new ImportPreviewTask(this, uri);
                // The string reaches doInBackground as params, which does not read it.
                task.execute("doInBackground!");
            }
        }

        // Code 43 is the create-document request; the returned Uri is the new, empty document that
        // exportHtml writes into.
        if (requestCode == 43
                && resultCode == RESULT_OK) {
            Uri uri = null;
            if (resultIntent != null) {
                uri = resultIntent.getData();
                final ExportTask task = new ExportTask(this, uri);
                task.execute("doInBackground!");
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

        case R.id.buttonImport:
            // ACTION_GET_CONTENT with type text/html lets the user pick an existing HTML item, and
            // the result comes back to onActivityResult with code 42.
            Intent readStorageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            readStorageIntent.setType("text/html");
            startActivityForResult(readStorageIntent,
                    42);
            break;

        case R.id.buttonExport:

            String fileName = exportFileName;

            // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE asks for a new document that can be
            // opened as a stream, so exportHtml can write to its Uri.
            Intent writeStorageIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            writeStorageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            writeStorageIntent.setType("text/html");
            writeStorageIntent.putExtra(Intent.EXTRA_TITLE, fileName);
            startActivityForResult(writeStorageIntent,
                    43);

            break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_export);

        buttonImport = (Button) findViewById(R.id.buttonImport);
        buttonExport = (Button) findViewById(R.id.buttonExport);

        buttonImport.setOnClickListener(this);
        buttonExport.setOnClickListener(this);

        // The built-in bookmarks Uri selects DefaultBookmarkRepository, and any other configured
        // Uri is served by ProviderBookmarkRepository for that Uri.
        Uri uri = AppConfig.getBookmarkDataSource(this);
        if (uri.equals(BookmarkUris.BOOKMARKS_URI)) {
            bookmarkStore = new DefaultBookmarkRepository(this);
        } else {
            bookmarkStore = new ProviderBookmarkRepository(this, uri);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);

        AnalyticsReporter.sendScreenView(this, AnalyticsTypes.Screen.ImportExportScreen);
        // The import-begin event is logged as soon as the screen opens, whichever button is used
        // later.
        MeasurementLogger.logEvent(this, MeasurementNames.Event.BookmarkImportBegin);
    }

    /**
     * Reads the picked file's display name, size and HTML link count off the main thread and then
     * asks for confirmation; nothing is imported at this stage.
     */
    final class ImportPreviewTask extends AsyncTask {

        Context context;
        Uri fileUri;
        private ProgressDialog progressDialog;
        private String metaInfo;
        @SuppressWarnings("unused")
        private String fileSize;
        /**
         * Number of links found in the file; it appears in the dialog title and is passed on to
         * ImportTask.
         */
        private int count;

        public ImportPreviewTask(Context context, Uri fileUri) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
            this.fileUri = fileUri;

        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // These fields are written on the background thread and read in onPostExecute, which
            // AsyncTask runs only after doInBackground returns.
            metaInfo = BookmarkFileIo
                    .getDisplayName(context, fileUri);
            fileSize = BookmarkFileIo.getFileSize(context,
                    fileUri);
            count = BookmarkFileIo
                    .countHtmlLinks(context, fileUri);
            // The result is not inspected in onPostExecute, so the confirmation dialog opens
            // whatever the reads found.
            return true;
        }

        @Override
        protected final void onPostExecute(Object result) {
            progressDialog.dismiss();

            final String meta = metaInfo;
            // Copied into final locals so that the anonymous OK listener can capture them.
            final int count = this.count;

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.confirm_import, null);
            final CheckBox checkboxCleanImport = (CheckBox) layout.
                    findViewById(R.id.checkboxCleanImport);
            final CheckBox checkboxPreventDuplicateUrls = (CheckBox) layout.
                    findViewById(R.id.checkboxPreventDuplicateUrls);
            final CheckBox checkboxImportFolders = (CheckBox) layout.
                    findViewById(R.id.checkboxImportFolders);

            ((TextView) layout.findViewById(R.id.metaInfo)).setText(meta);

            // The title formats the link count into import_confirm_mesg with Locale.US, so 12
            // links gives the message with 12 in place. The dialog cannot be cancelled, so the
            // user has to press OK or CANCEL.
            new AlertDialog.Builder(context)
                    .setView(layout)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(
                            String.format(Locale.US,
                                    getString(R.string.import_confirm_mesg),
                                    count))
                    .setPositiveButton(getString(R.string.import_confirm_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The checkbox states are read when OK is pressed, not when
                                    // the dialog opens, so the user's last toggles apply.
                                    ImportTask importTask = new ImportTask(
                                            context, fileUri, count,
                                            checkboxCleanImport.isChecked(),
                                            checkboxPreventDuplicateUrls.isChecked(),
                                            checkboxImportFolders.isChecked());
                                    importTask
                                            .execute("doInBackground!");

                                }
                            }).setNegativeButton("CANCEL", null)
                    .setCancelable(false).create().show();

        }

        /**
         * Runs on the main thread before doInBackground. The spinner ignores back presses and
         * outside touches, so it stays until onPostExecute dismisses it.
         */
        protected final void onPreExecute() {
            progressDialog.setMessage(getText(R.string.import_in_progress));
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Performs the real import with the Uri, preview count and three options chosen in the
     * confirmation dialog.
     */
    final class ImportTask extends AsyncTask {

        Context context;
        Uri fileUri;
        private ProgressDialog progressDialog;
        private boolean cleanImport;
        private boolean preventDuplicateUrls;
        private boolean importFolders;
        private int count;

        public ImportTask(Context context, Uri fileUri, int count,
                          boolean cleanImport, boolean preventDuplicateUrls, boolean importFolders) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
            this.fileUri = fileUri;
            this.count = count;
            this.cleanImport = cleanImport;
            this.preventDuplicateUrls = preventDuplicateUrls;
            this.importFolders = importFolders;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return doImport();
        }

        @Override
        protected void onPostExecute(Object result) {
            progressDialog.dismiss();

            // The result is the Boolean from doImport. On success the app is told to restart
            // through AppConfig and this screen closes; on failure a toast appears and the screen
            // stays open.
            if ((Boolean) result == true) {
                Toast.makeText(context,
                        getString(R.string.import_confirm_done), Toast.LENGTH_LONG).show();

                AppConfig.sendRestartBroadcast(context);
                finish();
            } else {
                Toast.makeText(
                        context,
                        "import error",
                        Toast.LENGTH_LONG).show();
            }

        }

        private Boolean doImport() {
            try {

                // The three flags are passed straight through, and how they are applied is up to
                // the selected repository.
                bookmarkStore.importHtml(fileUri, cleanImport, preventDuplicateUrls, importFolders);
                // The label is the link count from the preview, not a count returned by importHtml.
                AnalyticsReporter.sendEventWithLabel(context,
                        AnalyticsTypes.Category.Import,
                        AnalyticsTypes.Action.ImportCompleted,
                        String.valueOf(count), 0);

                // Logged only on the success path, so it pairs with the begin event logged in
                // onCreate.
                MeasurementLogger.logEvent(context, MeasurementNames.Event.BookmarkImportComplete);

                return true;
            } catch (BookmarkSourceException | BookmarkOperationException e) {
                AnalyticsReporter.sendEventWithLabel(context,
                        AnalyticsTypes.Category.Import,
                        AnalyticsTypes.Action.ImportFailed, e.toString(), 0);
                return false;
            }
        }

        protected final void onPreExecute() {
            progressDialog.setMessage(getText(R.string.import_in_progress));
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Writes to the document the user created and then shows its name and the count returned by
     * exportHtml.
     */
    private final class ExportTask extends AsyncTask {

        private Context context;
        private ProgressDialog progressDialog;
        private Uri fileUri;
        /**
         * Display name of the target document, shown in the success dialog.
         */
        private String metaInfo;

        @SuppressWarnings("unused")
        private String fileSize;
        private int count;

        public ExportTask(Context context, Uri fileUri) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
            this.fileUri = fileUri;
        }

        private Boolean doExport() {
            try {

                // The display name and size are read from the target document before exportHtml runs.
                metaInfo = BookmarkFileIo
                        .getDisplayName(context, fileUri);
                fileSize = BookmarkFileIo.getFileSize(context,
                        fileUri);
                // This count is the number shown in the success dialog and sent as the analytics
                // label.
                count = bookmarkStore.exportHtml(fileUri);

                AnalyticsReporter.sendEventWithLabel(context,
                        AnalyticsTypes.Category.Export,
                        AnalyticsTypes.Action.ExportCompleted,
                        String.valueOf(count), 0);
                return true;
            } catch (BookmarkSourceException e) {
                AnalyticsReporter.sendEventWithLabel(context,
                        AnalyticsTypes.Category.Export, AnalyticsTypes.Action.ExportFailed, e.toString(), 0);
                return false;
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return doExport();
        }

        @Override
        protected final void onPostExecute(Object result) {
            progressDialog.dismiss();

            // On success a dialog shows the document name and count; on false only a toast
            // appears.
            if ((Boolean) result == true) {
                final String meta = metaInfo;
                final int count = this.count;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) inflater.inflate(
                        R.layout.confirm_export, null);

                ((TextView) layout.findViewById(R.id.metaInfo)).setText(meta);

                // OK has no listener, so it only closes the dialog and leaves this screen open,
                // unlike a successful import.
                new AlertDialog.Builder(context)
                        .setView(layout)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(
                                String.format(Locale.US, getString(R.string.export_confirm_mesg),
                                        count)).setPositiveButton("OK", null)
                        .setCancelable(false).create().show();

            } else {
                Toast.makeText(context,
                        "export error",
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same spinner setup as the import tasks, with the export message.
         */
        protected final void onPreExecute() {
            progressDialog.setMessage(getText(R.string.export_in_progress));
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
