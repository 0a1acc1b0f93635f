/*
 * Holds one scheduled slot: a job id, a task id, start and end times as second counts, and the ids
 * of the users assigned to it. The constructor turns the raw second counts into local Calendar
 * objects. The day, "today", relevance and ordering checks all read those calendars, while the
 * JSON methods read and write only the raw integers. parse and toJSON use the same keys, so a
 * schedule written by toJSON can be parsed back.
 */
package ca.solvaren.mobile.local.obj;

import ca.solvaren.mobile.lib.DateTimeUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule extends Model implements Comparable<Schedule> {

    /**
     * Orders schedules by their raw start seconds, earliest first; for example 500 sorts before
     * 900 because 500 - 900 is negative.
     */
    public static final Comparator<Schedule> BY_START_DATE = new Comparator<Schedule>() {
        @Override
        public int compare(Schedule a, Schedule b) {
            return a.startUTC - b.startUTC;
        }
    };

    public static final Comparator<Schedule> DEFAULT = BY_START_DATE;

    private int id;
    private int jID;
    private int tID;
    /**
     * Raw values as received; toJSON writes these back unchanged, so they must stay in step with
     * start and end.
     */
    private int startUTC, endUTC;
    /**
     * Derived in the constructor and never reset, so every date query reflects the offset in
     * effect when the object was built.
     */
    private Calendar start, end;
    private List<Integer> users;

    public Schedule(int id, int jID, int tID, int startUTC, int endUTC) {
        this.id = id;
        this.jID = jID;
        this.tID = tID;
        this.startUTC = startUTC;
        this.endUTC = endUTC;
        this.users = new LinkedList<Integer>();

        // The offset is subtracted before multiplying by 1000, so it is handled in seconds; for
        // example startUTC 1000 with offset 300 gives 700000 ms.
        int offset = DateTimeUtils.get_device_offset();

        start = GregorianCalendar.getInstance();
        start.setTimeInMillis((startUTC - offset) * 1000L);

        end = GregorianCalendar.getInstance();
        end.setTimeInMillis((endUTC - offset) * 1000L);
    }

    // Getters methods
    public int getId() {
        return id;
    }

    public int getJobID() {
        return jID;
    }

    public int getTaskID() {
        return tID;
    }

    public int getStartTimeUTC() {
        return startUTC;
    }

    public Date getStartDate() {
        return start.getTime();
    }

    public int getEndTimeUTC() {
        return endUTC;
    }

    public Date getEndDate() {
        return end.getTime();
    }

    private int getStartDay() {
        return start.get(Calendar.DAY_OF_MONTH);
    }

    private int getStartMonth() {
        return start.get(Calendar.MONTH);
    }

    private int getStartYear() {
        return start.get(Calendar.YEAR);
    }

    private int getEndDay() {
        return end.get(Calendar.DAY_OF_MONTH);
    }

    private int getEndMonth() {
        return end.get(Calendar.MONTH);
    }

    private int getEndYear() {
        return end.get(Calendar.YEAR);
    }

    /**
     * Only year, month and day are compared, so any two times on the same calendar day match
     * whatever their hours.
     */
    public boolean startsSameDayAs(Calendar c) {
        return start  .get(Calendar.YEAR)         == c.get(Calendar.YEAR)
                && start.get(Calendar.MONTH)      == c.get(Calendar.MONTH)
                && start.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH);
    }

    public boolean startsSameDayAs(Date date) {
        // Cloning start gives c the same calendar settings, such as time zone, so only the instant
        // differs and the field comparison stays like for like.
        Calendar c = (Calendar) start.clone();
        c.setTime(date);
        return startsSameDayAs(c);
    }

    public boolean startsSameDayAs(Schedule schedule) {
        return startsSameDayAs(schedule.start);
    }

    public boolean startsToday() {
        // A fresh Calendar gives the current moment each call, so the result changes as the day
        // rolls over.
        return startsSameDayAs(GregorianCalendar.getInstance());
    }

    public boolean startsThisYear() {
        int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
        return start.get(Calendar.YEAR) == year;
    }

    public boolean endsToday() {
        Calendar today = GregorianCalendar.getInstance();

        return getEndDay() == today.get(Calendar.DAY_OF_MONTH)
                && getEndMonth() == today.get(Calendar.MONTH)
                && getEndYear() == today.get(Calendar.YEAR);
    }

    /**
     * A schedule counts as relevant until 600 seconds after it starts; a 9:00 start still returns
     * true at 9:09 and false from 9:10 on.
     */
    public boolean isStillRelevant() {
        Calendar startLimit = (Calendar) start.clone();
        startLimit.add(Calendar.SECOND, 600);
        return startLimit.after(GregorianCalendar.getInstance());
    }

    public boolean isInFuture() {
        return start.after(GregorianCalendar.getInstance());
    }

    public boolean startsBefore(int time) {
        Calendar c = (Calendar) start.clone();
        // Here the int is used directly as seconds with no device offset removed, unlike the
        // constructor's conversion.
        c.setTimeInMillis(time * 1000L);
        return startsBefore(c);
    }

    public boolean startsBefore(Date date) {
        Calendar c = (Calendar) start.clone();
        c.setTime(date);
        return startsBefore(c);
    }

    public boolean startsBefore(Schedule schedule) {
        return startsBefore(schedule.start);
    }

    public boolean startsBefore(Calendar c) {
        return start.before(c);
    }

    public boolean startAfter(Calendar c) {
        return start.after(c);
    }


    public void addUser(int uid) {
        users.add(uid);
    }

    public List<Integer> getUsers() {
        return users;
    }

    public boolean isUserScheduled(int uID) {
        return users.contains(uID);
    }

    // ===========
    // JSON Methods
    // ===========
    public static Schedule parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        // Each missing field falls back to 0 instead of failing, so a partial object still yields
        // a Schedule.
        int id = json.optInt("id", 0);
        int jID = json.optInt("j_id", 0);
        int tID = json.optInt("t_id", 0);
        int startUTC = json.optInt("start_utc", 0);
        int endUTC = json.optInt("end_utc", 0);
        Schedule schedule = new Schedule(id, jID, tID, startUTC, endUTC);

        JSONArray jsonArray = json.optJSONArray("users");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                int uID = jsonArray.optInt(i, 0);
                // Entries that are missing, non-numeric or not positive read as 0 or less and are
                // dropped.
                if (uID > 0) {
                    schedule.addUser(uID);
                }
            }
        }

        return schedule;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("j_id", jID);
            json.put("t_id", tID);
            json.put("start_utc", startUTC);
            json.put("end_utc", endUTC);

            // The users key is left out when the list is empty; parse treats a missing array as no
            // users.
            if (users.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int uid : users) {
                    jsonArray.put(uid);
                }
                json.put("users", jsonArray);
            }

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int compareTo(Schedule another) {
        // Natural ordering is the start-time order of DEFAULT.
        return DEFAULT.compare(this, another);
    }
}
