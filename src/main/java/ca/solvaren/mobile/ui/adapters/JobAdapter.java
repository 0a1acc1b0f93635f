/*
 * Shows job names in a list that can be narrowed by a text query. The constructor copies the given
 * jobs; getFilter returns one reusable JobFilter, whose results replace filteredValues, and from
 * then on getCount, getItem and getItemId read the filtered list instead of the full copy.
 */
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
import ca.solvaren.mobile.local.obj.Job;

import java.util.ArrayList;
import java.util.List;

public class JobAdapter extends BaseAdapter implements Filterable {
	private Context c;
	private List<Job> jobs;
	private List<Job> filteredValues;
	private JobFilter filter;
	
	public JobAdapter(Context c, List<Job> jobs){
		this.c = c;
		this.jobs = new ArrayList<Job>(jobs);
	}

	@Override
	public int getCount() {
		// filteredValues stays null until a filter first publishes results, so the full list is
		// shown until then.
		if(filteredValues != null)
			return filteredValues.size();
		
		return jobs.size();
	}

	@Override
	public Object getItem(int position) {
		if(filteredValues != null)
			return filteredValues.get(position);
		
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the job's own ID, so the ID stays tied to the job whichever list is being read.
		return ((Job)this.getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.simple_list_item, parent,false);
		
		TextView header = (TextView) v.findViewById(R.id.text);
		
		header.setText(((Job)this.getItem(position)).getName());
		
		return v;
	}

	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new JobFilter();
		}
		
		return filter;
	}

	private class JobFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence query) {
			FilterResults results = new FilterResults();
			// Matching is a case-insensitive substring test on the trimmed query; for example "
			// main " matches a job named "Main Street". A null or blank query returns a copy of
			// every job.
			if(query != null && query.toString().trim().length() != 0) {
				String queryStr = query.toString().trim().toLowerCase();
				
				List<Job> filtered = new ArrayList<Job>(jobs.size());
				
				for(int i = 0; i<jobs.size(); ++i) {
					Job item = jobs.get(i);
					
					if(item.getName().toLowerCase().contains(queryStr)) { 
						filtered.add(item);
					}
				}
				
				results.values = filtered;
				results.count = filtered.size();
			} else { // no filter
				List<Job> filtered = new ArrayList<Job>(jobs);
				results.values = filtered;
				results.count = filtered.size();
			}
			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filteredValues = (List<Job>) results.values;
			// An empty result invalidates the data set; any match just reports a change.
			if(results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
	}

}
