/*
 * Builds and shows the settings screen: a list of headed sections whose rows each start one
 * action, such as a popup form, a preference toggle, a cache read or wipe, a sync, or a network
 * call. The row adapter is built once in onActivityCreated from the build flags and the login
 * state, and refresh() re-inflates the layout and attaches that same adapter. A row click is
 * routed by the item id the adapter reports, which the dispatch compares against string resource
 * ids, to one private handler. Popup handlers save to PreferenceUtils only from their positive
 * button, and the network and cache handlers show a progress bar until their callback runs.
 */
package ca.solvaren.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.UpdateActivity;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.JobCategory;
import ca.solvaren.mobile.net.AddressFactory;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.adapters.HeadingsListAdapter;
import ca.solvaren.mobile.ui.adapters.ListableAdapter;
import ca.solvaren.mobile.ui.notifications.TimecardReminder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {

    /**
     * Built once per activity creation and reused on every refresh, so the rows only change when
     * the fragment is created again, for example after logging in.
     */
    private HeadingsListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new HeadingsListAdapter();
        // The developer section and each of its rows appear only when the matching config flag is
        // on; with both flags off and no login the list is empty.
        if (config.CHANGE_SERVER || config.TOGGLE_HTTPS) {
            adapter.addHeading(getActivity(), R.string.setting_head_developer, R.drawable.icon_developer);
            if (config.CHANGE_SERVER)
                adapter.addItem(getActivity(), R.string.setting_server);

            if (config.TOGGLE_HTTPS)
                adapter.addItem(getActivity(), R.string.setting_https);
        }

        // All other sections need a logged-in client, so before login the screen holds at most the
        // developer rows.
        if (Client.is_logged_in(getActivity())) {
            adapter.addHeading(getActivity(), R.string.setting_head_account, R.drawable.icon_user_dark);
            adapter.addItem(getActivity(), R.string.setting_password);

            adapter.addHeading(getActivity(), R.string.setting_head_device, R.drawable.icon_phone);
            adapter.addItem(getActivity(), R.string.setting_reminders);
            adapter.addItem(getActivity(), R.string.setting_reminder_clear);
            adapter.addItem(getActivity(), R.string.setting_category_restrict);
            adapter.addItem(getActivity(), R.string.setting_toggle_menu);

            adapter.addHeading(getActivity(), R.string.setting_head_data, R.drawable.icon_data);
            adapter.addItem(getActivity(), R.string.setting_sync_now);
            adapter.addItem(getActivity(), R.string.setting_clear_cache);
            adapter.addItem(getActivity(), R.string.setting_send_debug);

            adapter.addHeading(getActivity(), R.string.setting_head_about, R.drawable.icon_about);
            adapter.addItem(getActivity(), R.string.setting_update);
            adapter.addItem(getActivity(), R.string.setting_about);
        }
    }

    @Override
    protected void refresh() {
        populateView();
    }

    private void populateView() {
        // The layout is set again on every refresh, so the title, the adapter and the click
        // listener must be attached again after it.
        setContentView(R.layout.fragment_list_general);

        View view = getView();
        // getView() can be null when the fragment has no view yet; nothing is bound in that case.
        if (view == null)
            return;

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.title_activity_settings);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // The adapter must report each row's string resource id as its item id, since this
        // listener compares id with those ids. Heading rows and any id with no branch do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (id == R.string.setting_server) {
                    onServerAddressClick();
                } else if (id == R.string.setting_https) {
                    onHttpsClick();
                } else if (id == R.string.setting_password) {
                    onChangePasswordClick();
                } else if (id == R.string.setting_reminders) {
                    onTimecardReminderClick();
                } else if (id == R.string.setting_update) {
                    onUpdateClick();
                } else if (id == R.string.setting_about) {
                    onAboutClick();
                } else if (id == R.string.setting_reminder_clear) {
                    onClearRemindersClick();
                } else if (id == R.string.setting_sync_now) {
                    onSyncClick();
                } else if (id == R.string.setting_clear_cache) {
                    onClearCacheClick();
                } else if (id == R.string.setting_toggle_menu) {
                    onToggleMenuButtonClick();
                } else if (id == R.string.setting_category_restrict) {
                    onCategoryRestrictClick();
                } else if (id == R.string.setting_send_debug) {
                    onSendDebugClick();
                }
            }
        });
    }

    /**
     * Loads the cached "job_cats" entry asynchronously and, once it arrives, shows a full-screen
     * picker of job categories; the chosen id is stored as the category restriction.
     */
    private void onCategoryRestrictClick() {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject data) {
                // Each early exit shows its own message and hides the progress bar, so the bar is
                // never left spinning. A missing or empty cache entry or a missing array gives
                // error_no_data, and an empty array gives no_categories.
                if (data == null || data.length() == 0) {
                    displayMessage(R.string.error_no_data);
                    dismissProgressBar();
                    return;
                }

                JSONArray json_cats = data.optJSONArray("job_cats");
                if (json_cats == null) {
                    displayMessage(R.string.error_no_data);
                    dismissProgressBar();
                    return;
                }

                if (json_cats.length() == 0) {
                    displayMessage(R.string.no_categories);
                    dismissProgressBar();
                    return;
                }

                final List<JobCategory> categories = new LinkedList<JobCategory>();
                JSONObject json_obj;

                for (int i = 0; i < json_cats.length(); i++) {
                    json_obj = json_cats.optJSONObject(i);

                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    if (json_obj != null) {
                        categories.add(JobCategory.parse(json_obj));
                    }
                }

                Collections.sort(categories, JobCategory.BY_NAME);

                // The "all categories" row is inserted after sorting so it stays first. Its id 0
                // is what the click handler reads as clearing the restriction.
                categories.add(0, new JobCategory(0, getString(R.string.cat_restrict_all), 0, 0, false));

                // The adapter gets a copy made in the same order as categories, so a clicked
                // position i maps straight to categories.get(i).
                ListableAdapter adapter = new ListableAdapter(getActivity(), new ArrayList(categories),
                        R.layout.selector_item);

                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View window = inflater.inflate(R.layout.dialog_selector, null);
                final PopupWindow popup = new PopupWindow(getActivity());
                popup.setContentView(window);
                popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(new BitmapDrawable());
                popup.setAnimationStyle(android.R.style.Animation_Dialog);
                popup.setOutsideTouchable(false);

                ListView listView = (ListView) window.findViewById(R.id.selector_list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 0 gives id 0, so the message is "removed"; any category with a
                        // positive id gives "set".
                        int id = categories.get(i).getId();
                        PreferenceUtils.set_category_id_restriction(getActivity(), id);
                        displayMessage(id > 0 ? R.string.cat_restrict_set : R.string.cat_restrict_removed);
                        popup.dismiss();
                    }
                });

                // The progress bar is hidden before the popup appears so the two don't overlap.
                dismissProgressBar();
                popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
            }
        }, "job_cats");
    }

    /**
     * Shows a text popup prefilled with the stored hostname; saving a non-empty value stores it,
     * clears the user preferences and closes the activity.
     */
    private void onServerAddressClick() {
        View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input, null, false);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(dialog);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        // The popup is shown before its fields are filled; the views already exist because they
        // were inflated above, so this order has no visible effect.
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_heading);
        title.setText(getString(R.string.setting_server));

        final EditText addr = (EditText) dialog.findViewById(R.id.text_field);
        addr.setHint(getString(R.string.setting_server_hint));
        addr.setText(PreferenceUtils.get_hostname(getActivity()));

        dialog.findViewById(R.id.dialog_action_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is trimmed first, so a value of only spaces counts as empty and keeps the
                // popup open with the field_empty message.
                String hostname = addr.getText().toString().trim();
                if (!hostname.equals("")) {
                    PreferenceUtils.set_hostname(getActivity(), hostname);
                    PreferenceUtils.clear_user_preferences(getActivity());
                    // The popup is dismissed before finish() so it does not outlive the activity
                    // window it is anchored to.
                    popup.dismiss();
                    displayMessage(R.string.setting_server_success);
                    getActivity().finish();
                } else {
                    displayMessage(R.string.field_empty);
                }
            }
        });

        dialog.findViewById(R.id.dialog_action_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Flips the stored HTTPS flag and updates the default scheme at once, so new addresses use it
     * without a restart. For example, with HTTPS off the flag becomes true and the scheme becomes
     * "https".
     */
    private void onHttpsClick() {
        boolean is_https = PreferenceUtils.get_https(getActivity());
        PreferenceUtils.set_https(getActivity(), !is_https);
        AddressFactory.set_default_scheme(!is_https ? "https" : "http");
        displayMessage(!is_https ? R.string.setting_https_on : R.string.setting_https_off);
    }

    /**
     * Shows the change-password form, checks it locally, then sends the old and new passwords to
     * the server and reacts to the error kind returned.
     */
    private void onChangePasswordClick() {
        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_pass, null, false);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(dialog);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        dialog.findViewById(R.id.button_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText oldPassField = (EditText) dialog.findViewById(R.id.pass_old);
                String pass_old = oldPassField.getText().toString();
                final EditText newPassField = (EditText) dialog.findViewById(R.id.pass_new);
                String pass_new = newPassField.getText().toString();
                final EditText confirmField = (EditText) dialog.findViewById(R.id.pass_conf);
                String pass_conf = confirmField.getText().toString();

                // An empty field stops the request with field_empty and changes no field; a new
                // password that differs from the confirmation clears both of those fields so they
                // are typed again.
                if (pass_old.equals("") || pass_new.equals("") || pass_conf.equals("")) {
                    displayMessage(R.string.field_empty);
                    return;
                } else if (!pass_new.equals(pass_conf)) {
                    displayMessage(R.string.error_confirm);
                    newPassField.setText("");
                    confirmField.setText("");
                    return;
                }
                showProgressBar();

                NetworkHelper.getInstance(getActivity()).change_password(pass_old, pass_new,
                        new NetworkHelper.NetworkResponseHandler<JSONObject>() {
                    @Override
                    public void handleResponse(NetworkHelper.NETWORK_ERROR err, JSONObject resp) {
                        dismissProgressBar();
                        // Only the BAD_RESPONSE branch sets this to false. Success has already
                        // returned, so this flag decides only how errors end.
                        boolean dismiss = true;
                        if (err == NetworkHelper.NETWORK_ERROR.NO_ERROR) {
                            displayMessage(R.string.setting_pass_success);
                            popup.dismiss();
                            return;
                        } else {
                            switch (err) {
                                case NO_NETWORK:
                                case CONNECTION_ERROR:
                                    onFail(R.string.error_connect);
                                    break;
                                case AUTH_ERROR:
                                    onFail(R.string.error_auth);
                                    break;
                                // BAD_RESPONSE is treated as a wrong old password: the popup stays
                                // open and only the old-password field is cleared, so the user can
                                // retry.
                                case BAD_RESPONSE:
                                    dismiss = false;
                                    displayMessage(R.string.setting_pass_incorrect);
                                    oldPassField.setText("");
                                    break;
                                default:
                                    onFail(R.string.error_internal);
                                    break;
                            }
                        }

                        // Connection, auth and other errors close both the popup and the activity
                        // after onFail has shown the message.
                        if (dismiss) {
                            popup.dismiss();
                            getActivity().finish();
                        }
                    }
                });
            }
        });

        dialog.findViewById(R.id.button_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Shows the reminder popup with two time pickers and seven day boxes filled from the stored
     * preferences, and on confirm schedules the clock-in and clock-out reminders.
     */
    private void onTimecardReminderClick() {
        final PopupWindow popup;

        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_alarm, null, false);
        final TimePicker in = (TimePicker) dialog.findViewById(R.id.reminder_time_in);
        final TimePicker out = (TimePicker) dialog.findViewById(R.id.reminder_time_out);
        final CheckBox sun = (CheckBox) dialog.findViewById(R.id.check_sun);
        final CheckBox mon = (CheckBox) dialog.findViewById(R.id.check_mon);
        final CheckBox tues = (CheckBox) dialog.findViewById(R.id.check_tues);
        final CheckBox wed = (CheckBox) dialog.findViewById(R.id.check_wed);
        final CheckBox thurs = (CheckBox) dialog.findViewById(R.id.check_thurs);
        final CheckBox fri = (CheckBox) dialog.findViewById(R.id.check_fri);
        final CheckBox sat = (CheckBox) dialog.findViewById(R.id.check_sat);

        // Stored times are minutes after midnight, and a negative value means none is set, which
        // leaves the picker at its default time. For example, 510 shows as hour 8, minute 30.
        int init_in = PreferenceUtils.get_reminder_in_pref(getActivity());
        int init_out = PreferenceUtils.get_reminder_out_pref(getActivity());
        String init_days = PreferenceUtils.get_reminder_days_pref(getActivity());

        if (init_in >= 0) {
            in.setCurrentHour(init_in / 60);
            in.setCurrentMinute(init_in % 60);
        }

        if (init_out >= 0) {
            out.setCurrentHour(init_out / 60);
            out.setCurrentMinute(init_out % 60);
        }

        // The stored day string is turned into a seven-value array in Sunday-to-Saturday order; an
        // empty string leaves every box at its layout default.
        if (!init_days.equals("")) {
            boolean[] days = TimecardReminder.str_to_bool_arr(init_days);
            sun.setChecked(days[0]);
            mon.setChecked(days[1]);
            tues.setChecked(days[2]);
            wed.setChecked(days[3]);
            thurs.setChecked(days[4]);
            fri.setChecked(days[5]);
            sat.setChecked(days[6]);
        }

        popup = new PopupWindow(getActivity());
        popup.setContentView(dialog);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        dialog.findViewById(R.id.button_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int in_hour = in.getCurrentHour();
                int in_min = in.getCurrentMinute();
                int out_hour = out.getCurrentHour();
                int out_min = out.getCurrentMinute();

                // Equal in and out times are rejected, and so is a form with no day checked; in
                // both cases the popup stays open and nothing is saved.
                if (in_hour == out_hour && in_min == out_min) {
                    displayMessage(R.string.error_same_time);
                    return;
                } else if (!sun.isChecked() && !mon.isChecked() && !tues.isChecked() && !wed.isChecked()
                        && !thurs.isChecked() && !fri.isChecked() && !sat.isChecked()) {
                    displayMessage(R.string.error_no_days);
                    return;
                }

                TimecardReminder.set_reminders(getActivity(), in_hour, in_min, out_hour, out_min,
                        sun.isChecked(), mon.isChecked(), tues.isChecked(), wed.isChecked(), thurs.isChecked(),
                        fri.isChecked(), sat.isChecked());

                displayMessage(R.string.reminders_okay);
                popup.dismiss();
            }
        });

        dialog.findViewById(R.id.button_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    private void onUpdateClick() {
        Intent updateIntent = new Intent(getActivity(), UpdateActivity.class);
        // The update screen is opened without a transition animation.
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(updateIntent);
    }

    private void onAboutClick() {
        launchFragment(new AboutFragment());
    }

    private void onClearRemindersClick() {
        TimecardReminder.clear_reminders(getActivity());
        displayMessage(R.string.reminders_clear);
    }

    /**
     * Runs a sync at once and shows the text SyncService builds from the error kind and the
     * returned count.
     */
    private void onSyncClick() {
        showProgressBar();
        SyncService.sync_now(getActivity(), new SyncService.SyncCompleteHandler() {
            @Override
            public void onSyncComplete(NetworkHelper.NETWORK_ERROR err, int data) {
                dismissProgressBar();
                displayMessage(SyncService.get_standard_error_message(getActivity(), err, data));
            }
        });
    }

    /**
     * Asks for confirmation in a popup, then wipes the cache asynchronously with a progress bar
     * and reports whether the wipe succeeded.
     */
    private void onClearCacheClick() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_pos_neg, null, false);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(dialog);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.setting_clear_warn_heading));

        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(getString(R.string.setting_clear_warn));

        dialog.findViewById(R.id.button_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation popup is closed before the progress bar is shown so it does not
                // cover it.
                popup.dismiss();
                showProgressBar(getString(R.string.clearing_cache));
                Cache.wipe(getActivity(), new Cache.CacheResponseHandler() {
                    @Override
                    public void response(boolean success) {
                        dismissProgressBar();
                        displayMessage(success ? R.string.cache_clear_success : R.string.error_internal);
                    }
                });
            }
        });

        dialog.findViewById(R.id.button_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Uploads the debug logs; a failure shows the error enum's name rather than a translated
     * message.
     */
    private void onSendDebugClick() {
        showProgressBar();
        NetworkHelper.getInstance(getActivity()).send_debug_logs(new NetworkHelper.NetworkResponseHandler<Boolean>() {
            @Override
            public void handleResponse(NetworkHelper.NETWORK_ERROR err, Boolean success) {
                dismissProgressBar();
                displayMessage(success ? getString(R.string.log_send_success) : err.toString());
            }
        });
    }

    private void onToggleMenuButtonClick() {
        boolean is_menu_shown = PreferenceUtils.should_show_menu_button(getActivity());
        PreferenceUtils.set_menu_button_pref(getActivity(), !is_menu_shown);
        // The message is chosen from the value before the flip: a menu button that was shown is
        // now hidden, so the "hide" message appears.
        displayMessage(is_menu_shown ? R.string.setting_toggle_menu_hide : R.string.setting_toggle_menu_show);
    }

    /**
     * Shared error ending for the password request: hides the progress bar and shows the given
     * message.
     */
    private void onFail(int message_id) {
        dismissProgressBar();
        displayMessage(message_id);
    }
}
