/*
 * Static helpers that move bookmark data between the app and files reached through the content
 * resolver. Text and byte reads and writes go through content URIs, and countDatabaseBookmarks and
 * countHtmlLinks read a chosen file to report how many bookmarks it holds, with negative numbers
 * for failures. getBookmarkCount and needsLegacyPicker both read the configured data source and
 * compare it with BookmarkUris.BOOKMARKS_URI. buildBookmarkHtml produces the export text, and
 * getDisplayName, getFileSize and saveBackupInfo gather details of a backup and store them in the
 * "AppConf" preferences.
 */
package jp.vellevio.thumbnailbookmark.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.bookmark.ProviderBookmarkRepository;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

public final class BookmarkFileIo {
    /**
     * Ends each line written by buildBookmarkHtml, taken from the running platform's
     * line.separator property.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Decoding charset shared by readText and countHtmlLinks; UTF-8 matches the charset that
     * buildBookmarkHtml declares in its META tag.
     */
    private static String charset = "UTF-8";

    /**
     * Reads the whole stream into one string, decoding with charset; the reader is closed before
     * the stream it wraps.
     */
    public static String readText(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        InputStreamReader reader = new InputStreamReader(in, charset);
        String html = CharStreams.toString(reader);
        reader.close();
        in.close();
        return html;
    }

    public static void writeText(Context context, Uri uri, String content) throws IOException {
        // Mode "wt" opens for writing and truncates, so an older file longer than content keeps no
        // trailing bytes.
        final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "wt");
        FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
        fileOutputStream.write(content.getBytes());
        fileOutputStream.close();
        descriptor.close();
    }

    public static void writeBytes(Context context, Uri uri, byte[] content) throws IOException {
        // Same truncating write as writeText, with the bytes written as given.
        final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "wt");
        FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
        fileOutputStream.write(content);
        fileOutputStream.close();
        descriptor.close();
    }

    /**
     * Loads the whole stream into memory; countDatabaseBookmarks uses it to copy a database out of
     * a content URI.
     */
    public static byte[] readBytes(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        byte[] bytes = ByteStreams.toByteArray(in);
        in.close();
        return bytes;
    }

    /**
     * Returns the row count of the bookmarks table in the SQLite file at uri, or a code: -1 when
     * the file can't be read, -2 when the temporary copy fails, -3 when opening or querying fails,
     * and -9 when the table has no rows, because getCount is reached only after moveToNext finds a
     * row.
     */
    public static int countDatabaseBookmarks(Context context, Uri uri) {
        byte[] bytes;
        try {
            bytes = BookmarkFileIo.readBytes(context, uri);
        } catch (final IOException e) {
            return -1;
        }

        // The bytes are copied to a real file because SQLiteDatabase.openDatabase takes a file
        // path, not a content URI.
        final File cacheDir = context.getExternalCacheDir();
        File tmp = null;
        try {
            tmp = File.createTempFile("bookmark.db", ".tmp", cacheDir);
            Files.write(bytes, tmp);
        } catch (IOException e) {
            return -2;
        }

        SQLiteDatabase db = null;
        int count = -9;
        try {
            // Opened read-only, so the query can't change the temporary copy.
            db = SQLiteDatabase.openDatabase(tmp.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT * FROM bookmarks", null);
            if (cur != null) {
                if (cur.moveToNext()) {
                    count = cur.getCount();
                }
                cur.close();
            }
        } catch (Exception e) {
            return -3;
        } finally {
            if (db != null) {
                db.close();
            }
            if (tmp != null) {
                tmp.delete();
            }
        }
        return count;
    }

    /**
     * True only below API 23 (M) with a data source other than the app's own bookmarks URI; for
     * example, API 22 with BOOKMARKS_URI gives false, and API 23 gives false for any source.
     */
    public static boolean needsLegacyPicker(Context context) {
        boolean lowerThanApi23 = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        Uri dataSource = AppConfig.getBookmarkDataSource(context);
        return (lowerThanApi23 && !dataSource.equals(BookmarkUris.BOOKMARKS_URI));
    }

    public static int getBookmarkCount(Context context) {
        final Uri uri = AppConfig.getBookmarkDataSource(context);
        int count;
        // The app's own URI is counted through DefaultBookmarkRepository; any other source URI
        // goes to a ProviderBookmarkRepository bound to that URI.
        if (uri.equals(BookmarkUris.BOOKMARKS_URI)) {
            DefaultBookmarkRepository stock = new DefaultBookmarkRepository(context);
            count = stock.count();
        } else {
            ProviderBookmarkRepository provider = new ProviderBookmarkRepository(context, uri);
            count = provider.count();
        }
        return count;
    }

    /**
     * Builds a Netscape bookmark file. Titles and URLs are paired by index, so pageTitles needs at
     * least as many entries as pageUrls. Both are HTML-escaped, e.g. "a?b&c" becomes "a?b&amp;c".
     */
    public static String buildBookmarkHtml(List<String> pageTitles, List<String> pageUrls) {
        StringBuilder builder = new StringBuilder();
        builder.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>" + lineSeparator);
        builder.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">" + lineSeparator);
        builder.append("<TITLE>Bookmarks</TITLE>" + lineSeparator);
        builder.append("<H1>Bookmarks</H1>" + lineSeparator);

        builder.append("<DL><p>" + lineSeparator);

        final Escaper htmlEscaper = HtmlEscapers.htmlEscaper();
        // The loop follows the size of pageUrls, so titles beyond that size are ignored.
        for (int i = 0; i < pageUrls.size(); i++) {
            final String title = pageTitles.get(i);
            final String url = pageUrls.get(i);
            builder.append(String.format("<DT><A HREF=\"%s\">%s</A>", htmlEscaper.escape(url), htmlEscaper.escape(title)) + lineSeparator);
        }

        builder.append("</DL><p>" + lineSeparator);

        return builder.toString();
    }

    public static String getDisplayName(Context context, Uri uri) {
        // Stays "Unknown" when the query returns no cursor or no row; only the first row is read.
        String displayName = "Unknown";

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        try {
            int col;
            if (cursor != null && cursor.moveToFirst()) {
                col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = cursor.getString(col);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return displayName;
    }

    public static String getFileSize(Context context, Uri uri) {
        String fileSize = "Unknown";

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        try {
            int col;
            if (cursor != null && cursor.moveToFirst()) {
                col = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A null SIZE column keeps "Unknown"; otherwise the size is returned as text, e.g.
                // "2048".
                if (!cursor.isNull(col)) {
                    fileSize = cursor.getString(col);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileSize;
    }

    public static void saveBackupInfo(Context context, Uri uri, long time, String fileName, String fileSize, int bookmarkCount) {
        SharedPreferences.Editor edit = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit();
        edit.putLong("last_backup_time", time);
        // Only the path part of the URI is stored, without its scheme or authority.
        edit.putString("last_backup_content_uri", uri.getPath());
        edit.putString("last_backup_file_name", fileName);
        edit.putString("last_backup_file_size", fileSize);
        edit.putInt("last_backup_bookmark_count", bookmarkCount);
        // commit writes the preferences synchronously before returning.
        edit.commit();
    }

    /**
     * Parses the file with Jsoup and counts anchors that carry an href attribute, so an <a
     * name="x"> without href isn't counted. Returns -1 when the file can't be read.
     */
    public static int countHtmlLinks(Context context, Uri uri) {
        Document doc;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            InputStreamReader reader = new InputStreamReader(in, charset);
            String html = CharStreams.toString(reader);
            reader.close();
            in.close();
            doc = Jsoup.parse(html);
        } catch (IOException e) {
            return -1;
        }

        return doc.select("a[href]").size();
    }
}
