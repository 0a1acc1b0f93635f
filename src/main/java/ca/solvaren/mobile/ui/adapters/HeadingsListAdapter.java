/*
 * Builds a list of non-clickable heading rows and clickable normal rows, each carrying a
 * caller-chosen ID and label text. Items are appended with addItem or addHeading, which notify
 * registered observers at once. ListView asks getItemViewType and getViewTypeCount so that it only
 * hands back a recycled view of the same kind, and getHeadingView or getNormalView reuse that view
 * when the expected child views are present, inflating a fresh one otherwise.
 */
package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ca.solvaren.mobile.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple list adapter that does not reuse item views efficiently.
 * 
 * Add heading items and normal items.
 * Headings not selectable; normal items return their assigned ID
 */
@SuppressWarnings("deprecation")
public class HeadingsListAdapter implements ListAdapter {
	/**
	 * Base row record; the type field, not the Java class, decides how getView renders it.
	 */
	private class ListItem {
		TYPE type;
		int id;
		String text;
		
		ListItem(int id, String text) {
			this(TYPE.NORMAL, id, text);
		}
		
		ListItem(TYPE type, int id, String text) {
			this.type = type;
			this.id = id;
			this.text = text;
		}
	}
	
	private class HeadingItem extends ListItem {
		int iconRes;
		
		HeadingItem(int id, String text, int iconRes) {
			super(TYPE.HEADING, id, text);
			this.iconRes = iconRes;
		}
	}
	
	/**
	 * The numbers are the view type codes given to ListView, so they must stay between 0 and the
	 * number of constants minus 1.
	 */
	private enum TYPE {
		HEADING(0),
		NORMAL(1);
		
		private final int id;
		
		private TYPE(int id) {
			this.id = id;
		}
	}
	
	private List<ListItem> items;
	private List<DataSetObserver> observers;
	
	//Layout IDs
	private int headingLayout;
	/**
	 * Either layout may be replaced later; heading layouts must contain R.id.icon and
	 * R.id.item_text, and normal layouts R.id.item_text.
	 */
	private int normalLayout;
	
	public HeadingsListAdapter() {
		items = new LinkedList<ListItem>();
		observers = new LinkedList<DataSetObserver>();
		
		headingLayout = R.layout.list_item_heading;
		normalLayout = R.layout.list_item_standard;
	}
	
	/**
	 * The string resource ID is used both as the label source and as the item ID.
	 */
	public void addItem(Context c, int id) {
		this.addItem(id,c.getString(id));
	}
	
	public void addItem(int id, String text) {
		items.add(new ListItem(id,text));

		for(DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}
	
	/**
	 * As with the Context overload of addItem, the string resource ID also becomes the item ID.
	 */
	public void addHeading(Context c, int id, int icon_res_id) {
		this.addHeading(id, c.getString(id), icon_res_id);
	}
	
	public void addHeading(int id, String text, int icon_res) {
		items.add(new HeadingItem(id,text,icon_res));
		
		for(DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}
	
	/**
	 * Only views inflated after this call use the new layout; recycled views already built keep
	 * theirs.
	 */
	public void setStandardLayout(int layout_id) {
		this.normalLayout = layout_id;
	}
	
	public void setHeadingLayout(int layout_id) {
		this.headingLayout = layout_id;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		//we have headings, not all items will be enabled
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		ListItem item = (ListItem)this.getItem(position);
		// Headings report disabled, so the list does not treat them as clickable.
		return item.type == TYPE.NORMAL;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if(!observers.contains(observer))
			observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		ListItem item = (ListItem)this.getItem(index);
		// IDs are whatever the caller supplied, which hasStableIds promises do not change for an
		// item.
		return item.id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ListItem item = (ListItem)this.getItem(index);
		
		switch(item.type) {
		case HEADING:
			return getHeadingView((HeadingItem) item, convertView, parent);
		case NORMAL:
			return getNormalView(item, convertView, parent);
		}
		
		return null;
	}
	
	private View getHeadingView(HeadingItem item,View convertView, ViewGroup parent) {
		ImageView iv_icon = null;
		TextView tv_label = null;
		View view = convertView;
		
		// A recycled view is kept only if both child views are found in it; otherwise a new row is
		// inflated from headingLayout.
		if(view != null) { // Not null, may be our view
			iv_icon = (ImageView) view.findViewById(R.id.icon);
			tv_label = (TextView) view.findViewById(R.id.item_text);
		}
		
		if(iv_icon != null && tv_label != null) {
			//view is only good if all components are found
		} else {
			// inflate the view
			Context c = parent.getContext();
			
			view = LayoutInflater.from(c).inflate(headingLayout, parent,false);
			iv_icon = (ImageView) view.findViewById(R.id.icon);
			tv_label = (TextView) view.findViewById(R.id.item_text);
		}
		
		iv_icon.setImageResource(item.iconRes);
		tv_label.setText(item.text);
		
		return view;
	}
	
	private View getNormalView(ListItem item, View convertView, ViewGroup parent) {
		TextView tv_label = null;
		View view = convertView;
		
		if(view != null) { // Not null, may be our view
			tv_label = (TextView) view.findViewById(R.id.item_text);
		}
		
		if(tv_label != null) {
			//view is only good if all components are found
		} else {
			// inflate the view
			Context c = parent.getContext();
			
			view = LayoutInflater.from(c).inflate(normalLayout, parent,false);
			tv_label = (TextView) view.findViewById(R.id.item_text);
		}
		
		tv_label.setText(item.text);
		
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		ListItem item = (ListItem)this.getItem(position);
		return item.type.id;
	}

	@Override
	public int getViewTypeCount() {
		//2 item types
		return TYPE.values().length;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

}
