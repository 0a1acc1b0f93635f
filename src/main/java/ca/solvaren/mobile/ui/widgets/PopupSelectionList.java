/*
 * Shows a full-screen popup listing an adapter's items and reports picks to an item click
 * listener. The PopupWindow and its list are built lazily on the first open call and reused
 * afterwards, so the adapter and listener must be set before that first open. isOpened tracks
 * visibility: open sets it, and the dismiss callback clears it however the window closes.
 */
package ca.solvaren.mobile.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import ca.solvaren.mobile.R;

/**
 * Popup window which contains a list of selections
 */
class PopupSelectionList implements PopupWindow.OnDismissListener, View.OnClickListener {

    private Context context;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onSelect;

    private PopupWindow popupWindow;

    /**
     * Cleared only in onDismiss, so it stays true until the window has actually been dismissed.
     */
    private boolean isOpened;

    PopupSelectionList(Context context) {
        this.context = context;
        adapter = null;
        onSelect = null;
        popupWindow = null;
        isOpened = false;
    }

    private Context getContext() {
        return context;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onSelect = listener;
    }

    public void removeOnItemClickListener() {
        onSelect = null;
    }

    public void open(View parent) {
        // A second open while the popup is showing does nothing, which avoids showing the same
        // window twice.
        if (isOpened) {
            return;
        }

        isOpened = true;

        if (popupWindow == null) { // initialize popup window the first time only
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // get views from base layout
            View content = inflater.inflate(R.layout.popup_selection_list, null);
            View background = content.findViewById(R.id.background);
            ListView selectorList = (ListView) content.findViewById(R.id.selector_list);

            // initialize list of selections
            selectorList.setAdapter(adapter);
            // The adapter and listener are read only here, so later setAdapter or
            // setOnItemClickListener calls do not reach a list that is already built.
            selectorList.setOnItemClickListener(onSelect);

            // initialize background to close the popup when clicked
            background.setOnClickListener(this);

            // initialize popup window
            popupWindow = new PopupWindow(getContext());
            popupWindow.setContentView(content);
            // Matching the parent in both directions lets the background view fill the window, so
            // a tap anywhere off the list lands on it and closes the popup.
            popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.drawable.blank));
            popupWindow.setAnimationStyle(android.R.style.Animation);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(this);
        }

        // show in middle of the parent
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void close() {
        // Before the first open, popupWindow is null, so this check also keeps dismiss from being
        // called on null.
        if (!isOpened) {
            return;
        }

        popupWindow.dismiss();
    }

    @Override
    public void onDismiss() {
        isOpened = false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.background) { // clicked on the background
            close();
        }
    }
}
