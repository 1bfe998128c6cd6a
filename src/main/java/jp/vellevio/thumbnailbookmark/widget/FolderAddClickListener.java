/*
 * Runs when the dialog button it is attached to is clicked, whatever which says. It reads the
 * EditText, inserts through the handler's folder repository, shows a failure as a long toast with
 * the exception text, and then broadcasts a refresh so that lists reload.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Strings;

import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Confirms the new-folder dialog by inserting a folder with the typed name under parentId.
 */
public final class FolderAddClickListener implements DialogInterface.OnClickListener {
	final BookmarkActionHandler handler;
	final EditText input;
	final int parentId;

	public FolderAddClickListener(BookmarkActionHandler handler, EditText input, int parentId) {
		this.handler = handler;
		this.input = input;
		this.parentId = parentId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The typed text is used as is, without trimming, so a name of only spaces passes the
		// check below and is inserted.
		String name = input.getText().toString();
		// When name is null or empty the click does nothing, and no refresh is sent.
		if (!Strings.isNullOrEmpty(name)) {
			BookmarkActionHandler handler = this.handler;
			int sourceId = parentId;
			try {
				// Inserts under parentId, the folder fixed at construction, not under whatever
				// folder is open when the click happens.
				handler.folderRepository.insertFolder(sourceId, name);
			} catch (BookmarkOperationException e) {
				// The refresh below is sent even after a failed insert.
				Toast.makeText(handler.context, e.toString(), Toast.LENGTH_LONG).show();
			}
			AppConfig.sendRefreshBroadcast(handler.context);
		}
	}
}
