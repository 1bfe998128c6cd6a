/*
 * Tells the grid used for the default view type how many columns each item covers, looking up the
 * item's view type through the fragment's adapter on every call.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.support.v7.widget.GridLayoutManager;

final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final int columnCount;
    final BookmarkListFragment fragment;

    GridSpanSizeLookup(BookmarkListFragment fragment, int columnCount) {
        this.fragment = fragment;
        this.columnCount = columnCount;
    }

    @Override
    public final int getSpanSize(final int position) {
        // Types 1, 2, 3, 5 and 7 fill the whole row and all others take one cell, so with 4
        // columns four such items share a row.
        final int type = fragment.adapter.getItemViewType(position);

        if (type == 1) {
            return columnCount;
        } else if (type == 2) {
            return columnCount;
        } else if (type == 3) {
            return columnCount;
        } else if (type == 5) {
            return columnCount;
        } else if (type == 7) {
            return columnCount;
        } else {
            return 1;
        }
    }
}
