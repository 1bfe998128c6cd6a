/*
 * Exposes the app's bookmarks and folders tables through content URIs, mapping each URI to one
 * table and, for the "/#" forms, to one row by _id. The matcher in the static block picks the
 * table in every operation. insert fills in timestamps, sort order and a parent taken from the
 * folder with root=1. update refuses to run without a selection. delete, insert and update notify
 * observers of the request URI. Query cursors watch BookmarkUris.ROOT_URI.
 */
package jp.vellevio.thumbnailbookmark.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.common.base.Strings;

import jp.vellevio.thumbnailbookmark.db.DatabaseHelper;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;

public class BookmarkProvider extends ContentProvider {
	/**
	 * Match codes returned by uriMatcher; each operation switches on them to choose the table and,
	 * for the ID codes, a single-row filter.
	 */
	private static final int BOOKMARKS = 1000;
	private static final int BOOKMARK_ID = 1001;
	private static final int FOLDERS = 1002;
	private static final int FOLDER_ID = 1003;
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper dbHelper;

	static {
		// "bookmarks/folder" does not collide with "bookmarks/#", because # matches only digits.
		uriMatcher.addURI("jp.vellevio.thumbnailbookmark.provider", "bookmarks", BOOKMARKS);
		uriMatcher.addURI("jp.vellevio.thumbnailbookmark.provider", "bookmarks/#", BOOKMARK_ID);
		uriMatcher.addURI("jp.vellevio.thumbnailbookmark.provider", "bookmarks/folder", FOLDERS);
		uriMatcher.addURI("jp.vellevio.thumbnailbookmark.provider", "bookmarks/folder/#", FOLDER_ID);
	}

	/**
	 * Reads the _id of the first folders row with root=1, closing the cursor before returning; it
	 * backs the default parent in insert.
	 */
	private int getRootFolderId() {
		Cursor c = dbHelper.getReadableDatabase().query("folders", null,
				"root=1", null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getInt(c.getColumnIndex("_id"));
			}
		} finally {
			if (c != null) c.close();
		}
		// Reached when no folder has root=1, so inserts without an explicit parent fail here.
		throw new RuntimeException("Could not get root folder id");
	}

	/**
	 * For ID URIs the caller's selection and arguments are replaced by the _id from the path; for
	 * table URIs a null selection is passed to SQLiteDatabase.delete, which then removes every
	 * row.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table;
		switch (uriMatcher.match(uri)) {
			case BOOKMARKS:
				table = "bookmarks";
				break;
			case BOOKMARK_ID:
				table = "bookmarks";
				selection = "_id=" + uri.getLastPathSegment();
				selectionArgs = null;
				break;
			case FOLDERS:
				table = "folders";
				break;
			case FOLDER_ID:
				table = "folders";
				selection = "_id=" + uri.getLastPathSegment();
				selectionArgs = null;
				break;
			default:
				throw new UnsupportedOperationException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsDeleted = db.delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	/**
	 * Unmatched URIs give null here, while the other operations throw
	 * UnsupportedOperationException.
	 */
	@Nullable
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case FOLDERS:
				return "vnd.android.cursor.dir/vnd.jp.vellevio.thumbnailbookmark.provider.folders";
			case FOLDER_ID:
				return "vnd.android.cursor.item/vnd.jp.vellevio.thumbnailbookmark.provider.folders";
			case BOOKMARKS:
				return "vnd.android.cursor.dir/vnd.jp.vellevio.thumbnailbookmark.provider.bookmarks";
			case BOOKMARK_ID:
				return "vnd.android.cursor.item/vnd.jp.vellevio.thumbnailbookmark.provider.bookmarks";
			default:
				return null;
		}
	}

	/**
	 * Changes the caller's ContentValues in place. For a bookmark, created, modified and date all
	 * get the same current time, overwriting any values passed in.
	 */
	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (uriMatcher.match(uri)) {
			case BOOKMARKS: {
				table = "bookmarks";
				long time = System.currentTimeMillis();
				values.put("created", time);
				values.put("modified", time);
				values.put("date", time);
				if (!values.containsKey("sort_order")) {
					values.put("sort_order", 0);
				}
				if (!values.containsKey("folder_id")) {
					// This costs one extra query, and only when the caller gave no folder_id.
					int parentId = getRootFolderId();
					values.put("folder_id", parentId);
				}
				break;
			}
			case FOLDERS:
				// a folder inserted here is never the root folder
				table = "folders";
				values.put("root", 0);
				if (!values.containsKey("sort_order")) {
					values.put("sort_order", 0);
				}
				if (!values.containsKey("parent_id")) {
					int parentId = getRootFolderId();
					values.put("parent_id", parentId);
				}
				break;
			default:
				throw new UnsupportedOperationException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// On success the row id is appended to the request URI; for example id 42 on .../bookmarks
		// gives .../bookmarks/42.
		long id = db.insertOrThrow(table, null, values);
		if (id >= 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		} else {
			return null;
		}
	}

	/**
	 * The helper is only constructed here; the database is opened later, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * A null projection map passes the requested column names through unchanged.
	 */
	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
											String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case BOOKMARKS:
				qb.setTables("bookmarks");
				qb.setProjectionMap(null);
				break;
			case FOLDERS:
				qb.setTables("folders");
				qb.setProjectionMap(null);
				break;
			case BOOKMARK_ID:
				qb.setTables("bookmarks");
				qb.setProjectionMap(null);
				// SQLiteQueryBuilder ANDs this _id filter with any selection the caller passes.
				qb.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case FOLDER_ID:
				qb.setTables("folders");
				qb.setProjectionMap(null);
				qb.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			default:
				throw new UnsupportedOperationException("Unknown URI " + uri);
		}

		// Without a sort order, rows come back by ascending _id.
		if (Strings.isNullOrEmpty(sortOrder)) {
			String defaultOrderBy = "_id ASC";
			sortOrder = defaultOrderBy;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Every cursor observes ROOT_URI, whichever table or row was queried.
		c.setNotificationUri(getContext().getContentResolver(), BookmarkUris.ROOT_URI);

		return c;
	}

	/**
	 * Like delete, ID URIs override the caller's selection with the _id from the path.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table;
		switch (uriMatcher.match(uri)) {
			case BOOKMARKS:
				table = "bookmarks";
				break;
			case BOOKMARK_ID:
				table = "bookmarks";
				selection = "_id=" + uri.getLastPathSegment();
				selectionArgs = null;
				break;
			case FOLDERS:
				table = "folders";
				break;
			case FOLDER_ID:
				table = "folders";
				selection = "_id=" + uri.getLastPathSegment();
				selectionArgs = null;
				break;
			default:
				throw new UnsupportedOperationException("Unknown URI " + uri);
		}

		// Bookmarks get a fresh modified stamp. A folder update leaves the root flag as it is.
		switch (uriMatcher.match(uri)) {
			case BOOKMARK_ID:
			case BOOKMARKS:
				values.put("modified", System.currentTimeMillis());
				break;
			case FOLDER_ID:
			case FOLDERS:
				values.remove("root");
				break;
		}

		// This guard runs after the values were changed, so a rejected call still leaves modified
		// added or root removed in the caller's ContentValues.
		if (Strings.isNullOrEmpty(selection)) {
			//update for all rows must be denied
			throw new SecurityException("Could not update all bookmark/folder at once");
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsUpdated = db.update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}
}
