package jp.vellevio.thumbnailbookmark.widget;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.google.a.a.k;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Confirms the folder rename dialog for folderId.
 */
final class BookmarkActionHandler$9 implements DialogInterface.OnClickListener {
	final BookmarkActionHandler handler;
	final EditText input;
	final int folderId;

	BookmarkActionHandler$9(BookmarkActionHandler handler, EditText input, int folderId) {
		this.handler = handler;
		this.input = input;
		this.folderId = folderId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String name = input.getText().toString();
		// When k.a(name) is true the click does nothing. Otherwise the refresh is sent even if the
		// rename threw.
		if (!k.a(name)) {
			BookmarkActionHandler handler = this.handler;
			int targetFolderId = folderId;
			try {
				handler.folderRepository.renameFolder(targetFolderId, name);
			} catch (BookmarkOperationException e) {
				Toast.makeText(handler.context, e.toString(), Toast.LENGTH_LONG).show();
			}
			AppConfig.sendRefreshBroadcast(handler.context);
		}
	}
}
