/*
 * Lists the child folders of one folder as tiles in a RecyclerView. The constructor runs every
 * query at once: the children through FolderRepository, sorted by the configured folder field and
 * order, and the folder's own row for folderName. Binding moves the shared cursor to the adapter
 * position, and each tile's click reports that child's id to whatever listener is set at click
 * time. The cursor stays open until closeCursor, after which the adapter shows no tiles.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.bookmark.FolderRepository;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

/**
 * The child folders of folderId, one tile each in the given layout, in the saved folder order.
 * Tapping a tile hands its folder id to the listener. folderName is the name of folderId itself.
 */
public final class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.TileHolder> {

    public interface OnBookmarkClickListener {
        void onItemClick(int folderId);
    }

    public OnBookmarkClickListener listener;
    public final int folderId;
    public String folderName = "";

    private final LayoutInflater inflater;
    private final int itemLayoutRes;
    /**
     * Opened in the constructor and owned here; closeCursor closes it and sets it to null, which
     * getItemCount and onBindViewHolder both treat as an empty list.
     */
    private Cursor cursor;

    public BookmarkAdapter(Context context, int itemLayoutRes, int folderId) {
        this.inflater = LayoutInflater.from(context);
        this.itemLayoutRes = itemLayoutRes;
        this.folderId = folderId;
        // Sort field and order are read once, here, so a changed setting only shows in a newly
        // built adapter.
        this.cursor = new FolderRepository(context).queryFolderChildren(folderId,
                AppConfig.getFolderSortField(context), AppConfig.getFolderSortOrder(context));

        // Finds folderId's own row by appending the id to FOLDER_URI; a null cursor or one with no
        // row leaves folderName as the empty string.
        Cursor folder = context.getContentResolver().query(
                ContentUris.withAppendedId(BookmarkUris.FOLDER_URI, folderId), null, null, null, null);
        if (folder != null) {
            if (folder.moveToFirst()) {
                folderName = folder.getString(folder.getColumnIndex("name"));
            }
            folder.close();
        }
    }

    static final class TileHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        TileHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TileHolder(inflater.inflate(itemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        // After closeCursor, or for a position past the cursor's end, the holder is left as it
        // was, unbound.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // Read into a final local so the click reports the id this row had at bind time, even
        // after the shared cursor has moved on to other positions.
        final int childId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(childId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
