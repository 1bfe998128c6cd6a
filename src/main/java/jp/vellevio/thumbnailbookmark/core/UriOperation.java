package jp.vellevio.thumbnailbookmark.core;

import android.net.Uri;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkFileException;

/**
 * Backs the data up to a URI, or restores it from one.
 */
public interface UriOperation {
    void backup(Uri uri) throws BookmarkFileException;
    void restore(Uri uri) throws BookmarkFileException;
}
