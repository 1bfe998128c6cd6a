/*
 * Backs the folder path bar: position i shows names.get(i) and reports ids.get(i) when tapped. The
 * adapter keeps the two given lists themselves, not copies, so a caller that changes them must
 * notify the adapter.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.vellevio.thumbnailbookmark.R;

/**
 * The folder path bar: one name per folder from the root down, names and ids paired by index.
 * Tapping a name hands its folder id to the listener.
 */
public final class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.NameHolder> {

    public interface OnFolderClickListener {
        void onFolderClick(int folderId);
    }

    /**
     * A null listener makes taps do nothing; it is read at click time, so one set later also
     * serves rows that are already bound.
     */
    public OnFolderClickListener listener;

    private final LayoutInflater inflater;
    /**
     * Names and ids are paired only by index; getItemCount handles lists of different lengths.
     */
    private final List<String> names;
    private final List<Integer> ids;

    public FolderAdapter(Context context, List<String> names, List<Integer> ids) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
        this.ids = ids;
    }

    static final class NameHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        NameHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }
    }

    @Override
    public NameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NameHolder(inflater.inflate(R.layout.folder_path_item, parent, false));
    }

    @Override
    public void onBindViewHolder(NameHolder holder, int position) {
        // Captured at bind time so the click reports this row's id.
        final int folderId = ids.get(position);
        holder.nameView.setText(names.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFolderClick(folderId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The shorter list sets the row count, so an unpaired tail is never shown: 3 names and 2
        // ids give 2 rows.
        return Math.min(names.size(), ids.size());
    }
}
