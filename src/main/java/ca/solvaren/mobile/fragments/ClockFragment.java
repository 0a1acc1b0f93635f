/*
 * Runs the clock screen for one or more user IDs: clocking in, clocking out and switching jobs.
 * refresh() resets the form state, reads any default job or task from the arguments, and loads
 * users, schedules, jobs, tasks and the last shift from the Cache. updateUI then builds the
 * clock-in or clock-out layout from status, wires the job and task drop-downs, and preselects
 * defaults. A clock press walks clockNextUser through every ID and attaches one location request
 * to the shifts it got back. allUsersClocked then reports, may show unseen important job notes,
 * and returns home. The bound LocationService lives from onResume until detach or destroy, and its
 * errors wait until viewLoaded is true.
 */
package ca.solvaren.mobile.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.errors.NoJobsException;
import ca.solvaren.mobile.errors.Site2SiteException;
import ca.solvaren.mobile.lib.AndroidUtils;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.DateTimeUtils;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.Cache.CacheIntResponseHandler;
import ca.solvaren.mobile.local.Cache.CacheJSONHandler;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.JobNote;
import ca.solvaren.mobile.local.obj.Schedule;
import ca.solvaren.mobile.local.obj.Shift;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.LocationService.ERROR_CODE;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;
import ca.solvaren.mobile.ui.widgets.DropDownSelect.OnItemSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceConnection so the fragment itself is the connection passed to bindService and
 * unbindService for LocationService.
 */
public class ClockFragment extends BaseFragment implements ServiceConnection {

	/**
	 * Argument keys read by checkForArguments, which removes them after reading so only one
	 * refresh sees them.
	 */
	public static final String EXTRA_TASK_ID = "t_id";
	public static final String EXTRA_JOB_ID = "j_id";

	/**
	 * Runtime limit handed to LocationService.requestLocation for each batch of new shifts;
	 * requestLocation's return value is not read.
	 */
	private static final int MAX_LOCATION_RUNTIME = 900;
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the location permission
	 * reply.
	 */
	private static final int PERM_REQ_LOCATION = 1;

	/**
	 * Users acted on by one clock press, in array order; onActivityCreated replaces null or empty
	 * with the logged-in user, so index 0 always exists afterwards.
	 */
	private int[] userIDs;
	/**
	 * True only when the single ID is the logged-in user; it selects last-shift and schedule
	 * loading over the users list, and gates job/task count updates and job notes.
	 */
	private boolean isUser;
	/**
	 * Previous or current status. Initially defaults to the specified user's status.
	 * 		0 - clocked out
	 * 		1 - clocked in
	 */
	private int status;

	/**
	 * Jobs that pass the category restriction, sorted for the drop-down; jobDict below keeps every
	 * parsed job, so a lookup can succeed for a job not listed.
	 */
	private List<Job> jobs;
	private SparseArray<Job> jobDict;
	private List<Task> allTasks;
	private SparseArray<Task> taskDict;

	private boolean viewLoaded; 

	private LinearLayout clockInPopupContent;
	private DropDownSelect selectJob;
	private DropDownSelect selectTask;
	private TextView buttonClock;
	/**
	 * -1 means nothing chosen; task_id 0 is the custom task whose text is task_cust, which is null
	 * until non-empty text is entered.
	 */
	private int job_id;
	private int task_id;
	private String task_cust;

	/**
	 * Blocks a second clock run from repeated taps; only resetVariables clears it, so it stays set
	 * until the next refresh.
	 */
	private boolean buttonPressed;
	/**
	 * Set by onSwitch so allUsersClocked picks the switch message; cleared there after a
	 * successful run.
	 */
	private boolean switchJobs;
	
	/**
	 * Job and task to preselect, from arguments or from a schedule starting within the hour; -1
	 * means none.
	 */
	private int default_job;
	private int default_task;

	/**
	 * Non-null only between onServiceConnected and stopLocating; startLocating and stopLocating
	 * use that as their guard.
	 */
	private LocationService loc;
	private LocationService.ERROR_CODE location_error;

	/**
	 * Every popup opened through openStandardPopup; entries stay after dismissal until
	 * closeAllPopups drains the stack.
	 */
	private Stack<PopupWindow> popups;

	public ClockFragment() {
		this(null);
	}

	public ClockFragment(int[] userIDs) {
		this.userIDs = userIDs;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The user IDs are resolved and the popup stack created here because closeAllPopups,
		// openStandardPopup and the clock flow all read them.
		int userID = Client.get_user_id(getActivity());
		if(userIDs == null || userIDs.length == 0) {
			userIDs = new int[] {userID};
		}
		isUser = userIDs.length == 1 && userIDs[0] == userID;

		popups = new Stack<PopupWindow>();

		super.onActivityCreated(savedInstanceState);

		switchJobs = false;
		resetVariables();
	}

	/**
	 * Runs on every refresh. viewLoaded goes back to false so a location error raised while data
	 * loads is shown only once the view is loaded. location_error is kept: it is cleared only when
	 * the service is bound again.
	 */
	private void resetVariables() {
		buttonPressed = false;
		job_id = -1;
		task_id = -1;
		task_cust = null;
		default_job = -1;
		default_task = -1;
		viewLoaded = false;
	}

	/**
	 * Looks the ID up in jobDict; an unknown ID is reported and leaves the screen. A known ID
	 * resets task_id to -1, so the button stays disabled until a task is picked again, and
	 * rebuilds the task list for that job.
	 */
	private void onJobSelected(int j_id) {
		if(clockInPopupContent != null) clockInPopupContent.postInvalidate();
		Job j = jobDict.get(j_id);
		if(j == null) {
			Cache.report_error(getActivity(), "Selected job invalid! j_id: " + j_id);
			goBack();
		} else {
			job_id = j_id;
			task_id = -1;
			
			List<Task> tasks = Task.get_tasks_in_job(allTasks, j_id);

			Collections.sort(tasks, Task.BY_COUNT);
			// The custom entry goes first with ID 0 after sorting; onTaskSelected turns ID 0 into
			// the free-text popup.
			tasks.add(0, new Task(0, getString(R.string.custom_list_item), 0, 0, 0, ""));
			selectTask.setEnabled(true);
			selectTask.removeAllItems();
			selectTask.addItems(new LinkedList<Task>(tasks));
			enableButton();
		}
	}

	@Override
	public void onDetach() {
		stopLocating();
		super.onDetach();
	}

	/**
	 * Both buttons share one listener and find their state through view tags: the positive button
	 * holds the EditText, which holds the PopupWindow, and the negative button holds the
	 * PopupWindow directly.
	 */
	private void openCustomTaskPopup() {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupContent = inflater.inflate(R.layout.dialog_text_input, null);

		OnClickListener btnListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.dialog_action_pos) {
					if(v.getTag() instanceof EditText) {
						EditText txt = (EditText)v.getTag();
						if(txt.getTag() instanceof PopupWindow) {
							PopupWindow w = (PopupWindow)txt.getTag();
							String task_cust = txt.getText().toString().trim();
							// Non-empty text makes the custom task current. Empty text clears
							// task_cust but leaves task_id as it was, so a custom choice stays
							// disabled while an earlier real task stays enabled.
							if(!task_cust.equals("")) {
								task_id = 0;
								ClockFragment.this.task_cust = task_cust;
							} else {
								ClockFragment.this.task_cust = null;
							}
							AndroidUtils.force_keyboard_closed(getActivity());
							closeStandardPopup(w);
							enableButton();
						}
					}
				} else if(v.getId() == R.id.dialog_action_neg) {
					if(v.getTag() instanceof PopupWindow) {
						PopupWindow w = (PopupWindow)v.getTag();
						AndroidUtils.force_keyboard_closed(getActivity());
						closeStandardPopup(w);
					}
				}
			}
		};

		final PopupWindow w = createStandardPopupWithContent(popupContent);
		openStandardPopup(w);

		//continue to set up popup form...
		TextView heading = (TextView)popupContent.findViewById(R.id.dialog_heading);
		heading.setText(getString(R.string.clock_task_cust));

		EditText txt = (EditText)popupContent.findViewById(R.id.text_field);
		txt.setHint(getString(R.string.clock_task_cust));
		txt.setTag(w);

		TextView negButton = (TextView)popupContent.findViewById(R.id.dialog_action_neg);
		negButton.setTag(w);
		negButton.setOnClickListener(btnListener);

		TextView posButton = (TextView)popupContent.findViewById(R.id.dialog_action_pos);
		posButton.setTag(txt);
		posButton.setOnClickListener(btnListener);
	}

	/**
	 * ID 0 opens the custom-task popup on the UI thread; any other ID must be in taskDict,
	 * otherwise the error is reported and the screen is left.
	 */
	private void onTaskSelected(final int t_id) {
		if(t_id == 0) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					openCustomTaskPopup();
				}
			});

		} else {
			Task t = taskDict.get(t_id);
			if(t == null) {
				Cache.report_error(getActivity(), "Selected task invalid! t_id: " + t_id);
				goBack();
			} else {
				task_id = t_id;
				enableButton();
			}
		}
	}

	/**
	 * Picks styles by status, because when clocked out the button sits in the clock-in popup with
	 * dialog styling. It disables the button when no task is chosen, when the custom task has no
	 * text, or when no job is chosen. For example, job 5 with task 0 and null task_cust is
	 * disabled; the same with task_cust "Sweeping" is enabled.
	 */
	private void enableButton() {
		int disabledButton;
		int enabledButton;
		int enabledTxtClr;
		if(status == User.STATUS_CLOCKED_OUT) {
			disabledButton = R.drawable.dialog_btn_disabled;
			enabledButton = R.drawable.dialog_btn_pos;
			enabledTxtClr = R.color.black;
		} else {
			disabledButton = R.drawable.button_disabled_square;
			enabledButton = R.drawable.button_orange_pos;
			enabledTxtClr = R.color.white;
		}
		if(task_id == -1 || ((task_cust == null && task_id == 0) || job_id == -1)) {
			buttonClock.setEnabled(false);
			// View.setBackground exists only from Jelly Bean, so older releases use the older
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				buttonClock.setBackgroundDrawable(getResources().getDrawable(disabledButton));
			} else {
				buttonClock.setBackground(getResources().getDrawable(disabledButton));
			}
			buttonClock.setTextColor(getResources().getColor(R.color.light_grey));
		} else {
			buttonClock.setEnabled(true);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				buttonClock.setBackgroundDrawable(getResources().getDrawable(enabledButton));
			} else {
				buttonClock.setBackground(getResources().getDrawable(enabledButton));
			}
			buttonClock.setTextColor(getResources().getColor(enabledTxtClr));
		}
	}

	private void onClock() {
		//do nothing if button was already pressed
		if(!buttonPressed) {
			buttonPressed = true;
			clock();
		}
	}

	/**
	 * Flips status before clock(), so clockNextUser takes the opposite branch. From the clock-out
	 * view a clocked-in user ends in Cache.clock_in with the newly chosen job and task.
	 */
	private void onSwitch() {
		//do nothing if button was already pressed
		if(!buttonPressed) {
			buttonPressed = true;
			if(status != User.STATUS_CLOCKED_OUT) {
				status = User.STATUS_CLOCKED_OUT;
			} else {
				status = User.STATUS_CLOCKED_IN;
			}
			switchJobs = true;
			clock();
		}
	}

	private void clock() {
		showProgressBar();

		clockNextUser(0, 0, new LinkedList<Integer>());
	}

	/**
	 * Recursion through callbacks: each Cache reply clocks the next index, so users are handled
	 * one after another. A shift ID of -1 counts as a failure. Any other ID is kept for the
	 * location step, including the IDs returned by clock_out.
	 */
	private void clockNextUser(final int userIndex, final int failCount, final List<Integer> newShiftIDs) {
		CacheIntResponseHandler handler = new CacheIntResponseHandler() {

			@Override
			public void response(int shiftID) {
				int fc = failCount;
				if(shiftID == -1) {
					fc++;
				} else {
					newShiftIDs.add(shiftID);
					//update job counts only if employee is requesting to clock out/in himself
					if(isUser) {
						//update job count
						Cache.inc_job_count(getActivity(), job_id);
						//update task count
						if(task_id != 0) {
							Cache.inc_task_count(getActivity(), task_id);
						}
					}
				}
				if(userIndex + 1 == userIDs.length) {
					getLocationForNewShifts(newShiftIDs, fc);
				} else {
					//clock next user
					clockNextUser(userIndex + 1, fc, newShiftIDs);
				}
			}
		};

		// Branches on status, which still holds the state before this press; custom text is sent
		// only when task_id is 0.
		if(status == User.STATUS_CLOCKED_OUT) {
			Cache.clock_in(
					getActivity(), 
					userIDs[userIndex], 
					job_id, 
					task_id,
					task_id == 0 ? task_cust : "",
					handler);
		} else {
			Cache.clock_out(getActivity(), userIDs[userIndex], handler);
		}
	}

	/**
	 * Skips location when no service is bound or no shift succeeded. Otherwise a shift-location
	 * row is created per new shift first, so the asynchronous callback has IDs to fill. The
	 * application context is captured because the callback can arrive after the fragment is gone.
	 * allUsersClocked runs at once and does not wait for the fix.
	 */
	private void getLocationForNewShifts(List<Integer> newShifts, final int failCount) {
		if(loc == null || newShifts.size() <= 0) {
			allUsersClocked(failCount);
		} else {
			//send obtained location to new shifts only
			final Context context = getActivity().getApplicationContext();
			final int[] loc_ids = new int[newShifts.size()];

			//create shift locations in Cache
			int i = 0;
			for(int newShiftID : newShifts) {
				loc_ids[i++] = Cache.create_shift_location(getActivity(), newShiftID);
			}

			loc.requestLocation(
					MAX_LOCATION_RUNTIME, 
					LocationService.ACCURACY_BLOCK, 
					LocationService.ACCURACY_HIGH, 
					new LocationService.LocationHandler() {

						@Override
						public void onLocationReceived(double latitude, double longitude, int accr) {
							for(int l_id : loc_ids) {
								Cache.update_shift_loc(context, l_id, latitude, longitude, accr);
							}
							SyncService.queue_sync(context);
						}
					});
			allUsersClocked(failCount);
		}
	}

	/**
	 * Any failure shows the failed count, for example 2 of 3 users failed gives clock_fail
	 * formatted with 2, and goes home without queuing a sync. On success it queues a sync and
	 * cancels the reminder notification posted under R.string.reminder_in.
	 */
	private void allUsersClocked(int failCount) {
		//close all popups
		closeAllPopups();

		if(failCount > 0) {
			String fail_msg = String.format(getString(R.string.clock_fail), failCount);
			displayMessage(fail_msg);
			finishClock();
		} else {
			SyncService.queue_sync(getActivity());

			NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.reminder_in);

			// status still holds the state before the press, so a previously clocked-in user gets
			// the clock-out message.
			int msgID = switchJobs ? R.string.clock_switch_success : status != User.STATUS_CLOCKED_OUT ? R.string.clock_out_success : R.string.clock_in_success;
			displayMessage(msgID);
			switchJobs = false;
			if(isUser) {
				displayRelevantJobNotes();
			} else {
				finishClock();
			}
		}
	}

	/**
	 * Keeps notes that are important, belong to the job just clocked and have not been viewed,
	 * sorted. Each shown note is marked viewed at once, so it appears only on this clock. Empty
	 * data, a JSON error or no matching notes goes straight to finishClock.
	 */
	private void displayRelevantJobNotes() {
		Cache.get(getActivity(), new CacheJSONHandler() {

			@Override
			public void ready(JSONObject json) {
				if(json != null && json.length() != 0) {
					try {
						List<JobNote> relevantNotes = new ArrayList<JobNote>();
						JSONArray notes = json.getJSONArray("jnotes");
						for(int i = 0; i < notes.length(); i++) {
							JobNote note = JobNote.parse(notes.getJSONObject(i));
							if(note != null 
									&& note.isImportant()
									&& note.getJobId() == job_id
									&& note.getViewed() == 0) {
								relevantNotes.add(note);
							}
						}
						Collections.sort(relevantNotes);
						dismissProgressBar();
						if(relevantNotes.size() > 0) {
							LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View contentView = inflater.inflate(R.layout.dialog_important, null);
							final PopupWindow p = createStandardPopupWithContent(contentView);
							openStandardPopup(p);
							//continue popup setup here
							LinearLayout notesContainer = (LinearLayout)contentView.findViewById(R.id.notes);
							for(JobNote note : relevantNotes) {
								//add this note to popup
								View noteView = inflater.inflate(R.layout.important_list_item, null);

								TextView txt = (TextView)noteView.findViewById(R.id.text);
								txt.setText(note.getNote());
								notesContainer.addView(noteView);

								//mark note as seen in Cache
								Cache.view_job_note(getActivity(), note.getId());
							}
							View btnOK = contentView.findViewById(R.id.button_pos);
							btnOK.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									closeStandardPopup(p);
									finishClock();
								}
							});
						} else {
							finishClock();
						}
					} catch (JSONException e) {
						finishClock();
					}
				} else {
					finishClock();
				}
			}
		}, "jnotes");
	}

	private void finishClock() {
		dismissProgressBar();
		goHome();
	}

	/**
	 * closeStandardPopup does not pop the stack, so dismissed popups are still here; the isShowing
	 * check avoids dismissing them twice.
	 */
	private void closeAllPopups() {
		PopupWindow p;
		while(popups.size() > 0) {
			p = popups.pop();
			if(p.isShowing()) {
				closeStandardPopup(p);
			}
		}
	}

	/**
	 * status becomes clocked in only for a parsed shift still in progress; a null or missing shift
	 * means clocked out.
	 */
	private Shift loadLastShift(JSONObject shift) {
		Shift lastShift = null;
		if(shift != null) {
			lastShift = Shift.parse(shift);
		}
		status = (lastShift != null && lastShift.inProgress() ? User.STATUS_CLOCKED_IN : User.STATUS_CLOCKED_OUT);
		return lastShift;
	}

	/**
	 * Keeps the logged-in user's schedules that start today and are still relevant, sorted so
	 * index 0 is the next one; a null array yields an empty list.
	 */
	private List<Schedule> loadSchedules(JSONArray scheds) {
		List<Schedule> today = new LinkedList<Schedule>();
		if(scheds != null) {
			int user_id = Client.get_user_id(getActivity());
			for(int i = 0; i < scheds.length(); i++) {
				Schedule sched = Schedule.parse(scheds.optJSONObject(i));
				if(sched.isUserScheduled(user_id)
						&& sched.startsToday()
						&& sched.isStillRelevant()) {
					today.add(sched);
				}
			}
			Collections.sort(today);
		}
		return today;
	}

	/**
	 * Only userIDs[0] is looked up, so the first user's status decides the form for the whole
	 * group.
	 */
	private void loadUsers(JSONArray users) {
		User u = null;
		for(int i = 0; i < users.length(); i++) {
			u = User.parse(users.optJSONObject(i));
			if(u != null && u.getId() == userIDs[0]) {
				break;
			} else {
				u = null;
			}
		}
		if(u == null) {
			displayMessage(getString(R.string.error_user_not_found));
			goHome();
		} else {
			status = u.getStatus();
		}
	}

	/**
	 * A categoryID of 0 means no restriction. For example, with restriction 3 and jobs in
	 * categories 3 and 4, the list holds only the first job, but jobDict holds both. An empty list
	 * fails the screen.
	 */
	private void loadJobs(JSONArray jobs) {
		int categoryID = PreferenceUtils.get_category_id_restriction(getActivity());
		this.jobs = new ArrayList<Job>(jobs.length());
		jobDict = new SparseArray<Job>(jobs.length());
		Job j;
		for(int i = 0; i < jobs.length(); i++) {
			j = Job.parse(jobs.optJSONObject(i));
			if(j != null) {
				//1) if category restriction is ON, only include jobs with matching category ID
				//2) else-if the category restriction is OFF, include all jobs
				if(categoryID == 0
						|| j.getCategoryId() == categoryID) {
					this.jobs.add(j);
				}
				jobDict.put(j.getId(), j);
			}
		}
		if(this.jobs.isEmpty()) {
			onFail(R.string.error_no_jobs_available);
		} else {
			Collections.sort(this.jobs, Job.BY_COUNT);	
		}
	}

	private void loadTasks(JSONArray tasks) {
		allTasks = new ArrayList<Task>(tasks.length());
		taskDict = new SparseArray<Task>(tasks.length());
		Task t;
		for(int i = 0; i < tasks.length(); i++) {
			t = Task.parse(tasks.optJSONObject(i));
			if(t != null) {
				allTasks.add(t);
				taskDict.put(t.getId(), t);
			}
		}
	}

	/**
	 * Full-screen, focusable so its EditText can take the keyboard, and not closed by outside
	 * touches.
	 */
	private PopupWindow createStandardPopupWithContent(View vg) {
		PopupWindow p = new PopupWindow(getActivity());
		p.setContentView(vg);
		p.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		p.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		p.setFocusable(true);
		p.setBackgroundDrawable(getResources().getDrawable(R.drawable.blank));
		p.setAnimationStyle(android.R.style.Animation);
		p.setOutsideTouchable(false);
		return p;
	}

	/**
	 * Anchored on the fragment's root view, so it needs getView() to be non-null; it is pushed so
	 * closeAllPopups can find it.
	 */
	private void openStandardPopup(PopupWindow p) {
		p.showAtLocation(getView(), Gravity.CENTER, 0, 0);
		popups.push(p);
	}

	private void closeStandardPopup(PopupWindow p) {
		p.dismiss();
	}

	/**
	 * The task drop-down stays disabled until a job is picked, because onJobSelected fills it. The
	 * button reads status at click time to choose clock-in or switch.
	 */
	private void setUpClockInForm() {
		//setup job select
		selectJob.addItems(new LinkedList<Job>(jobs));
		selectJob.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(View v, int position, int id) {
				onJobSelected(id);
			}
		});
		//setup task select
		selectTask.setEnabled(false);
		selectTask.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(View v, int position, int id) {
				onTaskSelected(id);
			}
		});
		//setup clock button
		buttonClock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(status == User.STATUS_CLOCKED_OUT) {
					onClock();
				} else {
					onSwitch();
				}
			}
		});
	}

	/**
	 * Each step stops at the first value that is unset or missing from the lookup tables; task 0
	 * is never preselected because a custom task needs typed text.
	 */
	private void checkClockInDefaults() {
		if(default_job == -1) return;
		
		Job j = jobDict.get(default_job, null);
		if(j == null) return;
		selectJob.selectItem(j);

		if(default_task == -1 || default_task == 0) return;
		
		Task t = taskDict.get(default_task, null);
		if(t == null) return;
		
		selectTask.selectItem(t);
	}

	/**
	 * When clocked out the form lives in a popup that button_clock_in opens; the popup joins the
	 * stack only when opened, and cancel just dismisses it.
	 */
	private void loadClockInView() {
		setContentView(R.layout.fragment_clock_in);
		View f = getView();
		if(f != null) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(R.layout.dialog_clock_in, null);

			clockInPopupContent = (LinearLayout)contentView.findViewById(R.id.popup_content);

			selectJob = (DropDownSelect)contentView.findViewById(R.id.job_select);
			selectJob.setParentActivityView(f);

			selectTask = (DropDownSelect)contentView.findViewById(R.id.task_select);
			selectTask.setParentActivityView(f);

			buttonClock = (TextView)contentView.findViewById(R.id.dialog_action_pos);

			setUpClockInForm();

			final PopupWindow p = createStandardPopupWithContent(contentView);
			//setup cancel button
			TextView cancel = (TextView)contentView.findViewById(R.id.dialog_action_neg);
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					closeStandardPopup(p);
				}
			});

			//setup clock-in button
			View buttonClockIn = getView().findViewById(R.id.button_clock_in);
			buttonClockIn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openStandardPopup(p);
				}
			});
		}
	}

	/**
	 * When clocked in the form is inline: button_pos goes through onSwitch because status is
	 * clocked in, while button_clock_out calls onClock, which clocks out.
	 */
	private void loadClockOutView() {
		setContentView(R.layout.fragment_clock_out);
		View f = getView();
		if(f != null) {
			selectJob = (DropDownSelect)f.findViewById(R.id.job_select);
			selectTask = (DropDownSelect)f.findViewById(R.id.task_select);
			buttonClock = (TextView)f.findViewById(R.id.button_pos);

			setUpClockInForm();

			//setup clock-out/switch button
			View btnClockOutSwitch = f.findViewById(R.id.button_clock_out);
			btnClockOutSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onClock();
				}
			});
		}
	}

	private void loadDataFromCache() {
		showProgressBar();

		// For another user's IDs, last shift and schedules are not read, so updateUI gets nulls
		// and shows neither a last shift nor a schedule default.
		Cache.get(getActivity(), new CacheJSONHandler() {

			@Override
			public void ready(JSONObject json) {
				if(json != null && json.length() != 0) {
					Shift last = null;
					List<Schedule> scheds = null;
					try {
						if(isUser) {
							last = loadLastShift(json.optJSONObject("last_shift"));
							scheds = loadSchedules(json.optJSONArray("sched"));

						} else {
							loadUsers(json.getJSONArray("users"));
						}
						JSONArray jobs = json.getJSONArray("jobs");
						// An empty jobs array raises NoJobsException; the Site2SiteException
						// branch fails the screen with that exception's message ID.
						if(jobs.length() == 0) throw new NoJobsException();
						loadJobs(jobs);

						loadTasks(json.getJSONArray("tasks"));
					} catch(JSONException e) {
						e.printStackTrace();
						onFail(R.string.error_no_data);
						return;
					} catch (Site2SiteException e) {
						e.printStackTrace();
						onFail(e.getErrorMessageID());
						return;
					}

					dismissProgressBar();
					updateUI(last, scheds);
				} else {
					onFail(R.string.error_no_data);
				}
			}
		}, "users", "sched", "jobs", "tasks", "last_shift");
	}

	/**
	 * Returns early without a view. The layout follows status, and defaults come from the
	 * arguments first, otherwise from a schedule starting within an hour. For example, with now at
	 * 1000000 seconds the limit is 1003600, so a schedule starting at 1002000 sets the default
	 * job.
	 */
	private void updateUI(Shift lastShift, List<Schedule> scheds) {
		View f = getView();
		if(f == null) {
			return;
		} else {
			showProgressBar();
		}

		//load correct last shift view
		if(status == User.STATUS_CLOCKED_OUT) {
			loadClockInView();
		} else {
			loadClockOutView();
		}

		//get next schedule for context
		Schedule next = null;
		if(scheds != null && scheds.size() > 0) {
			next = scheds.get(0);
		}

		if(default_job != -1) {
			checkClockInDefaults();	
		} else if(next != null && next.startsBefore((int)(System.currentTimeMillis() / 1000) + 3600)) {
			default_job = next.getJobID();
			// Task IDs -1 and 0 are not used as defaults; only a real task from the schedule is
			// preselected.
			if(next.getTaskID() != -1 && next.getTaskID() != 0) {
				default_task = next.getTaskID();
			}
			checkClockInDefaults();
		}

		String j = null;
		String t = null;
		if(lastShift != null
				&& (j = lastShift.getJob()) != null
				&& !j.equals("")) {
			//display last shift summary

			//shift has data, so decide what to do with it based on user and status		
			long timeIn_tstamp = lastShift.getTimeIn();

			Calendar calendar = Calendar.getInstance();
			// Shift times are in seconds, so they are scaled to milliseconds. The text is the
			// lower-case time and a comma, then weekday, month and day with day_ext appended, then
			// the year.
			calendar.setTimeInMillis(timeIn_tstamp * 1000);

			String last_shift_date;
			String last_shift_time;
			String last_shift_details;

			String day_ext = DateTimeUtils.get_day_ext(calendar.get(Calendar.DAY_OF_MONTH));
			SimpleDateFormat formatter = new SimpleDateFormat("h:mma", Constants.get_default_locale());
			last_shift_time = formatter.format(calendar.getTime()).toLowerCase() + ", ";
			formatter = new SimpleDateFormat("E, MMMM d", Constants.get_default_locale());
			last_shift_date = formatter.format(calendar.getTime());
			last_shift_date += day_ext;
			formatter = new SimpleDateFormat(", yyyy", Constants.get_default_locale());
			last_shift_date += formatter.format(calendar.getTime());

			t = lastShift.getTask();
			String jobAndTask = j + ((t == null || t.equals("")) ? "" : (", " + t)); 
			last_shift_details = jobAndTask;

			TextView last_shift_datetime_view = (TextView)f.findViewById(R.id.last_clock_date);
			TextView last_shift_details_view = (TextView)f.findViewById(R.id.last_clock_details);

			last_shift_datetime_view.setText(last_shift_time + last_shift_date);
			last_shift_details_view.setText(last_shift_details);

			// Go again is offered only to a lone logged-in user who is clocked out and whose last
			// shift has a known job and task. It sets job and task from the shift, reuses its task
			// name when the task is custom, and calls onClock without the form.
			if(isUser 
					&& status == User.STATUS_CLOCKED_OUT // only when clocked out
					&& lastShift.getJobId() != -1
					&& lastShift.getTaskId() != -1) {
				//show "go again" button
				TextView goAgain = (TextView)f.findViewById(R.id.button_again);
				goAgain.setVisibility(View.VISIBLE);
				goAgain.setTag(lastShift);
				goAgain.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						if(!(tag instanceof Shift)) return;

						Shift shift = (Shift)tag;
						job_id = shift.getJobId();
						task_id = shift.getTaskId();
						task_cust = (shift.getTaskId() == 0 ? shift.getTask() : "");
						onClock();
					}
				});
			}
		} else if (!isUser){
			// not logged in user
			View lastShiftDateTxt = f.findViewById(R.id.last_clock_heading);
			View lastShiftTimeTxt = f.findViewById(R.id.last_clock_date);
			View lastShiftJobTxt = f.findViewById(R.id.last_clock_details);

			lastShiftDateTxt.setVisibility(View.GONE);
			lastShiftTimeTxt.setVisibility(View.GONE);
			lastShiftJobTxt.setVisibility(View.GONE);
		}
		// Only now can onLocationFailure act, so any error stored while data loaded is raised
		// here.
		viewLoaded = true;
		dismissProgressBar();
		// A location error kept while the data loaded is shown now.
		if(location_error != null) onLocationFailure();
	}

	/**
	 * The arguments are removed after reading, and resetVariables clears the defaults each
	 * refresh, so they take effect on one refresh only; task 0 is ignored like -1.
	 */
	private void checkForArguments() {
		//obtain default j_id or t_id from parent activity, if it was called with arguments
		Bundle args = getArguments();
		if(args == null) return;

		int default_job = args.getInt(EXTRA_JOB_ID, -1);
		int default_task = args.getInt(EXTRA_TASK_ID, -1);
		args.remove(EXTRA_JOB_ID);
		args.remove(EXTRA_TASK_ID);
		if(default_job != -1) {//set as defaults and attempt to preselect it each refresh
			this.default_job = default_job;
		}
		if(default_task != -1 && default_task != 0) {//set as defaults and attempt to preselect it each refresh
			this.default_task = default_task;
		}
	}

	@Override
	protected void refresh() {
		closeAllPopups();
		resetVariables();
		checkForArguments();
		loadDataFromCache();
	}

	@Override
	public void onResume() {
		startLocating();
		super.onResume();
	}

	/**
	 * Clearing location_error here keeps an earlier binding's error from failing the new one.
	 */
	private void startLocating() {
		if(loc != null) return;

		location_error = null;
		Intent loc_servc = new Intent(getActivity(), LocationService.class);
		getActivity().bindService(loc_servc, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		stopLocating();
		super.onDestroy();
	}

	/**
	 * Cancels any pending request, then unbinds; nulling loc first makes the calls from onDetach,
	 * onDestroy and onServiceDisconnected safe to repeat.
	 */
	private void stopLocating() {
		if(loc == null) return;

		loc.cancel();
		loc = null;
		getActivity().unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if(name.getClassName().equals(LocationService.class.getCanonicalName())) {
			loc = ((LocationService.LocationServiceBinder)service).getService();
			ERROR_CODE err = loc.startGPS(true);
			if(err != ERROR_CODE.NO_ERROR) {
				if(err == ERROR_CODE.NO_PERMISSION) {
					requestLocationPermission();
				} else if(Client.is_gps_required(getActivity())) {
					location_error = err;
					onLocationFailure();
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		stopLocating();
	}

	private void onLocationFailure() {
		if(viewLoaded) {
			onFail(location_error.get_message_id());
		}
	}

	/**
	 * Posts to the fragment's view so the message and navigation run on the UI thread; with no
	 * view nothing happens.
	 */
	private void onFail(final int errorMsgID) {
		View v = getView();
		if (v != null) {
			v.post(new Runnable() {

				@Override
				public void run() {
					dismissProgressBar();
					displayMessage(errorMsgID);
					goHome();
				}
			});
		}
	}

	/**
	 * Runtime permission requests exist only from Marshmallow; on older releases a missing
	 * permission is a failure without checking whether GPS is required.
	 */
	private void requestLocationPermission() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERM_REQ_LOCATION);
		} else {
			location_error = LocationService.ERROR_CODE.NO_PERMISSION;
			onLocationFailure();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial or empty result keeps NO_PERMISSION; a grant retries GPS. The error fails the
		// screen only when GPS is required.
		if(requestCode == PERM_REQ_LOCATION) {
			ERROR_CODE err = LocationService.ERROR_CODE.NO_PERMISSION;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// loc may have been nulled by a disconnect while the dialog was showing; then the
				// bind made again on resume starts GPS.
				err = loc != null ? loc.startGPS(true) : ERROR_CODE.NO_ERROR;
			}
			if(err != ERROR_CODE.NO_ERROR
					&& Client.is_gps_required(getActivity())) {
				location_error = err;
				onLocationFailure();
			}
		}
    }

}
