/*
 * Tests SqliteDbTransfer copying the bookmark database out to a file uri and back while the
 * repository keeps working on it. A restore replaces everything, including rows written after the
 * backup was taken. A file that is not SQLite, or is SQLite without the expected schema, raises
 * BookmarkFileException and leaves the stored bookmarks alone. The backup files live in the cache
 * directory.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.io.Files;

import java.io.File;

import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkFileException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20 at the transfer: bookmark.db out to a file and back, other files refused. */
@RunWith(RobolectricTestRunner.class)
public class SqliteDbTransferTest {
    private final SqliteDbTransfer transfer = new SqliteDbTransfer(TestSupport.context());
    private final DefaultBookmarkRepository repo = new DefaultBookmarkRepository(TestSupport.context());

    private static File file(String name) {
        return new File(TestSupport.context().getCacheDir(), name);
    }

    @Test
    public void restoresABackupWhileTheProviderIsOpen() throws Exception {
        // older will hold only A, and newer will hold A and B.
        Uri older = Uri.fromFile(file("older.db"));
        Uri newer = Uri.fromFile(file("newer.db"));
        repo.create("A", "http://a/");
        transfer.backup(older);
        repo.create("B", "http://b/");
        transfer.backup(newer);
        transfer.restore(older);
        // Restoring older removes B, which was written after that backup.
        assertEquals(0, repo.countByUrl("http://b/"));
        // one write later the file header matches the newer backup's again
        repo.create("C", "http://c/");

        // Restoring newer must still replace the data after C was written: the count of 2 is A and
        // B, with no C.
        transfer.restore(newer);
        assertEquals(1, repo.countByUrl("http://b/"));
        assertEquals(0, repo.countByUrl("http://c/"));
        assertEquals(2, repo.count());
    }

    @Test
    public void refusesFilesThatAreNotBookmarkDatabases() throws Exception {
        repo.create("Kept", "http://kept/");
        File text = file("text.db");
        // text.db is plain bytes and no SQLite file at all.
        Files.write("not a database".getBytes(), text);
        // other.db is a real SQLite file with a bookmarks table that has only _id, so the restore
        // has to check the schema as well as the file format.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(file("other.db"), null);
        other.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY)");
        other.close();
        assertThrows(BookmarkFileException.class, () -> transfer.restore(Uri.fromFile(text)));
        assertThrows(BookmarkFileException.class, () -> transfer.restore(Uri.fromFile(file("other.db"))));
        // The single stored bookmark survives both refused restores.
        assertEquals(1, repo.count());
    }
}
