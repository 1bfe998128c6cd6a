/*
 * Tests importHtml and exportHtml of DefaultBookmarkRepository with Netscape bookmark files
 * written to the files directory. FILE holds three links: Top at the top level, News site in the
 * folder News, and Local & more in News/Local, written with &amp;. The tests show what
 * importHtml's flags do: the first wipes stored data first, the second skips urls already stored,
 * and the third keeps the folder tree instead of putting every link in the root. Each call returns
 * how many bookmarks it added, and the import checks for the Netscape marker before it changes
 * anything.
 */
package jp.vellevio.thumbnailbookmark.core.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 18 and 19 at the repository: Netscape bookmark files in and out. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBookmarkRepositoryTest {
    /**
     * The ampersand is escaped as an entity, so an import that decodes entities stores the title
     * as Local & more.
     */
    private static final String FILE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<DL><p>\n"
            + "<DT><A HREF=\"http://top/\">Top</A>\n"
            + "<DT><H3>News</H3>\n<DL><p>\n<DT><A HREF=\"http://news/\">News site</A>\n"
            + "<DT><H3>Local</H3>\n<DL><p>\n<DT><A HREF=\"http://local/\">Local &amp; more</A>\n</DL><p>\n"
            + "</DL><p>\n</DL><p>\n";

    private final DefaultBookmarkRepository repo = new DefaultBookmarkRepository(TestSupport.context());
    private final FolderRepository folders = new FolderRepository(TestSupport.context());

    /**
     * Writes the text as UTF-8 into the files directory, replacing any earlier file of that name.
     */
    static Uri file(String name, String text) throws Exception {
        File f = new File(TestSupport.context().getFilesDir(), name);
        Files.write(text.getBytes(StandardCharsets.UTF_8), f);
        return Uri.fromFile(f);
    }

    /**
     * Reads every row, then closes the cursor, so the caller must not use the cursor again.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> list = new ArrayList<>();
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return list;
    }

    private List<String> titlesIn(int folderId) {
        // Sorting by title in ascending order makes the list comparisons independent of insert
        // order.
        return column(repo.queryChildren(folderId, "title", SortOrder.ASC), "title");
    }

    @Test
    public void importsFlatIntoTheRoot() throws Exception {
        // A flat import puts all three links in the root and makes no folders, so folders.size()
        // counts only the root.
        assertEquals(3, repo.importHtml(file("b.html", FILE), false, false, false));
        assertEquals(List.of("Local & more", "News site", "Top"), titlesIn(folders.getRootFolderId()));
        assertEquals(1, folders.size());
    }

    @Test
    public void importsAsAFolderTree() throws Exception {
        int root = folders.getRootFolderId();
        assertEquals(3, repo.importHtml(file("b.html", FILE), false, false, true));
        assertEquals(List.of("Top"), titlesIn(root));
        // News is the root's only child folder, so the first row is News.
        Cursor news = folders.queryFolderChildren(root, null, null);
        news.moveToFirst();
        int newsId = news.getInt(news.getColumnIndexOrThrow("_id"));
        news.close();
        assertEquals(List.of("News site"), titlesIn(newsId));
        assertEquals(List.of("Local"), column(folders.queryFolderChildren(newsId, null, null), "name"));
    }

    @Test
    public void skipsDuplicatesAndWipesOnCleanImport() throws Exception {
        Uri uri = file("b.html", FILE);
        repo.create("Old", "http://old/");
        repo.create("Top", "http://top/");
        folders.insertFolder(folders.getRootFolderId(), "Old folder");
        // The root already holds Old and Top. With duplicates skipped, Top is passed over and 2
        // are added. The tree import after it finds all three urls stored and adds 0, leaving 4:
        // Old, Top, News site and Local & more.
        assertEquals(2, repo.importHtml(uri, false, true, false));
        assertEquals(0, repo.importHtml(uri, false, true, true));
        assertEquals(4, repo.count());

        // Wiping first removes the Old bookmark and Old folder, then all 3 links are added. The
        // count is 3, and News is the root's only folder.
        assertEquals(3, repo.importHtml(uri, true, true, true));
        assertEquals(3, repo.count());
        assertEquals(0, repo.countByUrl("http://old/"));
        assertEquals(List.of("News"),
                column(folders.queryFolderChildren(folders.getRootFolderId(), null, null), "name"));
    }

    @Test
    public void refusesAFileWithoutTheNetscapeMarker() throws Exception {
        repo.create("Old", "http://old/");
        // The wipe flag is set, yet Old is still there afterwards, so the marker check happens
        // before anything is deleted.
        Uri uri = file("plain.html", FILE.replace("NETSCAPE-Bookmark-file-1", "html"));
        assertThrows(BookmarkSourceException.class, () -> repo.importHtml(uri, true, false, false));
        assertEquals(1, repo.count());
    }

    @Test
    public void exportWritesAFileThatImportReadsBack() throws Exception {
        // The & in the title and url checks that export escapes and import decodes without
        // changing the stored text.
        repo.create("A & B", "http://a/?x=1&y=2");
        repo.create("C", "http://c/");
        // An empty file is the export target; the export returns the number of bookmarks it wrote.
        Uri out = file("out.html", "");
        assertEquals(2, repo.exportHtml(out));
        // Importing with a wipe leaves exactly the 2 exported bookmarks, so the title list matches
        // the originals.
        assertEquals(2, repo.importHtml(out, true, false, false));
        assertEquals(List.of("A & B", "C"), titlesIn(folders.getRootFolderId()));
        assertEquals(1, repo.countByUrl("http://a/?x=1&y=2"));
    }
}
