/*
 * Backs a dialog list from three parallel arrays: row i shows names[i] with icons[i], and
 * getItem(i) returns values[i], so a click handler gets the value, not the name shown. Row views
 * are recycled through convertView.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.vellevio.thumbnailbookmark.R;

/**
 * The rows of the single-choice add dialogs: each name with its icon. Names, values and icons go
 * by index.
 */
public final class IconArrayAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final String[] names;
	private final String[] values;
	private final int[] icons;

	public IconArrayAdapter(Context context, String[] names, String[] values, int[] icons) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.values = values;
		this.icons = icons;
	}

	@Override
	public final int getCount() {
		// The count comes from names alone, so values and icons must be at least as long, or
		// getItem and getView throw ArrayIndexOutOfBoundsException for the extra rows.
		return names.length;
	}

	@Override
	public final Object getItem(int position) {
		return values[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when there is no recycled row; a reused row gets both its text and its
		// icon set again below, so no old content remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.icon_array_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(names[position]);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(icons[position]);
		return convertView;
	}
}
