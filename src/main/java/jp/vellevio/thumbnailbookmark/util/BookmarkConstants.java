/*
 * Holds the content URIs of the browser and Chrome bookmark providers, which getBookmarkDataSource
 * picks between, plus the sort order and bookmark origin enums.
 */
package jp.vellevio.thumbnailbookmark.util;

import android.net.Uri;

public interface BookmarkConstants {
	public static final Uri browserBookmarksUri = Uri.parse("content://browser/bookmarks");
	public static final Uri chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");

	public enum SortOrder {
		ASC,
		DESC;
	}

	public enum BookmarkOrigin {
		BOOKMARK_FROM_BROWSER,
		BOOKMARK_FROM_APP;
	}
}
