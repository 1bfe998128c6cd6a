/*
 * Works in two halves: doInBackground builds the stores and the action handler and queries the
 * root folder id off the main thread; onPostExecute, on the main thread, points the adapter at
 * that root, loads its first page and attaches it. Every store field is set before onPostExecute
 * calls reload. The progress view is hidden only after the adapter is attached.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.bookmark.ProviderBookmarkRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Fills the list: gives the adapter the repositories of the configured data source, an action
 * handler over them and the root folder, loads the first pageSize bookmarks, then shows the list,
 * or the empty view when there is nothing to list.
 */
public final class BookmarkLoadTask extends AsyncTask<String, Void, Integer> {
	private final Context context;
	private final RecyclerView recyclerView;
	private final BookmarkListAdapter adapter;
	private final int pageSize;
	private final LinearLayout progressView;
	private final LinearLayout emptyView;

	public BookmarkLoadTask(Context context, RecyclerView recyclerView, BookmarkListAdapter adapter, int pageSize,
							LinearLayout progressView, LinearLayout emptyView) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.adapter = adapter;
		this.pageSize = pageSize;
		this.progressView = progressView;
		this.emptyView = emptyView;
	}

	@Override
	protected Integer doInBackground(String... params) {
		Uri uri = AppConfig.getBookmarkDataSource(context);
		// Only the app's own BOOKMARKS_URI gets DefaultBookmarkRepository; any other configured
		// URI is read through ProviderBookmarkRepository at that URI.
		if (uri.equals(BookmarkUris.BOOKMARKS_URI)) {
			adapter.bookmarkStore = new DefaultBookmarkRepository(context);
		} else {
			adapter.bookmarkStore = new ProviderBookmarkRepository(context, uri);
		}
		adapter.folderStore = new FolderRepository(context);
		// Built after both stores so that it receives them, the same instances the adapter holds.
		adapter.menuHandler = new BookmarkActionHandler(context, adapter, adapter.bookmarkStore, adapter.folderStore);
		return adapter.folderStore.getRootFolderId();
	}

	@Override
	protected void onPostExecute(Integer rootFolderId) {
		// Both ids start at the root, so the first reload shows the root folder.
		adapter.currentFolderId = rootFolderId;
		adapter.previousFolderId = rootFolderId;
		// requestedCount sets how many bookmarks the first reload fetches: pageSize of them.
		adapter.requestedCount = pageSize;
		adapter.reload(true);
		recyclerView.setAdapter(adapter);
		progressView.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the empty view's space in the layout while the list has
		// items.
		emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}
}
