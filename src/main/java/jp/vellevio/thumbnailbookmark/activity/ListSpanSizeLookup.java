/*
 * Gives span sizes for the list layout's grid of columnCount spans, looking up each item's view
 * type through the fragment's adapter.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.support.v7.widget.GridLayoutManager;

final class ListSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final int columnCount;
    final BookmarkListFragment fragment;

    ListSpanSizeLookup(BookmarkListFragment fragment, int columnCount) {
        this.fragment = fragment;
        this.columnCount = columnCount;
    }

    @Override
    public final int getSpanSize(final int position) {
        // Every type fills the row except type 4, which takes one span, so with 3 landscape
        // columns three type-4 items share a row.
        final int type = fragment.adapter.getItemViewType(position);

        if (type == 1) {
            return columnCount;
        } else if (type == 2) {
            return columnCount;
        } else if (type == 3) {
            return columnCount;
        } else if (type == 4) {
            return 1;
        } else if (type == 6) {
            return columnCount;
        } else if (type == 5) {
            return columnCount;
        } else if (type == 7) {
            return columnCount;
        } else {
            return columnCount;
        }
    }
}
