/*
 * Tests backup and then restore on one database. It makes bookmark A, backs up to a document that
 * already holds 200000 bytes, and checks the result dialog, the shown file name and count, and
 * that the document is now exactly as long as bookmark.db. It then adds B, restores from the same
 * document, and checks that only the backed-up bookmark remains and that the activity finishes.
 */
package jp.vellevio.thumbnailbookmark.activity;

import static jp.vellevio.thumbnailbookmark.activity.ImportExportActivityTest.pick;
import static jp.vellevio.thumbnailbookmark.activity.ImportExportActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.activity.ImportExportActivityTest.Docs;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: back up to a created document, then restore a picked backup after confirming. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    @Test
    public void backsUpAndRestores() throws Exception {
        TestSupport.runTasksInline();
        DefaultBookmarkRepository repo = new DefaultBookmarkRepository(TestSupport.context());
        repo.create("A", "http://a/");
        // an older, longer file at the chosen place is overwritten whole
        Uri doc = Docs.create("backup.db", "x".repeat(200000));
        BackupRestoreActivity activity = TestSupport.start(BackupRestoreActivity.class);

        AlertDialog done = pick(activity, activity.backupButton, Intent.ACTION_CREATE_DOCUMENT, 45, doc);
        assertEquals("Backed up 1 bookmarks / backup.db", text(done));
        assertEquals("backup.db", ((TextView) activity.findViewById(R.id.lastBackupFileName)).getText().toString());
        assertEquals("1 bookmarks", ((TextView) activity.findViewById(R.id.lastBackupBookmarkCount)).getText().toString());
        // The length equals the database file's, not 200000 or more, so none of the old content
        // was left past the copy's end.
        assertEquals(activity.getDatabasePath("bookmark.db").length(), Docs.file(doc).length());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        repo.create("B", "http://b/");
        // The confirmation reports the count stored in the backup, 1, although the live database
        // now holds 2.
        AlertDialog confirm = pick(activity, activity.restoreButton, Intent.ACTION_GET_CONTENT, 44, doc);
        assertEquals("Restore 1 bookmarks? / backup.db", text(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the restore task's result, after which the activity is finishing.
        TestSupport.idle();

        // Count 1 and no B: the restore replaced the live data with the backup taken before B was
        // added.
        assertEquals(1, repo.count());
        assertEquals(0, repo.countByUrl("http://b/"));
        assertTrue(activity.isFinishing());
    }
}
