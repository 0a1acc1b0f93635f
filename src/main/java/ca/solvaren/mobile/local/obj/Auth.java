/*
 * Wraps an auth reply whose boolean "token" and "version" flags default to false. A class-wide
 * static flag records whether the latest token check failed.
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONObject;

public class Auth {

    private static boolean token_bad = false;
    public static boolean token_bad() { return token_bad; }
    public static void reset() { token_bad = false; }

    private JSONObject auth;

    public Auth(JSONObject auth) {
        this.auth = auth == null
                ? new JSONObject() //assume everything is false
                : auth;
    }

    public boolean checkToken() {
        boolean valid = this.auth.optBoolean("token", false);
        // Shared by all instances until reset() clears it.
        token_bad = !valid;
        return valid;
    }

    public boolean checkVersion() {
        return this.auth.optBoolean("version", false);
    }

    public boolean checkAll() {
        return this.checkToken() && this.checkVersion();
    }


}
