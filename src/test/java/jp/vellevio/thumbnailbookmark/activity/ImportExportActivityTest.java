/*
 * Drives the import and export screen under Robolectric, feeding it documents from a small content
 * provider that serves files of the cache directory under the authority test.docs. pick() clicks a
 * button, checks the picker intent it starts, hands the document URI back as an OK result and
 * returns the dialog that follows; text() reads that dialog's title and meta line as one string.
 * Docs.create registers the provider and writes the file, so it has to run before pick() returns
 * the URI. The import test checks counts and folder placement after a preview, and the export test
 * checks the HTML written over an existing document.
 */
package jp.vellevio.thumbnailbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 18 and 19: import a picked HTML file after its preview, export to a created document. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {
    /**
     * Reads and writes the same bookmarks the screen works on, so the tests can seed rows before
     * starting it and count them afterwards.
     */
    private final DefaultBookmarkRepository repo = new DefaultBookmarkRepository(TestSupport.context());

    /** A document picker's provider: files of the cache dir with their name and size. */
    public static class Docs extends ContentProvider {
        static File file(Uri uri) {
            return new File(TestSupport.context().getCacheDir(), uri.getLastPathSegment());
        }

        /**
         * Registers the provider, writes the content as UTF-8 to the matching cache file,
         * replacing any earlier file, and returns the URI to hand to the screen.
         */
        static Uri create(String name, String content) throws IOException {
            Robolectric.setupContentProvider(Docs.class, "test.docs");
            Uri uri = Uri.parse("content://test.docs/" + name);
            Files.write(content.getBytes(StandardCharsets.UTF_8), file(uri));
            return uri;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the backing file in whatever mode the caller asks for, so both the import's
            // read and the export's write reach the file the test later reads.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One row with the two openable columns, the name from the URI and the size from the
            // file; the dialog's meta line shows this name, such as mine.html.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return c;
        }

        /**
         * Only openFile and query serve documents; the rest return fixed values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Clicks the button and answers the picker it starts with the document; returns the dialog shown. */
    static AlertDialog pick(Activity activity, View button, String action, int code, Uri doc) {
        // The click must start an activity for result with the expected action and request code,
        // 42 for import and 43 for export here, before the document comes back with RESULT_OK.
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(code, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // Lets the work started by the result finish, so the latest dialog is the one it opened.
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog) {
        // Joins the title and the metaInfo text with " / ", for example "Import 2 bookmarks? /
        // mine.html", so one assertion covers both.
        return shadowOf(dialog).getTitle() + " / " + ((TextView) dialog.findViewById(R.id.metaInfo)).getText();
    }

    @Before
    public void setUp() {
        // Runs before each test, ahead of starting any activity.
        TestSupport.runTasksInline();
    }

    @Test
    public void importsAPickedFileAfterItsPreview() throws Exception {
        // Seeded so the clean-import option can be seen to remove it.
        repo.create("Old", "http://old/");
        // Two links, A at the top and B inside folder F; the preview counts 2 because only links
        // are counted, not the folder heading.
        Uri doc = Docs.create("mine.html", "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
                + "<DT><A HREF=\"http://a/\">A</A>\n<DT><H3>F</H3>\n<DL><p>\n<DT><A HREF=\"http://b/\">B</A>\n</DL><p>\n</DL><p>\n");
        ImportExportActivity activity = TestSupport.start(ImportExportActivity.class);

        AlertDialog preview = pick(activity, activity.buttonImport, Intent.ACTION_GET_CONTENT, 42, doc);
        assertEquals("Import 2 bookmarks? / mine.html", text(preview));
        // After these two clicks the import clears the old data and keeps folders, as the
        // assertions below show.
        preview.findViewById(R.id.checkboxCleanImport).performClick();
        preview.findViewById(R.id.checkboxImportFolders).performClick();
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Only A and B are left, the old URL is gone, and folder 1 lists one child, so B did not
        // land there beside A.
        assertEquals(2, repo.count());
        assertEquals(0, repo.countByUrl("http://old/"));
        Cursor inRoot = repo.queryChildren(1, null, null);
        assertEquals(1, inRoot.getCount());
        inRoot.close();
        // Confirming the import also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportsToACreatedDocument() throws Exception {
        repo.create("A", "http://a/");
        // The ampersand checks escaping: the export has to write it as &amp;.
        repo.create("B & C", "http://b/");
        // 1000 bytes of x, longer than the export, so the endsWith check below shows none of them
        // are left after the written HTML.
        Uri doc = Docs.create("out.html", "x".repeat(1000));
        ImportExportActivity activity = TestSupport.start(ImportExportActivity.class);

        AlertDialog done = pick(activity, activity.buttonExport, Intent.ACTION_CREATE_DOCUMENT, 43, doc);
        // Export needs no confirmation; the dialog that follows reports the count and the document
        // name.
        assertEquals("Exported 2 bookmarks / out.html", text(done));
        String html = Files.asCharSource(Docs.file(doc), StandardCharsets.UTF_8).read();
        // The file content is the failure message, and trim allows a trailing newline after the
        // closing list.
        assertTrue(html, html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>")
                && html.contains("<DT><A HREF=\"http://b/\">B &amp; C</A>") && html.trim().endsWith("</DL><p>"));
    }
}
