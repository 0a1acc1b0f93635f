package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.ui.OnListItemButtonClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The people list: users under section headers, or a flat list that can be filtered by name.
 *
 * Rows are either a User or a header String, so getItem tells them apart by type. Each user row
 * has a call button and a check mark for multi-select.
 */
public class PeopleAdapter extends BaseAdapter implements Filterable {
	/**
	 * These ids are returned from getItemViewType and must stay within 0 to
	 * getViewTypeCount() - 1, the range ListView uses to index recycled views.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_USER = 1;

	private Context c;
	private List<Object> items;
	private List<Object> filteredValues;
	private PeopleFilter filter;
	/**
	 * Holds user ids, not positions, so checks survive filtering and headers never need an entry.
	 */
	private Set<Integer> checked;
	private OnListItemButtonClickListener callListener;

	/**
	 * An empty list for sections added through addSection.
	 */
	public PeopleAdapter(Context c) {
		this.c = c;
		this.items = new ArrayList<Object>();
		this.checked = new HashSet<Integer>();
	}

	/**
	 * A flat list without headers. The list is copied, so later changes to the caller's list are
	 * not shown.
	 */
	public PeopleAdapter(Context c, List<User> users) {
		this(c);
		// Adds no header, so every row is a User until addSection is called.
		items.addAll(users);
	}

	/**
	 * Adds a header row followed by the given users, in their order.
	 */
	public void addSection(String header, List<User> users) {
		// A header is any non-User object. getItemViewType and getView show it with toString.
		items.add(header);
		items.addAll(users);
		// Once a filter has run, getValues reads filteredValues, so rows added here only appear
		// after the filter runs again.
		notifyDataSetChanged();
	}

	/**
	 * The listener gets the position of the row whose call button was tapped. It is read at click
	 * time, so a null listener ignores the click.
	 */
	public void setOnButtonClickListener(OnListItemButtonClickListener listener) {
		this.callListener = listener;
	}

	/**
	 * Checks or unchecks the user at this position. The check is kept by user id, not by row, so
	 * it stays with the user through filtering. Header rows are ignored.
	 */
	public void toggleItemAtPosition(int position) {
		Object item = getItem(position);
		if(!(item instanceof User))
			return;

		// remove returns false when the user was not checked, so the user is added instead.
		Integer id = ((User) item).getId();
		if(!checked.remove(id))
			checked.add(id);
		notifyDataSetChanged();
	}

	/**
	 * filteredValues stays null until the first filter runs. After that it is always set, since a
	 * blank query yields a copy of all rows.
	 */
	private List<Object> getValues() {
		return filteredValues != null ? filteredValues : items;
	}

	@Override
	public int getCount() {
		return getValues().size();
	}

	/**
	 * A User for user rows, and the header String for header rows.
	 */
	@Override
	public Object getItem(int position) {
		return getValues().get(position);
	}

	/**
	 * The user id for user rows, and -1 for header rows.
	 */
	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		if(item instanceof User)
			return ((User) item).getId();
		// -1 cannot be a user id here, because user ids come from getId and headers return this
		// instead.
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants. A type id at or above this count breaks
		// ListView's view recycling.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position) instanceof User) ? TYPE_USER : TYPE_HEADER;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Object item = getItem(position);

		// ListView only hands back a recycled view of the same view type, so it has the right
		// layout.
		if(!(item instanceof User)) {
			View v = convertView != null ? convertView : li.inflate(R.layout.list_item_person_heading, parent, false);
			TextView heading = (TextView) v.findViewById(R.id.person_heading);
			heading.setText(item.toString());
			return v;
		}

		User user = (User) item;
		View v = convertView != null ? convertView : li.inflate(R.layout.list_item_person, parent, false);

		TextView name = (TextView) v.findViewById(R.id.person_name);
		TextView pos = (TextView) v.findViewById(R.id.person_position);
		TextView status = (TextView) v.findViewById(R.id.person_status);
		View check = v.findViewById(R.id.person_check);
		View call = v.findViewById(R.id.person_call);

		name.setText(user.getName());
		pos.setText(user.getPosition());
		// Same rule as the profile screen: status 1 shows the job the user is clocked in on.
		if(user.getStatus() == User.STATUS_CLOCKED_IN)
			status.setText(String.format(c.getString(R.string.status_in_at), user.getJobName()));
		else
			status.setText(c.getString(R.string.status_out));

		// GONE takes the check mark out of the layout. The call button below uses INVISIBLE, which
		// keeps its space.
		check.setVisibility(checked.contains(user.getId()) ? View.VISIBLE : View.GONE);

		// A user without a phone number gets no call button.
		if(user.getPhone() == null || user.getPhone().trim().equals("")) {
			call.setVisibility(View.INVISIBLE);
			// A recycled row may still carry the click listener of an earlier user who had a
			// phone, so it is cleared here.
			call.setOnClickListener(null);
		} else {
			call.setVisibility(View.VISIBLE);
			// The position reported is the one captured when the row was built, which matches
			// getItem until the data changes and the rows are rebuilt.
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(callListener != null)
						callListener.onClick(position);
				}
			});
		}

		return v;
	}

	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new PeopleFilter();
		}

		return filter;
	}

	/**
	 * Keeps the users whose name contains the query, ignoring case. Headers are dropped while a
	 * query is set, and a blank query brings back every row.
	 */
	private class PeopleFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence query) {
			FilterResults results = new FilterResults();
			// A query of only spaces counts as blank and brings back every row.
			if(query != null && query.toString().trim().length() != 0) {
				String queryStr = query.toString().trim().toLowerCase();

				List<Object> filtered = new ArrayList<Object>(items.size());

				// performFiltering runs on Filter's worker thread while items belongs to the UI
				// thread. A section added during filtering can change this list while it is being
				// read.
				for(int i = 0; i<items.size(); ++i) {
					Object item = items.get(i);

					if(item instanceof User && ((User) item).getName().toLowerCase().contains(queryStr)) {
						filtered.add(item);
					}
				}

				results.values = filtered;
				results.count = filtered.size();
			} else { // no filter
				// This is a copy, so even after a blank query, rows added later through addSection
				// stay hidden until the next filter.
				List<Object> filtered = new ArrayList<Object>(items);
				results.values = filtered;
				results.count = filtered.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// publishResults runs on the UI thread, so filteredValues is only swapped there.
			filteredValues = (List<Object>) results.values;
			// An empty result invalidates the list instead of reporting a change.
			if(results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

}
