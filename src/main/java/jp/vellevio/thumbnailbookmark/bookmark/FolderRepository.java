/*
 * Keeps a tree of bookmark folders behind one content-provider URI, where each row holds _id,
 * parent_id, name and a root flag. Delete, move and rename first reject the root id, then confirm
 * the folder rows exist with requireFolder, and report refusals as BookmarkOperationException
 * codes before any write. Moves also search the moved folder's whole subtree so a folder cannot
 * become its own descendant. getTitles and getIds climb parent_id links one query per level up to
 * the root, then reverse the list so the root comes first.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants.SortOrder;

/**
 * フォルダRepository実装クラス
 */
public final class FolderRepository implements BookmarkFolderStore {

    /** コンテキスト. */
    private Context context;

    /**
     * @param context コンテキスト
     */
    public FolderRepository(final Context context) {
        super();
        this.context = context;
    }

    /**
     * 移動先が子孫フォルダでないか確認
     *
     * @param parentId 親フォルダID
     * @param targetId 移動先フォルダID
     * @throws BookmarkOperationException 移動先が子孫フォルダの場合
     */
    private void ensureNotInSubtree(final int parentId, final int targetId) throws BookmarkOperationException {
        // Depth-first search: gather the direct children of parentId, fail if targetId is among
        // them, then recurse into each child. Example with 1→2→3, moving 1 under 3: (1,3) finds
        // [2], recurses to (2,3), which finds [3] and throws.
        final List<Integer> childIdList = new ArrayList<Integer>();
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final String where = String.format(Locale.US, "parent_id = %d", parentId);
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(folderUri, null, where, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    childIdList.add(id);
                }
            }
        } finally {
            // The cursor is closed before recursing, so each level holds no open cursor while its
            // children are searched.
            if (null != cursor) {
                cursor.close();
            }
        }
        // Through the recursion this also catches grandchildren and deeper descendants, not only
        // direct children.
        if (childIdList.contains(targetId)) {
            throw new BookmarkOperationException(
                    "cannot_move_self_children", "Cannot move folder to children");
        }
        for (final int id : childIdList) {
            this.ensureNotInSubtree(id, targetId);
        }
    }

    /**
     * ID指定でフォルダを検索.
     *
     * @param id ID
     * @return フォルダ情報
     */
    private Cursor queryById(final int id) {
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        // Locale.US keeps the %d digits ASCII so the selection stays valid SQL whatever the device
        // locale.
        final String where = String.format(Locale.US, "_id = %d", id);
        // The caller owns the returned cursor, which may be null, and must close it.
        final Cursor result = this.context.getContentResolver().query(folderUri, null, where, null, null);
        return result;
    }

    /**
     * 親IDを取得
     *
     * @param id ID
     * @return 親ID
     */
    private int queryParentId(final int id) {
        // -1 means the folder was not found. getParentId returns this parent id unchanged.
        int result = -1;
        final Cursor cursor = this.queryById(id);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("parent_id"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * フォルダ名を取得
     *
     * @param id ID
     * @return フォルダ名
     */
    private String queryName(final int id) {
        // Stays empty when the cursor is null or no row matches, so a missing folder yields an
        // empty name instead of an exception.
        String result = "";
        final Cursor cursor = this.queryById(id);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * フォルダが存在するか確認
     *
     * @param id フォルダID
     * @throws BookmarkOperationException フォルダが存在しない例外
     */
    private void requireFolder(final int id) throws BookmarkOperationException {
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final String where = String.format(Locale.US, "_id = %d", id);
        final Cursor cursor = this.context.getContentResolver().query(folderUri, null, where, null, null);
        if (null != cursor) {
            // Exactly one matching row is required; zero rows and duplicate ids are both treated
            // as missing.
            final boolean exists = cursor.moveToFirst() && 1 == cursor.getCount();
            cursor.close();
            if (exists) {
                return;
            }
        }
        // Also reached when the resolver returns a null cursor.
        throw new BookmarkOperationException("no_such_folder",
                String.format("No such folder. id[%d]", id));
    }

    // ////////////////////////////////////////////////////////////////////////////
    // interface
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public int insertFolder(final int parentId, final String name) throws BookmarkOperationException {
        // チェック
        this.requireFolder(parentId);
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        values.put("name", name);
        // The parent is checked above, so a missing parent throws no_such_folder before anything
        // is inserted.
        final Uri result = this.context.getContentResolver().insert(folderUri, values);
        if (null != result) {
            // The new id is the last URI segment, for example ".../17" gives 17; a non-numeric
            // segment makes Integer.parseInt throw NumberFormatException.
            return Integer.parseInt(result.getLastPathSegment());
        }
        // -1 signals that the provider returned no URI for the new row.
        return -1;
    }

    @Override
    public Cursor queryFolderChildren(final int parentId, final String orderColumn, final SortOrder order) {
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final String where = String.format(Locale.US, "parent_id = %d", parentId);
        String sort = null;
        // When orderColumn is null or empty, sort stays null and the provider's default order
        // applies. Otherwise the clause is the column followed by the SortOrder's string form, for
        // example "name ASC".
        if (!Strings.isNullOrEmpty(orderColumn)) {
            sort = String.format(Locale.US, "%s %s", orderColumn, order);
        }
        // The returned cursor is left open for the caller to close.
        final Cursor result = this.context.getContentResolver().query(folderUri, null, where, null, sort);
        return result;
    }

    @Override
    public Cursor queryAllFolders(final String orderColumn, final SortOrder order) {
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        String sort = null;
        if (!Strings.isNullOrEmpty(orderColumn)) {
            sort = String.format(Locale.US, "%s %s", orderColumn, order);
        }
        // No selection, so every folder including the root is returned.
        final Cursor result = this.context.getContentResolver().query(folderUri, null, null, null, sort);
        return result;
    }

    @Override
    public boolean deleteAll() throws BookmarkOperationException {
        // ルート直下のフォルダをすべて削除する
        final Cursor folderChildren = this.queryFolderChildren(this.getRootFolderId(), null, null);
        try {
            while (folderChildren.moveToNext()) {
                final int id = folderChildren.getInt(folderChildren.getColumnIndex("_id"));
                this.deleteFolder(id);
            }
        } finally {
            folderChildren.close();
        }
        // Returns true whatever each deleteFolder returned; an exception from deleteFolder ends
        // the loop, and the finally block still closes the cursor.
        return true;
    }

    @Override
    public boolean deleteFolder(final int id) throws BookmarkOperationException {
        // The root id comes from getRootFolderId, which is -1 when no row has root=1. It returns
        // true only when exactly one row was deleted.
        if (id == this.getRootFolderId()) {
            throw new BookmarkOperationException("cannot_delete_root_folder",
                    "Cannot delete root folder");
        }
        // チェック
        this.requireFolder(id);
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final String where = String.format(Locale.US, "_id = %d", id);
        final int result = this.context.getContentResolver().delete(folderUri, where, null);
        return result == 1;
    }

    @Override
    public boolean moveFolder(final int id, final int parentId) throws BookmarkOperationException {
        // Checks run in order: root, existence of both folders, self-move, then subtree, and the
        // first failure decides the error code.
        if (id == this.getRootFolderId()) {
            throw new BookmarkOperationException("cannot_move_root_folder",
                    "Cannot move root folder");
        }
        // チェック
        this.requireFolder(id);
        this.requireFolder(parentId);
        // ensureNotInSubtree only examines children, so moving a folder under itself, such as
        // moveFolder(5, 5), must be caught here.
        if (id == parentId) {
            throw new BookmarkOperationException("cannot_move_self_children",
                    "Cannot move folder to myself");
        }
        this.ensureNotInSubtree(id, parentId);
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final String where = String.format(Locale.US, "_id = %d", id);
        final ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        // Only parent_id is changed, so the name is kept; success means exactly one row was
        // updated.
        final int result = this.context.getContentResolver().update(folderUri, values, where, null);
        return result == 1;
    }

    @Override
    public int getRootFolderId() {
        // ルートフォルダのIDを取得する
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        // When several rows have root=1, the first one the provider returns is used.
        final Cursor cursor = this.context.getContentResolver().query(folderUri, null,
                "root=1", null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // -1 when no row is flagged as root, so root comparisons in callers then match only id -1.
        return -1;
    }

    @Override
    public int getParentId(final int id) {
        // Returns -1 for an unknown id.
        return this.queryParentId(id);
    }

    @Override
    public boolean renameFolder(final int id, final String name) throws BookmarkOperationException {
        // The root keeps its name; other folders must exist before the update.
        if (id == this.getRootFolderId()) {
            throw new BookmarkOperationException("cannot_edit_root_folder",
                    "Cannot edit root folder");
        }
        // チェック
        this.requireFolder(id);
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final String where = String.format(Locale.US, "_id = %d", id);
        final ContentValues values = new ContentValues();
        values.put("name", name);
        // Only the name column is written; success means exactly one row changed.
        final int result = this.context.getContentResolver().update(folderUri, values, where, null);
        return result == 1;
    }

    @Override
    public int size() {
        int result = 0;
        final Uri folderUri = BookmarkUris.FOLDER_URI;
        final Cursor cursor = this.context.getContentResolver().query(folderUri, null, null, null, null);
        if (null != cursor) {
            // The count is read only after moveToFirst succeeds, so an empty table or a null
            // cursor gives 0.
            if (cursor.moveToFirst()) {
                result = cursor.getCount();
            }
            cursor.close();
        }
        return result;
    }

    @Override
    public List<String> getTitles(final int parentId) {
        // Example with root 1 "Root", 2 "A" under 1 and 3 "B" under 2: getTitles(3) collects ["B",
        // "A", "Root"], stops once the id equals the root, and reverses to ["Root", "A", "B"].
        final List<String> titles = new ArrayList<String>();
        final String title = this.queryName(parentId);
        // Only the starting folder's name is skipped when it is null or empty. Ancestor names are added as
        // returned.
        if (!Strings.isNullOrEmpty(title)) {
            titles.add(title);
        }
        int id = parentId;
        final int rootId = this.getRootFolderId();
        // When the start is the root, only its own name is returned and no parents are queried.
        if (id != rootId) {
            do {
                id = this.queryParentId(id);
                if (-1 != id) {
                    titles.add(this.queryName(id));
                } else {
                    // A missing parent ends the climb early, so a broken chain returns a partial
                    // path without the root.
                    break;
                }
            } while (id != rootId);
        }
        Collections.reverse(titles);
        return titles;
    }

    @Override
    public List<Integer> getIds(final int parentId) {
        final List<Integer> ids = new ArrayList<Integer>();
        // The starting id is always included, even when no such folder exists; getIds(3) in the
        // example above gives [1, 2, 3].
        ids.add(parentId);
        int id = parentId;
        final int rootId = this.getRootFolderId();
        if (id != rootId) {
            do {
                id = this.queryParentId(id);
                if (-1 != id) {
                    ids.add(id);
                } else {
                    break;
                }
            } while (id != rootId);
        }
        // Reversing puts the root first and parentId last, matching the order from getTitles.
        Collections.reverse(ids);
        return ids;
    }
}
