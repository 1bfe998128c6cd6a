/*
 * Checked exception whose message is built as "method: reason".
 */
package jp.vellevio.thumbnailbookmark.service.exception;

public class BackupServiceException extends Exception {
    public BackupServiceException(String method, String reason) {
        super(String.format("%s: %s", method, reason));
    }

    public BackupServiceException(String method, String reason, final Throwable cause) {
        // Passing the cause keeps the underlying failure's stack trace chained.
        super(String.format("%s: %s", method, reason), cause);
    }
}
