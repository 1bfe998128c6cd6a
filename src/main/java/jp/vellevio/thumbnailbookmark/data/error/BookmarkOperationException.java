/*
 * Checked exception whose message is formatted as "code: message".
 */
package jp.vellevio.thumbnailbookmark.data.error;

public final class BookmarkOperationException extends Exception {
    public BookmarkOperationException(String code, String message) {
        super(String.format("%s: %s", code, message));
    }
}
