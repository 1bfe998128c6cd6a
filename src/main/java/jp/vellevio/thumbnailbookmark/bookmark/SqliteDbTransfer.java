/*
 * Backs up and restores the app's "bookmark.db" file as raw bytes through content Uris. backup
 * reads the whole database file into memory and writes it to the target Uri. restore opens a
 * descriptor for the source Uri and reads a second full copy of its bytes into a temp file in the
 * cache directory. It opens that copy read-only with SQLite and lists its tables. Only when both
 * "bookmarks" and "folders" are present does it close the current database and stream the
 * descriptor's content over the database file. Each failure becomes a BookmarkFileException whose
 * code names the step that failed.
 */
package jp.vellevio.thumbnailbookmark.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.core.UriOperation;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkFileException;
import jp.vellevio.thumbnailbookmark.db.DatabaseHelper;

public final class SqliteDbTransfer implements UriOperation {
    private Context context;
    public SqliteDbTransfer(Context context) {
        this.context = context;
    }

    @Override
    public void backup(Uri uri) throws BookmarkFileException {
        // 内部DBファイルからバイト配列を取得
        File dbFile = context.getDatabasePath("bookmark.db");
        byte[] buffer;
        try {
            // The entire file is held in memory as one array.
            buffer = Files.toByteArray(dbFile);
        } catch (IOException e) {
            throw new BookmarkFileException("cannot_read_file",
                    String.format("could not read dbFile [%s] [%s]", e.getLocalizedMessage(), dbFile.getAbsolutePath()), e);
        }
        // ファイルに書き込む
        try {
            BookmarkFileIo.writeBytes(context, uri, buffer);
        } catch (IOException e) {
            throw new BookmarkFileException("cannot_write_file",
                    String.format("could not write dbFile [%s] [%s]", e.getLocalizedMessage(), dbFile.getAbsolutePath()), e);
        }
    }

    @Override
    public void restore(Uri uri) throws BookmarkFileException {
        File dbFile = context.getDatabasePath("bookmark.db");
        ParcelFileDescriptor pfd;
        FileDescriptor fd;
        try {
            // Opened before validation; this descriptor feeds the final copy, while the bytes read
            // below are used only for the format check.
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            fd = pfd.getFileDescriptor();
        } catch(FileNotFoundException e) {
            throw new BookmarkFileException("cannot_read_file",
                    String.format("could not read file [%s]", e.getLocalizedMessage()), e);
        }

        // Binary → SQLite のチェック
        byte[] buffer;
        try {
            buffer = BookmarkFileIo.readBytes(context, uri);
        } catch (IOException e) {
            throw new BookmarkFileException("unsupported_file_format", "openInputStream err", e);
        }
        File cacheDir = context.getCacheDir();
        File tempFile;
        try {
            // The temp file is deleted explicitly on both the failure and success paths;
            // deleteOnExit is only a fallback.
            tempFile = File.createTempFile("dbformatcheck", ".tmp", cacheDir);
            Files.write(buffer, tempFile);
            tempFile.deleteOnExit();
        } catch (IOException e) {
            throw new BookmarkFileException("unsupported_file_format", "createTempFile err", e);
        }
        SQLiteDatabase db = null;
        try {
            // Read-only, so the check cannot change the candidate; a file that is not an SQLite
            // database fails here.
            db = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch(Exception e) {
            tempFile.delete();
            throw new BookmarkFileException("unsupported_file_format", "openDatabase err", e);
        }
        List<String> tableList = new ArrayList<>();
        try {
            // sqlite_master lists one row per table, and only the names are collected.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    tableList.add(name);
                }
                cursor.close();
            }
        } catch(Exception e) {
            throw new BookmarkFileException("unsupported_file_format", "openDatabase err", e);
        } finally {
            // Runs on success and on failure, so the temp database is always closed and deleted
            // before the table check.
            if (db != null) db.close();
            tempFile.delete();
        }
        // Extra tables are allowed; only the presence of both names is required.
        if (tableList.contains("bookmarks") && tableList.contains("folders")) {
            // ok
        } else {
            throw new BookmarkFileException("unsupported_file_format", "could not found bookmarks/folders table in db file");
        }

        // 復元
        DatabaseHelper.closeCurrent();
        try {
            FileInputStream in = new FileInputStream(fd);
            // Opening the output stream truncates the existing database file before the copy
            // begins.
            FileOutputStream out = new FileOutputStream(dbFile);
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            // Copies inChannel.size() bytes, the whole source, into the database file starting at
            // offset 0.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            outChannel.close();
            pfd.close();
        } catch (IOException e) {
            throw new BookmarkFileException("cannot_write_file",
                    String.format("could not write file [%s] [%s]", e.getLocalizedMessage(), dbFile.getAbsolutePath()), e);
        }
    }
}
