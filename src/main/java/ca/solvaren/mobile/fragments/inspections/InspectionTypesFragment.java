/*
 * Lists every inspection type in the cache that parses, and passes the chosen type's id on to an
 * InspectionListFragment. refresh checks the fill-inspections permission. reloadData then loads
 * "insp_types", parses and sorts the types, and populateList builds the titled list. Failures go
 * through onFail, which posts a message and a return home to the view.
 */
package ca.solvaren.mobile.fragments.inspections;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.InspectionType;
import ca.solvaren.mobile.ui.adapters.HeadingsListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of inspection types for the user to choose from.
 */
public class InspectionTypesFragment
        extends BaseFragment {

    /**
     * Replaced with a new list on each load, so it never mixes types from two loads.
     */
    private List<InspectionType> all_types;

    @Override
    protected void refresh() {
        if (Client.has_permission(getActivity(), Client.PERMISSION.FILL_INSPECTIONS)) {
            reloadData();
        } else {
            displayMessage(R.string.error_no_auth);
            goHome();
        }
    }

    private void reloadData() {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject json) {
                // A null or empty cache answer means no data, and the screen never gets a list.
                if (json == null || json.length() == 0) {
                    onFail(R.string.error_no_data);
                } else {
                    try {
                        JSONArray t_array = json.getJSONArray("insp_types");
                        all_types = new LinkedList<>();
                        for (int i = 0; i < t_array.length(); i++) {
                            InspectionType type = InspectionType.parse(t_array.getJSONObject(i));
                            // Types that fail to parse come back null and are dropped. An array
                            // made up only of such entries ends in the no-types error below.
                            if (type != null) all_types.add(type);
                        }
                        if (!all_types.isEmpty()) {
                            Collections.sort(all_types);
                            dismissProgressBar();
                            populateList(all_types);
                        } else {
                            onFail(R.string.error_no_insp_types);
                        }
                    } catch (JSONException e) {
                        // A missing "insp_types" key or a bad array element is reported in the
                        // same way as an empty cache.
                        e.printStackTrace();
                        onFail(R.string.error_no_data);
                    }
                }
            }
        }, "insp_types");
    }

    private void populateList(List<InspectionType> all_types) {
        // The content has to be set before the title and list views below are looked up. If the
        // view is gone, nothing is built.
        setContentView(R.layout.fragment_list_general);
        View v = getView();
        if (v == null) return;
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(R.string.title_insp_types);
        HeadingsListAdapter adapter = new HeadingsListAdapter();
        for (InspectionType type : all_types) {
            // The item id carries the type id to the click listener, which casts it back to an
            // int.
            adapter.addItem(type.getId(), type.getName());
        }
        ListView list_options = (ListView) v.findViewById(R.id.list);
        list_options.setAdapter(adapter);
        list_options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClick((int) id);
            }
        });
    }

    private void onMenuItemClick(int iID) {
        InspectionListFragment list = new InspectionListFragment();
        // The next fragment refuses to load when this id is zero.
        list.setInspectionType(iID);
        launchFragment(list);
    }

    private void onFail(final int err) {
        View v = getView();
        // If the view no longer exists, the failure is dropped silently and no navigation happens.
        if (v != null) v.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressBar();
                displayMessage(err);
                goHome();
            }
        });
    }
}
