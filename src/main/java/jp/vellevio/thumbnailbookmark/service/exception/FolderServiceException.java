/*
 * Checked exception with a "method: reason" message and no constructor that takes a cause.
 */
package jp.vellevio.thumbnailbookmark.service.exception;

public class FolderServiceException extends Exception {
    public FolderServiceException(String method, String reason) {
        super(String.format("%s: %s", method, reason));
    }
}
