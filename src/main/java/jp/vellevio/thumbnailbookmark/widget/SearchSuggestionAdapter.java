/*
 * Binds suggestion rows of search_suggestion_item from whatever cursor it is handed.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;

import jp.vellevio.thumbnailbookmark.R;

/**
 * The search bar's suggestions: the cursor's "text" column shown in R.id.text. SuggestionFetchTask
 * hands it each new cursor.
 */
public final class SearchSuggestionAdapter extends SimpleCursorAdapter {
	public SearchSuggestionAdapter(Context context, String[] from, int[] to) {
		// Starts with no cursor, and flags 0 register no content observer, so the rows change only
		// through changeCursor.
		super(context, R.layout.search_suggestion_item, null, from, to, 0);
	}
}
