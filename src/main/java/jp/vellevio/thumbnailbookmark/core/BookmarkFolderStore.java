/*
 * Operations on the bookmark folder tree: cursor queries over all folders or one folder's children
 * with a sort field and order, title and id lists per folder, root and parent lookups, and insert,
 * rename, move and delete. Mutating calls report failure through BookmarkOperationException.
 */
package jp.vellevio.thumbnailbookmark.core;

import android.database.Cursor;

import java.util.List;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;

public interface BookmarkFolderStore {
    Cursor queryAllFolders(String sortField, BookmarkConstants.SortOrder sortOrder);

    Cursor queryFolderChildren(int parentId, String sortField, BookmarkConstants.SortOrder sortOrder);

    boolean deleteAll() throws BookmarkOperationException;

    boolean deleteFolder(int folderId) throws BookmarkOperationException;

    boolean moveFolder(int id, int parentId) throws BookmarkOperationException;

    /**
     * Folder ids passed to the other methods, as parentId or folderId, lead back to this root.
     */
    int getRootFolderId();

    int getParentId(int folderId);

    boolean renameFolder(int id, String title) throws BookmarkOperationException;

    int size();

    List<String> getTitles(int folderId);

    List<Integer> getIds(int folderId);

    int insertFolder(int parentId, String title) throws BookmarkOperationException;
}
