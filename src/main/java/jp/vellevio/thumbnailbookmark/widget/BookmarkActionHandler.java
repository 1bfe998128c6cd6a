/*
 * Carries out bookmark and folder edits and deletions for the list UI through the repositories. It
 * removes a deleted bookmark's thumbnail from the image loader's disk cache. After each change it
 * sends AppConfig's refresh broadcast. Multi-selection deletion sorts the checked adapter
 * positions by view type. It shows one confirmation dialog for folders and one for bookmarks, and
 * resolves positions to ids only when OK is pressed.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.ActionMode;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.core.BookmarkFolderStore;
import jp.vellevio.thumbnailbookmark.core.BookmarkRepository;
import jp.vellevio.thumbnailbookmark.data.error.BookmarkOperationException;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * Runs the confirmation dialogs for multi-selection actions and the row menus' confirmed actions.
 * FolderAddClickListener uses its fields.
 */
public final class BookmarkActionHandler {
	public Context context;
	public BookmarkListAdapter adapter;
	BookmarkRepository bookmarkRepository;
	public BookmarkFolderStore folderRepository;
	ImageLoader imageLoader;

	public BookmarkActionHandler(Context context,
															 BookmarkListAdapter adapter,
															 BookmarkRepository bookmarkRepository,
															 BookmarkFolderStore folderRepository) {
		this.context = context;
		this.adapter = adapter;
		this.bookmarkRepository = bookmarkRepository;
		this.folderRepository = folderRepository;
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Deletes the bookmark and drops its cached thumbnail.
	 */
	public final void deleteBookmark(int bookmarkId, String url) {
		// The repository delete comes first, then the cache entry keyed by the bookmark's URL is
		// dropped, so the refreshed list cannot reuse the old thumbnail.
		bookmarkRepository.delete(bookmarkId);

		DiskCache diskCache = imageLoader.getDiskCache();
		DiskCacheUtils.removeFromCache("thumbnail://" + url, diskCache);
		AppConfig.sendRefreshBroadcast(context);
	}

	/**
	 * A failed delete shows the exception text in a toast, and the refresh broadcast is sent
	 * anyway.
	 */
	public final void deleteFolder(int folderId) {
		try {
			folderRepository.deleteFolder(folderId);
		} catch (BookmarkOperationException e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
		AppConfig.sendRefreshBroadcast(context);
	}

	public final void updateBookmark(int bookmarkId, String title, String url) {
		// If title or url is null or empty, nothing is saved and no refresh is sent.
		if (!Strings.isNullOrEmpty(title) && !Strings.isNullOrEmpty(url)) {
			bookmarkRepository.edit(bookmarkId, title, url);
			AppConfig.sendRefreshBroadcast(context);
		}
	}

	public final void renameFolder(int folderId, String name) {
		// When name is null or empty the click does nothing. Otherwise the refresh is sent even if
		// the rename threw.
		if (!Strings.isNullOrEmpty(name)) {
			try {
				folderRepository.renameFolder(folderId, name);
			} catch (BookmarkOperationException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
			AppConfig.sendRefreshBroadcast(context);
		}
	}

	/**
	 * Positions whose view type is 4 go to the folder list, and positions of type 6 go to the
	 * bookmark list; other types are ignored. When both lists are non-empty, both dialogs are
	 * shown, and the button pressed in each calls mode.finish().
	 */
	public final void deleteSelected(final ActionMode mode, List<Integer> checkedItemPositions) {
		final List<Integer> folderIds = new ArrayList<>();
		final List<Integer> bookmarkIds = new ArrayList<>();

		for (final int position : checkedItemPositions) {
			switch (adapter.getItemViewType(position)) {
				case 4:
					folderIds.add(position);
					break;
				case 6:
					bookmarkIds.add(position);
					break;
			}
		}

		if (!folderIds.isEmpty()) {
			int length = folderIds.size();

			String fileMsg = context.getString(R.string.folder_delete_multiple_msg, length);
			AlertDialog.Builder folderBuilder = new AlertDialog.Builder(context)
					.setTitle(context.getText(R.string.folder_delete_title))
					.setMessage(Html.fromHtml(fileMsg))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Ids are looked up from the adapter at click time, so the adapter
							// must still hold the rows that were checked.
							for (Integer position : folderIds) {
								//position to id
								int id = adapter.getFolderId(position);
								try {
									folderRepository.deleteFolder(id);
								} catch (BookmarkOperationException e) {
									Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
								}
							}
							AppConfig.sendRefreshBroadcast(context);
							mode.finish();
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mode.finish();
						}
					});
			folderBuilder.create().show();
		}

		//delete bookmarks dialog
		if (!bookmarkIds.isEmpty()) {
			int length = bookmarkIds.size();
			String fileMsg = context.getString(R.string.dialog_msg_delete_multiple, length);
			AlertDialog.Builder bookmarkBuilder = new AlertDialog.Builder(context)
					.setTitle(context.getText(R.string.dialog_title_delete))
					.setMessage(Html.fromHtml(fileMsg))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (Integer position : bookmarkIds) {
								//position to id
								int id = adapter.getBookmarkId(position);
								// Bookmark positions follow the adapter's leading rows. For
								// example, with a start position of 3, list position 5 reads
								// cursor row 2. url is null when there is no cursor or the row
								// cannot be reached.
								int cursorPosition = position - adapter.getBookmarkStartPosition();
								String url = adapter.bookmarkCursor != null
										&& adapter.bookmarkCursor.moveToPosition(cursorPosition)
										? adapter.bookmarkCursor.getString(adapter.bookmarkCursor.getColumnIndex("url"))
										: null;
								bookmarkRepository.delete(id);
								DiskCache diskCache = imageLoader.getDiskCache();
								DiskCacheUtils.removeFromCache("thumbnail://" + url, diskCache);
							}
							AppConfig.sendRefreshBroadcast(context);
							mode.finish();
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mode.finish();
						}
					});
			bookmarkBuilder.create().show();
		}
	}
}
