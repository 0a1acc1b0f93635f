package ca.solvaren.mobile.lib;

/**
 * Static string helpers.
 */
public class StringUtils {

    /**
     * capitalize_string
     *
     * @param str Any text, may be null or empty
     * @return String - The text with its first character upper-cased; null and "" come back as is
     */
    public static String capitalize_string(String str) {
        if (str == null || str.isEmpty())
            return str;
        // Only the first char is changed, for example "job site" becomes "Job site". toUpperCase
        // uses the device's default locale.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
