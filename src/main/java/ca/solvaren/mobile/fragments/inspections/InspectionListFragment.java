/*
 * Shows the inspections that belong to one inspection type and opens the chosen one for filling.
 * The type id must be set through setInspectionType before refresh runs. refresh checks the
 * fill-inspections permission, then reloadData asks the cache for the "insp_types" and "insps"
 * entries. The handler finds the type with that id, keeps only the inspections of that type, sorts
 * them and passes both to updateUI, which builds the title and the list. Every failure path goes
 * through onFail, which shows a message and returns home.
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
import ca.solvaren.mobile.local.obj.Inspection;
import ca.solvaren.mobile.local.obj.InspectionType;
import ca.solvaren.mobile.ui.adapters.HeadingsListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a list of inspections for the user to access based on the
 * earlier-selected {@link InspectionType}.
 */
public class InspectionListFragment
        extends BaseFragment {

    /**
     * Id of the type to list. Zero means it was never set, and refresh then fails with the
     * missing-type message instead of loading.
     */
    private int inspTypeId;
    private InspectionType relevantType;
    /**
     * Rebuilt on each load that finds the type. It holds only the inspections whose type equals
     * relevantType's id, sorted by their natural order.
     */
    private List<Inspection> relevantInspections;

    public void setInspectionType(int iID) {
        inspTypeId = iID;
    }

    @Override
    protected void refresh() {
        // Without the permission, a message is shown and the fragment goes home without touching
        // the cache.
        if (Client.has_permission(getActivity(), Client.PERMISSION.FILL_INSPECTIONS)) {
            if (inspTypeId != 0) reloadData();
            else onFail(R.string.error_missing_insp_type);
        } else {
            displayMessage(R.string.error_no_auth);
            goHome();
        }
    }

    private void reloadData() {
        showProgressBar();
        // The handler gets a JSON object keyed by the requested names. A null or empty object is
        // treated as missing data.
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject json) {
                if (json == null || json.length() == 0) {
                    onFail(R.string.error_no_data);
                } else {
                    try {
                        JSONArray t_array = json.getJSONArray("insp_types");
                        // Reset so that a type found by an earlier load cannot stay in place when
                        // the id no longer matches anything.
                        relevantType = null;
                        // search through list of inspection types for the matching ID
                        // found type is stored to report later
                        for (int j = 0; j < t_array.length(); j++) {
                            InspectionType type = InspectionType.parse(t_array.getJSONObject(j));
                            if (type != null && type.getId() == inspTypeId) {
                                relevantType = type;
                                break;
                            }
                        }
                        if (relevantType != null) {
                            // inspections and inspection types have both been found (just for the
                            // title), so begin loop-de-loop to attain all parsable inspections
                            JSONArray array = json.getJSONArray("insps");
                            relevantInspections = new LinkedList<>();
                            for (int i = 0; i < array.length(); i++) {
                                Inspection inspection = Inspection.parse(array.getJSONObject(i));
                                // Entries that fail to parse come back null and are skipped. For
                                // example, with inspTypeId 4, only inspections whose getType() is
                                // 4 are kept.
                                if (inspection != null && inspection.getType() == relevantType.getId())
                                    relevantInspections.add(inspection);
                            }
                            if (!relevantInspections.isEmpty()) {
                                Collections.sort(relevantInspections);
                                dismissProgressBar();
                                updateUI(relevantType, relevantInspections);
                            } else {
                                // no inspections of user's selected type exist
                                onFail(R.string.error_no_insps);
                            }
                        } else {
                            // this inspection type doesn't exist in the cached list
                            onFail(R.string.error_unknown_insp_type);
                        }
                    } catch (JSONException e) {
                        // A missing key or an array element that is not an object throws
                        // JSONException, which is reported as missing data.
                        e.printStackTrace();
                        onFail(R.string.error_no_data);
                    }
                }
            }
        }, "insp_types", "insps");
    }

    private void updateUI(InspectionType type, List<Inspection> insps) {
        // The layout must be set before updateTitle and populateList run, because both look up
        // views inside it.
        setContentView(R.layout.fragment_list_general);
        updateTitle(type);
        populateList(insps);
    }

    private void updateTitle(InspectionType type) {
        View v = getView();
        if (v != null && type != null) {
            TextView title = (TextView) v.findViewById(R.id.title);
            String type_name = type.getName();
            // A name that already contains "inspection" or "report" anywhere, in any case, is
            // shown as it is; "Safety Report" stays unchanged. Other names, such as "Roof", are
            // put through the title_insp_list format string.
            boolean is_lame_name = Pattern.compile("(inspection|report)").matcher(type_name.toLowerCase()).find();
            title.setText(is_lame_name ? type_name : getString(R.string.title_insp_list, type_name));
        }
    }

    private void populateList(List<Inspection> inspections) {
        View v = getView();
        if (v != null && inspections != null) {
            HeadingsListAdapter adapter = new HeadingsListAdapter();
            for (Inspection insp : inspections) {
                // Each row's item id is the inspection id, which the click listener later receives
                // as its id argument.
                adapter.addItem(insp.getId(), insp.getName());
            }
            ListView list_options = (ListView) v.findViewById(R.id.list);
            list_options.setAdapter(adapter);
            list_options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter id is a long and is cast back to the int inspection id.
                    onMenuItemClick((int) id);
                }
            });
        }
    }

    private void onMenuItemClick(int iID) {
        FillInspectionFragment inspection = new FillInspectionFragment();
        inspection.setInspectionId(iID);
        launchFragment(inspection);
    }

    private void onFail(final int err) {
        View v = getView();
        // If the view is already gone, nothing is shown and no navigation happens. Posting runs
        // the UI calls on the view's thread even when onFail is called from the cache handler.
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
