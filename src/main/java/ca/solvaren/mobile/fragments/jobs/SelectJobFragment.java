package ca.solvaren.mobile.fragments.jobs;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.fragments.TaskListFragment;
import ca.solvaren.mobile.lib.AndroidUtils;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.ui.adapters.JobAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job picker: lists the cached jobs (sorted and searchable) and opens the screen of the action it
 * was started with for the picked job. Every action but ACTION_PROFILE is for supervisors only.
 */
public class SelectJobFragment extends BaseFragment {
	/**
	 * These values are saved as the last action used, so changing them changes what a restored
	 * screen opens.
	 */
	public static final int ACTION_PROFILE = 0;
	public static final int ACTION_NOTES = 1;
	public static final int ACTION_SCHEDULE = 2;
	public static final int ACTION_DEFICIENCY = 3;
	public static final int ACTION_EXTRA = 4;

	private ImageButton search_button;
	private View sort_bar;
	private EditText search_bar;
	private TextView sort_recent, sort_name, sort_count;
	private ListView job_list;
	private JobAdapter adapter;
	private boolean search_active;
	/**
	 * sort_type holds the string resource id of a sort label. The same id is what gets saved as
	 * the sort preference.
	 */
	private int action, sort_type;
	private List<Job> jobs;

	public SelectJobFragment(){
		// A negative action tells onActivityCreated to restore the action saved from the last time
		// this screen was opened.
		this(-1); //defaults action to last selected action
	}

	public SelectJobFragment(int action){
		this.action = action;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The stored action is replaced only when an explicit action (zero or more) is given. A
		// negative value reads the stored one back instead.
		if(action < 0) //if no action specified in initialization process
			action = PreferenceUtils.get_last_job_sel_action(getActivity()); //use last action
		else //action specified
			PreferenceUtils.set_last_job_sel_action(getActivity(), action); //set action

		// Read before the base class runs, since the list is built from it.
		sort_type = PreferenceUtils.get_job_sort_pref(getActivity());

		super.onActivityCreated(savedInstanceState);
	}

	private void selectButton(TextView button){
		if(button != null){
			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < 16)
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black));
			else
				button.setBackground(getResources().getDrawable(R.drawable.button_black));
			button.setTextColor(getResources().getColor(R.color.white));
		}
	}

	private void deselectButton(TextView button){
		if(button != null){
			if(Build.VERSION.SDK_INT < 16)
				button.setBackgroundDrawable(null);
			else
				button.setBackground(null);
			button.setTextColor(getResources().getColor(R.color.black));
		}
	}

	private void changeSortType(TextView button, int string_id){
		// Choosing the sort that is already active does nothing, so there is no re-sort and no
		// preference write.
		if(sort_type == string_id)
			return;

		// Updated before the preference write and the re-sort, since both read it.
		sort_type = string_id;
		selectButton(button);
		// Every other sort button is cleared, so exactly one looks selected.
		if(button != sort_recent) deselectButton(sort_recent);
		if(button != sort_name) deselectButton(sort_name);
		if(button != sort_count) deselectButton(sort_count);

		PreferenceUtils.set_job_sort_pref(getActivity(), sort_type);
		updateList();
	}

	@Override
	protected void refresh() {
		// Notes, schedules, deficiencies and extras are supervisor screens, checked the same way
		// the supervisor menu checks them. A restored action is checked too. Leaving is posted,
		// since refresh runs while the fragment manager is still executing the transaction that
		// resumed this screen.
		if(action != ACTION_PROFILE && !Client.has_permission(getActivity(), Client.PERMISSION.SUPERVISE_JOB)){
			getView().post(new Runnable(){
				@Override
				public void run() {
					onFail(R.string.error_no_auth);
				}
			});
			return;
		}

		// Every failure path below dismisses this through onFail. Success dismisses it before the
		// list is built.
		showProgressBar();
		Cache.get(getActivity(), new Cache.CacheJSONHandler(){
			@Override
			public void ready(JSONObject json) {
				if(json == null || json.length() == 0){
					// The failure path goes through the view's message queue rather than calling
					// onFail directly from the cache callback.
					getView().post(new Runnable(){
						@Override
						public void run() {
							onFail(R.string.error_no_data);
						}
					});
					return;
				}

				try{
					// Read once before the loop so every job is compared against the same
					// restriction. 0 means no restriction; unparseable jobs (null) are skipped.
					int category = PreferenceUtils.get_category_id_restriction(getActivity());

					// A new list on each load, so jobs from an earlier load or an earlier category
					// never carry over.
					jobs = new ArrayList<Job>();
					JSONArray embedded_jobs = json.getJSONArray("jobs");
					for(int i = 0; i < embedded_jobs.length(); i++){
						Job job = Job.parse(embedded_jobs.getJSONObject(i));
						if(job != null && (category == 0 || job.getCategoryId() == category))
							jobs.add(job);
					}
				}catch(JSONException e){
					e.printStackTrace();

					getView().post(new Runnable(){
						@Override
						public void run() {
							onFail(R.string.error_no_data);
						}
					});
					return;
				}

				dismissProgressBar();
				// This replaces the whole view, so every field below is looked up again in the new
				// layout.
				setContentView(R.layout.fragment_select_job);

				View root_view = getView();

				TextView title = (TextView) root_view.findViewById(R.id.title);
				title.setText(getTitleId());

				search_button = (ImageButton) root_view.findViewById(R.id.button_search);
				search_button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						toggleSearch();
					}
				});
				// Reset with each new layout, so the first toggleSearch opens the search.
				search_active = false;

				search_bar = (EditText) root_view.findViewById(R.id.search_bar);
				// One watcher for the life of this view. It filters whichever adapter is current,
				// since updateList replaces the adapter.
				search_bar.addTextChangedListener(new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(adapter != null)
							adapter.getFilter().filter(s);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {}
				});

				sort_bar = root_view.findViewById(R.id.sort_bar);

				sort_recent = (TextView) root_view.findViewById(R.id.job_sort_recent);
				sort_name = (TextView) root_view.findViewById(R.id.job_sort_name);
				sort_count = (TextView) root_view.findViewById(R.id.job_sort_count);

				sort_recent.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						changeSortType(sort_recent, R.string.jobs_sort_recent);
					}
				});

				sort_name.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						changeSortType(sort_name, R.string.jobs_sort_name);
					}
				});

				sort_count.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						changeSortType(sort_count, R.string.jobs_sort_count);
					}
				});

				//select button based on last used sort type
				switch(sort_type){
					case R.string.jobs_sort_name: { selectButton(sort_name); break; }
					case R.string.jobs_sort_count: { selectButton(sort_count); break; }
					default: { selectButton(sort_recent); break; }
				}

				job_list = (ListView) root_view.findViewById(R.id.list_jobs);
				job_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The id comes from the adapter, so it matches the filtered rows while
						// searching.
						jobSelected((int) adapter.getItemId(position));
					}
				});

				// Builds the first adapter. Until then the search watcher and row clicks have
				// nothing to act on.
				updateList();
			}
		}, "jobs");
	}

	/**
	 * The title names what the picked job opens: the drawer's Jobs label for profiles, and the
	 * supervisor menu's row label for the other actions.
	 */
	private int getTitleId(){
		switch(action){
			case ACTION_NOTES: return R.string.super_notes;
			case ACTION_SCHEDULE: return R.string.super_schedule;
			case ACTION_DEFICIENCY: return R.string.super_deficiency;
			case ACTION_EXTRA: return R.string.super_extra;
			default: return R.string.menu_jobs;
		}
	}

	private void updateList(){
		// Reached only after refresh has built the layout, because the sort buttons that also call
		// this exist only from then on.
		View no_jobs = getView().findViewById(R.id.no_jobs);

		if(jobs.size() == 0){
			no_jobs.setVisibility(View.VISIBLE);
			// The adapter is set to null, so the search watcher skips filtering when there are no
			// jobs.
			job_list.setAdapter(null);
			adapter = null;
			return;
		}else
			no_jobs.setVisibility(View.GONE);

		// The default branch handles "recent" and any unrecognised saved sort value.
		switch(sort_type){
			// Sorts in place. The adapter is rebuilt after sorting, so the list shows the new
			// order.
			case R.string.jobs_sort_name: Collections.sort(jobs, Job.BY_NAME); break;
			case R.string.jobs_sort_count: Collections.sort(jobs, Job.BY_COUNT); break;
			default: Collections.sort(jobs, Job.BY_TIME); break;
		}

		// Sort changes are possible only while search is closed, and closing search clears the
		// text. So a new, unfiltered adapter matches an empty search box.
		adapter = new JobAdapter(getActivity(), jobs);
		job_list.setAdapter(adapter);
	}

	private void toggleSearch(){
		if(search_active){
			search_button.setImageDrawable(getResources().getDrawable(R.drawable.search_icon));
			// Clearing the text on exit means search starts with no filter the next time it opens.
			search_bar.setText("");
			search_bar.setVisibility(View.GONE);
			search_bar.clearFocus();
			sort_bar.setVisibility(View.VISIBLE);

			AndroidUtils.force_keyboard_closed(getActivity());
		}else{
			search_button.setImageDrawable(getResources().getDrawable(R.drawable.search_icon_sel));
			search_bar.setVisibility(View.VISIBLE);
			search_bar.requestFocus();
			sort_bar.setVisibility(View.GONE);

			AndroidUtils.force_keyboard_focus(getActivity(), search_bar);
		}
		search_active = !search_active;
	}

	/**
	 * Opens the picked job in the screen of this fragment's action. An unknown action returns
	 * home.
	 */
	private void jobSelected(int job_id){
		// job_id comes from the adapter's item id, so it matches the tapped row even while
		// searching.
		switch(action){
			case(ACTION_PROFILE):
				launchFragment(new JobProfileFragment(job_id));
				break;

			case(ACTION_NOTES):
				launchFragment(new JobNotesFragment(job_id));
				break;

			case(ACTION_SCHEDULE):
				launchFragment(new TaskListFragment(job_id, Task.TYPE.REGULAR));
				break;

			case(ACTION_DEFICIENCY):
				launchFragment(new TaskListFragment(job_id, Task.TYPE.DEFICIENCY));
				break;

			case(ACTION_EXTRA):
				launchFragment(new TaskListFragment(job_id, Task.TYPE.EXTRA));
				break;

			default:
				// Reached only by an action above 4, since the negative default is replaced in
				// onActivityCreated.
				goHome();
		}
	}

	@Override
	protected void launchFragment(Fragment next_fragment){
		// The keyboard is closed before every navigation so it does not stay open over the next
		// screen.
		AndroidUtils.force_keyboard_closed(getActivity());
		super.launchFragment(next_fragment);
	}

	/**
	 * Any load failure shows the message and leaves this screen.
	 */
	private void onFail(int string_id){
		// The dialog is dismissed and the message shown before leaving, so both happen even if
		// this screen is gone by the time navigation runs.
		dismissProgressBar();
		displayMessage(string_id);
		goHome();
	}
}
