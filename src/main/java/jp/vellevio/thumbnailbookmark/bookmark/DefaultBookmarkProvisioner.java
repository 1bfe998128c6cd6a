/*
 * Copies bookmarks from an external provider into the app's own store, and seeds that store with
 * starter bookmarks and folders chosen by locale. migrateBookmarks reads every bookmark row from
 * the configured source Uri, newest first, through ProviderBookmarkRepository. copyNewBookmarks
 * then writes each row whose url is new through DefaultBookmarkRepository. Each of the three
 * public operations records that it ran as a boolean in the "AppConf" SharedPreferences. The flags
 * are written with commit, so they are on disk before the method returns. Only Locale.JAPAN
 * selects the first set of names; every other locale, including a language-only Japanese locale
 * without a country, takes the else branch.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Action;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Category;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.LocaleManager;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

public final class DefaultBookmarkProvisioner implements LocaleManager {
    private Context context;
    private SharedPreferences prefs;
    private BookmarkFolderStore folders;
    private int rootFolderId;

    public DefaultBookmarkProvisioner(Context context) {
        this.context = context;
        // All completion flags of this class share this one private preferences file.
        this.prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        this.folders = new FolderRepository(context);
        // Reading the root id here means constructing the class already queries the folder store.
        this.rootFolderId = folders.getRootFolderId();
    }

    @Override
    public int migrateBookmarks() {
        Uri uri = AppConfig.getBookmarkDataSource(context);
        // When the configured source is the app's own bookmark Uri, the method throws before any
        // query or flag write, so nothing is copied onto itself.
        if (uri.equals(BookmarkUris.BOOKMARKS_URI)) {
            throw new IllegalStateException("Bookmark data source settings must be 'Browser Bookmarks'");
        }
        BookmarkRepository repository = new ProviderBookmarkRepository(context, uri);
        // Newest first by date, so when the source holds the same url twice, the newer row's title
        // is kept; the older one then finds a count of 1 and is skipped.
        Cursor cursor = repository.queryAll("date", SortOrder.DESC);
        int copied = copyNewBookmarks(cursor);
        // A null cursor yields zero copied, and the flag below is still written.
        if (cursor != null) cursor.close();
        // after migrate
        SharedPreferences.Editor editor = prefs.edit();
        // Set even when nothing was copied, marking that migration ran rather than that it found
        // data.
        editor.putBoolean("migrated_flag", true);
        editor.commit();
        // The event fires only for a nonzero count; the label is that count as text, for example
        // "3" for three new bookmarks.
        if (copied != 0) {
            AnalyticsReporter.sendEventWithLabel(context, Category.Migrate,
                    Action.MigrateCompleted, String.valueOf(copied), 0L);
        }
        return copied;
    }

    private int copyNewBookmarks(Cursor cursor) {
        // The existence check and the inserts both use the destination store, so urls already in
        // the app are not duplicated.
        BookmarkRepository repository = new DefaultBookmarkRepository(context);
        int copied = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                // A URL is added only when countByUrl returns 0 for it; a false result from
                // create is not counted.
                if (repository.countByUrl(url) == 0) {
                    if (repository.create(title, url)) {
                        copied++;
                    }
                }
            }
        }
        return copied;
    }

    @Override
    public void provisionBookmarks(Locale locale) {
        BookmarkRepository repo;
        String title;
        String url;
        if (locale.equals(Locale.JAPAN)) {
            repo = new DefaultBookmarkRepository(context);
            repo.create("\u30d0\u30b9\u6642\u523b\u8868", "http://www.kotsu.metro.tokyo.jp/bus/");
            repo.create("\u96fb\u8eca\u6642\u523b\u8868", "http://www.ekikara.jp");
            repo.create("\u5929\u6c17\u4e88\u5831", "http://weather.yahoo.co.jp/weather/");
            repo.create("\u6599\u7406\u30ec\u30b7\u30d4", "http://cookpad.com/");
            repo.create("MSN", "http://www.msn.com/");
            repo.create("Amazon", "http://www.amazon.co.jp/");
            repo.create("Yahoo!\u30cb\u30e5\u30fc\u30b9", "https://news.yahoo.co.jp/");
            title = "Yahoo!";
            url = "http://m.yahoo.co.jp/";
        } else {
            repo = new DefaultBookmarkRepository(context);
            repo.create("Weather Channel", "http://www.weather.com/");
            repo.create("eBay", "http://www.ebay.com/");
            repo.create("CNN", "http://www.cnn.com/");
            repo.create("BBC", "http://www.bbc.co.uk");
            repo.create("Amazon", "http://www.amazon.com/");
            repo.create("ESPN", "http://espn.com/");
            title = "Google";
            url = "http://www.google.com/";
        }
        // Each branch only picks the last title and url; this one call creates it for either
        // locale.
        repo.create(title, url);
        // mark as provisioned
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("provisioned_db_flag", true);
        editor.commit();
    }

    @Override
    public void provisionFolders(Locale locale) {
        // A BookmarkOperationException from any insert skips the remaining inserts and the flag
        // write and is swallowed. Folders already inserted are not removed here, so a later retry
        // can add them again.
        try {
            BookmarkFolderStore folders;
            int endFolderId;
            String lastName;
            if (locale.equals(Locale.JAPAN)) {
                folders = new FolderRepository(context);
                // All six inserts pass the same endFolderId, the root folder's id read before any
                // insert.
                endFolderId = folders.getRootFolderId();
                folders.insertFolder(endFolderId, "\u30d5\u30a9\u30eb\u30c0 A");
                folders.insertFolder(endFolderId, "\u30d5\u30a9\u30eb\u30c0 B");
                folders.insertFolder(endFolderId, "\u30d5\u30a9\u30eb\u30c0 C");
                folders.insertFolder(endFolderId, "\u30d5\u30a9\u30eb\u30c0 D");
                folders.insertFolder(endFolderId, "\u30d5\u30a9\u30eb\u30c0 E");
                lastName = "\u30d5\u30a9\u30eb\u30c0 F";
            } else {
                folders = new FolderRepository(context);
                endFolderId = folders.getRootFolderId();
                folders.insertFolder(endFolderId, "Folder A");
                folders.insertFolder(endFolderId, "Folder B");
                folders.insertFolder(endFolderId, "Folder C");
                folders.insertFolder(endFolderId, "Folder D");
                folders.insertFolder(endFolderId, "Folder E");
                lastName = "Folder F";
            }
            folders.insertFolder(endFolderId, lastName);
            // mark as provisioned
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("provisioned_folder_db_flag", true);
            editor.commit();
        } catch (BookmarkOperationException ignore) {
            // ignore
        }
    }
}
