/*
 * Stores recent search suggestions under its own authority, saving only the query text with no
 * second line (DATABASE_MODE_QUERIES).
 */
package jp.vellevio.thumbnailbookmark.provider;

import android.content.SearchRecentSuggestionsProvider;

public class BookmarkSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public final static String authority =
			"jp.vellevio.thumbnailbookmark.provider.BookmarkSearchRecentSuggestionsProvider";

	public BookmarkSearchRecentSuggestionsProvider() {
		setupSuggestions(authority, DATABASE_MODE_QUERIES);
	}
}
