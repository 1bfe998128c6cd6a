package jp.vellevio.thumbnailbookmark.core;

import android.net.Uri;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkFileException;

/**
 * An action on a URI paired with revert, which undoes it.
 */
public interface UriOperation {
    void apply(Uri uri) throws BookmarkFileException;
    void revert(Uri uri) throws BookmarkFileException;
}
