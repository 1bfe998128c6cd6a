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
    private static final String FILE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<DL><p>\n"
            + "<DT><A HREF=\"http://top/\">Top</A>\n"
            + "<DT><H3>News</H3>\n<DL><p>\n<DT><A HREF=\"http://news/\">News site</A>\n"
            + "<DT><H3>Local</H3>\n<DL><p>\n<DT><A HREF=\"http://local/\">Local &amp; more</A>\n</DL><p>\n"
            + "</DL><p>\n</DL><p>\n";

    private final DefaultBookmarkRepository repo = new DefaultBookmarkRepository(TestSupport.context());
    private final FolderRepository folders = new FolderRepository(TestSupport.context());

    static Uri file(String name, String text) throws Exception {
        File f = new File(TestSupport.context().getFilesDir(), name);
        Files.write(text.getBytes(StandardCharsets.UTF_8), f);
        return Uri.fromFile(f);
    }

    private static List<String> column(Cursor c, String name) {
        List<String> list = new ArrayList<>();
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return list;
    }

    private List<String> titlesIn(int folderId) {
        return column(repo.queryChildren(folderId, "title", SortOrder.ASC), "title");
    }

    @Test
    public void importsFlatIntoTheRoot() throws Exception {
        assertEquals(3, repo.insert2(file("b.html", FILE), false, false, false));
        assertEquals(List.of("Local & more", "News site", "Top"), titlesIn(folders.countFolders()));
        assertEquals(1, folders.size());
    }

    @Test
    public void importsAsAFolderTree() throws Exception {
        int root = folders.countFolders();
        assertEquals(3, repo.insert2(file("b.html", FILE), false, false, true));
        assertEquals(List.of("Top"), titlesIn(root));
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
        repo.updateUrl("Old", "http://old/");
        repo.updateUrl("Top", "http://top/");
        folders.insertFolder(folders.countFolders(), "Old folder");
        assertEquals(2, repo.insert2(uri, false, true, false));
        assertEquals(0, repo.insert2(uri, false, true, true));
        assertEquals(4, repo.count());

        assertEquals(3, repo.insert2(uri, true, true, true));
        assertEquals(3, repo.count());
        assertEquals(0, repo.findFolderId("http://old/"));
        assertEquals(List.of("News"),
                column(folders.queryFolderChildren(folders.countFolders(), null, null), "name"));
    }

    @Test
    public void refusesAFileWithoutTheNetscapeMarker() throws Exception {
        repo.updateUrl("Old", "http://old/");
        Uri uri = file("plain.html", FILE.replace("NETSCAPE-Bookmark-file-1", "html"));
        assertThrows(BookmarkSourceException.class, () -> repo.insert2(uri, true, false, false));
        assertEquals(1, repo.count());
    }

    @Test
    public void exportWritesAFileThatImportReadsBack() throws Exception {
        repo.updateUrl("A & B", "http://a/?x=1&y=2");
        repo.updateUrl("C", "http://c/");
        Uri out = file("out.html", "");
        assertEquals(2, repo.delete2(out));
        assertEquals(2, repo.insert2(out, true, false, false));
        assertEquals(List.of("A & B", "C"), titlesIn(folders.countFolders()));
        assertEquals(1, repo.findFolderId("http://a/?x=1&y=2"));
    }
}
