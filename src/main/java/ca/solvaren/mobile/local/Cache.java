/*
 * Keeps a process-wide, lazily filled in-memory copy of the local sync database, and opens every
 * CacheDBHelper session inside one static lock. Reads go through get, which runs on a background
 * AsyncTask, loads each requested table only when its static array is null, and hands the
 * assembled JSONObject to a handler on the UI thread. Sync works in both directions. get_new_data
 * and getNewPics gather pending local records for upload. parse_update, parse_new_ids,
 * parse_success_ids and parse_fails apply the server's reply by inserting rows, swapping local ids
 * for server ids and deleting acknowledged records. Each write nulls the arrays it may have made
 * stale so the next get reloads them, and get plus the check, clock and shift-location methods
 * refuse to act until Client reports a non-zero last sync time.
 */
package ca.solvaren.mobile.local;

import android.content.Context;
import android.os.AsyncTask;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.obj.Document;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.InspectionResponse;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Receipt;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.TaskPic;
import ca.solvaren.mobile.local.obj.Trip;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.ui.notifications.ScheduleNotifications;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static; the private constructor keeps the class from being
 * instantiated, so the arrays below are shared by every caller in the process.
 */
public final class Cache {
    /**
     * Receives the object built by get or get_new_data. From get it holds one entry per recognized
     * key, or is empty when no sync has happened yet. From get_new_data it is null if building the
     * payload failed.
     */
    public interface CacheJSONHandler{
        void ready(JSONObject ds);
    }

    /**
     * Reports the boolean outcome of parse_update or wipe, delivered from onPostExecute once the
     * background work is done.
     */
    public interface CacheResponseHandler{
        void response(boolean success);
    }

    /**
     * Receives the shift id from clock_in or clock_out, or -1 when the call was refused before any
     * database work.
     */
    public interface CacheIntResponseHandler{
        void response(int response);
    }

    /**
     * These are the keys a caller passes to get to choose tables, and the keys the arrays appear
     * under in the result. TASK_PICS, INSP_TYPES, INSPECTIONS, DOCUMENT_TYPES, DOCUMENTS and
     * INSPECTION_RESPONSES are also read directly as payload keys. Renaming one of those six
     * changes what parse_update and the id parsers look for in the server's reply. The other
     * payload sections use their own literal names, such as job_categories and j_notes.
     */
    public static final String USERS = "users";
    public static final String JOBS = "jobs";
    public static final String JOB_CATEGORIES = "job_cats";
    public static final String TASKS = "tasks";
    public static final String SUBS = "subs";
    public static final String SUPPLIERS = "supply";
    public static final String CONTACTS = "contacts";
    /**
     * Unlike the other keys, last_shift has no backing array; get asks the database for it on
     * every request.
     */
    public static final String LAST_SHIFT = "last_shift";
    public static final String EQUIP_TYPES = "equip_types";
    public static final String EQUIPMENT = "equipment";
    public static final String NEWS = "news";
    public static final String JOB_NOTES = "jnotes";
    public static final String TASK_PICS = "task_pics";
    public static final String SCHEDULE = "sched";
    public static final String INSP_TYPES = "insp_types";
    public static final String INSPECTIONS = "insps";
    public static final String INSPECTION_RESPONSES = "insp_resps";
    public static final String TIMECARD = "timecard";
    public static final String DOCUMENTS = "docs";
    public static final String DOCUMENT_TYPES = "doc_types";

    /**
     * Guards every CacheDBHelper session and the lazy loading in get, so a read cannot interleave
     * with a sync writing the same tables. The synchronous methods below take it on the calling
     * thread, so calling one from the UI thread waits for any background sync that holds it.
     */
    private static final Object data_lock = new Object();
    /**
     * Each array is the last copy read from the database for one table. Null means stale or never
     * loaded, and get reloads it on the next request. Writers never edit these arrays; they change
     * rows in the database and then set the matching field to null.
     */
    private static JSONArray users = null;
    private static JSONArray jobs = null;
    private static JSONArray job_cats = null;
    private static JSONArray tasks = null;
    private static JSONArray subs = null;
    private static JSONArray supply = null;
    private static JSONArray contacts = null;
    private static JSONArray equip_types = null;
    private static JSONArray equipment = null;
    private static JSONArray news = null;
    private static JSONArray job_notes = null;
    private static JSONArray task_pics = null;
    private static JSONArray schedule = null;
    private static JSONArray inspection_types = null;
    private static JSONArray inspections = null;
    private static JSONArray insp_resps = null;
    private static JSONArray timecard = null;
    private static JSONArray documents = null;
    private static JSONArray document_types = null;

    private Cache(){}

    /**
     * Drops every in-memory table so the next get reads all of them from the database again. It
     * does not take data_lock itself; wipe calls it while already holding the lock.
     */
    public static void free_memory(){
        users = null;
        jobs = null;
        job_cats = null;
        tasks = null;
        subs = null;
        supply = null;
        contacts = null;
        equip_types = null;
        equipment = null;
        news = null;
        job_notes = null;
        task_pics = null;
        schedule = null;
        inspection_types = null;
        inspections = null;
        insp_resps = null;
        timecard = null;
        document_types = null;
        documents = null;
    }

    /**
     * Fills a JSONObject with one entry per recognized key in values and passes it to handler. For
     * example, get(c, h, JOBS, NEWS) reads jobs and news from the database only if their arrays
     * are null, then calls h.ready with an object holding jobs and news. Unknown keys are skipped
     * silently by the default branch, and a repeated key only overwrites its own entry.
     */
    public static void get(final Context c, final CacheJSONHandler handler, final String... values){
        // A null context, or a device whose last sync time is still zero, gets an empty object at
        // once on the calling thread instead of through the AsyncTask.
        if(c == null || !has_data(c)){
            //We haven't synced yet. Don't want to show bad/incomplete data
            handler.ready(new JSONObject());
            return;
        }

        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                final JSONObject ds = new JSONObject();
                // Checking for null and loading happen under the same lock. Two concurrent gets
                // therefore cannot both read one table, and a sync cannot change rows between the
                // null check and the read.
                synchronized(data_lock){
                    CacheDBHelper dbHelper = new CacheDBHelper(c);
                    dbHelper.open();

                    try{
                        for(String key : values){
                            switch(key){
                                case USERS:
                                    // Once loaded, the array stays in the field, and later gets
                                    // reuse it without touching the database until some writer
                                    // nulls it. Every case below follows this pattern.
                                    if(users == null)
                                        users = dbHelper.getUsers();
                                    ds.put(USERS, users);
                                    break;
                                case JOBS:
                                    if(jobs == null)
                                        jobs = dbHelper.getJobs();
                                    ds.put(JOBS, jobs);
                                    break;
                                case JOB_CATEGORIES:
                                    if(job_cats == null)
                                        job_cats = dbHelper.getJobCategories();
                                    ds.put(JOB_CATEGORIES, job_cats);
                                    break;
                                case TASKS:
                                    if(tasks == null)
                                        tasks = dbHelper.getTasks();
                                    ds.put(TASKS, tasks);
                                    break;
                                case SUBS:
                                    if(subs == null)
                                        subs = dbHelper.getSubs();
                                    ds.put(SUBS, subs);
                                    break;
                                case SUPPLIERS:
                                    if(supply == null)
                                        supply = dbHelper.getSuppliers();
                                    ds.put(SUPPLIERS, supply);
                                    break;
                                case CONTACTS:
                                    if(contacts == null)
                                        contacts = dbHelper.getContacts();
                                    ds.put(CONTACTS, contacts);
                                    break;
                                case EQUIP_TYPES:
                                    if(equip_types == null)
                                        equip_types = dbHelper.getEquipmentTypes();
                                    ds.put(EQUIP_TYPES, equip_types);
                                    break;
                                case EQUIPMENT:
                                    if(equipment == null)
                                        equipment = dbHelper.getEquipment();
                                    ds.put(EQUIPMENT, equipment);
                                    break;
                                case NEWS:
                                    if(news == null)
                                        news = dbHelper.getNews();
                                    ds.put(NEWS, news);
                                    break;
                                case JOB_NOTES:
                                    if(job_notes == null)
                                        job_notes = dbHelper.getJobNotes();
                                    ds.put(JOB_NOTES, job_notes);
                                    break;
                                case TASK_PICS:
                                    if(task_pics == null)
                                        task_pics = dbHelper.getTaskPics();
                                    ds.put(TASK_PICS, task_pics);
                                    break;
                                case SCHEDULE:
                                    if(schedule == null)
                                        schedule = dbHelper.getSchedules();
                                    ds.put(SCHEDULE, schedule);
                                    break;
                                case INSP_TYPES:
                                    if(inspection_types == null)
                                        inspection_types = dbHelper.getInspectionTypes();
                                    ds.put(INSP_TYPES, inspection_types);
                                    break;
                                case INSPECTIONS:
                                    if(inspections == null)
                                        inspections = dbHelper.getInspections();
                                    ds.put(INSPECTIONS, inspections);
                                    break;
                                case INSPECTION_RESPONSES:
                                    if(insp_resps == null)
                                        insp_resps = dbHelper.getLastInspectionResponses();
                                    ds.put(INSPECTION_RESPONSES, insp_resps);
                                    break;
                                case TIMECARD:
                                    // The timecard is read for the user Client reports at load
                                    // time, then kept until something nulls it. The clock methods,
                                    // the clock section of parse_update, the shift sections of
                                    // parse_new_ids and parse_fails, and free_memory all do so.
                                    if(timecard == null)
                                        timecard = dbHelper.getTimecard(Client.get_user_id(c));
                                    ds.put(TIMECARD, timecard);
                                    break;
                                case DOCUMENT_TYPES:
                                    if(document_types == null)
                                        document_types = dbHelper.getDocumentTypes();
                                    ds.put(DOCUMENT_TYPES, document_types);
                                    break;
                                case DOCUMENTS:
                                    if(documents == null)
                                        documents = dbHelper.getDocuments();
                                    ds.put(DOCUMENTS, documents);
                                    break;
                                case LAST_SHIFT:
                                    // Read fresh on every request, since there is no field to keep
                                    // it in.
                                    ds.put(LAST_SHIFT, dbHelper.getLastShift());
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally{
                        // Closing in finally releases the database even when a put failed part way
                        // through.
                        dbHelper.close();
                    }
                }
                return ds;
            }

            @Override
            protected void onPostExecute(JSONObject res) {
                // Runs on the UI thread with the object built in the background.
                handler.ready(res);
            }
        }.execute();
    }

    /**
     * Applies a sync response from the server to the local database on a background thread, and
     * reports through handler whether every row was stored. The payload must hold a user object.
     * Every other section is optional and handled only when present as a non-empty array. A null
     * context returns without calling the handler at all.
     */
    public static void parse_update(final JSONObject payload, final Context c, final CacheResponseHandler handler){
        if(c == null) return;

        new AsyncTask<Void, Void, Boolean>(){
            // Work that must happen only after the database is closed, such as schedule
            // notifications and document downloads. It is queued while parsing and run after the
            // lock is released.
            private List<Runnable> postOperations;
            @Override
            protected Boolean doInBackground(Void... params) {
                postOperations = new LinkedList<>();

                boolean success = false;
                try{
                    synchronized(data_lock){
                        // Read before this sync records its own time, so zero here means no
                        // earlier sync has been stored. The schedule notification choice and
                        // deleteOldShifts rely on this earlier value.
                        int lastSync = Client.get_last_sync(c);
                        CacheDBHelper dbHelper = new CacheDBHelper(c);
                        dbHelper.open();

                        try{
                            //User
                            Client.update_user_info(c, payload.getJSONObject("user"));
                            final int u_id = Client.get_user_id(c);
                            // success becomes true only after the user info is stored. Each later
                            // row result is combined with &=, which always evaluates its right
                            // side. So one failed insert makes the overall result false while the
                            // remaining rows are still written.
                            success = true;

                            //Users
                            JSONArray values = payload.optJSONArray("users");
                            if(values != null && values.length() > 0){
                                // The in-memory copy is dropped before inserting so the next get
                                // reloads the merged table. A missing or empty section leaves both
                                // the table and its array untouched, because optJSONArray gives
                                // null for an absent key.
                                users = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createUser(values.getJSONObject(i));
                            }

                            //Jobs
                            values = payload.optJSONArray("jobs");
                            if(values != null && values.length() > 0){
                                jobs = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createJob(values.getJSONObject(i));
                            }

                            //Job Categories
                            values = payload.optJSONArray("job_categories");
                            if(values != null && values.length() > 0){
                                job_cats = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createJobCategory(c, values.getJSONObject(i));
                            }

                            //Equipment Types
                            values = payload.optJSONArray("equip_types");
                            if(values != null && values.length() > 0){
                                equip_types = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createEquipmentType(values.getJSONObject(i));
                            }

                            //Equipment
                            values = payload.optJSONArray("equipment");
                            if(values != null && values.length() > 0){
                                equipment = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createEquipment(values.getJSONObject(i));
                            }

                            //Tasks
                            values = payload.optJSONArray("tasks");
                            if(values != null && values.length() > 0){
                                tasks = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createTask(values.getJSONObject(i));
                            }

                            //Subs
                            values = payload.optJSONArray("subs");
                            if(values != null && values.length() > 0){
                                subs = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createSub(values.getJSONObject(i));
                            }

                            //Supply
                            values = payload.optJSONArray("supply");
                            if(values != null && values.length() > 0){
                                supply = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createSupply(values.getJSONObject(i));
                            }

                            //Contacts
                            values = payload.optJSONArray("contacts");
                            if(values != null && values.length() > 0){
                                contacts = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createContact(values.getJSONObject(i));
                            }

                            //Schedule
                            values = payload.optJSONArray("sched");
                            if(values != null && values.length() > 0){
                                schedule = null;
                                // Collects the ids of schedule rows the helper reported as
                                // written. An id of zero or less counts as a failure and is not
                                // collected, so only real rows reach the notification step.
                                final List<Integer> updatedIds = new LinkedList<>();
                                for(int i = 0; i < values.length(); i++) {
                                    int id = dbHelper.createSchedule(values.getJSONObject(i));
                                    if(id > 0)
                                        updatedIds.add(id);
                                    else
                                        success = false;
                                }
                                // Nothing is queued when every schedule insert failed, so a failed
                                // batch raises no notification.
                                if(!updatedIds.isEmpty()){
                                    postOperations.add(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On the first sync every schedule is new. Instead of
                                            // announcing each one, it only queues the next daily
                                            // notification; later syncs announce the specific
                                            // changed ids.
                                            if(lastSync == 0){ //Fresh Sync
                                                ScheduleNotifications scheduleNotifications = new ScheduleNotifications(c);
                                                scheduleNotifications.queueNextDaily();
                                            } else {
                                                ScheduleNotifications scheduleNotifications = new ScheduleNotifications(c);
                                                scheduleNotifications.notifyScheduleChanged(updatedIds);
                                            }
                                        }
                                    });
                                }
                            }
                            // User assignments also change what the schedule table returns, so the
                            // schedule array is dropped here as well.
                            values = payload.optJSONArray("sched_u");
                            if(values != null && values.length() > 0){
                                schedule = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.scheduleUser(values.getJSONObject(i));
                            }

                            //News
                            values = payload.optJSONArray("news");
                            if(values != null && values.length() > 0){
                                news = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createNews(values.getJSONObject(i));
                            }

                            //Job Notes
                            values = payload.optJSONArray("j_notes");
                            if(values != null && values.length() > 0){
                                job_notes= null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createJobNote(values.getJSONObject(i));
                            }

                            //Clock Data
                            values = payload.optJSONArray("clock");
                            // Replays server-side punches. Status 1 is a clock-in carrying job and
                            // division; any other status is a clock-out. Unlike the other
                            // sections, the results of clockIn and clockOut are not combined into
                            // success. A missing required field throws and aborts the rest of the
                            // update.
                            if(values != null && values.length() > 0){
                                for(int i = 0; i < values.length(); i++){
                                    final JSONObject o = values.getJSONObject(i);
                                    final int shift_id = o.getInt("id");
                                    final int gmt = o.getInt("time");
                                    final double latitude = o.getDouble("gps_lat");
                                    final double longitude = o.getDouble("gps_long");
                                    final int accuracy = o.getInt("gps_accuracy");
                                    if(o.getInt("status") == 1){
                                        final int job_id = o.getInt("job_id");
                                        final int division_id = o.getInt("division_id");
                                        // optString yields an empty string when the field is
                                        // absent, so division_custom is the only optional field in
                                        // a clock entry.
                                        final String division_custom = o.optString("division_custom");
                                        dbHelper.clockIn(shift_id, u_id, gmt, job_id, division_id, division_custom, latitude, longitude, accuracy);
                                    } else{
                                        dbHelper.clockOut(shift_id, u_id, gmt, latitude, longitude, accuracy);
                                    }
                                }

                                //Punches change the users' clock state; also get rid of old timecards
                                users = null;
                                timecard = null;
                                // Given the sync time stored before this update began, not the new
                                // one set at the end.
                                dbHelper.deleteOldShifts(lastSync);
                            }

                            //Task Pictures
                            values = payload.optJSONArray(TASK_PICS);
                            if(values != null && values.length() > 0){
                                task_pics = null;
                                for(int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createTaskPic(values.getJSONObject(i));
                            }

                            //Inspection Types
                            values = payload.optJSONArray(INSP_TYPES);
                            if(values != null && values.length() > 0) {
                                inspection_types = null;
                                for (int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createInspectionType(values.getJSONObject(i));
                            }
                            //Inspections
                            values = payload.optJSONArray(INSPECTIONS);
                            if(values != null && values.length() > 0) {
                                inspections = null;
                                for (int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createInspection(values.getJSONObject(i));
                            }
                            //Documents (types)
                            values = payload.optJSONArray(DOCUMENT_TYPES);
                            if(values != null && values.length() > 0) {
                                document_types = null;
                                for (int i = 0; i < values.length(); i++)
                                    success &= dbHelper.createDocumentType(values.getJSONObject(i));
                            }
                            //Documents
                            values = payload.optJSONArray(DOCUMENTS);
                            if(values != null && values.length() > 0) {
                                documents = null;
                                // Documents created here are remembered so their files can be
                                // fetched after the lock is released. A null return marks the sync
                                // as failed, and nothing is downloaded for that entry.
                                final List<Document> downloads = new LinkedList<>();
                                for (int i = 0; i < values.length(); i++) {
                                    final Document document = dbHelper.createDocument(values.getJSONObject(i));
                                    if(document != null)
                                        downloads.add(document);
                                    else
                                        success = false;
                                }
                                if(!downloads.isEmpty()){
                                    postOperations.add(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on this background thread after the database is
                                            // closed and data_lock released, with the list of
                                            // documents just stored.
                                            NetworkHelper.getInstance(c).downloadDocumentFiles(downloads);
                                        }
                                    });
                                }
                            }


                            //Changes
                            final JSONObject chg = payload.optJSONObject("chg");
                            if(chg != null && chg.length() > 0){
                                values = chg.optJSONArray("del_user");
                                if(values != null && values.length() > 0){
                                    users = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteUser(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_job");
                                if(values != null && values.length() > 0){
                                    jobs = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteJob(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_task");
                                if(values != null && values.length() > 0){
                                    tasks = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteTask(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_sub");
                                if(values != null && values.length() > 0){
                                    subs = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteSub(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_supply");
                                if(values != null && values.length() > 0){
                                    supply = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteSupply(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_contact");
                                if(values != null && values.length() > 0){
                                    contacts = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteContact(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_news");
                                if(values != null && values.length() > 0){
                                    news = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteNews(values.getInt(i));
                                }

                                values = chg.optJSONArray("del_jnotes");
                                if(values != null && values.length() > 0){
                                    job_notes = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteJobNote(values.getInt(i));
                                }
                                values = chg.optJSONArray("del_task_pic");
                                if(values != null && values.length() > 0){
                                    task_pics = null;
                                    for(int i = 0; i < values.length(); i++)
                                        dbHelper.deleteTaskPic(values.getInt(i));
                                }
                            }

                            // These three cleanups run on every update that reached this point
                            // without an exception, whatever sections the payload held.
                            dbHelper.resetViews();
                            dbHelper.deleteNewProblems();
                            dbHelper.deletePastSchedules();
                        } catch (Exception e) {
                            success = false;
                            throw e;
                        } finally{
                            dbHelper.close();
                        }

                        //We got this far, we're successful
                        int t = payload.optInt("server_time");
                        if(t == 0)
                            t = (int) (System.currentTimeMillis() / 1000L);
                        Client.set_last_sync(c, t);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                // The logged outcome is the same value handed to the handler.
                Logger.getInstance(c).log("SYNC", "Parse Update: " + success);

                // Post-operations run outside data_lock, so notifications and downloads do not
                // hold up other cache users. They still run on this background thread, before
                // onPostExecute reports the result.
                for(Runnable r : postOperations)
                    r.run();

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                handler.response(success);
            }
        }.execute();
    }

    /**
     * Replaces temporary local ids with the server's ids for tasks, job notes, shifts and
     * inspection responses, given arrays of objects with from as the local id and to as the real
     * id. It runs synchronously on the calling thread. It returns false only when c is null or
     * some rename returned false.
     */
    public static boolean parse_new_ids(final Context c, final JSONObject payload){
        if(c == null) return false;
        boolean success = false;
        synchronized(data_lock){
            CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            //Task ids
            JSONArray ids = payload.optJSONArray("tasks");
            // success starts as true whether or not tasks are present, so the result is the AND of
            // every rename attempted below. No renames at all gives true.
            if(ids != null && ids.length() > 0){
                tasks = null;
                success = true;
                for(int i = 0; i < ids.length(); i++){
                    try {
                        final JSONObject o = ids.getJSONObject(i);
                        final int real_id = o.getInt("to");
                        final int local_id = o.getInt("from");
                        // The helper call sits before && so it is always made, even after an
                        // earlier rename failed; written the other way round, the remaining
                        // renames would be skipped. A malformed entry is logged and skipped
                        // without affecting success.
                        success = dbHelper.updateTaskID(local_id, real_id) && success;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                success = true;
            }

            //Job Notes
            ids = payload.optJSONArray("job_notes");
            if(ids != null && ids.length() > 0){
                job_notes = null;
                for(int i = 0; i < ids.length(); i++){
                    try {
                        final JSONObject o = ids.getJSONObject(i);
                        final int real_id = o.getInt("to");
                        final int local_id = o.getInt("from");
                        success = dbHelper.updateJobNoteID(local_id, real_id) && success;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            //Shift
            ids = payload.optJSONArray("shifts");
            if(ids != null && ids.length() > 0){
                // Shift id changes invalidate the in-memory user list and the timecard.
                users = null;
                timecard = null;
                for(int i = 0; i < ids.length(); i++){
                    try {
                        final JSONObject o = ids.getJSONObject(i);
                        final int real_id = o.getInt("to");
                        final int local_id = o.getInt("from");
                        success = dbHelper.updatePunchId(local_id, real_id) && success;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            //Inspection responses
            ids = payload.optJSONArray(INSPECTION_RESPONSES);
            // Renaming responses drops no in-memory array; insp_resps keeps whatever get loaded
            // before.
            if(ids != null && ids.length() > 0){
                for(int i = 0; i < ids.length(); i++){
                    try {
                        final JSONObject o = ids.getJSONObject(i);
                        final int real_id = o.getInt("to");
                        final int local_id = o.getInt("from");
                        success = dbHelper.updateResponseId(local_id, real_id) && success;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            dbHelper.close();
        }
        return success;
    }

    /**
     * Deletes local records the server has acknowledged, given id arrays under shift_locs,
     * equip_track, mat_track, trips and errors. Non-numeric entries read as 0 through optInt and
     * are skipped by the id checks. It returns true when every attempted delete succeeded or
     * nothing was attempted.
     */
    public static boolean parse_success_ids(final Context c, final JSONObject payload){
        if(c == null) return false;

        boolean success = false;
        synchronized(data_lock){
            CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            //Shift Locations
            JSONArray ids = payload.optJSONArray("shift_locs");
            // shift_locs is checked only for null, so an empty array also sets success to true;
            // the else branch gives the same starting value when the key is missing.
            if(ids != null){
                success = true;
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deletePunchLocation(id) && success;
                }
            } else {
                success = true;
            }

            //Equipment Tracking
            ids = payload.optJSONArray("equip_track");
            if(ids != null && ids.length() > 0){
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deleteEquipTrack(id) && success;
                }
            }

            //Material Tracking
            ids = payload.optJSONArray("mat_track");
            if(ids != null && ids.length() > 0){
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deleteMaterialTrack(id) && success;
                }
            }

            //Trips
            ids = payload.optJSONArray("trips");
            if(ids != null && ids.length() > 0){
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    // Only negative trip ids reach deleteTrip. Zero and positive entries are
                    // ignored, the opposite of the positive-only filter used by the other
                    // sections.
                    if(id < 0)
                        success = dbHelper.deleteTrip(id) && success;
                }
            }

            //Errors
            ids = payload.optJSONArray("errors");
            if(ids != null && ids.length() > 0){
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deleteError(id) && success;
                }
            }

            dbHelper.close();
        }
        return success;
    }

    /**
     * Clears records the server listed as failed: errors, shifts, changes, shift locations,
     * inspection responses and trips. Shift deletions also drop the users and timecard arrays.
     * Like parse_success_ids, it runs synchronously and returns the AND of every delete tried,
     * starting from true.
     */
    public static boolean parse_fails(final Context c, final JSONObject payload){
        if(c == null) return false;

        boolean success = false;
        synchronized(data_lock){
            CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            //Errors
            JSONArray ids = payload.optJSONArray("errors");
            if(ids != null && ids.length() > 0){
                success = true;
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deleteError(id) && success;
                }
            } else {
                success = true;
            }

            //Shifts
            ids = payload.optJSONArray("shifts");
            if(ids != null && ids.length() > 0){
                users = null;
                timecard = null;
                for(int i = 0; i < ids.length(); i++) {
                    try {
                        // getInt throws on a non-numeric entry, which is logged and skipped. In
                        // the optInt-based sections such an entry reads as 0 and is filtered out
                        // instead.
                        success = dbHelper.deleteShift(ids.getInt(i)) && success;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            //Changes
            ids = payload.optJSONArray("chg");
            if(ids != null && ids.length() > 0){
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deleteChange(id) && success;
                }
            }

            //Shift locations
            ids = payload.optJSONArray("shift_locs");
            if(ids != null){
                for(int i = 0; i < ids.length(); i++){
                    final int id = ids.optInt(i);
                    if(id > 0)
                        success = dbHelper.deletePunchLocation(id) && success;
                }
            }

            //Inspection Responses
            ids = payload.optJSONArray(INSPECTION_RESPONSES);
            if(ids != null && ids.length() > 0) {
                for (int i = 0; i < ids.length(); i++) {
                    final int id = ids.optInt(i);
                    // As with trips, only negative inspection response ids are deleted.
                    if (id < 0)
                        success = dbHelper.deleteInspectionResponse(id) && success;
                }
            }

            //Trips
            ids = payload.optJSONArray("trips");
            if(ids != null && ids.length() > 0) {
                for (int i = 0; i < ids.length(); i++) {
                    final int id = ids.optInt(i);
                    if (id < 0)
                        success = dbHelper.deleteTrip(id) && success;
                }
            }

            dbHelper.close();
        }
        return success;
    }

    /**
     * Empties the local database, drops every in-memory array and clears the file cache on a
     * background thread, then reports the database result. callback may be null. The file cache is
     * cleared after the lock is released, and its outcome does not affect the reported success.
     */
    public static void wipe(final Context c, final CacheResponseHandler callback){
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                final boolean success;
                synchronized(data_lock){
                    final CacheDBHelper dbHelper = new CacheDBHelper(c);
                    dbHelper.open();
                    success = dbHelper.wipeDB();
                    dbHelper.close();

                    free_memory();
                }

                FileHelper.clear_file_cache(c);

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(callback != null)
                    callback.response(success);
            }
        }.execute();
    }

    /**
     * Collects everything pending locally into one outgoing JSONObject on a background thread and
     * passes it to callback on the UI thread. Each section is included only when its array is
     * non-empty. A device with nothing pending therefore sends just phone-time, timezone and
     * possibly loc. On a JSONException callback receives null, and a null context returns without
     * calling back.
     */
    public static void get_new_data(final Context c, final CacheJSONHandler callback){
        if(c == null) return;

        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                final JSONObject outgoing = new JSONObject();
                JSONArray values;

                synchronized(data_lock){
                    CacheDBHelper dbHelper = new CacheDBHelper(c);
                    dbHelper.open();

                    try{
                        int last_sync = Client.get_last_sync(c);

                        // phone-time is the device clock in whole seconds and timezone is the
                        // device's zone id; both go into every payload.
                        outgoing.put("phone-time", (int) (System.currentTimeMillis() / 1000L));
                        outgoing.put("timezone", TimeZone.getDefault().getID());

                        //Errors
                        values = dbHelper.getErrors();
                        if(values.length() > 0){
                            outgoing.put("errors", values);
                            values = null;
                        }

                        //Shifts
                        values = dbHelper.getNewShifts();
                        if(values.length() > 0){
                            outgoing.put("shifts", values);
                            values = null;
                        }

                        //Shift Locations
                        values = dbHelper.getOldPunchLocations();
                        if(values.length() > 0){
                            // These keys are written exactly as shown. This section is sent as
                            // shift-locs with a hyphen, while the server's reply is read under
                            // shift_locs in parse_success_ids and parse_fails.
                            outgoing.put("shift-locs", values);
                            values = null;
                        }

                        //Problems Reported
                        values = dbHelper.getNewProblems();
                        if(values.length() > 0){
                            outgoing.put("problems", values);
                            values = null;
                        }

                        //Equipment Tracking
                        values = dbHelper.getNewEquipTrack();
                        if(values.length() > 0){
                            outgoing.put("equip_track", values);
                            values = null;
                        }

                        //News Views
                        values = dbHelper.getNewNewsViews();
                        if(values.length() > 0){
                            outgoing.put("news_views", values);
                            values = null;
                        }

                        //Changes to content
                        values = dbHelper.getChanges();
                        if(values.length() > 0){
                            outgoing.put("changes", values);
                            values = null;
                        }

                        //Job Notes
                        values = dbHelper.getJobNoteUpdates();
                        if(values.length() > 0){
                            outgoing.put("job_notes", values);
                            values = null;
                        }

                        //Job Note Views
                        values = dbHelper.getJobNoteViews();
                        if(values.length() > 0){
                            outgoing.put("job_note_views", values);
                            values = null;
                        }

                        //Material Tracking
                        values = dbHelper.getNewMaterialTrack();
                        if(values.length() > 0){
                            outgoing.put("material_track", values);
                            values = null;
                        }

                        //Tasks
                        values = dbHelper.getTaskUpdates();
                        if(values.length() > 0){
                            outgoing.put("tasks", values);
                            values = null;
                        }

                        //Trips
                        values = dbHelper.getNewTrips();
                        if(values.length() > 0){
                            outgoing.put("trips", values);
                            values = null;
                        }

                        //Inspection responses
                        values = dbHelper.getNewInspectionResponses();
                        if(values.length() > 0){
                            outgoing.put(INSPECTION_RESPONSES, values);
                            values = null;
                        }

                        //Document Views
                        values = dbHelper.getDocumentViews(last_sync);
                        if(values.length() > 0){
                            outgoing.put("doc_views", values);
                            values = null;
                        }

                        //Location
                        final JSONObject loc = dbHelper.getLatestLocation();
                        if(loc != null){
                            outgoing.put("loc", loc);

                            //Really don't want to send a ton of these
                            dbHelper.clearLocations();
                        }

                    } catch (JSONException e){
                        e.printStackTrace();
                        return null;
                    } finally{
                        dbHelper.close();
                    }
                }
                return outgoing;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                callback.ready(jsonObject);

                super.onPostExecute(jsonObject);
            }
        }.execute();
    }

    /**
     * Synchronously gathers pending image uploads: new user and equipment profile pictures,
     * receipts and task pictures. profiles is always present and holds both lists even when they
     * are empty, while receipts and task_pics appear only when non-empty. Returns null for a null
     * context or on a JSONException.
     */
    public static JSONObject getNewPics(final Context c){
        if(c == null) return null;

        final JSONObject pics = new JSONObject();

        synchronized(data_lock){
            CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            try{
                //Profiles
                final JSONObject profiles = new JSONObject();
                profiles.put("user", dbHelper.getNewUserProfiles());
                profiles.put("equip", dbHelper.getNewEquipProfiles());
                pics.put("profiles", profiles);

                //Receipts
                final JSONArray receipts = dbHelper.getReceipts();
                if(receipts.length() > 0)
                    pics.put("receipts", receipts);

                //Task Pics
                final JSONArray taskPics = dbHelper.getNewTaskPics();
                if(taskPics.length() > 0)
                    pics.put("task_pics", taskPics);

            } catch(JSONException e){
                e.printStackTrace();
                return null;
            } finally{
                dbHelper.close();
            }
        }
        return pics;
    }



    /* CONTENT MODIFIERS */
    public static boolean check_out(final Context c, final Equipment item, final User u, final Job j){
        // Without a job, the checkout is filed under job id 0 with the user's name in place of a
        // job name. item and u must be non-null, since both are dereferenced.
        return check_out(c, item.getId(), u.getId(), j == null ? 0 : j.getId(), j == null ? u.getName() : j.getName());
    }

    /**
     * Records the checkout at the current time in whole seconds and drops the equipment array so
     * its state reloads. It returns false before any database work when there is no context or no
     * stored sync time.
     */
    public static boolean check_out(final Context c, final int equipment_id, final int user_id, final int job_id, final String job_name){
        if(c == null || !has_data(c))
            return false;

        synchronized(data_lock){
            CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            boolean success = dbHelper.checkOut(equipment_id, (int) (System.currentTimeMillis() / 1000L), user_id, job_id, job_name);

            dbHelper.close();

            equipment = null;

            return success;
        }
    }

    /**
     * Mirror of check_out. It stamps the check-in with the current time in seconds, refuses before
     * the first sync, and drops the equipment array.
     */
    public static boolean check_in(final Context c, final int equipment_id, final int user_id, final int job_id){
        if(c == null || !has_data(c))
            return false;

        synchronized(data_lock){
            CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            boolean success = dbHelper.checkIn(equipment_id, (int) (System.currentTimeMillis() / 1000L), user_id, job_id);

            dbHelper.close();

            equipment = null;

            return success;
        }
    }

    /**
     * Closes the user's open shift at the current time on a background thread and hands the
     * helper's shift id to handler. When refused, the handler gets -1 at once on the calling
     * thread instead. users and timecard are dropped because the punch changes both.
     */
    public static void clock_out(final Context c, final int u_id, final CacheIntResponseHandler handler){
        if(c == null || !has_data(c)){
            handler.response(-1);
            return;
        }

        new AsyncTask<Void, Void, Integer>(){
            @Override
            protected Integer doInBackground(Void... params) {
                synchronized(data_lock){
                    CacheDBHelper dbHelper = new CacheDBHelper(c);
                    dbHelper.open();

                    final int shift_id = dbHelper.clockOut(u_id, (int) (System.currentTimeMillis()/1000L));

                    dbHelper.close();

                    users = null;
                    timecard = null;

                    return shift_id;
                }
            }

            @Override
            protected void onPostExecute(Integer shift_id) {
                handler.response(shift_id);
            }
        }.execute();
    }

    /**
     * Opens a shift for the user at the current time with the given job and task, on a background
     * thread, and passes the helper's shift id to handler. When refused, the handler gets -1
     * synchronously. Like clock_out, it drops users and timecard afterwards.
     */
    public static void clock_in(final Context c, final int u_id, final int job_id, final int task_id, final String task_cust, final CacheIntResponseHandler handler){
        if(c == null || !has_data(c)){
            handler.response(-1);
            return;
        }

        new AsyncTask<Void, Void, Integer>(){
            @Override
            protected Integer doInBackground(Void... params) {
                synchronized(data_lock){
                    CacheDBHelper dbHelper = new CacheDBHelper(c);
                    dbHelper.open();

                    final int shift_id = dbHelper.clockIn(u_id, (int) (System.currentTimeMillis()/1000L), job_id, task_id, task_cust);

                    dbHelper.close();

                    users = null;
                    timecard = null;

                    return shift_id;
                }
            }

            @Override
            protected void onPostExecute(Integer shift_id) {
                handler.response(shift_id);
            }
        }.execute();
    }

    /**
     * Writes new coordinates and accuracy onto an existing punch location row. It requires a
     * completed sync and drops none of the in-memory arrays.
     */
    public static boolean update_shift_loc(final Context c, final int shift_loc_id, final double latitude, final double longitude, final int location_accuracy){
        if(c == null || !has_data(c)) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.updatePunchLocation(shift_loc_id, latitude, longitude, location_accuracy);

            dbHelper.close();

            return success;
        }
    }

    /**
     * Bumps a job's counter and drops the jobs array so the new count is read next time. Unlike
     * check_out and the clock methods, it does not require a completed sync.
     */
    public static void inc_job_count(final Context c, final int job_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.incJobCount(job_id);

            dbHelper.close();
            jobs = null;
        }
    }

    /**
     * Same pattern as inc_job_count, for a task's counter and the tasks array.
     */
    public static void inc_task_count(final Context c, final int task_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.incTaskCount(task_id);

            dbHelper.close();
            tasks = null;
        }
    }

    /**
     * Refreshes the stored profile picture data for one user and drops users so the change shows
     * on the next get.
     */
    public static void update_user_profile_cache(final Context c, final int user_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.updateUserProfileCache(user_id);

            dbHelper.close();
            users = null;
        }
    }

    /**
     * Marks the user's profile picture as uploaded and drops users. This is the step that follows
     * a successful upload of an entry from getNewPics.
     */
    public static void mark_user_profile_uploaded(final Context c, final int user_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.markUserPicUploaded(user_id);
            dbHelper.close();

            users = null;
        }
    }

    /**
     * Equipment counterpart of update_user_profile_cache; drops the equipment array.
     */
    public static void update_equip_profile_cache(final Context c, final int equip_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.updateEquipProfileCache(equip_id);

            dbHelper.close();
            equipment = null;
        }
    }

    /**
     * Equipment counterpart of mark_user_profile_uploaded; drops the equipment array.
     */
    public static void mark_equip_profile_uploaded(final Context c, final int equip_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.markEquipPicUploaded(equip_id);
            dbHelper.close();

            equipment = null;
        }
    }

    /**
     * Creates a profile picture record for the user and returns the helper's id for it, or -1
     * without a context. users is dropped so the new picture shows up.
     */
    public static int add_user_profile_pic(final Context c, final int user_id){
        if(c == null) return -1;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final int profile_id = dbHelper.addUserProfilePic(user_id);
            dbHelper.close();

            users = null;
            return profile_id;
        }
    }

    /**
     * Equipment counterpart of add_user_profile_pic, returning -1 without a context and dropping
     * the equipment array.
     */
    public static int add_equip_profile_pic(final Context c, final int equip_id){
        if(c == null) return -1;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final int profile_id = dbHelper.addEquipProfilePic(equip_id);
            dbHelper.close();

            equipment = null;
            return profile_id;
        }
    }

    /**
     * Stores the receipt for later upload. No in-memory array holds receipts, so none is dropped.
     */
    public static boolean add_receipt(final Context c, final Receipt r){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.addReceipt(r);

            dbHelper.close();

            return success;
        }
    }

    /**
     * The receipt is read before its row is deleted, so its image can still be removed afterwards.
     * The image delete runs outside the lock. A failure there is recorded through report_error
     * rather than thrown. With no matching receipt, only the row delete is attempted.
     */
    public static void delete_receipt(final Context c, final int receipt_id){
        if(c == null) return;

        Receipt rec;
        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            rec = dbHelper.getReceipt(receipt_id);
            dbHelper.deleteReceipt(receipt_id);

            dbHelper.close();
        }
        if(rec != null){
            try{
                rec.deleteImage(c);
            }catch(Exception e){
                report_error(c, "Could not delete receipt: " + e.getMessage());
            }
        }
    }

    /**
     * Records a problem report for the equipment at the current time in seconds and drops the
     * equipment array.
     */
    public static void report_problem(final Context c, final int equip_id, final String description){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.reportProblem(equip_id, (int) (System.currentTimeMillis() / 1000L), description);
            dbHelper.close();

            equipment = null;
        }
    }

    /**
     * Marks a news item as viewed and drops the news array, so the next get shows its new state.
     */
    public static void view_news(final Context c, final int news_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.viewNews(news_id);
            dbHelper.close();

            news = null;
        }
    }

    /**
     * Flips the important flag on a job note and drops job_notes.
     */
    public static void toggle_job_note_important(final Context c, final int note_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.toggleJobNoteImportant(note_id);
            dbHelper.close();

            job_notes = null;
        }
    }

    /**
     * Marks the note for deletion through the helper rather than removing it outright here, then
     * drops job_notes.
     */
    public static void delete_job_note(final Context c, final int note_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.markJobNoteDelete(note_id);
            dbHelper.close();

            job_notes = null;
        }
    }

    /**
     * Replaces a note's text and important flag, then drops job_notes.
     */
    public static void edit_job_note(final Context c, final int note_id, final String note, final boolean important){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.editJobNote(note_id, note, important);
            dbHelper.close();

            job_notes = null;
        }
    }

    /**
     * Adds a note to the job, drops job_notes and returns the helper's result.
     */
    public static boolean create_job_note(final Context c, final int job_id, final String note, final boolean important){
        if(c == null) return false;
        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            boolean success = dbHelper.addJobNote(job_id, note, important);
            dbHelper.close();

            job_notes = null;

            return success;
        }
    }

    /**
     * Records that a note was viewed and drops job_notes.
     */
    public static void view_job_note(final Context c, final int note_id){
        if(c == null) return;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            dbHelper.viewJobNote(note_id);
            dbHelper.close();

            job_notes = null;
        }
    }

    /**
     * Stores a material usage entry and returns the helper's result; none of the in-memory arrays
     * is dropped.
     */
    public static boolean track_material(final Context c, final int mat_id, final int job_id, final int task_id, final int quantity){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.trackMaterial(mat_id, job_id, task_id, quantity);
            dbHelper.close();

            //No need to show a paper trail in here

            return success;
        }
    }

    /**
     * Saves the task's changes and drops the tasks array so they appear on the next get.
     */
    public static boolean update_task(final Context c, final Task t){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.updateTask(t);

            dbHelper.close();
            tasks = null;

            return success;
        }
    }

    /**
     * Stores a new task picture and drops task_pics.
     */
    public static boolean add_task_pic(final Context c, final TaskPic tp){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.addTaskPic(tp);

            dbHelper.close();
            task_pics = null;

            return success;
        }
    }

    /**
     * Marks the picture uploaded, then deletes the local file; the result is true only when both
     * succeed. A false from delete turns the result false without any report. An exception from it
     * is recorded through report_error and leaves the database result as returned. The file delete
     * runs outside the lock.
     */
    public static boolean task_pic_uploaded(final Context c, final int task_pic_id, final File f){
        if(c == null) return false;

        boolean success;
        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            success = dbHelper.markTaskPicUploaded(task_pic_id);

            dbHelper.close();

            task_pics = null;
        }

        //Try to delete file
        try{
            success = f.delete() && success;
        } catch(Exception e){
            report_error(c, "Unable to delete task pic: " + e.getMessage());
        }
        return success;
    }

    /**
     * Creates a task of the given type for the job and drops the tasks array.
     */
    public static boolean add_task(final Context c, final String task, final Task.TYPE type, final int job_id, final boolean custom){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            boolean success = dbHelper.addTask(task, type, job_id, custom);

            dbHelper.close();

            tasks = null;
            return success;
        }
    }

    /**
     * Stores a location point against the punch location row and returns the helper's result. None
     * of the in-memory arrays is dropped.
     */
    public static boolean add_location(final Context c, final int shift_loc_id, final double latitude, final double longitude, final int location_accuracy){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.addLocation(shift_loc_id, latitude, longitude, location_accuracy);

            dbHelper.close();
            return success;
        }
    }

    /**
     * Stores the trip and returns the helper's result. No in-memory array is touched.
     */
    public static boolean add_trip(final Context c, final Trip t){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.addTrip(t);

            dbHelper.close();
            return success;
        }
    }

    /**
     * Stores the response and drops insp_resps so the next get rereads the latest responses.
     */
    public static boolean add_inspection_response(final Context c, final InspectionResponse response){
        if(c == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.addInspectionResponse(response);

            dbHelper.close();
            insp_resps = null;

            return success;
        }
    }

    /**
     * A null document is refused along with a null context; otherwise the view is recorded by the
     * document's id.
     */
    public static boolean view_document(final Context c, final Document d){
        if(c == null || d == null) return false;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.viewDocument(d.getId());

            dbHelper.close();

            return success;
        }
    }

    /**
     * Returns the helper's id for a new location row tied to shift_id, or -1 without a context.
     */
    public static int create_shift_location(final Context c, final int shift_id){
        if(c == null) return -1;

        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final int loc_id = dbHelper.createLocationForPunch(shift_id);

            dbHelper.close();

            return loc_id;
        }
    }

    /**
     * Stores report along with the caller's stack, by default.
     */
    public static boolean report_error(final Context c, final String report){
        return report_error(c, report, true);
    }

    /**
     * A fresh Throwable captures the current call stack; passing false stores the bare message.
     */
    public static boolean report_error(final Context c, final String report, final boolean include_stack_info){
        return report_error(c, report, include_stack_info ? new Throwable() : null);
    }

    /**
     * The stored message is the report followed by at most five stack frames, each on a new line
     * as '#n', a tab and the frame. Any frame whose method is named report_error is skipped, so
     * the overload chain itself never appears. For example, a trace of report_error three times,
     * then a and b, yields the report, #1 a and #2 b. Once a fifth frame is written, an ellipsis
     * line follows even if no frames remain.
     */
    public static boolean report_error(final Context c, final String report, final Throwable t){
        if(c == null) return false;

        String message = report;
        if(t != null){
            final StringBuilder sb = new StringBuilder();
            sb.append(report);

            int lines = 0;
            for(StackTraceElement e : t.getStackTrace()){
                if(!e.getMethodName().equals("report_error")){
                    lines++;
                    sb.append("\n#").append(lines).append("\t").append(e.toString());
                    if(lines == 5){
                        sb.append("\n...");
                        break;
                    }
                }
            }
            message = sb.toString();
        }

        // The error row is written synchronously under the lock and later sent by get_new_data
        // under errors.
        synchronized(data_lock){
            final CacheDBHelper dbHelper = new CacheDBHelper(c);
            dbHelper.open();

            final boolean success = dbHelper.addError(message);

            dbHelper.close();

            return success;
        }
    }

    /**
     * Treats a last sync time of zero as never synced. get, check_out, check_in, the clock methods
     * and update_shift_loc use this to refuse work until a sync time has been stored, which
     * parse_update does.
     */
    private static boolean has_data(final Context c){
        return Client.get_last_sync(c) != 0;
    }
}
