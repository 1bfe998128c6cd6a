/*
 * Supplies the rows of a single-choice list of bookmark sources, each with a name, an icon and a
 * radio button. The item value for a row comes from a parallel resource array. Rows are recycled
 * through a tagged ViewHolder. The radio is checked only on the row whose position equals
 * selectedIndex.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.vellevio.thumbnailbookmark.R;

public final class BookmarkSourceAdapter extends BaseAdapter {
	/**
	 * Not changed inside this adapter; whoever sets it decides which row is checked the next time
	 * getView runs.
	 */
	public int selectedIndex;
	private String[] sourceNames;
	private String[] sourceValues;
	private int[] icons;
	private Context context;
	private LayoutInflater inflater;

	public BookmarkSourceAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		sourceNames = context.getResources().getStringArray(R.array.bookmark_source_names);
		sourceValues = context.getResources().getStringArray(R.array.bookmark_source_values);
		// Indexed by position in step with sourceNames, whose length sets getCount. A source array
		// with more than three names would throw ArrayIndexOutOfBoundsException in getView.
		icons = new int[]{
				R.drawable.browser_aosp,
				R.drawable.browser_chrome,
				R.drawable.browser_internal,
		};
	}

	@Override
	public final int getCount() {
		return sourceNames.length;
	}

	@Override
	public final Object getItem(int position) {
		// Returns the value string rather than the displayed name.
		return sourceValues[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its holder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookmark_data_source_item, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.radio = (RadioButton) convertView.findViewById(R.id.radioButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.label.setText(sourceNames[position]);
		holder.icon.setImageResource(icons[position]);
		holder.radio.setChecked(selectedIndex == position);

		return convertView;
	}

	private static final class ViewHolder {
		TextView label;
		RadioButton radio;
		ImageView icon;
	}
}
