/*
 * Checked exception for bookmark source failures; its message is "code: message", and a cause may
 * be attached.
 */
package jp.vellevio.thumbnailbookmark.data.error;

public final class BookmarkSourceException extends Exception {
    public BookmarkSourceException(String code, String message) {
        super(String.format("%s: %s", code, message));
    }

    public BookmarkSourceException(String code, String message, Throwable e) {
        super(String.format("%s: %s", code, message), e);
    }
}
