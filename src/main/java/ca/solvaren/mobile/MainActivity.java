/*
 * Runs the logged-in main screen: a navigation drawer made of two lists, and a fragment back stack
 * in main_content that normally has a home fragment at the bottom. The drawer and the first
 * fragments are built lazily by refresh, which overrides a base-class method and also runs from
 * onResume after a new intent and whenever the drawer opens. Later refreshes re-check the
 * permission-gated menu items and the unread news count. Logout is a callback chain: a confirm
 * dialog, then each queued service is bound in turn and stopped, then push messaging is
 * unregistered, a sync runs, preferences are cleared and the login screen opens.
 */
package ca.solvaren.mobile;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.fragments.ClockFragment;
import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.NewsFragment;
import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.SelectUserFragment;
import ca.solvaren.mobile.fragments.SettingsFragment;
import ca.solvaren.mobile.fragments.SupervisorFragment;
import ca.solvaren.mobile.fragments.documents.DocumentTypesFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentListFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentProfileFragment;
import ca.solvaren.mobile.fragments.inspections.InspectionTypesFragment;
import ca.solvaren.mobile.fragments.jobs.SelectJobFragment;
import ca.solvaren.mobile.lib.AndroidUtils;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.News;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.GcmRegistration;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.services.TripTrackingService;
import ca.solvaren.mobile.services.VersionService;
import ca.solvaren.mobile.ui.adapters.DrawerAdapter;
import ca.solvaren.mobile.ui.notifications.ScheduleNotifications;
import ca.solvaren.mobile.ui.notifications.TimecardReminder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ServiceConnection {
	/**
	 * Intent extra keys read by initFragment: the launch screen to open, whether the launch came
	 * from a notification, and the equipment base type.
	 */
	public static final String EXTRA_FRAG_INTENT = "extra_frag_intent";
	public static final String EXTRA_FROM_NOTIF = "from_notif";
	public static final String EXTRA_EQUIP_TYPE = "equip_type";

	/**
	 * Values of EXTRA_FRAG_INTENT that choose the launch stack in initFragment; a missing extra
	 * reads as 0, and 0 or any other unknown value gives home alone.
	 */
	public static final int FRAG_INTENT_CLOCK = 1;
	public static final int FRAG_INTENT_SETTINGS = 2;
	public static final int FRAG_INTENT_EQUIP_PROFILE = 3;
	public static final int FRAG_INTENT_PROFILE = 4;
	/**
	 * Value of EXTRA_FROM_NOTIF that makes initFragment cancel the scheduled notifications.
	 */
	public static final int NOTIF_SCHED = 1;

	private BroadcastReceiver br;
	
	/**
	 * Set by onNewIntent and cleared only at the end of initFragment; while it is true, onResume
	 * and refresh rebuild the fragment stack from the intent.
	 */
	private boolean newIntent;
	
	/**
	 * Stays null until initialize finds the drawer layout, and also stays null while logged out
	 * because initialize returns early; refresh treats null as meaning the drawer has not been
	 * built yet.
	 */
	private DrawerLayout container;
	private LinearLayout drawer;
	private ListView drawer_upper;
	private ListView drawer_lower;
	
	/**
	 * Service classes still to be stopped during logout; terminateServices removes them front
	 * first, one per binding round.
	 */
	private List<Class> serviceTerminationQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The blank layout and an empty back stack are set before the base class runs; the drawer
		// layout and its fragments are only built later, by initialize through refresh.
		setContentView(R.layout.blank);
		clearFragmentStack();
		
		GcmRegistration.register(getApplicationContext(), null);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Because onNewIntent already stored the new intent with setIntent, this rebuild reads the
		// new extras.
		if(newIntent)
			refresh();
			
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(br, new IntentFilter("reg_complete"));
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Mirrors the registration in onResume, so the receiver only gets broadcasts while the
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(br);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Cache.free_memory();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held key acts; repeats go to the base class. The result of
		// goBack is true unless the back-stack pop fails.
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0){
			return goBack();
		}else if((keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0){
			toggleDrawer();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// onResume reads this flag; setIntent runs afterwards so that getIntent in initFragment
		// returns the new extras.
		newIntent = true;
		super.onNewIntent(intent);
		this.setIntent(intent);
	}
	
	/**
	 * Icons and titles are parallel lists and must be the same length, because the loop takes its
	 * bound from titles. Titles arrive as string resource ids and are resolved here.
	 * onDrawerItemClicked and checkMenuItems treat each adapter item id as that row's drawable id,
	 * so the icons also serve as item identifiers.
	 */
	private void populateDrawer(ListView d, List<Integer> icons, List<Integer> titles, int item_layout) {
		int[] icons_arr = new int[icons.size()];
		String[] titles_arr = new String[titles.size()];
		for(int i=0; i<titles.size(); i++) {
			icons_arr[i] = icons.get(i);
			titles_arr[i] = getString(titles.get(i));
		}
		
		DrawerAdapter da = new DrawerAdapter(getApplicationContext(), icons_arr, titles_arr, item_layout);
		d.setAdapter(da);
	}
	
	private void populateDrawerMain(ListView d) {
		// Five entries are always shown; up to three more follow, each only when the client has
		// the matching permission. The order of the adds is the display order.
		List<Integer> icons = new ArrayList<>();
		List<Integer> titles = new ArrayList<>();

		icons.add(R.drawable.drawer_home);
		titles.add(R.string.menu_home);
		icons.add(R.drawable.drawer_profile);
		titles.add(R.string.menu_profile);
		icons.add(R.drawable.drawer_people);
		titles.add(R.string.menu_people);
		icons.add(R.drawable.drawer_news);
		titles.add(R.string.menu_news);
		icons.add(R.drawable.drawer_jobs);
		titles.add(R.string.menu_jobs);
		if(Client.has_permission(getApplicationContext(), Client.PERMISSION.VIEW_DOCUMENTS)) {
			icons.add(R.drawable.drawer_book);
			titles.add(R.string.menu_docs);
		}
		if(Client.has_permission(getApplicationContext(), Client.PERMISSION.SUPERVISE_JOB)) {
			icons.add(R.drawable.drawer_super);
			titles.add(R.string.menu_super);
		}
		if(Client.has_permission(getApplicationContext(), Client.PERMISSION.FILL_INSPECTIONS)) {
			icons.add(R.drawable.drawer_insp);
			titles.add(R.string.menu_insp);
		}

		populateDrawer(d, icons, titles, R.layout.drawer_item_upper);
	}

	/**
	 * Settings and Logout make up the lower list, and it is padded so that they sit at the bottom
	 * of the drawer.
	 */
	private void populateDrawerSub(final ListView d) {
		List<Integer> icons = new ArrayList<>();
		List<Integer> titles = new ArrayList<>();

		icons.add(R.drawable.drawer_settings);
		titles.add(R.string.menu_settings);
		icons.add(R.drawable.drawer_logout);
		titles.add(R.string.menu_logout);
		populateDrawer(d, icons, titles, R.layout.drawer_item_lower);

		// pad the top of the list so its items sit at the bottom
		d.post(new Runnable() {

			@Override
			public void run() {
				int space, listheight, dividerHeight;
				View listcell;
				ListAdapter listadapter;

				// Runs after layout, so the measured height and width are real. Each row is
				// measured no wider than the list, and its height plus one divider is added to the
				// total.
				space = d.getMeasuredHeight();
				listadapter = d.getAdapter();
				listheight = 0;

				dividerHeight = d.getDividerHeight();

				for (int i = 0; i < listadapter.getCount(); i++) {
					listcell = listadapter.getView(i, null, d);
					listcell.measure(
							View.MeasureSpec.makeMeasureSpec(d.getWidth(),
									View.MeasureSpec.AT_MOST),
							View.MeasureSpec.UNSPECIFIED);
					listheight += listcell.getMeasuredHeight() + dividerHeight;

				}

				// For example, a list 400 tall with two rows of 48 and a divider of 1 sums to 98,
				// and with no bottom padding the top padding becomes 302; when the rows overflow,
				// the padding is floored at 0.
				space = Math.max(0, space - listheight - d.getPaddingBottom());
				d.setPadding(d.getPaddingLeft(), space, d.getPaddingRight(),
						d.getPaddingBottom());
			}
		});
	}
	
	private void scrollListToTop(ListView l) {
		l.setSelection(0);
	}
	
	/**
	 * Dispatches on the item id, which is the row's drawable id. Each screen goes through
	 * launchMenuFragment, so the stack is reset to home plus that screen; logout only opens the
	 * confirmation dialog.
	 */
	private void onDrawerItemClicked(ListView d, int position) {
		if(d == null)
			return;
		
		int item_id = (int)d.getAdapter().getItemId(position);
		switch(item_id) {
		case R.drawable.drawer_home:
			launchMenuFragment(new HomeFragment());
			break;
		case R.drawable.drawer_profile:
			launchMenuFragment(new ProfileFragment());
			break;
		case R.drawable.drawer_people:
			launchMenuFragment(new SelectUserFragment(SelectUserFragment.ACTION_PROFILE));
			break;
		case R.drawable.drawer_news:
			launchMenuFragment(new NewsFragment());
			break;
		case R.drawable.drawer_book:
			launchMenuFragment(new DocumentTypesFragment());
			break;
		case R.drawable.drawer_super:
			launchMenuFragment(new SupervisorFragment());
			break;
		case R.drawable.drawer_insp:
			launchMenuFragment(new InspectionTypesFragment());
			break;
		case R.drawable.drawer_settings:
			launchMenuFragment(new SettingsFragment());
			break;
		case R.drawable.drawer_jobs:
			launchMenuFragment(new SelectJobFragment(SelectJobFragment.ACTION_PROFILE));
			break;
		case R.drawable.drawer_logout:
			onLogoutClick();
			break;
		}

		// Runs for every row, including logout, so the drawer closes while the dialog is up.
		d.setItemChecked(position, true);
		container.closeDrawers();
	}
	
	/**
	 * Both buttons dismiss the dialog before running their callback; dismissing it any other way
	 * runs neither callback.
	 */
	private void showLogoutConfirmation(final Runnable onYesClick, final Runnable onNoClick) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					onYesClick.run();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					onNoClick.run();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.logout_conf)).setPositiveButton(getString(R.string.conf_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.conf_no), dialogClickListener).show();
	}
	
	/**
	 * Yes shows the progress bar and starts the cleanup chain; No does nothing.
	 */
	private void onLogoutClick() {
		showLogoutConfirmation(new Runnable() {

			@Override
			public void run() {
				showProgressBar();
				cleanup();
			}

		}, new Runnable() {

			@Override
			public void run() {
			}

		});
	}
	
	private void cancelNotifications() {
		ScheduleNotifications sn = new ScheduleNotifications(getApplicationContext());
		sn.cancel();
		TimecardReminder.clear_reminders(getApplicationContext());
	}
	
	/**
	 * The queue is built before the first termination step. The bindings finish later through the
	 * ServiceConnection callbacks, while notifications are cancelled right away.
	 */
	private void cleanup() {
		queueServiceTermination();
		terminateServices();
		cancelNotifications();
	}
	
	private void queueServiceTermination() {
		// A fresh list on each logout, so a repeated attempt starts again with both services.
		serviceTerminationQueue = new LinkedList<>();
		serviceTerminationQueue.add(TripTrackingService.class);
		serviceTerminationQueue.add(LocationService.class);
	}
	
	/**
	 * Performs one step of the stop chain: it binds the next queued service, and
	 * onServiceConnected stops that service and calls back here. A failed bind skips straight to
	 * the next class. Once the queue is empty, it unbinds and moves on to the final logout steps.
	 * The order is trip tracking first, then location.
	 */
	private void terminateServices() {
		if(serviceTerminationQueue == null || serviceTerminationQueue.isEmpty()) {
			unbindService(this);
			allServicesTerminated();
			return;
		}
		Class c = serviceTerminationQueue.remove(0);
		if(!bindService(new Intent(getApplicationContext(), c), this, BIND_AUTO_CREATE))
			terminateServices();
	}
	
	/**
	 * The sync runs whether or not the unregister succeeded, and logout follows the sync whatever
	 * its error, after its message is shown.
	 */
	private void allServicesTerminated() {
		GcmRegistration.unregister(getApplicationContext(), new GcmRegistration.RegistrationResponseHandler() {

			@Override
			public void handleResponse(boolean success) {
				SyncService.sync_now(getApplicationContext(), new SyncService.SyncCompleteHandler() {

					@Override
					public void onSyncComplete(NetworkHelper.NETWORK_ERROR error, int error_count) {
						displayMessage(SyncService.get_standard_error_message(getApplicationContext(), error, error_count));
						logout();
					}

				});
			}

		});
	}
	
	/**
	 * Clears the stored user preferences, opens the login screen without an animation and finishes
	 * this activity, so back does not return here.
	 */
	private void logout() {
		dismissProgressBar();
		PreferenceUtils.clear_user_preferences(getApplicationContext());
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}
	
	private void initialize() {
		// Swaps the blank layout for the drawer layout. When the user is not logged in, it returns
		// before container is set, so the next refresh tries again.
		setContentView(R.layout.drawer_main);
		if(!Client.is_logged_in(getApplicationContext()))
			return;

		container = (DrawerLayout)findViewById(R.id.drawer_container);
		// widen the edge area from which the drawer can be dragged open
		try{
			// Reads and writes private fields of the drawer layout and of its left dragger. Any
			// failure here, such as a missing field, is caught and printed, and the default edge
			// area stays.
			Field dragger = container.getClass().getDeclaredField("mLeftDragger");
			dragger.setAccessible(true);
			Object draggerObj = dragger.get(container);

			Class draggerClass = draggerObj.getClass();
			Field edgeSize = draggerClass.getDeclaredField( "mEdgeSize" );
			edgeSize.setAccessible( true );
			edgeSize.setInt(draggerObj, 180);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		drawer = (LinearLayout)findViewById(R.id.drawer);
		drawer_upper = (ListView)findViewById(R.id.drawer_upper);
		drawer_lower = (ListView)findViewById(R.id.drawer_lower);

		populateDrawerMain(drawer_upper);
		populateDrawerSub(drawer_lower);
		
		// Opening the drawer runs refresh, which re-checks the gated menu items and the news
		// count, and can rebuild the fragments when home is missing.
		container.addDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				refresh();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				// Resets both lists so that the drawer always reopens scrolled to the top.
				scrollListToTop(drawer_upper);
				scrollListToTop(drawer_lower);
			}
		});
		
		// One listener serves both lists; onDrawerItemClicked receives whichever list was tapped.
		AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(parent instanceof ListView) {
					onDrawerItemClicked((ListView)parent, position);
				}
			}
		};
		drawer_upper.setOnItemClickListener(l);
		drawer_lower.setOnItemClickListener(l);
	}

	private void initFragment() {
		Bundle b = getIntent().getExtras();
		if(b == null)
			b = new Bundle();

		int next_frag_intent = b.getInt(EXTRA_FRAG_INTENT, 0);
		// Removing the extra from this copy keeps it out of the fragment's arguments. Once the
		// drawer is built it is also taken off the intent, so the rebuild that refresh runs when
		// home is missing (a drawer opening over the settings screen) gives home, not the launch
		// screen again over the one the user chose. A logged-out screen keeps it, as each start
		// rebuilds that screen from the intent.
		b.remove(EXTRA_FRAG_INTENT);
		if(container != null)
			getIntent().removeExtra(EXTRA_FRAG_INTENT);
		// Only the schedule notification value triggers a cancel; any other value, or none, leaves
		// the notifications in place.
		int from_notif = b.getInt(EXTRA_FROM_NOTIF, 0);
		if(from_notif == NOTIF_SCHED){
			ScheduleNotifications sn = new ScheduleNotifications(getApplicationContext());
			sn.cancel();
		}

		List<Fragment> fragments = new LinkedList<Fragment>();
		// Each list is built bottom to top, with home first so that back returns to it. For
		// example, the equipment profile with type 2 gives home, an equipment list of type 2, then
		// the profile; with type 0 it gives home and then the profile. Settings alone has no home
		// beneath it, so goBack finishes the activity from there.
		switch(next_frag_intent) {
		case FRAG_INTENT_CLOCK:
			Fragment f = new ClockFragment();
			// The clock screen receives the remaining launch extras as its arguments.
			f.setArguments(b);
			fragments.add(new HomeFragment());
			fragments.add(f);
			break;
		case FRAG_INTENT_PROFILE:
			fragments.add(new HomeFragment());
			fragments.add(new ProfileFragment());
			break;
		case FRAG_INTENT_SETTINGS:
			fragments.add(new SettingsFragment());
			break;
		case FRAG_INTENT_EQUIP_PROFILE:
			// Only the equipment id is copied into the profile's arguments; other extras are not
			// passed on.
			int equip_id = b.getInt(EquipmentProfileFragment.EXTRA_EQUIP_ID, 0);
			int type = b.getInt(EXTRA_EQUIP_TYPE, 0);
			EquipmentListFragment efl = null;
			if(type == 1 || type == 2) {
				efl = new EquipmentListFragment();
				efl.setEquipmentBaseType(type);
			}
			Bundle profile_args = new Bundle();
			profile_args.putInt(EquipmentProfileFragment.EXTRA_EQUIP_ID, equip_id);
			EquipmentProfileFragment efp = new EquipmentProfileFragment();
			efp.setArguments(profile_args);
			fragments.add(new HomeFragment());
			if(efl != null)
				fragments.add(efl);
			fragments.add(efp);
			break;
		default:
			fragments.add(new HomeFragment());
			break;
		}
		// Clearing pops down to home, and a home fragment that already exists is skipped, so the
		// stack never holds two home entries.
		launchFragments(fragments, true);
		newIntent = false;
	}
	
	/**
	 * The keyboard is closed first. With home at the bottom and more entries above it, the current
	 * fragment is notified and then popped. With only home left, back is consumed and nothing
	 * happens. With no home, the activity finishes.
	 */
	public boolean goBack() {
        AndroidUtils.force_keyboard_closed(this);
        if(homeFragmentExists()){
            FragmentManager fm = getFragmentManager();
            if(fm.getBackStackEntryCount() > 1){
                Fragment f = fm.findFragmentById(R.id.main_content);
                if(f instanceof BaseFragment)
                    ((BaseFragment)f).onGoBack();
                return getFragmentManager().popBackStackImmediate();
            }else
                return true;
        }else{
            finish();
            return true;
        }
    }
	
	/**
	 * Does nothing until initialize has set container.
	 */
	public void toggleDrawer() {
		if(container != null) {
			if(container.isDrawerOpen(drawer))
				container.closeDrawer(drawer);
			else
				container.openDrawer(drawer);
		}
	}
	
	/**
	 * Back-stack entries are named by class name in launchFragments, so this checks whether the
	 * bottom entry is home or a fragment tagged with home's class name exists. An empty stack
	 * gives false.
	 */
	private boolean homeFragmentExists() {
		FragmentManager fm = this.getFragmentManager();
		int count = fm.getBackStackEntryCount();
		if(count == 0)
			return false;

		//ensure home fragment is the bottom most fragment (or check for the tag if it is used)
		String home_name = HomeFragment.class.getName();
		return fm.getBackStackEntryAt(0).getName().equals(home_name) || fm.findFragmentByTag(home_name) != null;
	}
	
	/**
	 * With clear set, the stack becomes home plus f; when f is itself a home fragment, only the
	 * pop down to home happens.
	 */
	private void launchMenuFragment(Fragment f) {
		List<Fragment> list = new LinkedList<>();
		list.add(f);

		launchFragments(list, true);
	}
	
	/**
	 * The fragments are taken out of the caller's list, which is left empty. Each one replaces
	 * main_content, and both its tag and its back-stack name are set to its class name, which is
	 * what homeFragmentExists and the clear step look for.
	 */
	public void launchFragments(List<Fragment> fragments, boolean clear){
		if(fragments == null || fragments.isEmpty())
			return;

		FragmentManager fm = getFragmentManager();

		if(clear) {
			String tag = HomeFragment.class.getName();
			// A flag of 0 keeps the named home entry and pops everything above it; when no entry
			// has that name, nothing is popped.
			fm.popBackStackImmediate(tag, 0);
		}

		while(!fragments.isEmpty()) {	
			Fragment f = fragments.remove(0);
			if(f instanceof HomeFragment && homeFragmentExists())
				continue;

			FragmentTransaction t = fm.beginTransaction();
			t.replace(R.id.main_content, f, f.getClass().getName());
			t.addToBackStack(f.getClass().getName());
			t.commit();
		}
		
		AndroidUtils.force_keyboard_closed(this);
	}
	
	private void clearFragmentStack() {
		// The inclusive flag with a null name pops every entry, including the bottom one.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// The action-bar home button toggles the drawer, just as the menu key does.
		case android.R.id.home:
			toggleDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Compares the gated rows present in the upper list with the current permissions, and rebuilds
	 * the list if any of them differs. For example, once the client gains SUPERVISE_JOB, the
	 * missing supervisor row triggers a rebuild.
	 */
	private void checkMenuItems() {
		SparseArray<Client.PERMISSION> required_permissions = new SparseArray<Client.PERMISSION>();
		required_permissions.put(R.drawable.drawer_super, Client.PERMISSION.SUPERVISE_JOB);
		required_permissions.put(R.drawable.drawer_insp, Client.PERMISSION.FILL_INSPECTIONS);
		required_permissions.put(R.drawable.drawer_book, Client.PERMISSION.VIEW_DOCUMENTS);

		List<Integer> menu_items_present = new LinkedList<Integer>();
		ListAdapter adapter = drawer_upper.getAdapter();

		int id = 0;
		for(int i=0; i<adapter.getCount(); i++) {
			id = (int)adapter.getItemId(i);
			if(required_permissions.get(id) != null)
				menu_items_present.add(id);
		}
		
		boolean refresh = false;
		for(int i=0; i<required_permissions.size(); i++) {
			boolean present = menu_items_present.contains(required_permissions.keyAt(i));
			boolean should_be_present = Client.has_permission(getApplicationContext(), required_permissions.valueAt(i));
			if(present != should_be_present) {
				refresh = true;
				break;
			}
		}
		if(refresh)
			populateDrawerMain(drawer_upper);
	}
	
	/**
	 * Counts cached news entries with a viewed value of 0 and shows that number on the news row.
	 * An empty or missing object, or any parse error, is logged, and the finally block still sets
	 * the count. That count is 0 when nothing was counted, or the number counted before the error.
	 */
	private void checkNewsCount() {
		Cache.CacheJSONHandler news = new Cache.CacheJSONHandler() {
			
			@Override
			public void ready(JSONObject obj) {
				int count = 0;
				News n;
				try {
					if(obj == null || obj.length() == 0)
						throw new Exception("No News");
					
					JSONArray arr = obj.getJSONArray("news");
					for(int i=0; i<arr.length(); i++) {
						n = News.parse(arr.getJSONObject(i));
						if(n != null && n.getViewed() == 0) {
							count++;
						}
					}
				}catch(Exception ex) {
					Logger.getInstance(getApplicationContext()).log("INFO", "No news");
				}finally {
					((DrawerAdapter)drawer_upper.getAdapter()).setCount(R.drawable.drawer_news, count);
				}
			}
		};
		Cache.get(getApplicationContext(), news, "news");
	}
	
	@Override
	public void refresh() {
		// The version check runs on every refresh, before and whether or not the drawer exists.
		VersionService.check_version_now(getApplicationContext());
		
		// On the first build, initialize then initFragment always run; later calls rebuild the
		// fragments only when home is missing or a new intent arrived.
		if(container == null) {
			initialize();
			initFragment();
		}else if(!homeFragmentExists() || newIntent)
			initFragment();
		
		if(container != null) {
			// checkMenuItems can replace the upper adapter, so it runs before checkNewsCount,
			// which writes its count onto the current adapter.
			checkMenuItems();
			checkNewsCount();
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Matched by class name against the two queued services. A trip in progress is stopped,
		// the location service is cancelled, and each branch then moves the chain on to the next
		// queued service.
		String class_name = name.getClassName();
		if(class_name.equals(TripTrackingService.class.getCanonicalName())) {
			TripTrackingService tts = ((TripTrackingService.TripServiceBinder)service).getService();
			if(tts.isTrackingInProgress())
				tts.stopTracking();
			terminateServices();
		}else if(class_name.equals(LocationService.class.getCanonicalName())) {
			LocationService ls = ((LocationService.LocationServiceBinder)service).getService();
			ls.useCurrentLocation(true);
			ls.cancel();
			terminateServices();
		}
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// A disconnect also moves the stop chain on to the next step.
		terminateServices();
	}
}
