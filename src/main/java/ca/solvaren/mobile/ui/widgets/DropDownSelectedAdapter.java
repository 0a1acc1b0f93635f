package ca.solvaren.mobile.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Listable;

import java.util.LinkedList;
import java.util.List;

/**
 * Adapter which holds the currently selected items for a drop down select control. Serves items
 * with a delete button so the user can remove them if necessary.
 */
class DropDownSelectedAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * In DropDownSelect this is the same list object as selectedItems, so changes to it show here
     * after notifyDataSetChanged.
     */
    private List<Listable> items;
    private OnDeleteClickListener onDelete;

    interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    DropDownSelectedAdapter(List<Listable> items) {
        this.items = items == null ? new LinkedList<Listable>() : items;
    }

    void setOnDeleteClickListener(OnDeleteClickListener listener) {
        onDelete = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((Listable) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get views from convertView, if possible
        TextView text = null;
        ImageView deleteIcon = null;
        // A recycled view may come from another layout; it is reused only if it has both child
        // views.
        if (convertView != null) {
            text = (TextView) convertView.findViewById(R.id.text);
            deleteIcon = (ImageView) convertView.findViewById(R.id.icon);
        }

        // need to create new view if convertView is invalid
        if (text == null || deleteIcon == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_dropdown_delete, parent, false);

            // set views
            text = (TextView) convertView.findViewById(R.id.text);
            deleteIcon = (ImageView) convertView.findViewById(R.id.icon);
        }

        // set data
        Listable item = (Listable) getItem(position);
        text.setText(item.getName());
        // The tag holds the index at render time, so a stale index is possible if the list changes
        // before the view is redrawn.
        deleteIcon.setTag(Integer.valueOf(position)); // position is the tag

        // register event listener
        deleteIcon.setOnClickListener(this);

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows are disabled so only the delete icon responds to taps.
     */
    @Override
    public boolean isEnabled(int position) {
        // make sure that the views cannot send click events to the list, only the button
        return false;
    }

    @Override
    public void onClick(View view) {

        // check that the correct view was clicked
        if (view.getId() == R.id.icon && onDelete != null) {
            // The tag is always an Integer, set in getView.
            int arrIndex = (Integer) view.getTag();
            onDelete.onDeleteClick(arrIndex);
        }
    }



}
