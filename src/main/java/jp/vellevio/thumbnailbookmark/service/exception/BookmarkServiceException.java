/*
 * Checked exception whose message reads "method: reason"; for example ("save", "not found") gives
 * "save: not found".
 */
package jp.vellevio.thumbnailbookmark.service.exception;

public class BookmarkServiceException extends Exception {
    public BookmarkServiceException(String method, String reason) {
        super(String.format("%s: %s", method, reason));
    }

    public BookmarkServiceException(String method, String reason, final Throwable cause) {
        // This overload also chains the cause, so getCause() returns it.
        super(String.format("%s: %s", method, reason), cause);
    }
}
