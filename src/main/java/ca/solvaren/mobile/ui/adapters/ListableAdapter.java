package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Listable;

import java.util.List;

/**
 * A generic adapter for Listable objects; each item shows the object's name
 */
public class ListableAdapter extends BaseAdapter {
	private Context c;
	/**
	 * Declared as a list of Listable supertypes, so elements come back as Object. Every element
	 * must still be a Listable, or getItemId and getView throw ClassCastException.
	 */
	private List<? super Listable> objs;
	private int layout;
	
	/**
	 * Construct a new adapter using the simple_list_item.xml layout file
	 * @param c
	 * @param objs list of Listable objects to display on screen
	 */
	public ListableAdapter(Context c, List<? super Listable> objs){
		this(c, objs, R.layout.simple_list_item);
	}
	
	/**
	 * Construct a new adapter with a custom layout file
	 * @param c
	 * @param objs list of Listable objects to display on screen
	 * @param layout list item layout to be used. Must contain a TextView with id "text"
	 */
	public ListableAdapter(Context c, List<? super Listable> objs, int layout){
		this.c = c;
		this.objs = objs;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return objs.size();
	}

	@Override
	public Object getItem(int position) {
		return objs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ((Listable)this.getItem(position)).getId();
	}

	/**
	 * Ids come from Listable.getId(), so they follow the object rather than its position.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(layout, parent,false);
		
		TextView header = (TextView) v.findViewById(R.id.text);
		
		header.setText(((Listable)this.getItem(position)).getName());
		
		return v;
	}
	
	/**
	 * Lets subclasses reach the context the adapter was built with.
	 */
	protected Context getContext() {
		return c;
	}

}
