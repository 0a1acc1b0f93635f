package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.widget.SpinnerAdapter;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Listable;

import java.util.List;

/**
 * BaseAdapter already supplies getDropDownView by delegating to getView, so dropdown rows use the
 * same layout as the selected item. The default layout is simple_list_item_small.
 */
public class ListableSelectAdapter extends ListableAdapter implements SpinnerAdapter {
	
	/**
	 * Construct a new adapter using the simple_list_item_small.xml layout file
	 * @param c
	 * @param objs list of Listable objects to display on screen
	 */
	public ListableSelectAdapter(Context c, List<? super Listable> objs){
		this(c, objs, R.layout.simple_list_item_small);
	}
	
	/**
	 * Construct a new adapter with a custom layout file
	 * @param c
	 * @param objs list of Listable objects to display on screen
	 * @param layout item layout to be used. Must contain a TextView with id "text"
	 */
	public ListableSelectAdapter(Context c, List<? super Listable> objs, int layout){
		super(c,objs,layout);
	}

}
