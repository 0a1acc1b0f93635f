/*
 * A screen that lists the app's users and lets the person act on them. refresh() reads the "users"
 * entry from Cache, drops the signed-in user, and may also drop users by auth level. It then
 * builds the header controls for one of two modes. updateList() fills the ListView from the shared
 * users list each time the sort type or search state changes. In single-select mode a tap opens a
 * profile, and a header row can open a job. In multi-select mode users are toggled into
 * selected_users, and the Next button passes their ids to ClockFragment. A row's button asks for
 * the phone permission and then dials.
 */
package ca.solvaren.mobile.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.lib.AndroidUtils;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.ui.OnListItemButtonClickListener;
import ca.solvaren.mobile.ui.adapters.PeopleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action, title and flags are given through constructors and kept in fields. The view fields
 * are only filled once refresh() has inflated the layout.
 */
public class SelectUserFragment extends BaseFragment {
	public static final int ACTION_PROFILE = 0;
	public static final int ACTION_SUPER_CLOCK = 1;
	
    private ImageButton search_button;
    private View sort_bar;
    private EditText search_bar;
    private TextWatcher search_watcher;
    private TextView sort_name, sort_job, sort_position;
    private ListView people;
    private boolean search_active;
    /**
     * sort_type holds a string resource id as its key, such as R.string.people_sort_job. Any id
     * that no switch case matches is treated as a sort by name.
     */
    private int action, sort_type, title_size;
    private List<User> users;
    private String title_override;
    private boolean flag_multi_select, flag_auth_restrict; //multi select flag to clock 2+ users in/out @ same time, auth restrict flag hides users with auth not 1 and not below own auth
    /**
     * Only created when flag_multi_select is true. Every use of it is in a multi-select path.
     */
    private HashSet<User> selected_users;
    /**
     * Holds the number between the permission request and its grant callback. It is never cleared,
     * so a later grant of CALL_PHONE would reuse it.
     */
    private String pending_number;
    
    public SelectUserFragment(){
    	// A negative action means "not given"; onActivityCreated swaps it for the stored
    	// preference.
    	this(-1); //defaults action to last selected action
    }
    
    public SelectUserFragment(int action){
    	this(action, null, 0, false, false);
    }
    
    public SelectUserFragment(int action, String title_override, int title_size, boolean flag_auth_restrict, boolean flag_multi_select){
    	this.action = action;
    	this.title_override = title_override;
    	this.title_size = title_size;
    	this.flag_auth_restrict = flag_auth_restrict;
    	this.flag_multi_select = flag_multi_select;

    	if(flag_multi_select)
    		selected_users = new HashSet<User>();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// An explicit action is written to preferences, so a later screen built with no arguments
    	// reuses it. This happens before the base class's onActivityCreated runs.
    	if(action < 0) //if no action specified in initialization process
    		action = PreferenceUtils.get_last_user_sel_action(getActivity()); //use last action
    	else //action specified
    		PreferenceUtils.set_last_user_sel_action(getActivity(), action); //set action
    	
    	super.onActivityCreated(savedInstanceState);
    	
    	sort_type = PreferenceUtils.get_user_sort_pref(this.getActivity());
    	// The views are reset to null until refresh() inflates the layout. selectButton and
    	// deselectButton skip null, so early calls are harmless.
    	search_button = null;
    	sort_bar = null;
    	search_bar = null;
    	sort_name = null;
    	sort_job = null;
    	sort_position = null;
    	search_active = false;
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
    	// Tapping the sort already in use returns here, so the list is not rebuilt and the
    	// preference is not rewritten.
    	if(sort_type == string_id)
    		return;
    	
    	sort_type = string_id;
    	selectButton(button);
    	// Each button other than the tapped one is reset, so only one of the three looks selected.
    	if(button != sort_name) deselectButton(sort_name);
    	if(button != sort_job) deselectButton(sort_job);
    	if(button != sort_position) deselectButton(sort_position);
    	
    	// The choice is saved before the rebuild, so onActivityCreated restores it next time.
    	PreferenceUtils.set_user_sort_pref(getActivity(), sort_type);
    	updateList();
    }
    
	@Override
	protected void refresh() {
        showProgressBar();
        // The handler is called with the cached "users" data. A failure goes through
        // getView().post, so onFail runs on the view's thread.
        Cache.get(getActivity(), new Cache.CacheJSONHandler(){
			@Override
			public void ready(JSONObject json) {
				// Null or empty data shows error_no_data, and onFail leaves the screen. Nothing
				// below runs.
				if(json == null || json.length() == 0){
					getView().post(new Runnable(){
						@Override
						public void run() {
							onFail(R.string.error_no_data);
						}
					});
					return;
				}else{
					int user_id = Client.get_user_id(getActivity()), auth = Client.get_auth(getActivity());
					//convert data into User objects & populate Arraylist
	                try{
	                	users = new ArrayList<User>();
	                    JSONArray embedded_users = json.getJSONArray("users");
	                    
	                    for (int i=0; i< embedded_users.length(); i++)
	                        users.add(User.parse(embedded_users.getJSONObject(i)));
	                    
	                    // i-- after a removal makes the loop check the element that moved into
	                    // slot i. For [self, B], self is removed at i=0, i goes to -1 then 0, and
	                    // B is checked. With flag_auth_restrict and own auth 3, a user with auth 5
	                    // is removed (5 != 1 and 3 <= 5). A user with auth 2 or auth 1 stays.
	                    for(int i=0; i<users.size(); i++)
	                    	if(users.get(i).getId() == user_id || (flag_auth_restrict && users.get(i).getAuth() != 1 && auth <= users.get(i).getAuth()))
	                    		users.remove(i--);
	                    
	                }catch(JSONException e){
	                    e.printStackTrace();
	                    
						// A parse error leaves users partly filled. The screen is left through
						// onFail, so the list is never drawn.
						getView().post(new Runnable(){
							@Override
							public void run() {
								onFail(R.string.error_no_data);
							}
						});
						return;
	                }

                    dismissProgressBar();
                    setContentView(R.layout.activity_people);
                    
                    View root_view = getView();
                    
                    // A title that is null or only whitespace leaves the layout's own title and
                    // size as they are.
                    if(title_override != null && !title_override.trim().equals("")){
	                    TextView title = (TextView) root_view.findViewById(R.id.title);
	                    title.setText(title_override.trim());
	                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_size);
                    }
                    
                    search_button = (ImageButton) root_view.findViewById(R.id.button_search);
                    // In single-select mode the top-right button toggles search. In multi-select
                    // mode it becomes the Next button.
                    if(!flag_multi_select){
	                    search_button.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								toggleSearch();
							}
	                    });
	                    search_active = false;
                    }else{
                    	// The selection is cleared on each refresh, because its users come from
                    	// the old list.
                    	selected_users.clear();
                    	
                    	// This rounds dp to pixels. At density 2.0, 12 * 2.0 + 0.5 = 24.5 and the
                    	// cast gives 24 px.
                    	int val = (int)(12 * getResources().getDisplayMetrics().density + 0.5f); //convert 12dp-> pixels
                    	search_button.setPadding(val, val, val, val);
                    	// This disables Next while nothing is selected.
                    	updateNextButton();
	                    
                    	search_button.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								onNextClick();
							}
	                    });
                    }
                    
                    search_bar = (EditText) root_view.findViewById(R.id.search_bar);
                    
                    sort_bar = root_view.findViewById(R.id.sort_bar);
                    
                    sort_name = (TextView) root_view.findViewById(R.id.people_name);
                    sort_job = (TextView) root_view.findViewById(R.id.people_job);
                    sort_position = (TextView) root_view.findViewById(R.id.people_position);
                    
                    // Single-select mode has three sort tabs. Multi-select mode reuses the name
                    // and position tabs as "clocked in" and "clocked out" and hides the job tab.
                    if(!flag_multi_select){
	                    sort_name.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								changeSortType(sort_name, R.string.people_sort_name);
							}
	                    });
                    
                    	sort_job.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								changeSortType(sort_job, R.string.people_sort_job);
							}
	                    });
                    
	                    sort_position.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								changeSortType(sort_position, R.string.people_sort_position);
							}
	                    });
	                    
	                    //select button based on last used sort type
	                    switch(sort_type){
		                    case R.string.people_sort_job: { selectButton(sort_job); break; }
		                    case R.string.people_sort_position: { selectButton(sort_position); break; }
		                    default: { selectButton(sort_name); break; }
	                    }
                    }else{
                    	// Users are sorted by job only here. The clocked-in and clocked-out
                    	// branches of updateList do not sort again, so they use this order.
                    	Collections.sort(users, User.BY_JOB);
                    	
                    	sort_name.setText(getString(R.string.sort_clocked_in));
                		sort_job.setVisibility(View.GONE);
                    	sort_position.setText(getString(R.string.sort_clocked_out));
                    	
                    	sort_name.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Switching tabs clears the selection, so no user from the other
								// tab stays selected without being shown.
								selected_users.clear();
		    	            	updateNextButton();
		    	            	
		    	            	sort_type = R.string.sort_clocked_in;
		    	                updateList();

		    	            	deselectButton(sort_position);
		    	            	selectButton(sort_name);
							}
	                    });
	                    
	                    sort_position.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								selected_users.clear();
		    	            	updateNextButton();

		    	            	sort_type = R.string.sort_clocked_out;
		    	                updateList();

		    	            	deselectButton(sort_name);
		    	            	selectButton(sort_position);
							}
	                    });
	                    
	                    selectButton(sort_name);
                    	// Multi-select mode always starts on the clocked-in tab, whatever sort
                    	// preference is saved.
                    	sort_type = R.string.sort_clocked_in;
                    }
                    
                    people = (ListView)root_view.findViewById(R.id.list_people);

        			updateList();
                    
        			// This is posted so it runs after the list is laid out, when
        			// getLastVisiblePosition is valid. The shadow is hidden when there is no
        			// adapter or the last item is visible. For example, 8 items with last visible
        			// position 7 hides it.
        			people.post(new Runnable(){
						@Override
						public void run() {
							if(people.getAdapter() == null || people.getAdapter().getCount() - 1 == people.getLastVisiblePosition())
								getView().findViewById(R.id.shadow).setVisibility(View.GONE);
						}
        			});
				}
			}
        }, "users");
	}
	
	private void updateList(){
		View root_view = getView();
		View no_users = root_view.findViewById(R.id.no_users);
		
        // With no users, the empty message is shown and the adapter is left as it was.
        if(users.size() == 0){
			no_users.setVisibility(View.VISIBLE);
			return;
		}else
			no_users.setVisibility(View.GONE);
		
		// Search mode shows one flat, unsectioned list whose adapter can filter it.
		if(search_active){
            //sort users by default ordering
            Collections.sort(users, User.DEFAULT);
            
            final PeopleAdapter adapter = new PeopleAdapter(getActivity(), users);
            adapter.setOnButtonClickListener(new OnListItemButtonClickListener(){
				@Override
				public void onClick(int position) {
					AndroidUtils.force_keyboard_closed(getActivity());
					
					pending_number = ((User) adapter.getItem(position)).getPhone();
					requestPermissionSet(PERM_SETS.CALL_PHONE);
				}
            });
            
            // The watcher of an earlier search is removed, so only this adapter is filtered.
            search_bar.removeTextChangedListener(search_watcher);
            search_watcher = new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					adapter.getFilter().filter(s);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
            };
            search_bar.addTextChangedListener(search_watcher);
            
            people.setAdapter(adapter);
            people.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter's item id is passed as the user id, because in search mode
					// positions shift as the filter narrows the list.
					userSelected((int) adapter.getItemId(position));
				}
            });
		}else{
			// The old adapter is removed before the new one is built.
			people.setAdapter(null);
	        final PeopleAdapter adapter = new PeopleAdapter(getActivity());
	        adapter.setOnButtonClickListener(new OnListItemButtonClickListener(){
				@Override
				public void onClick(int position) {
					AndroidUtils.force_keyboard_closed(getActivity());
					
					pending_number = ((User) adapter.getItem(position)).getPhone();
					requestPermissionSet(PERM_SETS.CALL_PHONE);
				}
	        });

	        // In the sectioned branches, users are grouped by runs: once the list is sorted, a
	        // section is closed whenever the key changes from the previous user. For names Amy,
	        // Ann, Bob, this gives "A" [Amy, Ann] and then "B" [Bob].
	        String current_header, empty_header; //empty header is used to store placeholder for null data
	        
	        switch(sort_type){
		        default: {
		        	//sort users alphabetically
		            Collections.sort(users, User.BY_FIRST_NAME);
		            
		        	//add all users starting with first user's initial
		        	List<User> section_users = new ArrayList<User>();
		            current_header = users.get(0).getFirstInitial() + "";
		            for(User u: users){
		            	if(current_header.equals(u.getFirstInitial() + ""))
		            		section_users.add(u);
		            	else{
		            		//finish current section & prepare for next
		    	        	adapter.addSection(current_header, section_users);
		    	            current_header = u.getFirstInitial() + "";
		    	            section_users = new ArrayList<User>();
		    	            section_users.add(u);
		    	        }
		            }
		            
		            // The last run is never closed inside the loop, so it is added here. This
		            // check is true whenever users is not empty.
		            if(section_users.size() > 0)
		            	adapter.addSection(current_header, section_users);
		        	break;
		        }
		        
		        case R.string.people_sort_job: {
		        	//sort users by job
	                Collections.sort(users, User.BY_JOB);
		        	
	                // Users with a null or empty job name are grouped under the status_out header.
	                empty_header = getString(R.string.status_out);
		        	
		        	//add all users starting with first user's job name
		        	List<User> section_users = new ArrayList<User>();
			        
	            	current_header = (users.get(0).getJobName() != null && !users.get(0).getJobName().equals("")) ? users.get(0).getJobName() : empty_header;
		            for(User u: users){
		            	String jn = (u.getJobName() != null && !u.getJobName().equals("")) ? u.getJobName() : empty_header;

		            	if(current_header.equals(jn))
		            		section_users.add(u);
		            	else{
		            		//finish current section & prepare for next
			            	adapter.addSection(current_header, section_users);
		            		current_header = (u.getJobName() != null && !u.getJobName().equals("")) ? u.getJobName() : empty_header;
			            	section_users = new ArrayList<User>();
			            	section_users.add(u);
		            	}
		            }
		            
		            if(section_users.size() > 0)
		            	adapter.addSection(current_header, section_users);
		        	break;
		        }
		        
		        case R.string.people_sort_position: {
		        	//sort users by position
		        	Collections.sort(users, User.BY_POSITION);
		        	
		        	// Only a null position is grouped as unknown. An empty position string becomes
		        	// a header of its own.
		        	empty_header = getString(R.string.unknown);
		        	
		        	//add all users starting with first user's position
		        	List<User> section_users = new ArrayList<User>();
		        	
		            current_header = (users.get(0).getPosition() != null) ? users.get(0).getPosition() : empty_header;
		            for(User u: users){
		            	String pn = (u.getPosition() != null) ? u.getPosition() : empty_header;

		            	if(current_header.equals(pn))
		            		section_users.add(u);
		            	else{
		            		//finish current section & prepare for next
			            	adapter.addSection(current_header, section_users);
		            		current_header = (u.getPosition() != null) ? u.getPosition() : empty_header;
			            	section_users = new ArrayList<User>();
		            		section_users.add(u);
		            	}
		            }
		            if(section_users.size() > 0)
		            	adapter.addSection(current_header, section_users);
		        	break;
		        }
		        
		        // If the first user has no job name, the whole tab is treated as empty. The loop
		        // stops at the first user without a job name, so only the leading run of users
		        // with a job is listed, in the order refresh() set.
		        case R.string.sort_clocked_in: {
	                current_header = (users.get(0).getJobName() != null && !users.get(0).getJobName().equals("")) ? users.get(0).getJobName() : null;
	                if(current_header == null){
	        			no_users.setVisibility(View.VISIBLE);
	        			return;
	                }
	        		
		        	List<User> section_users = new ArrayList<User>();
		        	
		            for(User u: users){
		            	if(u.getJobName() == null || u.getJobName().equals(""))
		            		break;
		            	
		            	if(current_header.equals(u.getJobName()))
		            		section_users.add(u);
		            	else{
		            		//finish current section & prepare for next
			            	adapter.addSection(current_header, section_users);
		            		current_header = u.getJobName();
			            	section_users = new ArrayList<User>();
		            		section_users.add(u);
		            	}
		            }

		            if(section_users.size() > 0)
		            	adapter.addSection(current_header, section_users);
		        	break;
		        }
		        
		        // Users with no job name are collected from the whole list, wherever they sit. If
		        // there are none, the empty message is shown and no adapter is set.
		        case R.string.sort_clocked_out:
		        	List<User> section_users = new ArrayList<User>();
		            for(User u: users)
		            	if(!(u.getJobName() != null && !u.getJobName().equals("")))
		            		section_users.add(u);

		            if(section_users.size() > 0)
		            	adapter.addSection(getString(R.string.status_out), section_users);
		            else{
	        			no_users.setVisibility(View.VISIBLE);
	        			return;
		            }
		            	
		        	break;
	        }

	        people.setAdapter(adapter);

        	people.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int which,
						long id) {
					// Section header rows are not User items. They reach the else branch below.
					if(adapter.getItem(which) instanceof User){
						User user = (User) adapter.getItem(which);
						
						if(flag_multi_select){ //toggle selection of the affected position only
							// The adapter's row state and selected_users are toggled together, so
							// the look of a row matches the set that Next sends.
							adapter.toggleItemAtPosition(which);
							
							toggleUser(user);
						}else
							userSelected(user.getId());
					}else{ //non-user item selected (ie. section header)
						// A header is followed by the first user of its section, so which + 1
						// gives a user whose job id is that section's job.
						if(sort_type == R.string.people_sort_job){
							//use the first user under this header to find the job
							User u = (User) adapter.getItem(which + 1);

	        				//only open job details under a job's header, not the "out" one
	        				if(u.getJobName() != null && !u.getJobName().equals(""))
	        					launchFragment(new JobProfileFragment(u.getJobId()));
		                }
					}
				}
            });
        }
	}
	
	@Override
	protected void onPermissionsGranted(PERM_SETS which) {
		// Other permission sets, or a grant with no pending number, do nothing.
		if(which == PERM_SETS.CALL_PHONE && pending_number != null){
        	callPhone(pending_number);
        }
	}
	
	private void callPhone(String number){
		// ACTION_CALL starts the call directly rather than opening the dialer, so it needs the
		// CALL_PHONE grant asked for above.
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + number));
		startActivity(intent);
	}
	
	private void toggleUser(User u){
		// Set.remove returns false when the user was not in the set. In that case the user is
		// added, so each call flips membership.
		if(!selected_users.remove(u))
			selected_users.add(u);
		updateNextButton();
	}
	
	private void updateNextButton(){
		// The button is enabled only while at least one user is selected, so onNextClick does
		// nothing only if called another way.
		if(selected_users.isEmpty()){
			search_button.setImageDrawable(getResources().getDrawable(R.drawable.arrow_disabled));
			search_button.setEnabled(false);
		}else{
			search_button.setImageDrawable(getResources().getDrawable(R.drawable.arrow_enabled));
			search_button.setEnabled(true);
		}
	}
	
    private void toggleSearch(){
    	if(search_active){
    		search_button.setImageDrawable(getResources().getDrawable(R.drawable.search_icon));
    		// Leaving search clears the text, so the watcher's filter is reset before the
    		// sectioned list is rebuilt.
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
		// The flag is flipped before updateList, so the list is rebuilt in the new mode.
		search_active = !search_active;
		updateList();
    }
    
    private void userSelected(int user_id){
    	// Only ACTION_PROFILE acts on a single user. Any other action, including a negative one,
    	// returns home.
    	switch(action){
    		case(ACTION_PROFILE):
    			launchFragment(new ProfileFragment(user_id));
    			break;
    			
    		default:
    			goHome();
    	}
    }
    
    private void usersSelected(int[] user_ids){
    	// Only ACTION_SUPER_CLOCK acts on several users. Any other action returns home.
    	switch(action){
    		case(ACTION_SUPER_CLOCK):
    			launchFragment(new ClockFragment(user_ids));
    			break;
    			
    		default:
    			goHome();
    	}
    }
    
    private void onNextClick(){
    	if(!selected_users.isEmpty()){
    		// The ids are copied in the HashSet's iteration order, so their order in the array is
    		// not the order of selection.
    		int[] user_ids = new int[selected_users.size()];
    		int count = 0;
    		
    		Iterator<User> iterator = selected_users.iterator();
    		while(iterator.hasNext())
    			user_ids[count++] = iterator.next().getId();
    		
    		usersSelected(user_ids);
    	}
    }
    
    @Override
    protected void launchFragment(Fragment next_fragment){
    	// The keyboard is closed before every navigation from this screen, including a job header
    	// tap and a profile open.
    	AndroidUtils.force_keyboard_closed(getActivity());
    	super.launchFragment(next_fragment);
    }
    
    private void onFail(int string_id){
        // The progress bar is dismissed first, because refresh() showed it and this path skips the
        // normal dismissal.
        dismissProgressBar();
        displayMessage(string_id);
        goHome();
    }
}
