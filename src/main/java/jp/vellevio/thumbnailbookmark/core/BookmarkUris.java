/*
 * Content URIs built by appending paths, e.g. ROOT_URI plus "/bookmarks"; BOOKMARKS_URI marks the
 * app's own data source.
 */
package jp.vellevio.thumbnailbookmark.core;

import android.net.Uri;

public interface BookmarkUris {
    public static final Uri ROOT_URI = Uri.parse("content://jp.vellevio.thumbnailbookmark.provider");
    public static final Uri BOOKMARKS_URI = Uri.parse(ROOT_URI + "/bookmarks");
    public static final Uri FOLDER_URI = Uri.parse(BOOKMARKS_URI + "/folder");

    public static final String PROJECTION[] = { "_id", "title", "url" };
}
