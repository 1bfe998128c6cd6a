/*
 * Bookmark storage behind one contract: cursor queries for search, all items or one folder's
 * children, each with a sort field and order, plus edits, moves, deletes, visit counts and HTML
 * import and export through a URI. Two create overloads exist; the deprecated one takes no folder
 * id. Source problems raise BookmarkSourceException, and import can also raise
 * BookmarkOperationException.
 */
package jp.vellevio.thumbnailbookmark.core;

import android.database.Cursor;
import android.net.Uri;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkSourceException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;

public interface BookmarkRepository {
    Cursor search(String keywords, String sortField, BookmarkConstants.SortOrder sortOrder);

    Cursor queryAll(String sortField, BookmarkConstants.SortOrder sortOrder);

    Cursor queryChildren(int parentId, String sortField, BookmarkConstants.SortOrder sortOrder);

    int countByUrl(String url);

    int exportHtml(Uri uri) throws BookmarkSourceException;

    /**
     * The three flags choose whether existing bookmarks are removed first, whether duplicates are
     * checked and whether folder structure is kept.
     */
    int importHtml(Uri uri, boolean removeAllBookmarks, boolean checkDuplicates, boolean enableTreeStructure) throws BookmarkSourceException, BookmarkOperationException;

    boolean delete(int id);

    boolean countVisit(int id);

    boolean moveItem(int id, int folderId) throws BookmarkSourceException;

    boolean edit(int id, String title, String url);

    @Deprecated
    boolean create(String title, String url);

    boolean create(String title, String url, int folderId) throws BookmarkSourceException;

    int count();
}
