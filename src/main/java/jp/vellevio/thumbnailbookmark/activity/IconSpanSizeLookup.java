/*
 * Gives span sizes for the icon layout, whose grid has twice the column count in spans, by looking
 * up each item's view type through the fragment's adapter. Type-4 widths also depend on the
 * fragment's current orientation.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.support.v7.widget.GridLayoutManager;

import jp.vellevio.thumbnailbookmark.util.AppConfig;

final class IconSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final int columnCount;
    final BookmarkListFragment fragment;

    IconSpanSizeLookup(BookmarkListFragment fragment, int columnCount) {
        this.fragment = fragment;
        this.columnCount = columnCount;
    }

    @Override
    public final int getSpanSize(final int position) {
        // Types 1, 2, 3, 5 and 7 take the full columnCount*2, type 6 takes 2 spans, and type 4
        // takes 3 in portrait or 2 in landscape. For example, 4 columns give 8 spans: four type-6
        // items fit per row, and in portrait two type-4 items fit with 2 spans left over.
        final int type = fragment.adapter.getItemViewType(position);

        if (type == 1) {
            return columnCount * 2;
        } else if (type == 2) {
            return columnCount * 2;
        } else if (type == 3) {
            return columnCount * 2;
        } else if (type == 5) {
            return columnCount * 2;
        } else if (type == 7) {
            return columnCount * 2;
        } else if (type == 4) {
            if (AppConfig.isLandscape(fragment.getContext())) {
                return 2;
            } else {
                return 3;
            }
        } else if (type == 6) {
            return 2;
        } else {
            return 1;
        }
    }
}
