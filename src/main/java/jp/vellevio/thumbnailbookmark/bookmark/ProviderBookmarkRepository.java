/*
 * Maps BookmarkRepository calls onto ContentResolver query, update and delete against the one Uri
 * given at construction, with selections and sort clauses built as text. Queries ask for
 * BookmarkUris.PROJECTION, except countByUrl, which asks for every column. A sort clause is the
 * column name followed by the order's string form. It is dropped, leaving the provider's default
 * order, when the column is null, empty or "modified". exportHtml reuses queryAll and passes the
 * collected title and url lists to BookmarkFileIo.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import android.annotation.SuppressLint;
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

import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

/**
 * Reads and edits bookmarks through a ContentResolver at the given Uri. Queries return only rows
 * with bookmark = 1, except countByUrl and an empty search. Several operations throw or do
 * nothing.
 */
@SuppressLint("DefaultLocale")
public final class ProviderBookmarkRepository implements BookmarkRepository {
    private Context context;
    private Uri uri;

    public ProviderBookmarkRepository(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Cursor queryAll(String column, SortOrder order) {
        String sort = String.format(Locale.US, "%s %s", column, order);
        // Without this, a null column would be formatted into the clause as the text "null".
        if (Strings.isNullOrEmpty(column) || "modified".equals(column)) {
            sort = null;
        }
        Cursor cursor = context.getContentResolver().query(uri, BookmarkUris.PROJECTION,
                "bookmark = 1", null, sort);
        return cursor;
    }

    @Override
    public Cursor search(String value, String column, SortOrder order) {
        String sort = String.format(Locale.US, "%s %s", column, order);
        // Splits on any whitespace and drops empty pieces; "  news  sports " gives two keywords. A
        // blank value gives none, so where stays null and the query is unfiltered.
        Iterable<String> keywords = Splitter.on(CharMatcher.whitespace()).trimResults().omitEmptyStrings().split(value);
        String where = null;
        List<String> args = new ArrayList<>();
        for (String keyword : keywords) {
            // The first keyword adds the bookmark = 1 filter; each later keyword adds another AND
            // group, so every keyword must match in the title or the url.
            if (where == null) {
                where = "bookmark = 1 AND (title LIKE ? OR url LIKE ?)";
            } else {
                where += " AND (title LIKE ? OR url LIKE ?)";
            }
            // Added twice because each group has two placeholders; two keywords therefore give
            // four arguments.
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }
        String[] arg = args.toArray(new String[0]);
        if (Strings.isNullOrEmpty(column) || "modified".equals(column)) {
            sort = null;
        }
        Cursor cursor = context.getContentResolver().query(uri, BookmarkUris.PROJECTION, where, arg, sort);
        return cursor;
    }

    @Override
    public Cursor queryChildren(int folderId, String column, SortOrder order) {
        // folderId is not used; every folder sees the same rows as queryAll.
        return queryAll(column, order);
    }

    @Override
    public int count() {
        Cursor cursor = context.getContentResolver().query(uri, BookmarkUris.PROJECTION,
                "bookmark = 1", null, null);
        int count = 0;
        // getCount is read only after moveToFirst succeeds; an empty cursor gives 0 either way.
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        if (cursor != null) cursor.close();
        return count;
    }

    @Override
    public int countByUrl(String url) {
        String[] args = new String[] { url };
        // Exact url match, with no bookmark = 1 filter, so rows of any kind with that url are
        // counted.
        Cursor cursor = context.getContentResolver().query(uri, null, "url = ?", args, null);
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        if (cursor != null) cursor.close();
        return count;
    }

    @Override
    public boolean create(String title, String url) {
        // Writes into the app go through DefaultBookmarkRepository, as in the migration; this
        // class only updates and deletes provider rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean edit(int bookmarkId, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // Success means exactly one row was updated, so zero or several matches return false.
        String where = String.format(Locale.US, "_id = %d", bookmarkId);
        int count = context.getContentResolver().update(uri, values, where, null);
        return count == 1;
    }

    @Override
    public boolean create(String title, String url, int folderId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean moveItem(int fromId, int toId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete(int bookmarkId) {
        // Locale.US keeps the formatted id in ASCII digits whatever the device locale.
        String where = String.format(Locale.US, "_id = %d", bookmarkId);
        // delete
        int count = context.getContentResolver().delete(uri, where, null);
        // Like edit, success means exactly one row was removed.
        return count == 1;
    }

    @Override
    public boolean countVisit(int bookmarkId) {
        // Records nothing and always reports success.
        return true;
    }

    @Override
    public int importHtml(Uri bookmarkUri, boolean removeAllBookmarks, boolean checkDuplicates,
                       boolean enableTreeStructure) throws BookmarkSourceException {
        // Always throws; the message is the code followed by ": " and an empty text.
        throw new BookmarkSourceException("unsupported_operation", "");
    }

    @Override
    public int exportHtml(Uri uri) throws BookmarkSourceException {
        // get contents of uri
        List<String> titles = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        Cursor cursor = queryAll("date", SortOrder.DESC);
        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                // Rows missing a title or a url are skipped and not counted, so the two lists stay
                // aligned index by index.
                if (title != null && url != null) {
                    titles.add(title);
                    urls.add(url);
                    count++;
                }
            }
            cursor.close();
        }
        // create html
        try {
            String filebuf = BookmarkFileIo.buildBookmarkHtml(titles, urls);
            // write
            BookmarkFileIo.writeText(context, uri, filebuf);
        } catch (IOException e) {
            // Here uri is the export target passed in, which hides the field, so the message shows
            // the destination path.
            throw new BookmarkSourceException("cannot_create_file", String.format("could not create file. [%s]", uri.getPath()), e);
        }
        // Equals the number of entries handed to the HTML builder.
        return count;
    }
}
