/*
 * Shows the supervisor menu, a fixed list of five actions, but only to clients with the
 * SUPERVISE_JOB permission. The permission is checked on every refresh, and if it is missing the
 * user gets an error and is sent home. Each refresh rebuilds the string-id list, builds a new
 * adapter from it and sends a clicked row's id to a switch that opens either the user picker or
 * the job picker with a matching action.
 */
package ca.solvaren.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.jobs.SelectJobFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.ui.adapters.HeadingsListAdapter;

import java.util.LinkedList;
import java.util.List;

public class SupervisorFragment extends BaseFragment {

    /**
     * Holds the string resource ids of the menu rows in display order; it is filled again on each
     * refresh.
     */
    private List<Integer> items;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        items = new LinkedList<Integer>();
    }

    @Override
    protected void refresh() {
        // The check runs before the layout is set, so a user without permission never sees the
        // menu.
        if (!Client.has_permission(getActivity(), Client.PERMISSION.SUPERVISE_JOB)) {
            displayMessage(R.string.error_no_auth);
            goHome();
            return;
        }

        setContentView(R.layout.fragment_list_general);

        // Clearing the list first stops repeated refreshes from adding the five rows again.
        items.clear();
        items.add(R.string.super_clock);
        items.add(R.string.super_notes);
        items.add(R.string.super_schedule);
        items.add(R.string.super_deficiency);
        items.add(R.string.super_extra);

        populateView();
    }

    private void populateView() {
        final View view = getView();
        if (view == null)
            return;

        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.title_activity_super);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(getMenuListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The long row id is cast to int and matched against the string ids, so the
                // adapter must report each row's string resource as its id.
                onMenuItemClick((int) id);
            }
        });
    }

    private ListAdapter getMenuListAdapter() {
        HeadingsListAdapter adapter = new HeadingsListAdapter();
        for (int item : items) {
            adapter.addItem(getActivity(), item);
        }
        return adapter;
    }

    private void onMenuItemClick(int id) {
        switch (id) {
            // The clock action opens the user picker; the other four open the job picker with
            // their own action constant. Ids with no case do nothing.
            case R.string.super_clock:
                launchFragment(new SelectUserFragment(SelectUserFragment.ACTION_SUPER_CLOCK,
                        getString(R.string.title_activity_employee_list),
                        26, true, true));
                break;
            case R.string.super_notes:
                launchFragment(new SelectJobFragment(SelectJobFragment.ACTION_NOTES));
                break;
            case R.string.super_schedule:
                launchFragment(new SelectJobFragment(SelectJobFragment.ACTION_SCHEDULE));
                break;
            case R.string.super_deficiency:
                launchFragment(new SelectJobFragment(SelectJobFragment.ACTION_DEFICIENCY));
                break;
            case R.string.super_extra:
                launchFragment(new SelectJobFragment(SelectJobFragment.ACTION_EXTRA));
                break;
            default:
                break;
        }
    }
}
