/*
 * Loads the cached users, equipment and equipment types, keeps only what matches one base
 * equipment type, and shows it in a list with two tabs: the device user's own items and all items.
 * refresh() clears any pending checkout and calls reloadData(). When the cache answers,
 * reloadData() fills the lists and calls updateUI(), which inflates the layout and then wires the
 * header and the list. Item actions from the adapter lead either to a checkout popup, where the
 * user picks a job or assigns the item to themself, or straight to a return. Both paths write to
 * Cache, queue a sync and refresh. selectedTab decides what updateList() shows, and the checkout
 * fields carry the popup's state from job selection to submit.
 */
package ca.solvaren.mobile.fragments.equipment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.fragments.ScanFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.lib.StringUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.EquipmentType;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Listable;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.adapters.EquipmentAdapter;
import ca.solvaren.mobile.ui.adapters.ListableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show a list of equipment that the user can interact with.
 */
public class EquipmentListFragment extends BaseFragment implements View.OnClickListener, EquipmentAdapter.EquipmentListActionListener {

    // State
    private int baseEquipType;
    /**
     * 0 is the user's own equipment tab and 1 is the all-equipment tab. It is reset only in
     * onCreate, so a reload keeps the tab the user was on.
     */
    private int selectedTab;
    /**
     * The cached user whose id matches Client's stored id. initList, checkout and return all
     * dereference it, so reloadData fails the load rather than continue without it.
     */
    private User deviceUser;
    private List<Equipment> userEquip;
    private List<Equipment> allEquip;
    /**
     * Holds only types that have at least one item after counting. Its size decides whether the
     * all tab shows types or a flat list.
     */
    private List<EquipmentType> equipmentTypes;

    // View
    private TextView selectYour;
    /**
     * These view references stay null until updateHeader and initList look them up in the freshly
     * inflated layout.
     */
    private TextView selectAll;
    private TextView actionBarFull;
    private View scanButton;
    private TextView noLabel;
    private ListView equipmentList;
    private View shadow;

    // Modal
    private Equipment checkoutEquip;
    /**
     * Checkout popup state. checkoutEquip is set while the popup is open and cleared on dismiss or
     * refresh. A null checkoutJob means the item is assigned without a job.
     */
    private TextView checkoutJobSubmit;
    private List<Job> jobs;
    private Job checkoutJob;
    private View checkoutJobSelect;
    private ListableAdapter checkoutJobsAdapter;

    /**
     * Set the main type of equipment that will be displayed
     * @param equipType The base equipment type.
     */
    public void setEquipmentBaseType(int equipType) {
        // This only takes effect if called before onActivityCreated. Leaving the type at 0 makes
        // it fall back to the saved preference.
        this.baseEquipType = equipType;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        selectedTab = 0;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        // If no equipment type was set, load the last used one
        if (baseEquipType == 0) {
            // If nothing was ever saved and this still yields 0, refresh() fails with the
            // missing-type error.
            baseEquipType = PreferenceUtils.get_last_equip_type(getActivity());
        }
        // Otherwise save preference
        else {
            PreferenceUtils.set_last_equip_type(getActivity(), baseEquipType);
        }
        super.onActivityCreated(state);
        // These are empty placeholders until the cache load replaces them. The view fields are
        // cleared because each load inflates a new layout and looks its views up again.
        userEquip = new ArrayList<>();
        allEquip = new ArrayList<>();
        selectYour = null;
        selectAll = null;
        actionBarFull = null;
        scanButton = null;
        equipmentList = null;
    }

    @Override
    protected void refresh() {
        // 0 means no base type could be determined, so nothing can be filtered.
        if (baseEquipType == 0) {
            onFail(R.string.error_missing_equip_type);
            return;
        }
        // Drops any checkout left from before, so a stale item cannot be submitted after the list
        // changes.
        checkoutEquip = null;
        reloadData();
    }

    private void reloadData() {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject results) {
                if (results == null || results.length() == 0) {
                    // Failures are posted to the fragment's view so onFail runs on the UI thread.
                    getView().post(new Runnable() {
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });
                    return;
                }
                try {
                    int userId = Client.get_user_id(getActivity());
                    JSONArray usersArray = results.getJSONArray("users");
                    // Linear search that stops at the first user whose id matches.
                    for (int i = 0; i < usersArray.length(); i++) {
                        User curr = User.parse(usersArray.getJSONObject(i));
                        if (curr != null && curr.getId() == userId) {
                            deviceUser = curr;
                            break;
                        }
                    }
                    JSONArray result = results.getJSONArray("equipment");
                    allEquip = Equipment.parse_equipment_array(result, baseEquipType);
                    // deviceUser is the entry whose id matches the id stored by Client. If no
                    // entry matches, it stays at its earlier value; with none yet, the load fails
                    // as bad data does.
                    if (deviceUser == null)
                        throw new JSONException("User doesn't exist");
                    // userEquip is derived from allEquip, so the own tab only ever holds items of
                    // the base type.
                    userEquip = Equipment.get_users_equipment(allEquip, deviceUser.getId());
                    result = results.getJSONArray("equip_types");
                    equipmentTypes = EquipmentType.parse_list(result, baseEquipType);
                    // Counts the items per type, then removes the empty types. For example, types
                    // with totals 3, 0 and 2 leave two types. Removal goes through the Iterator
                    // because removing from the list inside the loop would throw
                    // ConcurrentModificationException.
                    EquipmentType.update_counts(equipmentTypes, allEquip);
                    for (Iterator<EquipmentType> i = equipmentTypes.iterator(); i.hasNext(); ) {
                        EquipmentType item = i.next();
                        if (item.getTotalCount() == 0) {
                            i.remove();
                        }
                    }
                    Collections.sort(userEquip, Equipment.DEFAULT);
                    Collections.sort(allEquip, Equipment.DEFAULT);
                    Collections.sort(equipmentTypes, EquipmentType.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getView().post(new Runnable() {
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });
                    return;
                }
                dismissProgressBar();
                updateUI();
            }
        }, "equip_types", "equipment", "users");
    }

    private void updateUI() {
        // If the fragment has no view after the layout is set, nothing is wired and the list stays
        // unbuilt.
        setContentView(R.layout.activity_equipment_list);
        View root = getView();
        if (root == null) {
            return;
        }

        updateHeader(root);
        initList(root);
    }

    public void updateHeader(View root) {
        TextView title = (TextView) root.findViewById(R.id.title);
        selectYour = (TextView) root.findViewById(R.id.equip_your);
        selectAll = (TextView) root.findViewById(R.id.equip_all);
        actionBarFull = (TextView) root.findViewById(R.id.action_bar_full);
        scanButton = root.findViewById(R.id.button_scan);

        // Setup the titles depending on the equipment restriction
        title.setText(StringUtils.capitalize_string(getBaseEquipmentName(2)));
        selectYour.setText(getString(R.string.equip_list_your, getBaseEquipmentName(2)));
        selectYour.setOnClickListener(this);
        selectAll.setText(getString(R.string.equip_list_all, getBaseEquipmentName(2)));
        selectAll.setOnClickListener(this);
        scanButton.setOnClickListener(this);

        // Only a remembered all tab restyles the buttons here. With tab 0 the buttons keep the
        // styles the layout gives them.
        if (selectedTab == 1) {
            selectButton(selectAll);
            deselectButton(selectYour);
        }

        // Make sure the default action bar is shown
        actionBarFull.setVisibility(View.GONE);
    }

    private void initList(View root) {
        equipmentList = (ListView) root.findViewById(R.id.equip_list);
        noLabel = (TextView) root.findViewById(R.id.no_label);
        shadow = root.findViewById(R.id.shadow);
        noLabel.setText(getNoText());
        // The adapter gets the device user's id, which deviceUser is sure to have because
        // reloadData fails without it.
        EquipmentAdapter adapter = new EquipmentAdapter(deviceUser.getId(), this);
        equipmentList.setAdapter(adapter);
        equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                EquipmentAdapter adapter = (EquipmentAdapter) adapterView.getAdapter();
                Object selected = adapter.getItem(position);
                if (selected instanceof Equipment) {
                    Equipment equip = (Equipment) selected;
                    // extras is reused from the base fragment, so only the equipment id key is set
                    // here before the profile opens.
                    extras.putInt(EquipmentProfileFragment.EXTRA_EQUIP_ID, equip.getId());
                    launchFragment(new EquipmentProfileFragment(), extras);
                } else if (selected instanceof EquipmentType) {
                    EquipmentType category = (EquipmentType) selected;
                    adapter.clearItems();
                    for (Equipment equip : allEquip) {
                        if (equip.getTypeId() == category.getId()) {
                            adapter.addItem(equip);
                        }
                    }

                    String actionText = getString(R.string.equip_back_to_types,
                            getBaseEquipmentName(1));
                    changeActionBar(actionText, new View.OnClickListener() {
                        public void onClick(View v) {
                            // Going back restores the tab labels and rebuilds the list for the
                            // current tab, which on tab 1 shows the types again.
                            restoreActionBar();
                            updateList();
                        }
                    });
                } else {
                    throw new IllegalArgumentException("List returned invalid type of object clicked!");
                }
            }
        });
        updateList();
    }

    public void onClick(View view) {
        if (view.equals(selectYour) || view.equals(selectAll)) {
            TextView selected = (TextView) view;

            int newTab;
            if (selected.equals(selectYour)) {
                newTab = 0;
            } else if (selected.equals(selectAll)) {
                newTab = 1;
            } else {
                newTab = 0;
            }

            // Tapping the tab that is already active changes nothing and skips the rebuild.
            if (selectedTab == newTab)
                return;

            selectedTab = newTab;

            // Both tabs are cleared before the tapped one is highlighted, so exactly one tab looks
            // selected.
            deselectButton(selectYour);
            deselectButton(selectAll);
            selectButton(selected);
            updateList();
        } else if (view.equals(scanButton)) {
            onScanClick();
        }
    }

    /**
     * Swaps the two tab labels for a single full-width bar with its own click action.
     * restoreActionBar() undoes this.
     */
    private void changeActionBar(String text, View.OnClickListener listener) {
        actionBarFull.setText(text);
        actionBarFull.setOnClickListener(listener);
        actionBarFull.setVisibility(View.VISIBLE);
        selectYour.setVisibility(View.GONE);
        selectAll.setVisibility(View.GONE);
    }

    private void restoreActionBar() {
        selectYour.setVisibility(View.VISIBLE);
        selectAll.setVisibility(View.VISIBLE);
        actionBarFull.setVisibility(View.GONE);
    }

    private void onScanClick() {
        launchFragment(new ScanFragment());
    }

    private void selectButton(TextView button) {
        if (button != null) {
            // setBackground only exists from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black));
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.button_black));
            }
            button.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void deselectButton(TextView button) {
        if (button != null) {
            if (Build.VERSION.SDK_INT < 16) {
                button.setBackgroundDrawable(null);
            } else {
                button.setBackground(null);
            }
            button.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Base type 1 uses the tool plurals and every other type uses the vehicle plurals. The
     * quantity picks the plural form for the locale, so 1 gives the singular and 2 the plural in
     * English.
     */
    private String getBaseEquipmentName(int quantity) {
        int resId;
        if (baseEquipType == 1) {
            resId = R.plurals.equip_type_tool;
        } else {
            resId = R.plurals.equip_type_vehicle;
        }
        return getResources().getQuantityString(resId, quantity);
    }

    /**
     * The empty-list message depends on the active tab and names the equipment kind in plural.
     */
    private String getNoText() {
        int resId;
        if (selectedTab == 0) {
            resId = R.string.equip_none_you;
        } else {
            resId = R.string.equip_none_all;
        }
        return getString(resId, getBaseEquipmentName(2));
    }

    private void updateList() {
        EquipmentAdapter adapter = (EquipmentAdapter) equipmentList.getAdapter();
        // The mode is set before items are added so the adapter knows which tab it is filling.
        adapter.setMode(selectedTab == 0 ? EquipmentAdapter.Mode.PERSONAL : EquipmentAdapter.Mode.ALL);
        List<? extends Listable> displayItems;
        // Tab 0 shows the user's items. Tab 1 shows types when two or more remain, so the user can
        // drill into one. With zero or one type it shows the flat list instead. For example, if
        // only one type still has items after filtering, all equipment is listed directly.
        if (selectedTab == 0) {
            displayItems = userEquip;
        } else if (equipmentTypes.size() > 1) {
            displayItems = equipmentTypes;
        } else {
            displayItems = allEquip;
        }
        noLabel.setText(getNoText());
        // An empty source hides and disables the list and shows the tab's "none" text instead.
        if (displayItems.size() == 0) {
            noLabel.setVisibility(View.VISIBLE);
            equipmentList.setVisibility(View.GONE);
            equipmentList.setEnabled(false);
        } else {
            for (Listable equip : displayItems) {
                adapter.addItem(equip);
            }
            noLabel.setVisibility(View.GONE);
            equipmentList.setVisibility(View.VISIBLE);
            equipmentList.setEnabled(true);
        }
        // The shadow is computed after the list has laid out its new rows, so the last visible
        // position reflects the current items.
        equipmentList.post(new Runnable() {
            public void run() {
                updateShadow();
            }
        });
    }

    private void updateShadow() {
        boolean shouldShow;
        // The shadow shows while the last row is off screen. For example, with 10 items and last
        // visible position 6, 9 is not 6, so the shadow shows.
        if (equipmentList.getAdapter() != null && equipmentList.getAdapter().getCount() - 1 != equipmentList.getLastVisiblePosition()) {
            shouldShow = true;
        } else {
            shouldShow = false;
        }

        if (shouldShow)
            shadow.setVisibility(View.VISIBLE);
        else
            shadow.setVisibility(View.GONE);
    }

    /**
     * Opens a full-screen popup listing the jobs prepared by onCheckoutClick. It depends on
     * checkoutJobsAdapter, jobs and checkoutJobSelect already being set by that method.
     */
    private void onSelectJob() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_selector, null);
        final PopupWindow p = new PopupWindow(getActivity());
        p.setContentView(layout);
        p.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        p.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        p.setFocusable(true);
        p.setBackgroundDrawable(new BitmapDrawable());
        p.setAnimationStyle(android.R.style.Animation_Dialog);
        p.setOutsideTouchable(false);
        p.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        ListView selector = (ListView) layout.findViewById(R.id.selector_list);
        selector.setAdapter(checkoutJobsAdapter);
        selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps straight into jobs because the adapter was built from a copy
                // of the same sorted list.
                checkoutJob = jobs.get(position);
                TextView selected = (TextView) checkoutJobSelect.findViewById(R.id.job_text);
                selected.setText(checkoutJob.getName());
                p.dismiss();
                // Picking a job closes the selector and re-checks whether submit can now be
                // enabled.
                enableCheckoutButton();
            }
        });
    }

    private void enableCheckoutButton() {
        // Submit is usable only when both an item and a job are chosen. Otherwise it is disabled
        // and greyed out.
        if (checkoutEquip == null || checkoutJob == null) {
            checkoutJobSubmit.setEnabled(false);
            if (Build.VERSION.SDK_INT < 16) {
                checkoutJobSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_disabled));
            } else {
                checkoutJobSubmit.setBackground(getResources().getDrawable(R.drawable.button_disabled));
            }
            checkoutJobSubmit.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            checkoutJobSubmit.setEnabled(true);
            if (Build.VERSION.SDK_INT < 16) {
                checkoutJobSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_positive));
            } else {
                checkoutJobSubmit.setBackground(getResources().getDrawable(R.drawable.button_positive));
            }
            checkoutJobSubmit.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void checkoutSubmit() {
        // The message appears only when Cache reports success, but a sync is queued and the list
        // reloaded either way.
        if (Cache.check_out(getActivity(), checkoutEquip, deviceUser, checkoutJob)) {
            displayMessage(R.string.equipment_check_out);
        }
        SyncService.queue_sync(getActivity());
        refresh();
    }

    /**
     * Any load failure closes the progress bar, shows the message and leaves the screen via
     * goHome().
     */
    private void onFail(int msg) {
        dismissProgressBar();
        displayMessage(msg);
        goHome();
    }

    private void onCheckoutClick(final Equipment equip) {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject results) {
                if (results == null || results.length() == 0) {
                    getView().post(new Runnable() {
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });
                    return;
                }
                try {
                    JSONArray result = results.getJSONArray("jobs");
                    // A restriction of 0 keeps every job. For example, a restriction of 7 keeps
                    // only jobs whose category id is 7.
                    int filterCatId = PreferenceUtils.get_category_id_restriction(getActivity());
                    jobs = new ArrayList<>();
                    for (int i = 0; i < result.length(); i++) {
                        Job job = Job.parse(result.getJSONObject(i));
                        boolean isApplicable = filterCatId == 0 || job.getCategoryId() == filterCatId;
                        if (isApplicable) {
                            jobs.add(job);
                        }
                    }
                    // With no eligible job there is nothing to check out against, so the screen is
                    // left with an error.
                    if (jobs.isEmpty()) {
                        getView().post(new Runnable() {
                            public void run() {
                                onFail(R.string.error_no_jobs_available);
                            }
                        });
                        return;
                    }
                    Collections.sort(jobs, Job.BY_COUNT);
                    // Clears a job picked in an earlier popup so it is not reused for this item.
                    checkoutJob = null;
                    // Build adapter
                    checkoutJobsAdapter = new ListableAdapter(getActivity(), new ArrayList<Listable>(jobs), R.layout.selector_item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getView().post(new Runnable() {
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });
                    return;
                }
                // The item is recorded only after jobs load successfully. The dismiss listener
                // below clears it again when the popup closes.
                checkoutEquip = equip;
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_checkout_equip, null);
                final PopupWindow p = new PopupWindow(getActivity());
                p.setContentView(layout);
                p.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                p.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                p.setFocusable(true);
                p.setBackgroundDrawable(new BitmapDrawable());
                p.setAnimationStyle(android.R.style.Animation_Dialog);
                p.setOutsideTouchable(false);
                p.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        checkoutEquip = null;
                    }
                });
                p.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                checkoutJobSelect = layout.findViewById(R.id.sel_job);
                checkoutJobSelect.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onSelectJob();
                    }
                });
                layout.findViewById(R.id.assign_me).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Assigning to self submits with a null job. checkoutSubmit runs before
                        // dismiss because the dismiss listener nulls checkoutEquip.
                        checkoutJob = null;
                        checkoutSubmit();
                        p.dismiss();
                    }
                });
                // The job submit button relies on enableCheckoutButton(), which runs after a job
                // is picked in the selector.
                checkoutJobSubmit = (TextView) layout.findViewById(R.id.assign_job);
                checkoutJobSubmit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        checkoutSubmit();
                        p.dismiss();
                    }
                });
                dismissProgressBar();
            }
        }, "jobs");
    }

    private void onReturnClick(Equipment equip) {
        // Checks the item back in for the device user, then, as with checkout, queues a sync and
        // reloads regardless of the result.
        if (Cache.check_in(getActivity(), equip.getId(), deviceUser.getId(), 0)) {
            displayMessage(R.string.equipment_check_in);
        }
        SyncService.queue_sync(getActivity());
        refresh();
    }

    @Override
    public void onEquipmentAction(EquipmentAdapter.ActionType type, Object obj) {
        // The adapter must pass an Equipment payload. Anything else is treated as a programming
        // error.
        if (!(obj instanceof Equipment)) {
            throw new IllegalArgumentException("Unexpected data type received with equipment list action!");
        }
        Equipment equip = ((Equipment) obj);

        // Action types other than CHECKOUT and RETURN are ignored.
        switch (type) {
            case CHECKOUT:
                onCheckoutClick(equip);
                break;
            case RETURN:
                onReturnClick(equip);
                break;
        }
    }
}
