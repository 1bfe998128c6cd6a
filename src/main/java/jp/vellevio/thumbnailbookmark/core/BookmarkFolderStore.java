package jp.vellevio.thumbnailbookmark.core;

import android.database.Cursor;

import java.util.List;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;

/**
 * Folder storage, addressed by integer folder ids. Structural changes throw
 * BookmarkOperationException, while the count and query methods declare no exceptions.
 */
public interface BookmarkFolderStore {
    Cursor queryFoldersByTitle(String query, BookmarkConstants.SortOrder sortOrder);

    Cursor queryFolderChildren(int parentId, String query, BookmarkConstants.SortOrder sortOrder);

    boolean isEmpty() throws BookmarkOperationException;

    boolean hasChildren(int folderId) throws BookmarkOperationException;

    boolean moveFolder(int from, int to) throws BookmarkOperationException;

    int countFolders();

    int countChildren(int folderId);

    boolean renameFolder(int id, String title) throws BookmarkOperationException;

    int size();

    List<String> getTitles(int folderId);

    List<Integer> getIds(int folderId);

    int insertFolder(int parentId, String title) throws BookmarkOperationException;
}
