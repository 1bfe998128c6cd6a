/*
 * Checks the default folders and bookmarks that the first start seeds for each locale. seeded()
 * starts MainActivity twice, then lists every folder name with the bookmark count appended.
 * Seeding twice would show up as repeated names and a doubled count. The ja-rJP qualifier switches
 * the locale for one test, and the other test runs under the default configuration.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.activity.MainActivity;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: the first start seeds the locale's default bookmarks and folders, later starts add nothing. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBookmarkProvisionerTest {
    private final DefaultBookmarkRepository marks = new DefaultBookmarkRepository(TestSupport.context());

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
        TestSupport.skipFirstRun();
    }

    private List<String> seeded() {
        // The second start must add nothing; one start alone could not show that.
        TestSupport.start(MainActivity.class);
        TestSupport.start(MainActivity.class);
        List<String> names = new ArrayList<>();
        try (Cursor c = new FolderRepository(TestSupport.context()).queryAllFolders(null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        // The count goes last, so one list comparison checks names and count together.
        names.add(String.valueOf(marks.count()));
        return names;
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void seedsTheJapaneseSetOnceInJapan() {
        assertEquals(List.of("Home", "フォルダ A", "フォルダ B", "フォルダ C", "フォルダ D", "フォルダ E",
                "フォルダ F", "8"), seeded());
        // One of the locale's default urls is stored exactly once, which shows the second start
        // did not repeat the seeding.
        assertEquals(1, marks.countByUrl("http://m.yahoo.co.jp/"));
    }

    @Test
    public void seedsTheOtherSetOnceElsewhere() {
        assertEquals(List.of("Home", "Folder A", "Folder B", "Folder C", "Folder D", "Folder E",
                "Folder F", "7"), seeded());
        assertEquals(1, marks.countByUrl("http://www.google.com/"));
    }
}
