package ca.solvaren.mobile.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Linear layout which draws its children from an adapter and redraws when the data changes
 */
public class ListLayout extends LinearLayout {

    private Adapter adapter;
    private DataSetObserver observer;

    public ListLayout(Context context) {
        this(context, null);
    }

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        redraw();
    }

    private void init() {
        adapter = null;

        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataSetChanged();
            }
        };
    }

    /**
     * Passing null stops listening to the old adapter and forgets it, but keeps the existing child
     * views.
     */
    public void setAdapter(Adapter adapter) {
        // stop listening to the previous adapter
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }

        this.adapter = adapter;
        if (adapter == null) {
            return;
        }

        adapter.registerDataSetObserver(observer);

        redraw();
    }

    private void onDataSetChanged() {
        redraw();
    }

    /**
     * Every call rebuilds all rows. Old children are handed back to getView by position as
     * convertView.
     */
    private void redraw() {

        // rip out all the old views for reuse in a collection (like a recycler)
        int count = getChildCount();
        // The children are captured before removeAllViews, because they can no longer be read
        // after removal.
        List<View> oldViews = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            oldViews.add(getChildAt(i));
        }

        // remove views from parent to rebuild anew
        removeAllViews();

        // if there is an adapter, redraw the views
        if (adapter == null) {
            return;
        }

        // draw views
        count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View oldView = i < oldViews.size() ? oldViews.get(i) : null;

            // add views from the adapter; try to reuse old views
            addView(adapter.getView(i, oldView, this));
        }
    }


}
