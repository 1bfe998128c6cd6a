package jp.vellevio.thumbnailbookmark.widget;

import android.content.DialogInterface;
import android.widget.Toast;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Confirms a single-folder action for folderId.
 */
final class BookmarkActionHandler$3 implements DialogInterface.OnClickListener {
	final BookmarkActionHandler handler;
	final int folderId;

	BookmarkActionHandler$3(BookmarkActionHandler handler, int folderId) {
		this.handler = handler;
		this.folderId = folderId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			handler.folderRepository.hasChildren(folderId);
		} catch (BookmarkOperationException e) {
			// A failure shows a toast but still falls through to the refresh broadcast.
			Toast.makeText(handler.context, e.toString(), Toast.LENGTH_LONG).show();
		}
		AppConfig.sendRefreshBroadcast(handler.context);
	}
}
