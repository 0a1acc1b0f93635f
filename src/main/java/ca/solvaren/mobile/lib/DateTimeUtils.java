package ca.solvaren.mobile.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date and time helpers. Times passed around the app are epoch seconds in ints.
 */
public class DateTimeUtils {

    /**
     * get_current_timestamp
     *
     * @return String - The current local time as "yyyyMMdd_HHmmss", safe for file names
     */
    public static String get_current_timestamp() {
        // Locale.US keeps the digits ASCII on any device locale. The time is local, so two devices
        // in different zones can produce the same stamp at different instants.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * get_day_ext
     *
     * English ordinal suffix of a day of the month: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ...
     * 21st, 22nd, 23rd ... 31st.
     *
     * @param day Day of the month
     * @return String - "st", "nd", "rd" or "th"
     */
    public static String get_day_ext(int day) {
        // The 11–13 check uses day % 100 and runs before the last-digit switch. So 11, 12 and 13
        // get "th", while 21, 22 and 23 get "st", "nd" and "rd". Values above 100 follow the same
        // rule, for example 112 gets "th".
        if (day % 100 >= 11 && day % 100 <= 13)
            return "th";
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * get_device_offset
     *
     * @return int - The device time zone's current offset from UTC in seconds, daylight time
     * included (for example -14400 in Toronto in summer)
     */
    public static int get_device_offset() {
        // The offset is taken for this instant, so it changes when daylight time starts or ends.
        // Milliseconds are divided by 1000 to get seconds.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * is_current_year
     *
     * @param time Epoch seconds
     * @return boolean - Whether the time falls in this calendar year on the device
     */
    public static boolean is_current_year(int time) {
        Calendar then = Calendar.getInstance();
        // 1000L widens to long before multiplying. In int, anything above 2,147,483 seconds (about
        // 25 days after 1970) would overflow.
        then.setTimeInMillis(time * 1000L);
        // Both years are read in the device's default time zone, so a time near New Year can fall
        // in different years on devices in different zones.
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }
}
