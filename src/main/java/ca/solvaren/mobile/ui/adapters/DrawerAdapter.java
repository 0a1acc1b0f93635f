/*
 * Supplies navigation drawer rows, each pairing a heading string with the icon resource at the
 * same index, plus an optional badge count stored per icon ID. Callers push counts through
 * setCount, which triggers a redraw; getView then looks up the count by the row's icon ID and
 * shows or hides the badge.
 */
package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.solvaren.mobile.R;

public class DrawerAdapter extends BaseAdapter {
	private Context c;
	private String[] headings;
	private int[] icon_ids;
	private int drawer_layout_id;
	private SparseIntArray counts;
	
	public DrawerAdapter(Context c, int[] icon_ids, String[] headings, int drawer_layout_id){
		this.c = c;
		// Headings and icons are matched by index, so unequal lengths are rejected up front.
		if (icon_ids.length != headings.length) {
			throw new IllegalArgumentException("There must be an icon for each heading!");
		}
		this.icon_ids = icon_ids;
		this.headings = headings;
		this.drawer_layout_id = drawer_layout_id;
		this.counts = new SparseIntArray();
	}

	@Override
	public int getCount() {
		return headings.length;
	}

	@Override
	public Object getItem(int position) {
		return headings[position];
	}

	@Override
	public long getItemId(int position) {
		// The icon resource ID doubles as the item ID, which is also the key setCount uses.
		return icon_ids[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(drawer_layout_id, parent,false);
		
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView text = (TextView) v.findViewById(R.id.text);
		
		// Rows with no count set default to 0, which hides the badge.
		int count = counts.get(icon_ids[position], 0);
		TextView tv_count = (TextView) v.findViewById(R.id.count);
		if(tv_count != null) { // layout may not have the count text view
			if(count == 0) {
				tv_count.setVisibility(View.GONE);
			} else {
				// Counts above 10 collapse to the text "10+"; for example 11 shows "10+", while 10
				// shows "10".
				tv_count.setText(""+(count > 10 ? "10+" : count));
				tv_count.setVisibility(View.VISIBLE);
			}
		}
		
		icon.setImageResource(icon_ids[position]);
		text.setText(this.getItem(position).toString());
		
		return v;
	}
	
	/**
	 * Counts are keyed by icon resource, so rows sharing an icon ID share one count;
	 * notifyDataSetChanged makes the list call getView again to show it.
	 */
	public void setCount(int icon_id, int count) {
		counts.put(icon_id, count);
		
		this.notifyDataSetChanged();
	}

}
