/*
 * Tests FolderRepository against the real content provider under Robolectric. Each test builds a
 * small tree under the root from getRootFolderId. Forbidden operations must throw
 * BookmarkOperationException and leave the tree unchanged. A delete must remove the folder's whole
 * subtree together with its bookmarks. rows() counts every row behind a provider uri to confirm
 * what a delete left.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under job 11: the root stays, no cycles, a deleted folder takes its contents. */
@RunWith(RobolectricTestRunner.class)
public class FolderRepositoryTest {
    private final FolderRepository folders = new FolderRepository(TestSupport.context());

    /**
     * There is no selection, so every row behind the uri is counted; the try-with-resources closes
     * the cursor.
     */
    private static int rows(android.net.Uri uri) {
        try (Cursor c = TestSupport.context().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void refusesToRenameMoveOrDeleteTheRoot() throws Exception {
        int root = folders.getRootFolderId();
        // Folder a gives the refused move a real target, so the throw comes from the rule about
        // the root and not from a missing folder.
        int a = folders.insertFolder(root, "A");
        assertThrows(BookmarkOperationException.class, () -> folders.renameFolder(root, "X"));
        assertThrows(BookmarkOperationException.class, () -> folders.moveFolder(root, a));
        assertThrows(BookmarkOperationException.class, () -> folders.deleteFolder(root));
        // The root's title is still Home, which shows the refused rename changed nothing.
        assertEquals("Home", folders.getTitles(root).get(0));
    }

    @Test
    public void refusesToMoveAFolderIntoItsOwnSubtree() throws Exception {
        int a = folders.insertFolder(folders.getRootFolderId(), "A");
        int b = folders.insertFolder(a, "B");
        int c = folders.insertFolder(b, "C");
        // The chain is a, then b, then c. Moving a into itself or into its grandchild c would make
        // a cycle. Moving c up to a is allowed, and moveFolder returns true.
        assertThrows(BookmarkOperationException.class, () -> folders.moveFolder(a, a));
        assertThrows(BookmarkOperationException.class, () -> folders.moveFolder(a, c));
        // b still hangs under a, so the refused moves left the tree as it was.
        assertEquals(a, folders.getParentId(b));
        assertTrue(folders.moveFolder(c, a));
        assertEquals(a, folders.getParentId(c));
    }

    @Test
    public void deletingAFolderRemovesWhatItHolds() throws Exception {
        DefaultBookmarkRepository marks = new DefaultBookmarkRepository(TestSupport.context());
        int root = folders.getRootFolderId();
        int keep = folders.insertFolder(root, "Keep");
        int a = folders.insertFolder(root, "A");
        int b = folders.insertFolder(a, "B");
        marks.create("in a", "http://a/", a);
        marks.create("in b", "http://b/", b);
        marks.create("kept", "http://k/", keep);
        // The tree is root holding Keep and A, and A holding B. Deleting A must also delete B and
        // the bookmarks in both. That leaves 2 folders, root and Keep, and 1 bookmark, kept.
        assertTrue(folders.deleteFolder(a));
        assertEquals(2, rows(BookmarkUris.FOLDER_URI));
        assertEquals(1, rows(BookmarkUris.BOOKMARKS_URI));
        assertEquals(1, marks.countByUrl("http://k/"));
    }
}
