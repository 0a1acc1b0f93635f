/*
 * Turns a scanned QR code into either an equipment check-out or a material usage record, using
 * data from the local cache. It asks for the camera permission, opens the scanner, and reads the
 * scanned JSON in onActivityResult. From the payload's "type" it picks a mode, loads the cached
 * lists it needs and shows a full-screen popup. In that popup the user picks a job, and for
 * material also a task and a quantity. The selection fields mode, item_id, job, task and user are
 * written by the scan handler and the selectors, then read by enableButton and submit. Submit
 * writes through Cache, queues a sync and returns home; each failure path also returns home.
 */
package ca.solvaren.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.adapters.ListableAdapter;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one scan per visit: every path through onActivityResult, onFail or submit ends in goHome.
 */
public class ScanFragment extends BaseFragment {
    /**
     * Set from the payload type in onActivityResult. enableButton and submit switch on it; none
     * makes submit show the invalid-QR message.
     */
    private MODES mode;
    /**
     * Id read from the scanned payload; -1 means no item has been scanned, and enableButton
     * refuses to enable submit while it holds -1.
     */
    private int item_id;
    /**
     * Cached user whose id matches Client.get_user_id. It is cleared on each scan result, so a
     * user from an earlier scan cannot carry over.
     */
    private User user;

    /**
     * Sorted by Job.BY_COUNT before the job adapter is built from a copy. Positions in the job
     * selector therefore index this list directly.
     */
    private List<Job> jobs;
    /**
     * Every cached task, filled only in material mode; onSelectJob narrows it to the chosen job.
     */
    private List<Task> allTasks;
    /**
     * Tasks of the selected job, with the "Other" entry at index 0; rebuilt on every job pick.
     */
    private List<Task> jobTasks;

    /**
     * Selected job, null until a row is picked in onSelectJob; assign_me resets it to null on
     * purpose.
     */
    private Job job;
    /**
     * Selected task (material mode only); reset to null whenever a new job is picked, so a task
     * from another job cannot stay selected.
     */
    private Task task;

    private View buttonJobs;
    private View buttonTasks;
    private EditText quantity;

    private TextView submit;

    /**
     * Adapters are rebuilt per scan or per job pick and shared with the selector popups opened
     * later.
     */
    private ListableAdapter jobs_adapter;
    private ListableAdapter task_adapter;

    /**
     * Set to true just before the checkout popup is dismissed by a submit button, so its dismiss
     * listener knows not to go home; submit goes home itself.
     */
    private boolean submitted;

    /**
     * Modes of a scan: equip and material come from the payload types "equip" and "mat"; none is
     * the reset state.
     */
    private enum MODES {
        equip, material, none
    }

    /**
     * Starts the flow: the CAMERA permission result routes to onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        item_id = -1;
        mode = MODES.none;
        requestPermissionSet(PERM_SETS.CAMERA);
    }

    /**
     * Opens the scanner with request code 0; onActivityResult does not check the code, so any
     * result is treated as a scan.
     */
    @Override
    protected void onPermissionsGranted(PERM_SETS set) {
        if (set == PERM_SETS.CAMERA) {
            Intent i = new Intent(getActivity(), CaptureActivity.class);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Without the camera nothing can be scanned, so the screen leaves right away.
     */
    @Override
    protected void onPermissionsDenied(PERM_SETS set) {
        super.onPermissionsDenied(set);
        goHome();
    }

    /**
     * No-op: data is loaded fresh for each scan in onActivityResult, not by refresh.
     */
    @Override
    protected void refresh() {}

    /**
     * Parses the scan result and starts the equipment or material flow. Any exception while
     * reading the extra, parsing the JSON or reading "type" and "id" is caught below. That
     * includes the deliberate throw for an unknown type, and it shows the invalid-QR message.
     */
    @Override
    public void onActivityResult(int requestCode,  int resultCode, Intent data) {
        // Reset before parsing, so a failed scan leaves mode at none and no user from a previous
        // scan.
        user = null;
        mode = MODES.none;
        // Backing out of the scanner returns home without reading data.
        if (resultCode == Activity.RESULT_CANCELED) {
            goHome();
        } else {
            // The payload is expected to be a JSON object with a "type" string and an integer
            // "id".
            String res = data.getStringExtra("extra_scanned_data");
            Logger.getInstance(getActivity()).log("SCAN", res);
            try {
                JSONObject json = new JSONObject(res);
                String type = json.getString("type");
                // Equipment payload, for example {"type":"equip","id":42}, sets item_id to 42 and
                // mode to equip.
                if (type.equals("equip")) {
                    item_id = json.getInt("id");
                    mode = MODES.equip;
                    showProgressBar();
                    // Asks the cache for the "jobs", "users" and "equipment" arrays. A missing
                    // array makes getJSONArray throw, which ends in error_no_data. Each failure
                    // posts onFail through getView().post, so the progress bar, message and
                    // navigation run on the UI thread.
                    Cache.get(getActivity(), new Cache.CacheJSONHandler() {
                        @Override
                        public void ready(JSONObject cache) {
                            // A null or empty cache object means nothing has been synced yet, so
                            // there is nothing to check out against.
                            if (cache == null || cache.length() == 0) {
                                getView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFail(R.string.error_no_data);
                                    }
                                });
                                return;
                            }
                            try {
                                // Linear search for the scanned id among cached equipment; entries
                                // that fail to parse (null) are skipped. If id 42 is not present,
                                // the scan is rejected as an invalid QR.
                                boolean found = false;
                                JSONArray array = cache.getJSONArray("equipment");
                                for (int i = 0; i < array.length(); i++) {
                                    Equipment equipment = Equipment.parse(array.getJSONObject(i));
                                    if (equipment != null && equipment.getId() == item_id) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    getView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onFail(R.string.error_invalid_qr);
                                        }
                                    });
                                    return;
                                }
                                // Only jobs offered for equipment check-out are filtered by
                                // category.
                                JSONArray jobArray = cache.getJSONArray("jobs");
                                // A restriction of 0 keeps every job; any other value keeps only
                                // jobs whose category id equals it. For example, 7 keeps only
                                // category-7 jobs.
                                int pref_id = PreferenceUtils.get_category_id_restriction(getActivity());
                                jobs = new ArrayList<Job>();
                                for (int i = 0; i < jobArray.length(); i++) {
                                    Job job = Job.parse(jobArray.getJSONObject(i));
                                    if (pref_id == 0 || job.getCategoryId() == pref_id) {
                                        jobs.add(job);
                                    }
                                }
                                if (jobs.isEmpty()) {
                                    getView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onFail(R.string.error_no_jobs_available);
                                        }
                                    });
                                    return;
                                }
                                // Sorting happens before the adapter copy, so adapter positions
                                // match indexes into jobs. job is cleared so no earlier pick
                                // counts as a selection.
                                Collections.sort(jobs, Job.BY_COUNT);
                                job = null;
                                jobs_adapter = new ListableAdapter(getActivity(),
                                        new ArrayList(jobs), R.layout.selector_item);
                                array = cache.getJSONArray("users");

                                // submit() reads user.getId() in equipment mode, so the flow
                                // stops here when no cached user matches the logged-in id.
                                int user_id = Client.get_user_id(getActivity());
                                for (int i = 0; i < array.length(); i++) {
                                    User u = User.parse(array.getJSONObject(i));
                                    if (u != null && u.getId() == user_id) {
                                        user = u;
                                        break;
                                    }
                                }
                                if (user == null) {
                                    getView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onFail(R.string.error_user_not_found);
                                        }
                                    });
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFail(R.string.error_no_data);
                                    }
                                });
                                return;
                            }
                            // Reached only when the equipment, at least one job and the user were
                            // all found.
                            dismissProgressBar();
                            // Cleared before the popup opens; closing the popup without pressing a
                            // submit button then sends the user home.
                            submitted = false;
                            LayoutInflater inflater =
                                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View detailsView = inflater.inflate(R.layout.dialog_checkout_equip, null);
                            final PopupWindow popup = new PopupWindow(getActivity());
                            popup.setContentView(detailsView);
                            popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                            popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                            popup.setFocusable(true);
                            popup.setBackgroundDrawable(new BitmapDrawable());
                            popup.setAnimationStyle(android.R.style.Animation_Dialog);
                            popup.setOutsideTouchable(false);
                            // Fires on every dismiss, including the ones triggered by the submit
                            // buttons. That is why those buttons set submitted before calling
                            // popup.dismiss().
                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (!submitted) {
                                        goHome();
                                    }
                                }
                            });
                            // Anchored to the fragment's view and filling the screen; outside
                            // touches do not close it.
                            popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

                            // The job row opens the shared job selector; with a job chosen,
                            // enableButton lets assign_job submit.
                            buttonJobs = detailsView.findViewById(R.id.sel_job);
                            buttonJobs.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onSelectJob();
                                }
                            });
                            // Check the equipment out to the current user without a job
                            detailsView.findViewById(R.id.assign_me).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // In submit, a null job sends job id 0 and the user's name as
                                    // the label, so the equipment is checked out to the user
                                    // directly.
                                    submitted = true;
                                    job = null;
                                    popup.dismiss();
                                    submit();
                                }
                            });
                            // Kept in a field so enableButton can switch it between enabled and
                            // disabled styles after each selection.
                            submit = (TextView) detailsView.findViewById(R.id.assign_job);
                            submit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitted = true;
                                    popup.dismiss();
                                    submit();
                                }
                            });
                        }
                    }, "jobs", "users", "equipment");
                } else if (type.equals("mat")) {
                    // Material payload, for example {"type":"mat","id":5}, sets item_id to 5 and
                    // mode to material.
                    item_id = json.getInt("id");
                    mode = MODES.material;
                    showProgressBar();
                    // Requests "users", "jobs" and "tasks"; a missing array ends in error_no_data
                    // through the catch below.
                    Cache.get(getActivity(), new Cache.CacheJSONHandler() {
                        @Override
                        public void ready(JSONObject cache) {
                            if (cache == null || cache.length() == 0) {
                                getView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFail(R.string.error_no_data);
                                    }
                                });
                                return;
                            }
                            // Unlike equipment mode, every cached job is kept with no category
                            // filter, and the list is not checked for being empty.
                            try {
                                JSONArray array = cache.getJSONArray("jobs");
                                // Jobs are sorted before copying into the adapter, so selector
                                // positions index this list.
                                jobs = new ArrayList<Job>();
                                for (int i = 0; i < array.length(); i++) {
                                    jobs.add(Job.parse(array.getJSONObject(i)));
                                }
                                Collections.sort(jobs, Job.BY_COUNT);
                                job = null;

                                jobs_adapter = new ListableAdapter(getActivity(),
                                        new ArrayList(jobs), R.layout.selector_item);
                                // All tasks are parsed once here; onSelectJob later takes the
                                // subset belonging to the chosen job.
                                array = cache.getJSONArray("tasks");
                                allTasks = new ArrayList<Task>();
                                for (int i = 0; i < array.length(); i++) {
                                    allTasks.add(Task.parse(array.getJSONObject(i)));
                                }

                                // A missing user does not stop the material flow, and the material
                                // branch of submit does not read user.
                                int user_id = Client.get_user_id(getActivity());
                                array = cache.getJSONArray("users");
                                for (int i = 0; i < array.length(); i++) {
                                    User u = User.parse(array.getJSONObject(i));
                                    if (u != null && u.getId() == user_id) {
                                        user = u;
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFail(R.string.error_no_data);
                                    }
                                });
                                return;
                            }
                            dismissProgressBar();
                            // Same dismiss rule as equipment mode: leaving without pressing
                            // checkout goes home.
                            submitted = false;
                            LayoutInflater inflater =
                                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View detailsView = inflater.inflate(R.layout.dialog_checkout_material, null);
                            final PopupWindow popup = new PopupWindow(getActivity());
                            popup.setContentView(detailsView);
                            popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                            popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                            popup.setFocusable(true);
                            popup.setBackgroundDrawable(new BitmapDrawable());
                            popup.setAnimationStyle(android.R.style.Animation_Dialog);
                            popup.setOutsideTouchable(false);
                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (!submitted) {
                                        goHome();
                                    }
                                }
                            });
                            popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

                            buttonJobs = detailsView.findViewById(R.id.sel_job);
                            buttonJobs.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onSelectJob();
                                }
                            });

                            // Task selection depends on the chosen job; onSelectJob enables and
                            // restyles this row once a job is picked.
                            buttonTasks = detailsView.findViewById(R.id.sel_task);
                            buttonTasks.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onSelectTask();
                                }
                            });

                            // The quantity field takes direct typing as well as the step buttons;
                            // each change re-runs enableButton through the watcher.
                            quantity = (EditText) detailsView.findViewById(R.id.quantity);
                            // Set before the watcher is attached, so enableButton is not called
                            // here while submit is unassigned or still points at an earlier
                            // popup's button.
                            quantity.setText("0");
                            // Only afterTextChanged matters; setText in changeQuantity also passes
                            // through it, so every step re-checks the submit state.
                            quantity.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                                @Override
                                public void afterTextChanged(Editable s) {
                                    enableButton();
                                }
                            });

                            // Step buttons add -5, -1, +1 or +5 to the current value through
                            // changeQuantity.
                            View minus5 = detailsView.findViewById(R.id.minus5);
                            View minus = detailsView.findViewById(R.id.minus1);
                            View plus = detailsView.findViewById(R.id.plus1);
                            View plus5 = detailsView.findViewById(R.id.plus5);

                            minus5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeQuantity(-5);
                                }
                            });
                            minus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeQuantity(-1);
                                }
                            });
                            plus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeQuantity(1);
                                }
                            });
                            plus5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeQuantity(5);
                                }
                            });

                            // Checkout stays usable only while job, task and a non-zero quantity
                            // are set, as enforced by enableButton.
                            submit = (TextView) detailsView.findViewById(R.id.button_checkout);
                            submit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Set before dismiss so the dismiss listener does not navigate
                                    // home ahead of submit.
                                    submitted = true;
                                    popup.dismiss();
                                    submit();
                                }
                            });
                        }
                    }, "users", "jobs", "tasks");
                } else {
                    // Any type other than "equip" or "mat" falls into the catch below, like
                    // malformed JSON.
                    throw new Exception();
                }
            } catch (Exception e) {
                // Covers bad JSON, a missing key and an unknown type alike.
                displayMessage(R.string.error_invalid_qr);
                goHome();
            }
        }
    }

    /**
     * Opens a full-screen list of jobs built from jobs_adapter. A pick stores the job and updates
     * the job row label. In material mode it also rebuilds the task list for that job. The
     * selector popup has no dismiss listener, so closing it without a pick leaves the checkout
     * popup open.
     */
    private void onSelectJob() {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailsView = inflater.inflate(R.layout.dialog_selector, null);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(detailsView);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        // This popup is shown above the checkout popup, which stays open underneath.
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        ListView list = (ListView) detailsView.findViewById(R.id.selector_list);
        list.setAdapter(jobs_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing jobs by position works because the adapter was built from a copy of
                // jobs after sorting, so both share one order.
                job = jobs.get(position);
                ((TextView) buttonJobs.findViewById(R.id.job_text)).setText(job.getName());
                // Only material mode has tasks; in equipment mode picking a job is all that is
                // needed.
                if (mode == MODES.material) {
                    // Clearing task forces a new task pick for the new job, keeping submit
                    // disabled until then.
                    task = null;
                    // Tasks for the job are sorted by Task.BY_COUNT; the "Other" entry with id 0
                    // is then put ahead of the sorted list.
                    jobTasks = Task.get_tasks_in_job(allTasks, job.getId());
                    Collections.sort(jobTasks, Task.BY_COUNT);
                    // "Other" entry is always offered first
                    jobTasks.add(0, new Task(0, getString(R.string.other), 0, 0, 0, ""));
                    // The adapter gets a copy of jobTasks, so position 0 is the "Other" entry.
                    task_adapter = new ListableAdapter(getActivity(),
                            new ArrayList(jobTasks), R.layout.selector_item);
                    // Enabled here, not at popup creation, so tasks can only be picked once a job
                    // exists; the label resets to the select-task prompt.
                    buttonTasks.setEnabled(true);
                    TextView tv = (TextView) buttonTasks.findViewById(R.id.task_text);
                    tv.setTextColor(getResources().getColor(R.color.black));
                    tv.setText(getString(R.string.clock_select_task));
                    // View.setBackground exists from API 16 (Jelly Bean); older devices use the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        buttonTasks.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_dark_grey));
                    } else {
                        buttonTasks.setBackground(getResources().getDrawable(R.drawable.button_dark_grey));
                    }
                }
                // Re-evaluated after the pick: equipment mode may now enable submit, while
                // material mode stays disabled until a task is picked.
                popup.dismiss();
                enableButton();
            }
        });
    }

    /**
     * Shows the tasks of the chosen job from task_adapter, stores the pick and updates the task
     * row label. It relies on onSelectJob having built task_adapter; the task row is only enabled
     * after that.
     */
    public void onSelectTask() {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailsView = inflater.inflate(R.layout.dialog_selector, null);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(detailsView);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        ListView list = (ListView) detailsView.findViewById(R.id.selector_list);
        // Built in onSelectJob with "Other" (id 0) at position 0.
        list.setAdapter(task_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the pick from the adapter itself, so the "Other" entry at index 0 resolves
                // correctly.
                task = (Task) task_adapter.getItem(position);
                ((TextView) buttonTasks.findViewById(R.id.task_text)).setText(task.getName());
                popup.dismiss();
                enableButton();
            }
        });
    }

    /**
     * Adds mod to the number in the quantity field, for example "3" with mod -5 becomes "-2". Text
     * that does not parse resets the field to "0". Each setText fires the watcher, so enableButton
     * re-checks submit after every step.
     */
    public void changeQuantity(int mod) {
        try {
            // The value is not clamped, so steps can take it below zero.
            int q = Integer.parseInt(quantity.getText().toString());
            q += mod;
            quantity.setText(""+q);
        } catch (NumberFormatException e) {
            // An empty or non-numeric field, such as "" or "abc", is reset to "0" instead of being
            // stepped.
            quantity.setText("0");
        }

    }

    /**
     * Enables submit and gives it the positive style when the selection for the current mode is
     * complete; otherwise disables and greys it. In mode none, neither case matches and the button
     * is left as it is.
     */
    private void enableButton() {
        switch (mode) {
            case equip:
                // Equipment needs only a scanned item and a job; assign_me bypasses this button
                // and does not need a job.
                if (item_id != -1 && job != null) {
                    submit.setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_positive));
                    } else {
                        submit.setBackground(getResources().getDrawable(R.drawable.button_positive));
                    }
                    submit.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submit.setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_disabled));
                    } else {
                        submit.setBackground(getResources().getDrawable(R.drawable.button_disabled));
                    }
                    submit.setTextColor(getResources().getColor(R.color.light_grey));
                }
                break;
            case material:
                // Stays null when the text does not parse, for example when it is empty or too
                // large for an int, which keeps submit disabled.
                Integer q = null;
                try {
                    q = Integer.parseInt(quantity.getText().toString());
                } catch (NumberFormatException e) {}
                // Material requires a scanned item, a job, a task and a quantity that parses and
                // is non-zero; "0" or "" disables, while negative values pass.
                if (item_id != -1 && job != null && task != null && q != null && q != 0) {
                    submit.setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_positive));
                    } else {
                        submit.setBackground(getResources().getDrawable(R.drawable.button_positive));
                    }
                    submit.setTextColor(getResources().getColor(R.color.white));
                } else {
                    submit.setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        submit.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_disabled));
                    } else {
                        submit.setBackground(getResources().getDrawable(R.drawable.button_disabled));
                    }
                    submit.setTextColor(getResources().getColor(R.color.light_grey));
                }
                break;
        }
    }

    /**
     * Writes the selection to the local cache for the current mode, shows a confirmation only when
     * the cache call returns true, then queues a sync and goes home. Callers dismiss the popup
     * first, with submitted set to true.
     */
    private void submit() {
        switch (mode) {
            case equip:
                // With no job (assign_me), job id 0 and the user's own name are sent as the
                // assignment label. This is why the equipment flow stops earlier when no user is
                // found.
                if (Cache.check_out(getActivity(), item_id, user.getId(), job != null ? job.getId() : 0,
                        job != null ? job.getName() : user.getName())) {
                    displayMessage(R.string.equipment_check_out);
                }
                break;
            case material:
                // parseInt does not throw here in the normal flow, because enableButton only
                // enables checkout when the text parses to a non-zero int.
                if (Cache.track_material(getActivity(), item_id, job.getId(), task.getId(),
                        Integer.parseInt(quantity.getText().toString()))) {
                    displayMessage(R.string.material_checkout);
                }
                break;
            // Reached only if mode is none, which the scan handlers replace before any popup is
            // shown.
            default:
                displayMessage(R.string.error_invalid_qr);
                break;
        }
        // Runs whether or not the cache write succeeded, so pending records are pushed whenever a
        // submit happens.
        SyncService.queue_sync(getActivity());
        goHome();
    }

    /**
     * Shared exit for data and lookup failures: hides the progress bar shown when loading started,
     * shows the message and leaves the screen. The cache callbacks call it through getView().post.
     */
    private void onFail(int stringId) {
        dismissProgressBar();
        displayMessage(stringId);
        goHome();
    }
}
