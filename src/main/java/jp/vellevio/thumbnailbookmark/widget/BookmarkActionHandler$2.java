package jp.vellevio.thumbnailbookmark.widget;

import android.content.DialogInterface;

import jp.vellevio.thumbnailbookmark.util.AppConfig;

final class BookmarkActionHandler$2 implements DialogInterface.OnClickListener {
	final BookmarkActionHandler handler;
	final int bookmarkId;
	final String url;

	BookmarkActionHandler$2(BookmarkActionHandler handler, int bookmarkId, String url) {
		this.handler = handler;
		this.bookmarkId = bookmarkId;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		handler.bookmarkRepository.exists(bookmarkId);

		com.a.a.a.a.a_2 memoryCache = handler.imageLoader.c();
		// The key must be built the same way as in deleteSelected so both paths reach the same
		// entry.
		com.a.a.c.a_2.a("thumbnail://" + url, memoryCache);
		AppConfig.sendRefreshBroadcast(handler.context);
	}
}
