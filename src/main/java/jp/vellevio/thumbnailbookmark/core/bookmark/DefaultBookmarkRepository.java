/*
 * Stores, searches and edits bookmarks through the bookmark content provider, and hands folder
 * rows to a FolderRepository. Imports read a bookmark HTML file with Jsoup. They either walk its
 * dl/dt/dd nesting to recreate folders, or collect every link into one flat list; exports write
 * all bookmarks back as HTML. The tree walk is a mutual recursion of parseChildren, parseEntries
 * and parseItem, which carries the id of the folder being filled. Query methods return raw cursors
 * that callers must close, while the counting and update methods close their own cursors.
 */
package jp.vellevio.thumbnailbookmark.core.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Bookmark store backed by the bookmark and folder content providers, which also reads and writes
 * bookmark HTML files. skipDuplicates and addedCount hold state for a single tree import, so one
 * instance must not run two tree imports at once.
 */
public final class DefaultBookmarkRepository implements
        jp.vellevio.thumbnailbookmark.core.BookmarkRepository {

    private Context context;

    /**
     * Folder rows are created, listed and cleared through this store. Import uses it for the root
     * id, new subfolders and deleteAll.
     */
    private BookmarkFolderStore folders;

    /**
     * Copied from checkDuplicates at the start of each tree import and read by parseItem for every
     * link.
     */
    private boolean skipDuplicates;

    /**
     * Reset to 0 at the start of each tree import and returned by importHtml when the walk ends.
     */
    private int addedCount;

    public DefaultBookmarkRepository(final Context context) {
        this.context = context;
        folders = new FolderRepository(context);
    }

    /**
     * Handles one dt entry. The folder check and the anchor check are independent and both run for
     * the same dt. An h3 creates a folder under currentFolder, and the children of this dt are
     * then walked with the new folder id.
     */
    private void parseItem(final int currentFolder, final Element item)
            throws BookmarkSourceException, BookmarkOperationException {
        // select searches all descendants, not just direct children, and first() takes the
        // earliest h3 in document order.
        Element folder = item.select("h3").first();
        if (folder != null) {
            String folderName = folder.text();
            // insertFolder returns the new row id, which becomes the parent for the lists nested
            // in this dt; recursion depth follows the folder nesting in the file.
            int folderId = folders.insertFolder(currentFolder, folderName);
            Elements children = item.children();
            parseChildren(folderId, children);
        }

        // The child combinator takes only an anchor directly under this dt. Links in nested lists
        // are reached through the recursion instead.
        Element mark = item.select("> a[href]").first();
        if (mark != null) {
            String title = mark.text();
            String url = mark.attr("href");

            // countByUrl returns how many stored rows have this exact url, in any folder, so 0
            // means the URL is new. addedCount rises whether or not the insert returns true.
            if (skipDuplicates) {
                int matches = countByUrl(url);
                if (matches == 0) {
                    // The three-argument create checks the folder first, so a folder id that no
                    // longer exists throws BookmarkSourceException and aborts the rest of the
                    // import.
                    create(title, url, currentFolder);
                    addedCount++;
                }
            } else {
                create(title, url, currentFolder);
                addedCount++;
            }
        }
    }

    /**
     * Only dl children are descended into. Other tags at this level are ignored.
     */
    private void parseChildren(final int currentFolder, final Elements children)
            throws BookmarkSourceException, BookmarkOperationException {
        for (Element e : children) {
            // Jsoup's HTML parser lower-cases tag names, so an upper-case DL in the file also
            // matches here.
            if (e.tagName().equals("dl")) {
                Elements entries = e.children();
                parseEntries(currentFolder, entries);
            }
        }
    }

    /**
     * dt entries are items. dd entries are searched for nested dl lists under the same folder.
     */
    private void parseEntries(final int currentFolder,
            final Elements entries) throws BookmarkSourceException,
            BookmarkOperationException {
        for (Element entry : entries) {
            if (entry.tagName().equals("dt")) {
                parseItem(currentFolder, entry);
            }
            if (entry.tagName().equals("dd")) {
                Elements children = entry.children();
                parseChildren(currentFolder, children);
            }
        }
    }

    /**
     * Passes only when the query returns exactly one folder row with this id. A null cursor counts
     * as missing. The cursor is closed on every path before returning or throwing.
     */
    private void checkFolderExists(final int folderId)
            throws BookmarkSourceException {
        Uri uri = BookmarkUris.FOLDER_URI;
        // Formatting with Locale.US keeps the digits ASCII whatever the device locale is.
        String where = String.format(Locale.US, "_id = %d", folderId);
        Cursor cursor = context.getContentResolver().query(uri, null, where,
                null, null);
        if (cursor != null) {
            // moveToFirst and a count of 1 together mean exactly one row. Zero rows close the
            // cursor and fall through to the throw.
            if(cursor.moveToFirst() && cursor.getCount() == 1) {
                cursor.close();
                return;
            }
            cursor.close();
        }
        // Reached both when the cursor is null and when it holds no single row.
        throw new BookmarkSourceException("no_such_folder",
                String.format("No such folder. id[%d]", folderId));
    }

    /**
     * Returns the number of bookmark rows, or 0 when the query returns null or no rows.
     */
    @Override
    public final int count() {
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String[] projection = { "_id" };
        // Only _id is projected, since nothing but the row count is used.
        Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Writes every bookmark, newest date first, to the file at fileUri as bookmark HTML and returns
     * how many were written. Rows with a null title or url are left out and not counted. An
     * IOException becomes cannot_create_file.
     */
    @Override
    public final int exportHtml(final Uri fileUri) throws BookmarkSourceException {

        List<String> titles = new ArrayList<String>();
        List<String> urls = new ArrayList<String>();
        int count = 0;
        // queryAll projects only _id, title and url, so those are the only columns read below. The
        // rows are sorted by date descending.
        Cursor cursor = queryAll("date", SortOrder.DESC);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor
                        .getColumnIndex("title"));
                String url = cursor.getString(cursor
                        .getColumnIndex("url"));
                // titles and urls grow together, so index i in both lists always describes the
                // same bookmark.
                if (title != null && url != null) {
                    titles.add(title);
                    urls.add(url);
                    count++;
                }
            }
            cursor.close();
        }

        try {
            // The whole HTML text is built in memory before writeText is called.
            String html = BookmarkFileIo.buildBookmarkHtml(titles, urls);
            BookmarkFileIo.writeText(context, fileUri, html);
        } catch (IOException e) {
            String msg = String
                    .format("could not create file. [%s]", fileUri.getPath());
            // The IOException is kept as the cause of the thrown exception.
            throw new BookmarkSourceException("cannot_create_file", msg, e);
        }
        return count;
    }

    /**
     * Imports a bookmark HTML file and returns how many entries were added. In tree mode that is
     * addedCount; otherwise it is the number of successful inserts.
     */
    @Override
    public final int importHtml(final Uri fileUri, final boolean removeAllBookmarks,
            final boolean checkDuplicates, final boolean enableTreeStructure)
            throws BookmarkSourceException, BookmarkOperationException {

        Document doc;
        String text;
        try {
            text = BookmarkFileIo.readText(context, fileUri);
            // Jsoup.parse accepts any text, so a wrong format is caught by the marker check below
            // rather than by the parser.
            doc = Jsoup.parse(text);
        } catch (IOException e) {
            String msg = String.format("could not found file. [%s]",
                    fileUri.getPath());
            throw new BookmarkSourceException("file_not_found", msg, e);
        }

        // The file is read and checked for the NETSCAPE-Bookmark-file-1 marker before anything is
        // deleted, so a missing or rejected file leaves the store unchanged.
        if (Strings.isNullOrEmpty(text) || !text.contains("NETSCAPE-Bookmark-file-1")) {
            throw new BookmarkSourceException("unsupported_file_format",
                    "Unsupported file format");
        }

        // A null where clause deletes every bookmark row. The folders are removed after the
        // bookmarks.
        if (removeAllBookmarks) {
            // すべてのブックマークを削除
            Uri uri = BookmarkUris.BOOKMARKS_URI;
            String where = null;
            String[] selectionArgs = null;
            int rows = context.getContentResolver().delete(uri, where,
                    selectionArgs);

            folders.deleteAll();
        }

        // Tree mode starts at the root folder and resets the per-import state first. Top-level dt
        // elements are handled as well as dl lists.
        if (enableTreeStructure) {
            Element element = doc.body();
            // Top-level entries go into the folder id that getRootFolderId returns.
            int initialId = folders.getRootFolderId();

            // Both fields are set before the walk begins, because parseItem reads them on every
            // dt.
            addedCount = 0;
            this.skipDuplicates = checkDuplicates;

            Elements children = element.children();
            // Example: for body > dl > dt(h3 News, dl > dt > a), the dl branch calls parseEntries
            // with the root id. parseItem then creates News and walks its inner dl, and the link
            // is inserted under the new folder id, giving addedCount 1.
            for (Element e : children) {
                if (e.tagName().equals("dl")) {
                    Elements entries = e.children();
                    parseEntries(initialId, entries);
                }
                if (e.tagName().equals("dt")) {
                    parseItem(initialId, e);
                }
            }
            return addedCount;
        }

        // Flat mode takes every a[href] in the document, ignores folders and inserts without a
        // folder_id. Only inserts that return a URI are counted.
        int count = 0;
        // The select walks the whole document, so links inside every folder are collected in
        // document order.
        Elements elements = doc.select("a[href]");
        for (Element ele : elements) {
            String url = ele.attr("href");
            String title = ele.text();

            // countByUrl sees rows inserted earlier in this same loop, so a url that appears twice
            // in the file is added only once. The same holds in tree mode.
            if (checkDuplicates) {
                int matches = countByUrl(url);
                if (matches != 0) {
                    continue;
                }
            }

            // A null URI from the provider leaves count unchanged and the loop goes on to the next
            // link.
            if (create(title, url)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of bookmark rows whose url equals the argument exactly. The result is 0
     * when there is no match or the query returns null.
     */
    @Override
    public final int countByUrl(final String url) {
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        // The url is bound as a selection argument rather than formatted into the clause, so
        // quotes in it cannot change the SQL.
        String selection = "url = ?";
        String[] selectionArgs = { url };

        Cursor cursor = context.getContentResolver().query(uri, null, selection,
                selectionArgs, null);

        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns _id, title and url of the bookmarks in folder id. The caller owns the cursor and
     * must close it, and it may be null.
     */
    @Override
    public final Cursor queryChildren(final int id, final String columnName, final SortOrder sortOrder) {
        // フォルダ内の一覧を取得
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        // The id is an int formatted with Locale.US, so the clause holds nothing but digits.
        String selection = String.format(Locale.US, "folder_id = %d", id);

        // The order clause is columnName followed by the string form of sortOrder.
        String order = String.format(Locale.US, "%s %s",
                columnName, sortOrder);

        // A blank columnName drops the order clause and leaves sorting to the provider.
        if (Strings.isNullOrEmpty(columnName)) {
            order = null; // 何も指定されない場合はデフォルトのソートに任せる
        }

        // Only three columns come back, so callers cannot read visits, date or the images from
        // this cursor.
        String[] projection = { "_id", "title", "url", };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, null, order);

        return cursor;
    }

    /**
     * Every word from keyword must appear in the title or the url, and the groups are joined with
     * AND. For words w1 and w2 the selection is "(title LIKE ? OR url LIKE ?) AND (title LIKE ? OR
     * url LIKE ?)" with args %w1%, %w1%, %w2%, %w2%. With no words the selection stays null and
     * every bookmark matches.
     */
    @Override
    public final Cursor search(final String keyword, final String columnName, final SortOrder sortOrder) {
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String order = String.format(Locale.US, "%s %s",
                columnName, sortOrder);

        Splitter splitter = Splitter
                .on(CharMatcher.whitespace()).trimResults().omitEmptyStrings();
        // Runs of whitespace split the words and empty pieces are dropped. For example, "  foo
        // bar " yields foo and bar, giving two AND groups.
        Iterable<String> words = splitter.split(keyword);

        String selection = null;
        List<String> args = new ArrayList<String>();
        for (String word : words) {
            if (selection == null) {
                selection = "(title LIKE ? OR url LIKE ?)";
            } else {
                selection += " AND (title LIKE ? OR url LIKE ?)";
            }
            // Each word is bound twice, once for each LIKE. A % or _ inside a word still acts as a
            // LIKE wildcard.
            args.add("%" + word + "%");
            args.add("%" + word + "%");
        }

        // With no words this is a zero-length array, paired with the null selection.
        String[] selectionArgs = args.toArray(new String[0]);

        if (Strings.isNullOrEmpty(columnName)) {
            order = null; // 何も指定されない場合はデフォルトのソートに任せる
        }

        String[] projection = { "_id", "title", "url", };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs,
                order);

        return cursor;
    }

    /**
     * Returns every bookmark with no filter, ordered as in queryChildren. The caller must close
     * the cursor.
     */
    @Override
    public final Cursor queryAll(final String columnName, final SortOrder sortOrder) {
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String order = String.format(Locale.US, "%s %s",
                columnName, sortOrder);
        String selection = null;
        String[] selectionArgs = null;

        if (Strings.isNullOrEmpty(columnName)) {
            order = null; // 何も指定されない場合はデフォルトのソートに任せる
        }

        String[] projection = { "_id", "title", "url", };

        Cursor cursor = context.getContentResolver().query(uri, projection,
                selection, selectionArgs, order);

        return cursor;
    }

    /**
     * Deletes the bookmark with this id and returns true only when exactly one row was removed.
     */
    @Override
    public final boolean delete(final int id) {
        // ブックマーク削除
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String where = String.format(Locale.US, "_id = %d", id);
        String[] args = null;
        // A missing id deletes nothing, so rows is 0 and the method returns false.
        int rows = context.getContentResolver().delete(uri, where, args);

        if (rows == 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the bookmark into newParentFolderId. A missing folder throws no_such_folder before any
     * update is made.
     */
    @Override
    public final boolean moveItem(final int id, final int newParentFolderId) throws BookmarkSourceException {
        checkFolderExists(newParentFolderId);

        // ブックマーク更新
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String where = String.format(Locale.US, "_id = %d", id);
        String[] selectionArgs = null;

        ContentValues values = new ContentValues();
        values.put("folder_id", newParentFolderId);

        // A missing bookmark id updates zero rows and returns false, even though the folder check
        // has already passed.
        int rows = context.getContentResolver().update(uri, values, where,
                selectionArgs);

        if (rows == 1) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the title and url of bookmark id. Returns true only when exactly one row changed.
     */
    @Override
    public final boolean edit(final int id, final String title, final String url) {
        // ブックマーク更新
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String where = String.format(Locale.US, "_id = %d", id);
        String[] selectionArgs = null;

        ContentValues values = new ContentValues();
        // Both columns are always replaced, so a null title or url is written as null.
        values.put("title", title);
        values.put("url", url);

        int rows = context.getContentResolver().update(uri, values, where,
                selectionArgs);

        if (rows == 1) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a bookmark with no folder_id, with favicon and thumbnail set to null explicitly.
     * Returns true when the provider returns a URI.
     */
    @Override
    public final boolean create(final String title, final String url) {
        // ブックマーク登録
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // The cast selects put(String, byte[]); a bare null would match several put overloads.
        values.put("favicon", (byte[]) null);
        values.put("thumbnail", (byte[]) null);

        uri = context.getContentResolver().insert(uri, values);
        if (uri != null) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a bookmark into folderId after the folder has been confirmed to exist, so a missing
     * folder throws instead of inserting.
     */
    @Override
    public final boolean create(final String title, final String url, final int folderId)
            throws BookmarkSourceException {
        checkFolderExists(folderId);

        // ブックマーク登録
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("favicon", (byte[]) null);
        values.put("thumbnail", (byte[]) null);
        values.put("folder_id", folderId);
        uri = context.getContentResolver().insert(uri, values);

        if (uri != null) {
            return true;
        }
        return false;
    }

    /**
     * Adds one to visits and sets date to now for bookmark id. Returns false when the query
     * returns null or finds no row.
     */
    @Override
    public final boolean countVisit(final int id) {
        Uri uri = BookmarkUris.BOOKMARKS_URI;
        String selection = String.format(Locale.US, "_id = %d", id);

        // All columns are fetched, but only visits is read.
        Cursor cursor = context.getContentResolver().query(uri, null, selection,
                null, null);

        if (cursor == null) {
            return false;
        }
        int visits;
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            visits = cursor.getInt(cursor
                    .getColumnIndex("visits"));
        } finally {
            // The finally closes the cursor both on the no-row return and after visits has been
            // read.
            cursor.close();
        }

        // 訪問回数と日時を更新
        String where = String.format(Locale.US, "_id = %d", id);
        String[] args = null;

        // The date is stored in epoch milliseconds. exportHtml orders its export by this column.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The schema gives visits NOT NULL DEFAULT 0, so a new row reads 0 and becomes 1. A row at
        // 4 becomes 5.
        values.put("visits", visits + 1);
        values.put("date", now);

        int rows = context.getContentResolver().update(uri, values, where,
                args);

        if (rows == 1) {
            return true;
        }
        return false;
    }

}
