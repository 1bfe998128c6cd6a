/*
 * Runs the fetch as an AsyncTask. doInBackground builds the URL from AppConfig and params[0],
 * reads the whole body as UTF-8 and parses it, and onPostExecute swaps the resulting cursor into
 * the adapter on the main thread.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.google.common.io.CharStreams;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Fetches the search suggestions for the typed text, an answer of the form
 * ["text",["suggestion 1","suggestion 2",...]], and gives the adapter a cursor of them (columns
 * _id and text). A failed fetch gives an empty cursor.
 */
public final class SuggestionFetchTask extends AsyncTask<String, Void, Cursor> {
	private final Context context;
	private final SearchSuggestionAdapter adapter;

	public SuggestionFetchTask(Context context, SearchSuggestionAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	protected Cursor doInBackground(String... params) {
		// Created before the try, so every path, failed or not, returns a cursor with these two
		// columns.
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "text"});
		try {
			URL url = new URL(AppConfig.getGoogleSuggestUrl(context, params[0]));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				// Index 1 of the top array is the suggestion list; index 0, the echoed text, is
				// not read.
				JSONArray suggestions = new JSONArray(CharStreams.toString(reader)).getJSONArray(1);
				for (int i = 0; i < suggestions.length(); i++) {
					// The row's _id is its index: ["kit",["kitten","kite"]] gives the rows (0,
					// kitten) and (1, kite).
					cursor.addRow(new Object[]{i, suggestions.getString(i)});
				}
			} finally {
				// Runs even when reading or parsing throws, before the catch below takes over.
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			// no suggestions
		}
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor cursor) {
		// changeCursor closes the adapter's previous cursor, so each fetch's cursor is released
		// when the next one arrives.
		adapter.changeCursor(cursor);
	}
}
