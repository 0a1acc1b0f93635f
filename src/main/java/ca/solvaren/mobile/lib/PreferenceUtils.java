package ca.solvaren.mobile.lib;

import android.content.Context;
import android.content.SharedPreferences;

import ca.solvaren.mobile.Config;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.services.VersionService;

/**
 * Static helpers over one private preferences file. Every setter uses apply(), so writes reach
 * memory at once and disk later; a getter called right after a setter in the same process sees the
 * new value.
 */
public class PreferenceUtils {

    private static final String PREF_KEY_HOSTNAME = "server_address";
    private static final String PREF_KEY_HTTPS = "https";
    private static final String PREF_KEY_DRAWER_BUTTON = "pref_drawer_button";
    private static final String PREF_KEY_LAST_JOB_ID = "l_j_id";
    private static final String PREF_KEY_LAST_EQUIP_TYPE = "l_e_type";
    private static final String PREF_KEY_LAST_EQUIP_ID = "l_e_id";
    private static final String PREF_KEY_SEEN_WELCOME = "pref_key_seen_welcome";
    private static final String PREF_KEY_LAST_SEL_JOB_ACTION = "l_j_action";
    private static final String PREF_KEY_JOB_SORT_TYPE = "sort_jobs";
    private static final String PREF_KEY_LAST_SEL_USER_ACTION = "l_u_action";
    private static final String PREF_KEY_PEOPLE_SORT_TYPE = "sort_people";
    private static final String PREF_KEY_LAST_TASK_ID = "l_t_id";
    private static final String PREF_KEY_LAST_TASK_TYPE = "l_task_type";
    private static final String PREF_KEY_REMINDER_IN = "pref_rem_in";
    private static final String PREF_KEY_REMINDER_OUT = "pref_rem_out";
    private static final String PREF_KEY_REMINDER_DAYS = "pref_rem_days";
    private static final String PREF_KEY_REMEMBER_ME = "remember_me";
    private static final String PREF_KEY_LAST_UPDATE_NOTIFICATION = "v_last_not";
    private static final String PREF_KEY_APP_VERSION = "s2s_ver";
    private static final String PREF_KEY_GCM_REG_ID = "gcm_reg";
    private static final String PREF_KEY_CATEGORY_RESTRICT = "job_cat_restrict";
    private static final String PREF_KEY_LAST_SCHED_NOTIF = "last_sched_notif";

    /**
     * Renaming this file name or any key above makes every saved value fall back to its getter's
     * default on the next read.
     */
    private static final String PREF_FILE = "site2site_preferences";
    /**
     * Cached on first use and shared by all callers for the life of the process; the first context
     * passed in decides which instance is opened.
     */
    private static SharedPreferences sp;

    /**
     * Not synchronized: two threads that both see null each fetch the instance and store it. The
     * last store wins and the cached field still ends up set.
     */
    static SharedPreferences get_preferences(Context context) {
        if (sp == null) {
            sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * get_hostname
     *
     * Get the saved hostname for the server
     *
     * @param context Current app context
     * @return String - The saved hostname
     */
    public static String get_hostname(Context context) {
        SharedPreferences p = get_preferences(context);
        // With no saved hostname, Config decides the server. After clear_hostname_pref this
        // default applies again.
        return p.getString(PREF_KEY_HOSTNAME, Config.get_instance(context).DEFAULT_HOST);
    }

    /**
     * set_hostname
     *
     * Save a new hostname to prefs
     *
     * @param context Current app context
     * @param hostname Save this to preferences
     */
    public static void set_hostname(Context context, String hostname) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(PREF_KEY_HOSTNAME, hostname);
        edit.apply();
    }

    /**
     * Removing the key, instead of storing an empty string, makes get_hostname fall back to the
     * Config default.
     */
    public static void clear_hostname_pref(Context context) {
        SharedPreferences.Editor edit = get_preferences(context).edit();
        edit.remove(PREF_KEY_HOSTNAME);
        edit.apply();
    }

    /**
     * get_https
     *
     * Get the saved http/https setting for this server
     *
     * @param context Current app context
     * @return boolean - Whether to use https
     */
    public static boolean get_https(Context context) {
        SharedPreferences p = get_preferences(context);
        // Defaults to true, so https is used until something saves false.
        return p.getBoolean(PREF_KEY_HTTPS, true);
    }

    /**
     * set_https
     *
     * Save the new server protocol pref
     *
     * @param context Current app context
     * @param https To use https or not
     */
    public static void set_https(Context context, boolean https) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(PREF_KEY_HTTPS, https);
        edit.apply();
    }

    /**
     * get_last_job_id
     *
     * Get the last job id the user selected
     *
     * @param context Current app context
     * @return int - The last selected job
     */
    public static int get_last_job_id(Context context) {
        SharedPreferences p = get_preferences(context);
        // Returns 0 when nothing was saved, so callers cannot tell "never set" from a stored 0.
        return p.getInt(PREF_KEY_LAST_JOB_ID, 0);
    }

    /**
     * set_last_job_id
     *
     * Update the last job selected
     *
     * @param context Current app context
     * @param last_job The new value to save as the last job the user acted on
     */
    public static void set_last_job_id(Context context, int last_job) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_JOB_ID, last_job);
        edit.apply();
    }

    /**
     * get_last_equip_type
     *
     * Get the last selected equipment type
     *
     * @param context Current app context
     * @return int - The last equipment type viewed by the user
     */
    public static int get_last_equip_type(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_EQUIP_TYPE, 0);
    }

    /**
     * set_last_equip_type
     *
     * Update the last equipment category the user saw
     *
     * @param context Current app context
     * @param last_equip_type The new last acted on equipment type
     */
    public static void set_last_equip_type(Context context, int last_equip_type) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_EQUIP_TYPE, last_equip_type);
        edit.apply();
    }

    /**
     * get_last_equip_id
     *
     * @param context Current app context
     * @return int - The last selected equipment id
     */
    public static int get_last_equip_id(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_EQUIP_ID, 0);
    }

    /**
     * set_last_equip_id
     *
     * @param context Current app context
     * @param last_equip_id Update the new value for last equipment id
     */
    public static void set_last_equip_id(Context context, int last_equip_id) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_EQUIP_ID, last_equip_id);
        edit.apply();
    }

    /**
     * should_show_menu_button
     *
     * @param context Current app context
     * @return boolean - To show the menu button or not
     */
    public static boolean should_show_menu_button(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getBoolean(PREF_KEY_DRAWER_BUTTON, true);
    }

    /**
     * set_menu_button_pref
     *
     * @param context Current app context
     * @param enabled To enable the menu button or not
     */
    public static void set_menu_button_pref(Context context, boolean enabled) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(PREF_KEY_DRAWER_BUTTON, enabled);
        edit.apply();
    }

    /**
     * has_seen_welcome
     *
     * @param context Current app context
     * @return boolean - Whether the user has seen the welcome dialog
     */
    public static boolean has_seen_welcome(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getBoolean(PREF_KEY_SEEN_WELCOME, false);
    }

    /**
     * set_seen_welcome
     *
     * @param context Current app context
     * @param seen Whether the user has seen the welcome dialog or not
     */
    public static void set_seen_welcome(Context context, boolean seen) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(PREF_KEY_SEEN_WELCOME, seen);
        edit.apply();
    }

    /**
     * get_last_job_sel_action
     *
     * @param context Current app context
     * @return int - The last job list action used
     */
    public static int get_last_job_sel_action(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_SEL_JOB_ACTION, 0);
    }

    /**
     * set_last_job_sel_action
     *
     * @param context Current app context
     * @param option The new last list option to save
     */
    public static void set_last_job_sel_action(Context context, int option) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_SEL_JOB_ACTION, option);
        edit.apply();
    }

    /**
     * get_job_sort_pref
     *
     * @param context Current app context
     * @return int - The current job sort option (ex: recent)
     */
    public static int get_job_sort_pref(Context context) {
        SharedPreferences p = get_preferences(context);
        // The default is a string resource id, so stored values are resource ids as well. Resource
        // ids can change between builds, so a stored id may no longer match the same resource
        // after an update.
        return p.getInt(PREF_KEY_JOB_SORT_TYPE, R.string.jobs_sort_recent);
    }

    /**
     * set_job_sort_pref
     *
     * @param context Current app context
     * @param option The new job sort option to save
     */
    public static void set_job_sort_pref(Context context, int option) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_JOB_SORT_TYPE, option);
        edit.apply();
    }

    /**
     * get_last_user_sel_action
     *
     * @param context Current app context
     * @return int - The last people list action used
     */
    public static int get_last_user_sel_action(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_SEL_USER_ACTION, 0);
    }

    /**
     * set_last_user_sel_action
     *
     * @param context Current app context
     * @param option The new last people list option to save
     */
    public static void set_last_user_sel_action(Context context, int option) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_SEL_USER_ACTION, option);
        edit.apply();
    }

    /**
     * get_user_sort_pref
     *
     * @param context Current app context
     * @return int - The current people sort option used
     */
    public static int get_user_sort_pref(Context context) {
        SharedPreferences p = get_preferences(context);
        // Same rule as the job sort pref: the value is a string resource id, and the default is
        // the name sort.
        return p.getInt(PREF_KEY_PEOPLE_SORT_TYPE, R.string.people_sort_name);
    }

    /**
     * set_user_sort_pref
     *
     * @param context Current app context
     * @param option The new people sort option to save
     */

    public static void set_user_sort_pref(Context context, int option) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_PEOPLE_SORT_TYPE, option);
        edit.apply();
    }

    /**
     * get_last_task_id
     *
     * @param context Current app context
     * @return int - The last selected task id
     */
    public static int get_last_task_id(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_TASK_ID, 0);
    }

    /**
     * set_last_task_id
     *
     * @param context Current app context
     * @param task_id New last selected task id to save
     */
    public static void set_last_task_id(Context context, int task_id) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_TASK_ID, task_id);
        edit.apply();
    }

    /**
     * get_last_task_type
     *
     * @param context Current app context
     * @return int - The last selected task type
     */
    public static int get_last_task_type(Context context) {
        SharedPreferences p = get_preferences(context);
        // The default comes from Task.TYPE.REGULAR's id, not from a literal here.
        return p.getInt(PREF_KEY_LAST_TASK_TYPE, Task.TYPE.REGULAR.getId());
    }

    /**
     * set_last_task_type
     *
     * @param context Current app context
     * @param task_type New task type to save
     */
    public static void set_last_task_type(Context context, int task_type) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_LAST_TASK_TYPE, task_type);
        edit.apply();
    }

    /**
     * get_reminder_in_pref
     *
     * @param context Current app context
     * @return int - The last reminder in time selected
     */
    public static int get_reminder_in_pref(Context context) {
        SharedPreferences p = get_preferences(context);
        // -1 means no clock in reminder was set; clear_reminder_prefs brings this back.
        return p.getInt(PREF_KEY_REMINDER_IN, -1);
    }

    /**
     * set_reminder_in_pref
     *
     * @param context Current app context
     * @param time The new clock in reminder time to save
     */
    public static void set_reminder_in_pref(Context context, int time) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_REMINDER_IN, time);
        edit.apply();
    }

    /**
     * get_reminder_out_pref
     *
     * @param context Current app context
     * @return int - The last clock out reminder time set
     */
    public static int get_reminder_out_pref(Context context) {
        SharedPreferences p = get_preferences(context);
        // -1 means no clock out reminder was set; clear_reminder_prefs brings this back.
        return p.getInt(PREF_KEY_REMINDER_OUT, -1);
    }

    /**
     * set_reminder_out_pref
     *
     * @param context Current app context
     * @param time The new clock out reminder time to save
     */
    public static void set_reminder_out_pref(Context context, int time) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_REMINDER_OUT, time);
        edit.apply();
    }

    /**
     * get_reminder_days_pref
     *
     * @param context Current app context
     * @return String - The last set reminder days
     */
    public static String get_reminder_days_pref(Context context) {
        SharedPreferences p = get_preferences(context);
        // Returns an empty string, not null, when no days were saved.
        return p.getString(PREF_KEY_REMINDER_DAYS, "");
    }

    /**
     * set_reminder_days_pref
     *
     * @param context Current app context
     * @param days The reminder days to save
     */
    public static void set_reminder_days_pref(Context context, String days) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(PREF_KEY_REMINDER_DAYS, days);
        edit.apply();
    }

    /**
     * Removes all three reminder keys in one apply, so a later read sees either all of them or
     * none.
     */
    public static void clear_reminder_prefs(Context context) {
        SharedPreferences.Editor edit = get_preferences(context).edit();
        edit.remove(PREF_KEY_REMINDER_IN);
        edit.remove(PREF_KEY_REMINDER_OUT);
        edit.remove(PREF_KEY_REMINDER_DAYS);
        edit.apply();
    }

    /**
     * should_remember_user
     *
     * @param context Current app context
     * @return boolean - Whether to remember the user on this device
     */
    public static boolean should_remember_user(Context context) {
        // Defaults to true, so a fresh install remembers the user until this is turned off.
        return get_preferences(context).getBoolean(PREF_KEY_REMEMBER_ME, true);
    }

    /**
     * set_remember_user_pref
     *
     * @param context Current app context
     * @param remember The new preference to remember the user on this device
     */
    public static void set_remember_user_pref(Context context, boolean remember) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean(PREF_KEY_REMEMBER_ME, remember);
        edit.apply();
    }

    /**
     * get_session_app_version
     *
     * @param context Current app context
     * @return int - Version number the user last used
     */
    public static int get_session_app_version(Context context) {
        SharedPreferences p = get_preferences(context);
        // 0 until update_session_app_version first runs, so any real version number compares as
        // newer.
        return p.getInt(PREF_KEY_APP_VERSION, 0);
    }

    /**
     * update_session_app_version
     *
     * Update the session app version with the current app version
     *
     * @param context Current app context
     */
    public static void update_session_app_version(Context context) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_APP_VERSION, VersionService.get_version_number(context));
        edit.apply();
    }

    /**
     * get_last_update_notification_time
     *
     * @param context Current app context
     * @return int - Last time an update notification was shown
     */
    public static int get_last_update_notification_time(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_UPDATE_NOTIFICATION, 0);
    }

    /**
     * new_update_notification_sent
     *
     * Remember when the latest update notification was sent (now)
     *
     * @param context Current app context
     */
    public static void new_update_notification_sent(Context context) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        // Stored as seconds since the epoch cast to int. For example, 1 700 000 000 000 ms becomes
        // 1 700 000 000 s. The int overflows once the seconds pass 2 147 483 647.
        edit.putInt(PREF_KEY_LAST_UPDATE_NOTIFICATION, (int)(System.currentTimeMillis() / 1000L));
        edit.apply();
    }

    /**
     * get_gcm_token
     *
     * @param context Current app context
     * @return String|null - The saved GCM token
     */
    public static String get_gcm_token(Context context) {
        SharedPreferences p = get_preferences(context);
        // Null, not an empty string, when no token was saved or after clear_gcm_token.
        return p.getString(PREF_KEY_GCM_REG_ID, null);
    }

    /**
     * set_gcm_token
     *
     * @param context Current app context
     * @param new_token New GCM token to save
     */
    public static void set_gcm_token(Context context, String new_token) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(PREF_KEY_GCM_REG_ID, new_token);
        edit.apply();
    }

    /**
     * clear_gcm_token
     *
     * Delete the stored GCM token
     *
     * @param context Current app context
     */
    public static void clear_gcm_token(Context context) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.remove(PREF_KEY_GCM_REG_ID);
        edit.apply();
    }

    /**
     * get_category_id_restriction
     *
     * @param context Current app context
     * @return int - The category restriction pref.
     */
    public static int get_category_id_restriction(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_CATEGORY_RESTRICT, 0);
    }

    /**
     * set_category_id_restriction
     *
     * @param context Current app context
     * @param category_id New category restriction pref to save
     */
    public static void set_category_id_restriction(Context context, int category_id) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(PREF_KEY_CATEGORY_RESTRICT, category_id);
        edit.apply();
    }

    /**
     * get_last_schedule_notification
     *
     * @param context Current app context
     * @return int - Last time a schedule notification was sent
     */
    public static int get_last_schedule_notification(Context context) {
        SharedPreferences p = get_preferences(context);
        return p.getInt(PREF_KEY_LAST_SCHED_NOTIF, 0);
    }

    /**
     * Set the latest schedule notification time to now
     *
     * @param context Current app context
     */
    public static void update_last_schedule_notification(Context context) {
        SharedPreferences p = get_preferences(context);
        SharedPreferences.Editor edit = p.edit();
        // Seconds since the epoch in an int, the same as the update notification time.
        edit.putInt(PREF_KEY_LAST_SCHED_NOTIF, (int)(System.currentTimeMillis() / 1000L));
        edit.apply();
    }

    /**
     * Removes only the keys listed here. The hostname, https, last selected ids and types, last
     * list actions, app version, update notification time and GCM token are all kept.
     */
    public static void clear_user_preferences(Context context) {
        Client.clear_preferences(context);
        clear_reminder_prefs(context);

        SharedPreferences.Editor edit = get_preferences(context).edit();
        edit.remove(PREF_KEY_DRAWER_BUTTON);
        edit.remove(PREF_KEY_JOB_SORT_TYPE);
        edit.remove(PREF_KEY_PEOPLE_SORT_TYPE);
        edit.remove(PREF_KEY_SEEN_WELCOME);
        edit.remove(PREF_KEY_REMEMBER_ME);
        edit.remove(PREF_KEY_CATEGORY_RESTRICT);
        edit.remove(PREF_KEY_LAST_SCHED_NOTIF);
        edit.apply();
    }

}
