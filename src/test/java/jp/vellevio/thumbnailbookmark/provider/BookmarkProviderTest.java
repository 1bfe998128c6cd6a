/*
 * Drives the bookmark content provider through the test context's ContentResolver, the way another
 * app would, with Robolectric standing in for the device. One test walks a folder and two
 * bookmarks through insert, query, update and delete by their row URIs. The other checks which
 * updates and paths the provider refuses, and with which exception.
 */
package jp.vellevio.thumbnailbookmark.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27: other apps keep bookmarks and folders through the provider's URIs. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkProviderTest {
    private final ContentResolver cr = TestSupport.context().getContentResolver();

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    /**
     * Gives the named column of the first row the URI returns, or null when it returns none;
     * try-with-resources closes each cursor, so the many reads in one test don't pile up open
     * cursors.
     */
    private String read(Uri uri, String column) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesBookmarksAndFoldersByUri() {
        // A folder given only a name gets parent_id 1 and root 0; row 1 is the folder that reads
        // root 1 further down.
        Uri folder = cr.insert(BookmarkUris.FOLDER_URI, values("name", "Work"));
        assertEquals("1", read(folder, "parent_id"));
        assertEquals("0", read(folder, "root"));

        ContentValues mark = values("url", "http://a.example/");
        mark.put("title", "A");
        Uri inRoot = cr.insert(BookmarkUris.BOOKMARKS_URI, mark);
        // The same values again, now with the new folder's id, make a second bookmark; without
        // folder_id the first one went to folder 1.
        mark.put("folder_id", ContentUris.parseId(folder));
        Uri inFolder = cr.insert(BookmarkUris.BOOKMARKS_URI, mark);
        assertEquals("1", read(inRoot, "folder_id"));
        assertEquals("0", read(inRoot, "visits"));
        // With neither created nor date supplied, the provider fills both with the same value.
        assertEquals(read(inRoot, "created"), read(inRoot, "date"));

        assertEquals(1, cr.update(inRoot, values("title", "B"), null, null));
        assertEquals("B", read(inRoot, "title"));
        assertEquals(1, cr.update(folder, values("name", "Play"), null, null));
        assertEquals("Play", read(folder, "name"));
        Uri root = ContentUris.withAppendedId(BookmarkUris.FOLDER_URI, 1);
        // Renaming folder 1 is allowed and does not clear its root flag.
        assertEquals(1, cr.update(root, values("name", "Top"), null, null));
        assertEquals("1", read(root, "root"));

        assertEquals(1, cr.delete(inRoot, null, null));
        try (Cursor c = cr.query(BookmarkUris.BOOKMARKS_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // Deleting the folder takes its bookmark with it: the bookmark's own URI now finds no row.
        assertEquals(1, cr.delete(folder, null, null));
        try (Cursor c = cr.query(inFolder, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void refusesUpdatingAllRowsAndUnknownUris() {
        // Updates on a collection URI with a null or empty selection would reach every row, so
        // they fail with SecurityException instead of returning a count.
        assertThrows(SecurityException.class,
                () -> cr.update(BookmarkUris.BOOKMARKS_URI, values("title", "x"), null, null));
        assertThrows(SecurityException.class,
                () -> cr.update(BookmarkUris.FOLDER_URI, values("name", "x"), "", null));
        // A path the provider does not match fails the same way for query, insert, update and
        // delete.
        Uri unknown = Uri.withAppendedPath(BookmarkUris.ROOT_URI, "other");
        assertThrows(UnsupportedOperationException.class, () -> cr.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(unknown, values("a", "b")));
        assertThrows(UnsupportedOperationException.class, () -> cr.update(unknown, values("a", "b"), "1", null));
        assertThrows(UnsupportedOperationException.class, () -> cr.delete(unknown, null, null));
        // an id URI can only update its own row
        assertThrows(UnsupportedOperationException.class,
                () -> cr.insert(ContentUris.withAppendedId(BookmarkUris.BOOKMARKS_URI, 1), values("url", "u")));
    }
}
