package ca.solvaren.mobile.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in client: login token, the user's own record from the last poll (id, org, auth
 * level, GPS rule, permissions) and the last sync time. Stored in the PreferenceUtils file under
 * keys of its own, so PreferenceUtils.clear_user_preferences can clear them through
 * clear_preferences.
 */
public class Client {

    /**
     * These names must not match any other key in the PreferenceUtils file, because
     * clear_preferences removes by name. Renaming a key leaves the old value stored and unread.
     */
    private static final String PREF_KEY_TOKEN = "client_token";
    private static final String PREF_KEY_USER_ID = "client_user_id";
    private static final String PREF_KEY_ORG_ID = "client_org_id";
    private static final String PREF_KEY_AUTH = "client_auth";
    private static final String PREF_KEY_GPS_REQUIRED = "client_gps_req";
    private static final String PREF_KEY_PERMISSIONS = "client_perms";
    private static final String PREF_KEY_LAST_SYNC = "client_last_sync";

    /**
     * Server-granted rights. The poll's "user" object lists the granted ones by these names in
     * its "perms" array.
     */
    public enum PERMISSION {
        /**
         * Stored and checked by name(), so renaming a constant drops that right from saved sets
         * until the next poll. The names must match the strings the server sends.
         */
        VIEW_DOCUMENTS, SUPERVISE_JOB, FILL_INSPECTIONS, VIEW_ALL_SCHEDULES
    }

    /**
     * get_token
     *
     * @param context Current app context
     * @return String - The login token, or "" when there is none
     */
    public static String get_token(Context context) {
        return PreferenceUtils.get_preferences(context).getString(PREF_KEY_TOKEN, "");
    }

    /**
     * set_token
     *
     * @param context Current app context
     * @param token The token returned by the login request
     */
    public static void set_token(Context context, String token) {
        SharedPreferences.Editor edit = PreferenceUtils.get_preferences(context).edit();
        // A null token is stored as "", which is_logged_in reads as logged out.
        edit.putString(PREF_KEY_TOKEN, token == null ? "" : token);
        edit.apply();
    }

    /**
     * A stored token is enough; the user record arrives with the first poll after login.
     */
    public static boolean is_logged_in(Context context) {
        // "" is both the default and what set_token(null) stores, so either one means logged out.
        return !get_token(context).equals("");
    }

    /**
     * update_user_info
     *
     * Saves the signed-in user's record from a poll payload, of the form
     * {"id": int, "name": str, "auth": int, "org": int, "gps_req": 0|1, "perms": [PERMISSION names]}.
     * Only "id" is required. Permission names this build does not know are skipped, and a missing
     * "perms" array means no permissions.
     *
     * @param context Current app context
     * @param user The payload's "user" object
     * @throws JSONException When "id" is missing or not a number
     */
    public static void update_user_info(Context context, JSONObject user) throws JSONException {
        // This is read before any write, so a payload without a valid "id" throws and the previous
        // record stays whole.
        int id = user.getInt("id");

        Set<String> perms = new HashSet<String>();
        JSONArray arr = user.optJSONArray("perms");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Entries are compared as strings, so a duplicate name collapses in the set and an
                // unknown name matches no constant.
                String name = arr.optString(i, "");
                // Matching against values() skips unknown names. PERMISSION.valueOf would throw on
                // them instead.
                for (PERMISSION p : PERMISSION.values()) {
                    if (p.name().equals(name)) {
                        perms.add(name);
                    }
                }
            }
        }

        // All fields go in one editor, so a reader never sees the new id beside the old
        // permissions.
        SharedPreferences.Editor edit = PreferenceUtils.get_preferences(context).edit();
        edit.putInt(PREF_KEY_USER_ID, id);
        edit.putInt(PREF_KEY_ORG_ID, user.optInt("org", 0));
        edit.putInt(PREF_KEY_AUTH, user.optInt("auth", 0));
        // Any non-zero value counts as required. For example, 2 is read as true.
        edit.putBoolean(PREF_KEY_GPS_REQUIRED, user.optInt("gps_req", 0) != 0);
        edit.putStringSet(PREF_KEY_PERMISSIONS, perms);
        edit.apply();
    }

    /**
     * get_user_id
     *
     * @param context Current app context
     * @return int - The signed-in user's id, 0 before the first poll
     */
    public static int get_user_id(Context context) {
        return PreferenceUtils.get_preferences(context).getInt(PREF_KEY_USER_ID, 0);
    }

    /**
     * get_org_id
     *
     * @param context Current app context
     * @return int - The user's organisation id, 0 when unknown
     */
    public static int get_org_id(Context context) {
        return PreferenceUtils.get_preferences(context).getInt(PREF_KEY_ORG_ID, 0);
    }

    /**
     * get_auth
     *
     * @param context Current app context
     * @return int - The user's auth level, compared with User.getAuth()
     */
    public static int get_auth(Context context) {
        return PreferenceUtils.get_preferences(context).getInt(PREF_KEY_AUTH, 0);
    }

    /**
     * is_gps_required
     *
     * @param context Current app context
     * @return boolean - Whether a location error blocks clocking
     */
    public static boolean is_gps_required(Context context) {
        return PreferenceUtils.get_preferences(context).getBoolean(PREF_KEY_GPS_REQUIRED, false);
    }

    /**
     * has_permission
     *
     * @param context Current app context
     * @param permission The right to check
     * @return boolean - Whether the last poll granted it
     */
    public static boolean has_permission(Context context, PERMISSION permission) {
        // null means no poll has stored permissions yet, so every right reads as not granted.
        Set<String> perms = PreferenceUtils.get_preferences(context).getStringSet(PREF_KEY_PERMISSIONS, null);
        return perms != null && perms.contains(permission.name());
    }

    /**
     * get_last_sync
     *
     * @param context Current app context
     * @return int - Epoch seconds of the last full sync, 0 when never synced
     */
    public static int get_last_sync(Context context) {
        return PreferenceUtils.get_preferences(context).getInt(PREF_KEY_LAST_SYNC, 0);
    }

    /**
     * set_last_sync
     *
     * @param context Current app context
     * @param time Epoch seconds of the sync; 0 marks the cache as empty
     */
    public static void set_last_sync(Context context, int time) {
        SharedPreferences.Editor edit = PreferenceUtils.get_preferences(context).edit();
        edit.putInt(PREF_KEY_LAST_SYNC, time);
        edit.apply();
    }

    /**
     * Removes the token, the user record and the last sync time, so the next login starts with a
     * full sync.
     */
    public static void clear_preferences(Context context) {
        // All seven keys are removed in one editor, so the token never disappears while the user
        // record stays.
        SharedPreferences.Editor edit = PreferenceUtils.get_preferences(context).edit();
        edit.remove(PREF_KEY_TOKEN);
        edit.remove(PREF_KEY_USER_ID);
        edit.remove(PREF_KEY_ORG_ID);
        edit.remove(PREF_KEY_AUTH);
        edit.remove(PREF_KEY_GPS_REQUIRED);
        edit.remove(PREF_KEY_PERMISSIONS);
        edit.remove(PREF_KEY_LAST_SYNC);
        edit.apply();
    }
}
