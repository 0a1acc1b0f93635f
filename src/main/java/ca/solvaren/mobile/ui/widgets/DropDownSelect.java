package ca.solvaren.mobile.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Listable;
import ca.solvaren.mobile.ui.adapters.ListableAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A dropdown for selecting elements to be sent to the server. Supports a default hint (probably
 * "Select Equipment..", "Select Locations..", etc). Also, has a disabled state to gray out the view.
 */
public class DropDownSelect extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener, DropDownSelectedAdapter.OnDeleteClickListener {

    // multi select - whether we should allow multiple items to be selected
    private boolean multiSelect;

    // hint - the string to display when nothing has been selected
    private String hint;
    private int textColor; // color of text when selections are made
    private int hintColor; // color of text when nothing is selected

    // dropdown - main inline view (contains button for showing popup)
    private View dropdown;
    private TextView dropdownText; // hint goes here
    private ImageView dropdownIcon;

    // maximum number of lines to display in inline view
    private int maxLines;

    // popup - list of available options
    private PopupSelectionList popup;

    // the entire list of all possible items
    private List<Listable> masterList;

    // available - all available options
    private List<Listable> availableItems;
    private ListableAdapter availableItemsAdapter;

    // selected - items which have been selected (only shown as a list when multiSelect = true)
    private ListLayout selectedContainer;
    private List<Listable> selectedItems;
    private DropDownSelectedAdapter selectedItemsAdapter; // adapter for organizing selected items

    // listener to handle item selected events
    private OnItemSelectedListener itemSelectedListener;

    // if this value is set, it'll center the popup on the given view. Otherwise, it centers on
    // the control
    private View parentActivityView;

    /**
     * Interface which the listener for this drop down should implement
     */
    public interface OnItemSelectedListener {
        void onItemSelected(View parent, int position, int id);
    }

    public DropDownSelect(Context context) {
        this(context, null);
    }

    /**
     * The order matters: attributes must be read before initControl inflates the views, and
     * update() needs those views.
     */
    public DropDownSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
        initControl();
        update();
    }

    /**
     * maxLines stays 0, meaning unlimited, when there are no XML attributes.
     */
    private void init(AttributeSet attrs) {
        // initialize dropdown items data
        masterList = new LinkedList<>();
        availableItems = new LinkedList<>();
        selectedItems = new LinkedList<>();
        availableItemsAdapter = new ListableAdapter(getContext(), availableItems,
                R.layout.simple_select_item);
        selectedItemsAdapter = new DropDownSelectedAdapter(selectedItems);
        selectedItemsAdapter.setOnDeleteClickListener(this);

        // initialize general properties to a default
        multiSelect = false;
        hint = getResources().getString(R.string.dropdown_default_hint);
        textColor = getResources().getColor(R.color.black);
        hintColor = getResources().getColor(R.color.dark_grey);

        // override default properties with attributes from XML
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DropDownSelect);

            // multiSelect
            multiSelect = ta.getBoolean(R.styleable.DropDownSelect_multiSelect, multiSelect);

            // hint
            String hintText = ta.getString(R.styleable.DropDownSelect_android_hint);
            if (hintText != null) { // check for text
                hint = hintText;
            } else { // check for resource (only if no text was set)
                // Reaches here only when the hint attribute is not literal text, so a reference is
                // tried and the default hint is the fallback.
                int hintResId = ta.getResourceId(R.styleable.DropDownSelect_android_hint, R.string.dropdown_default_hint);
                hint = getResources().getString(hintResId);
            }

            // max lines
            maxLines = Math.max(ta.getInt(R.styleable.DropDownSelect_android_maxLines, 0), 0);

            // enabled
            setEnabled(ta.getBoolean(R.styleable.DropDownSelect_android_enabled, true));

            // clean up
            ta.recycle();
        }
    }

    private void initControl() {
        // get layout container
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_drop_down_select, this);

        // inline view - hint, etc.
        dropdown = findViewById(R.id.dropdown_selector);
        dropdownText = (TextView) findViewById(R.id.selection);
        dropdownIcon = (ImageView) findViewById(R.id.icon);
        selectedContainer = (ListLayout) findViewById(R.id.selected_items);

        // register event listeners
        dropdown.setOnClickListener(this);

        // adapter tells the container how to draw the list
        selectedContainer.setAdapter(selectedItemsAdapter);
    }

    /**
     * In single select, the chosen item's name replaces the hint in the inline text. In multi
     * select, the inline view always shows the hint and the selections are listed below it.
     */
    private void update() {
        // inline display
        boolean setForSingle = !multiSelect && selectedItems.size() > 0;

        // display vs. hide selected container
        if (multiSelect && selectedItems.size() > 0) {
            selectedContainer.setVisibility(View.VISIBLE);
        } else { // hide if not multiselect OR no elements
            selectedContainer.setVisibility(View.GONE);
        }

        dropdownText.setText(setForSingle ? selectedItems.get(0).getName() : hint);
        dropdownText.setTextColor(setForSingle ? textColor : hintColor);

        if (isEnabled()) {
            dropdown.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_background));
        } else {
            dropdown.setBackgroundDrawable(getResources().
                    getDrawable(R.drawable.select_background_disabled));
        }

        // infinite lines if maxLines = 0; otherwise, set number of lines to maxLines
        dropdownText.setMaxLines(maxLines <= 0 ? Integer.MAX_VALUE : maxLines);
    }

    /**
     * In single select, any previous selection goes back into availableItems before the new one is
     * added, so at most one item is ever selected.
     */
    private void addSelection(Listable item) {
        // remove current selection if not multiselect
        if (!multiSelect) {
            removeSelection(0);
        }

        // add new selection
        selectedItems.add(item);

        // notify data set has changed
        if (multiSelect) {
            selectedItemsAdapter.notifyDataSetChanged();
        }
    }

    private void removeSelection(int position) {
        // number of items in the list
        int length = selectedItems.size();
        // Positions out of range are ignored, which also covers removeSelection(0) when nothing is
        // selected.
        if (!(position < 0 || position >= length)) { // check for valid position
            // remove from selected items
            Listable selectedItem = selectedItems.remove(position);
            if (multiSelect) {
                selectedItemsAdapter.notifyDataSetChanged();
            }

            // insert back into available items list
            insertInOriginalOrder(selectedItem, availableItems, masterList);

            // update available items
            availableItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restores every master item to available in master order, since availableItems is rebuilt
     * from masterList.
     */
    public void clearSelection() {
        // clear selections
        selectedItems.clear();
        availableItems.clear();
        availableItems.addAll(masterList); // reinitialize to the master list

        // update UI
        availableItemsAdapter.notifyDataSetChanged();
        if (multiSelect) {
            selectedItemsAdapter.notifyDataSetChanged();
        }

        update();
    }

    /**
     * Inserts the selected item back into the list of available items in its original order. Since
     * the item was originally taken from the master list, this method walks down the master list
     * and inserts it back into its original index (index of another item that was previously
     * following it)
     *
     * @param selectedItem - the selected item which is being put back into the available list
     * @param availableList - the list of available items, where selectedItem will be inserted back
     *                      into
     * @param masterList - master list of ALL items; the original order of the items is determined
     *                   from this list
     */
    private void insertInOriginalOrder(Listable selectedItem, List<Listable> availableList,
                                       List<Listable> masterList) {

        // whether we've already found the original item in the master list
        boolean foundOriginal = false;
        boolean inserted = false;

        // loop over all items in the master list
        for (Listable masterItem : masterList) {
            if (!foundOriginal) { // haven't found original item; this check must come first
                if (masterItem == selectedItem) {
                    foundOriginal = true;
                }
            } else { // already found it; loop over every element of new list until we find the
                // original position to insert the item

                // index of the masterItem in the available item list
                int i = 0;

                // loop to insert it into its original position
                for (Listable availableItem : availableList) {
                    if (availableItem == masterItem) { // found it; insert before this item
                        availableList.add(i, selectedItem); // insert before this position

                        // set flag
                        inserted = true;

                        break; // no longer have to update
                    }

                    // increment index of available list
                    i++;
                }

                // set outer flag and break from the loop
                if (inserted) {
                    break;
                }
            }
        }

        // might not be found if the item has the greatest index in the master list; as such, we
        // need to add it to the end
        if (!inserted) {
            // Also covers an item that is not in masterList at all, which is appended at the end.
            availableList.add(selectedItem);
        }
    }

    //////////////////////////////////////////////////
    /// GETTERS / SETTERS                          ///
    //////////////////////////////////////////////////

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
        update();
    }

    public void setTextColor(int color) {
        textColor = color;
        update();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // setEnabled can be called by super or by init() before initControl has run; update()
        // would fail while the views are null.
        if (dropdown != null) {
            update();
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = Math.max(maxLines, 0);
        update();
    }

    //////////////////////////////////////////////////
    /// DROP DOWN FUNCTIONALITY                    ///
    //////////////////////////////////////////////////

    public void addItems(List<? extends Listable> items) {
        // Duplicate items are not filtered out; both lists keep every copy.
        masterList.addAll(items); // keep the original
        availableItems.addAll(items); // only remove from available, not master
        availableItemsAdapter.notifyDataSetChanged();
    }

    public void removeAllItems() {
        // remove from all the lists
        masterList.clear();
        availableItems.clear();
        selectedItems.clear();

        // update adapters
        availableItemsAdapter.notifyDataSetChanged();
        selectedItemsAdapter.notifyDataSetChanged();

        update();
    }

    public void setParentActivityView(View parent) {
        this.parentActivityView = parent;
    }

    @Override
    public void onClick(View view) {
        // Popup creation is lazy. Its adapter is the live availableItems adapter, so later changes
        // to the list show up in the popup.
        if (view == dropdown && isEnabled()) {
            if (popup == null) { // initialize popup when first needed
                popup = new PopupSelectionList(getContext());
                popup.setAdapter(availableItemsAdapter);
                popup.setOnItemClickListener(this);
            }

            // open popup
            if (availableItems.size() > 0) {
                // which view to attach the dropdown to
                View anchoredView = parentActivityView == null ? this : parentActivityView;

                // open the popup on the given view
                popup.open(anchoredView);
            } else {
                Toast.makeText(getContext(), R.string.dropdown_no_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses equals(), unlike insertInOriginalOrder, which uses identity. Only the first match is
     * selected, and nothing happens if there is no match.
     */
    public void selectItem(Listable item) {
        // loop over ALL available items, searching for one equal to the given item
        int position = 0;
        for (Listable availableItem : availableItems) {
            if (item.equals(availableItem)) {
                selectItemAt(position);
                return;
            }
            position++;
        }
    }

    /**
     * Selects an item by the given ID.
     *
     * @param id - the id
     */
    public void selectItemById(int id) {
        // loop over ALL available items, searching for the one with that ID
        int position = 0;
        for (Listable item : availableItems) {
            if (item.getId() == id) {
                selectItemAt(position);
                return;
            }
            position++;
        }
    }

    /**
     * The position is an index into availableItems; an out-of-range value throws. The listener
     * receives that index and the item's id before the item is moved into the selection.
     */
    public void selectItemAt(int position) {
        // update available items
        Listable availableItem = availableItems.remove(position);
        availableItemsAdapter.notifyDataSetChanged();

        if (itemSelectedListener != null) { // notify listener
            itemSelectedListener.onItemSelected(this, position, availableItem.getId());
        }

        // add selection
        addSelection(availableItem);

        // update selected items
        update();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the available list select an item.
        if (parent.getAdapter() == availableItemsAdapter) { // select was made

            selectItemAt(position);

            // close popup
            popup.close();
        }
    }

    /**
     * Sets the listener for this control. The method onItemSelected is called when the adapter
     * makes a selection
     *
     * @param listener - the listener for item selection events
     */
    public void setOnItemSelectedListener(DropDownSelect.OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void removeOnItemSelectedListener() {
        itemSelectedListener = null;
    }

    @Override
    public void onDeleteClick(int position) {
        /**
         * only remove if enabled. If no longer enabled, the deletion button has been removed from
         * the screen so this code should not execute
         */
        if (isEnabled()) {
            // The position comes from the delete button's tag, which is the index into
            // selectedItems.
            removeSelection(position);
            update();
        }
    }

    public List<Integer> getSelectedIds() {
        List<Integer> ids = new LinkedList<>();
        for (Listable item : selectedItems) {
            ids.add(item.getId());
        }
        return ids;
    }

}
