/*
 * Creates and configures the SQLite file behind the bookmark and folder providers, and keeps a
 * static reference to the latest helper so that a restore can close its connection.
 */
package jp.vellevio.thumbnailbookmark.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens bookmark.db with its "bookmarks" and "folders" tables. A new database gets its one root
 * folder (root = 1). Deleting a folder deletes its bookmarks and subfolders through the foreign
 * keys. Write-ahead logging stays off, so every committed change is in bookmark.db itself, which
 * backup copies and restore overwrites.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/** The provider's helper, so that a restore can close its connection. */
	private static DatabaseHelper current;

	public DatabaseHelper(Context context) {
		// The schema is at version 1 and onUpgrade is empty. Each construction replaces current,
		// so closeCurrent closes only the most recently built helper.
		super(context, "bookmark.db", null, 1);
		current = this;
	}

	/**
	 * Closes the open connection before bookmark.db is overwritten: its page cache would otherwise
	 * keep serving the old data whenever the restored file's header matches the old one. The next
	 * call reopens the restored file.
	 */
	public static void closeCurrent() {
		if (current != null) {
			current.close();
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// onConfigure runs on every open, before onCreate, so these settings apply to new and
		// existing files alike.
		db.disableWriteAheadLogging();
		// The ON DELETE CASCADE clauses act only with this enabled, because SQLite leaves foreign
		// keys off on each new connection.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " parent_id INTEGER REFERENCES folders(_id) ON DELETE CASCADE,"
				+ " root INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
				+ " folder_id INTEGER REFERENCES folders(_id) ON DELETE CASCADE,"
				+ " created INTEGER, modified INTEGER, date INTEGER, visits INTEGER NOT NULL DEFAULT 0,"
				+ " sort_order INTEGER NOT NULL DEFAULT 0, favicon BLOB, thumbnail BLOB)");
		// Runs once, when the file is created. The root row has a null parent_id, so no cascade
		// from another folder can remove it.
		db.execSQL("INSERT INTO folders (name, root) VALUES ('Home', 1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
