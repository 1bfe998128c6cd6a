package jp.vellevio.thumbnailbookmark.widget;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.a.a.k;

import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Confirms the bookmark edit dialog, saving the title and URL together.
 */
final class BookmarkActionHandler$8 implements DialogInterface.OnClickListener {
	final BookmarkActionHandler handler;
	final EditText titleInput;
	final EditText urlInput;
	final int bookmarkId;

	BookmarkActionHandler$8(BookmarkActionHandler handler,
													EditText titleInput,
													EditText urlInput,
													int bookmarkId) {
		this.handler = handler;
		this.titleInput = titleInput;
		this.urlInput = urlInput;
		this.bookmarkId = bookmarkId;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		String title = titleInput.getText().toString();
		String url = urlInput.getText().toString();
		// Both fields are checked. If either fails, the dialog closes with no change and no
		// refresh.
		if (!k.a(title) && !k.a(url)) {
			handler.bookmarkRepository.updateTitle(bookmarkId, title, url);
			AppConfig.sendRefreshBroadcast(handler.context);
		}
	}
}
