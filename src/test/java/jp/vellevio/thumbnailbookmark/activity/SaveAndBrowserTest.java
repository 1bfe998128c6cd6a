/*
 * Robolectric tests that drive BrowserActivity and SaveActivity through their real views and then
 * check what reached the bookmark content provider. The browser test clicks the add button and
 * fills the dialog. It checks the Intent that the dialog starts toward SaveActivity, then feeds
 * RESULT_OK back and expects the browser to finish. The save test builds folders with
 * FolderRepository and opens SaveActivity with an in-app origin. It picks a folder in the spinner,
 * confirms, and reads the stored row back through folderOf. Tasks run inline, so each click's
 * database work is done before the assertions read the provider.
 */
package jp.vellevio.thumbnailbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.BookmarkOrigin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a bookmark from the in-app browser, and in SaveActivity. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndBrowserTest {
    /**
     * Extra key for the target folder id. The tests put it on the intents they build and read it
     * back from the started intent, so it has to match the key both activities use.
     */
    private static final String FOLDER = "jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_CURRENT_FOLDER_ID";

    @Before
    public void setUp() {
        // Must run before any activity is built, so that saves finish synchronously inside
        // performClick.
        TestSupport.runTasksInline();
    }

    /**
     * Builds SaveActivity through create, start and resume with the given intent. It then idles
     * the main looper so posted work, such as filling the spinner, is done before the caller
     * touches views.
     */
    private static SaveActivity save(Intent intent) {
        SaveActivity a = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        TestSupport.idle();
        return a;
    }

    /** The folder id of the stored bookmark with this url, or null when there is none. */
    private static Integer folderOf(String url) {
        // Matches the url exactly. When several rows share the url, only the first row's folder_id
        // is returned. The try-with-resources closes the cursor on both branches.
        try (Cursor c = TestSupport.context().getContentResolver().query(BookmarkUris.BOOKMARKS_URI,
                null, "url = ?", new String[]{url}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("folder_id")) : null;
        }
    }

    @Test
    public void browserAddButtonFillsTheDialogAndStartsSave() {
        // The real stored root id is read, so the folder assertion at the end compares against
        // what the provider holds.
        int root = new FolderRepository(TestSupport.context()).getRootFolderId();
        Intent open = new Intent().putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/page").putExtra(FOLDER, root);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();

        browser.findViewById(R.id.buttonAddBookmark).performClick();
        // The add button shows an AlertDialog, and getLatestDialog returns it because it is the
        // newest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.bookmark_title);
        // The title field is prefilled from the WebView's own title, whatever Robolectric reports
        // for it, so the test compares against that rather than a literal.
        assertEquals(browser.webView.getTitle(), title.getText().toString());
        assertEquals("http://127.0.0.1/page",
                ((EditText) dialog.findViewById(R.id.bookmark_url)).getText().toString());
        title.setText("Local page");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, including the start of SaveActivity, before the
        // started intent is read.
        TestSupport.idle();

        Intent saveIntent = shadowOf(browser).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), saveIntent.getComponent().getClassName());
        assertEquals("Local page", saveIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://127.0.0.1/page", saveIntent.getStringExtra(Intent.EXTRA_TEXT));
        // The -1 default makes a missing extra fail instead of matching a real id.
        assertEquals(root, saveIntent.getIntExtra(FOLDER, -1));

        // Plays the part of SaveActivity finishing with RESULT_OK; the browser's result handling
        // is expected to finish it.
        shadowOf(browser).receiveResult(saveIntent, Activity.RESULT_OK, null);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void savingPutsTheBookmarkInTheChosenFolder() throws Exception {
        FolderRepository folders = new FolderRepository(TestSupport.context());
        int root = folders.getRootFolderId();
        // A second sibling folder gives the spinner a real choice, so a save that fell back to the
        // first entry or to root would fail the folder check.
        int trips = folders.insertFolder(root, "Trips");
        folders.insertFolder(root, "Work");
        // The in-app origin is what keeps this save from posting a notification, which the last
        // assertion checks.
        SaveActivity activity = save(new Intent().setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Local page").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/page")
                .putExtra(FOLDER, root).putExtra("jp.vellevio.thumbnailbookmark.intent.extra.BOOKMARK_ROUTE",
                        BookmarkOrigin.BOOKMARK_FROM_APP));

        Spinner spinner = activity.findViewById(R.id.spinner);
        // Selects by label, because the test does not fix the spinner's order; the equals check
        // needs the adapter items to be the folder name strings themselves.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Trips".equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        activity.findViewById(R.id.buttonConfirmed).performClick();

        // Wrapping in Integer means a missing row, where folderOf returns null, fails the
        // comparison instead of throwing on unboxing.
        assertEquals(Integer.valueOf(trips), folderOf("http://127.0.0.1/page"));
        assertEquals(activity.getString(R.string.bookmark_added_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Only bookmarks from outside the app are announced.
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
