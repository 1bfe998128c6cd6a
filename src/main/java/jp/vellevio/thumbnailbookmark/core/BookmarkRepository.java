package jp.vellevio.thumbnailbookmark.core;

import android.database.Cursor;
import android.net.Uri;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;

/**
 * Operations on stored bookmarks. Items are addressed by integer id, except where a URL and title
 * identify them.
 */
public interface BookmarkRepository {
    Cursor queryByUrl(String query, String title, BookmarkConstants.SortOrder sortOrder);

    Cursor queryByTitle(String query, BookmarkConstants.SortOrder sortOrder);

    /**
     * Lists the entries under parentId, filtered by query.
     */
    Cursor queryChildren(int parentId, String query, BookmarkConstants.SortOrder sortOrder);

    int findFolderId(String title);

    int delete2(Uri uri) throws BookmarkSourceException;

    int insert2(Uri uri, boolean isFolder, boolean isInsertTop, boolean isNotification) throws BookmarkSourceException, BookmarkOperationException;

    boolean exists(int id);

    boolean remove(int id);

    boolean moveItem(int from, int to) throws BookmarkSourceException;

    boolean updateTitle(int id, String title, String url);

    @Deprecated
    boolean updateUrl(String title, String url);

    /**
     * Identifies the bookmark by URL and title rather than by id.
     */
    boolean moveToFolder(String url, String title, int folderId) throws BookmarkSourceException;

    int count();
}
