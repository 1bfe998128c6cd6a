/*
 * Checked exception for file read and write failures; the message joins code and text, for example
 * "cannot_read_file: x".
 */
package jp.vellevio.thumbnailbookmark.data.error;

public final class BookmarkFileException extends Exception {
    public BookmarkFileException(String code, String message) {
        super(String.format("%s: %s", code, message));
    }

    public BookmarkFileException(String code, String message, Throwable e) {
        super(String.format("%s: %s", code, message), e);
    }
}
