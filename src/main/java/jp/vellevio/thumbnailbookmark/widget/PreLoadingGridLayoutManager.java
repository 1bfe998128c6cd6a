/*
 * A GridLayoutManager that lays out extra space beyond the visible area so items off screen are
 * prepared early. It also ignores index errors raised during layout.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PreLoadingGridLayoutManager extends GridLayoutManager {
	/**
	 * Any value that is not positive, including the initial -1, falls back to the 600 used in
	 * getExtraLayoutSpace.
	 */
	public int extraLayoutSpace = -1;

	public PreLoadingGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public PreLoadingGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	public PreLoadingGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected int getExtraLayoutSpace(RecyclerView.State state) {
		if (extraLayoutSpace > 0) {
			return extraLayoutSpace;
		}
		return 600;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// An IndexOutOfBoundsException ends this layout pass silently and leaves the children as
		// far as the superclass got.
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			// inconsistent adapter state during layout is ignored
		}
	}
}
