/*
 * Keeps an on-device SQLite cache of the data the app syncs with a server, plus the records a user
 * creates offline until they are uploaded. Server objects arrive as JSONObject, are parsed by the
 * model classes and written through fkSafeReplace, which inserts a row or updates it in place, so
 * rows that hang off it by cascading foreign keys survive. Getters read rows back into model
 * objects and hand them out as JSONArray. Rows made on the device get negative ids from
 * getNextLocalID; the getNew* queries select them by that sign, and the update*Id methods swap in
 * the server id after upload. open must be called before anything else, because every method works
 * through the db field it sets, and any schema version change wipes and rebuilds every table.
 */
package ca.solvaren.mobile.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.DateTimeUtils;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.obj.Contact;
import ca.solvaren.mobile.local.obj.Document;
import ca.solvaren.mobile.local.obj.DocumentType;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.EquipmentType;
import ca.solvaren.mobile.local.obj.Inspection;
import ca.solvaren.mobile.local.obj.InspectionResponse;
import ca.solvaren.mobile.local.obj.InspectionType;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.JobCategory;
import ca.solvaren.mobile.local.obj.JobNote;
import ca.solvaren.mobile.local.obj.Listable;
import ca.solvaren.mobile.local.obj.News;
import ca.solvaren.mobile.local.obj.Receipt;
import ca.solvaren.mobile.local.obj.Schedule;
import ca.solvaren.mobile.local.obj.Shift;
import ca.solvaren.mobile.local.obj.Subcontractor;
import ca.solvaren.mobile.local.obj.Supplier;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.TaskPic;
import ca.solvaren.mobile.local.obj.Trip;
import ca.solvaren.mobile.local.obj.TripLocation;
import ca.solvaren.mobile.local.obj.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform calls onCreate for a new database file and onUpgrade when DB_VERSION differs from
 * the version stored in the file. Column names are short constants shared across tables. Each
 * *_COLUMNS array fixes the column order that the matching load method reads by position, so the
 * array and its loader must change together.
 */
class CacheDBHelper extends SQLiteOpenHelper {
    /**
     * Type tag written to the changes table when a server-known job note is deleted on the device;
     * getChanges reports these rows so the deletion can be sent on.
     */
    private static final String CHANGE_DEL_JOB_NOTE = "del_jnotes";
    private static final String COL_ADDR_COU = "country";
    private static final String COL_ADDR_CTY = "city";
    private static final String COL_ADDR_NUM = "anum";
    private static final String COL_ADDR_POS = "postal";
    private static final String COL_ADDR_STA = "state";
    private static final String COL_ADDR_STR = "str";
    private static final String COL_AMOUNT = "amount";
    private static final String COL_AUTH = "auth";
    private static final String COL_CATEGORY_ID = "cat_id";
    private static final String COL_CHILD_ID = "child";
    private static final String COL_CLAIM = "claim";
    private static final String COL_CONTENT = "content";
    private static final String COL_COUNT = "count";
    private static final String COL_CREATED = "created";
    private static final String COL_DISTANCE = "dist";
    private static final String COL_EDITED = "edited";
    private static final String COL_EMAIL = "email";
    private static final String COL_END_TIME = "tend";
    private static final String COL_END_TIME_UTC = "end_utc";
    private static final String COL_EQUIP = "equip";
    private static final String COL_EQUIP_ID = "e_id";
    private static final String COL_ERROR = "error";
    private static final String COL_GPS_ACC = "gps_acc";
    private static final String COL_GPS_LAT = "gps_lat";
    private static final String COL_GPS_LONG = "gps_long";
    /**
     * Primary key of every table. Negative values are ids given on the device by getNextLocalID
     * and not yet confirmed by the server. Positive values come from the server or from SQLite
     * autoincrement.
     */
    private static final String COL_ID = "_id";
    private static final String COL_IMPORTANT = "imp";
    private static final String COL_INSP_ID = "i_id";
    private static final String COL_ITEM_ID = "item_id";
    private static final String COL_JOBS = "jobs";
    private static final String COL_JOB_ID = "j_id";
    private static final String COL_JOB_NAME = "j_name";
    private static final String COL_MAT_ID = "mat_id";
    private static final String COL_META_ID = "meta_id";
    private static final String COL_MIME_TYPE = "mime";
    /**
     * Set to 1 on tasks and job notes edited on the device. getTaskUpdates and getJobNoteUpdates
     * select on it, and the update*ID methods clear it to 0 once the server has the row.
     */
    private static final String COL_MODIFIED = "mod";
    private static final String COL_NAME = "name";
    /**
     * Flags a view made on the device that has not been reported yet. viewNews and viewJobNote set
     * it to 1, server copies arrive with 0, and resetViews clears it in both tables.
     */
    private static final String COL_NEW_VIEW = "new_view";
    private static final String COL_NOTE = "note";
    private static final String COL_ODOMETER_END = "odoend";
    private static final String COL_ODOMETER_START = "odostart";
    private static final String COL_OWNER_ID = "owner";
    private static final String COL_OWNER_NAME = "owner_name";
    private static final String COL_PARENT_ID = "parent_id";
    private static final String COL_PEOPLE = "people";
    private static final String COL_PHONE = "phone";
    private static final String COL_POSITION = "pos";
    private static final String COL_PROBLEM = "problem";
    private static final String COL_PROFILE = "profile";
    /**
     * Sign convention: a positive value is the picture id already cached on the device. A negative
     * value marks a picture taken locally and waiting to upload, and its absolute value is the new
     * picture id; see addUserProfilePic and getNewUserProfiles.
     */
    private static final String COL_PROFILE_CACHED = "profile_cached";
    private static final String COL_PUNCH_ID = "p_id";
    private static final String COL_QUESTION = "ques";
    private static final String COL_QUESTION_ID = "q_id";
    private static final String COL_REASON = "reason";
    private static final String COL_REQUIRED = "req";
    private static final String COL_RESPONSE_ID = "resp_id";
    private static final String COL_SCHED_ID = "s_id";
    private static final String COL_SHIFTS = "shifts";
    private static final String COL_START_TIME = "tstart";
    private static final String COL_START_TIME_UTC = "start_utc";
    private static final String COL_STATUS = "status";
    private static final String COL_SUBS = "subs";
    private static final String COL_SUPERS = "supers";
    private static final String COL_SUPPLY = "supply";
    private static final String COL_SUPPLY_ID = "supply_id";
    private static final String COL_TASK_CUST = "t_cust";
    private static final String COL_TASK_ID = "t_id";
    private static final String COL_TIME = "time";
    private static final String COL_TITLE = "title";
    private static final String COL_TRIP_ID = "trip_id";
    private static final String COL_TYPE = "type";
    private static final String COL_URL = "url";
    private static final String COL_USER_ID = "u_id";
    private static final String COL_VALUE = "val";
    private static final String COL_VIEWED = "viewed";
    /**
     * Prefix for messages passed to addError, so database failures can be told apart in the
     * uploaded error list.
     */
    private static final String DB_ERROR_PREFIX = "DB ERROR - ";
    private static final String DB_NAME = "data_cache";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, so the cache is refilled
     * by the next full sync rather than migrated.
     */
    private static final int DB_VERSION = 35;
    private static final String TABLE_CHANGES = "changes";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_DOCUMENTS = "docs";
    private static final String TABLE_DOC_TYPES = "doc_types";
    private static final String TABLE_EQUIP = "equipment";
    private static final String TABLE_EQUIPMENT_TYPES = "equip_types";
    private static final String TABLE_EQUIP_FIELDS = "equip_fields";
    private static final String TABLE_EQUIP_TRACK = "equip_track";
    private static final String TABLE_ERRORS = "errors";
    private static final String TABLE_INSPECTIONS = "insps";
    private static final String TABLE_INSPECTION_ANSWERS = "insp_ans";
    private static final String TABLE_INSPECTION_META = "insp_meta";
    private static final String TABLE_INSPECTION_QUESTIONS = "insp_ques";
    private static final String TABLE_INSPECTION_RESPONSES = "insp_resps";
    private static final String TABLE_INSPECTION_RESPONSE_ANSWERS = "insp_resp_ans";
    private static final String TABLE_INSPECTION_RESPONSE_META = "insp_resp_meta";
    private static final String TABLE_INSP_TYPES = "insp_types";
    private static final String TABLE_JOBS = "jobs";
    private static final String TABLE_JOB_CATEGORIES = "job_categories";
    private static final String TABLE_JOB_NOTES = "job_notes";
    private static final String TABLE_LOCATIONS = "locations";
    private static final String TABLE_MATERIAL_TRACK = "material_track";
    private static final String TABLE_NEWS = "news";
    private static final String TABLE_PROBLEMS = "equip_problems";
    private static final String TABLE_PUNCH = "punchcard";
    private static final String TABLE_PUNCH_LOCS = "punch_locs";
    private static final String TABLE_RECEIPTS = "receipts";
    private static final String TABLE_SCHEDULE = "sched";
    private static final String TABLE_SUBS = "subcontractors";
    private static final String TABLE_SUPPLY = "suppliers";
    private static final String TABLE_TASKS = "tasks";
    private static final String TABLE_TASK_PICS = "task_pics";
    private static final String TABLE_TRIPS = "trips";
    private static final String TABLE_TRIP_LOCS = "trip_locs";
    private static final String TABLE_USERS = "users";
    private static final String TABLE_USERS_IN_SCHED = "u_in_sched";
    /**
     * loadUser reads these columns by index, 0 for _id through 10 for j_name, so reordering this
     * array breaks it.
     */
    private static final String[] USER_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_JOB_ID,
            COL_POSITION,
            COL_PHONE,
            COL_EMAIL,
            COL_AUTH,
            COL_PROFILE,
            COL_PROFILE_CACHED,
            COL_SHIFTS,
            COL_JOB_NAME
    };
    /**
     * Schema for cached users. Only users the server reports as active are stored, because
     * createUser deletes the others.
     */
    private static final String CREATE_USERS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //j_id
                    "%s text not null, " + //pos
                    "%s text not null, " + //phone
                    "%s text not null, " + //email
                    "%s integer not null, " + //auth
                    "%s integer not null, " + //profile
                    "%s integer not null, " + //profile_cached
                    "%s text not null, " + //shifts
                    "%s text NOT NULL" + //j_name
                    ");",
            TABLE_USERS,
            COL_ID,
            COL_NAME,
            COL_JOB_ID,
            COL_POSITION,
            COL_PHONE,
            COL_EMAIL,
            COL_AUTH,
            COL_PROFILE,
            COL_PROFILE_CACHED,
            COL_SHIFTS,
            COL_JOB_NAME
    );

    /**
     * loadJob reads these nineteen columns by index, in this order.
     */
    private static final String[] JOB_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_CATEGORY_ID,
            COL_COUNT,
            COL_TIME,
            COL_STATUS,
            COL_ADDR_NUM,
            COL_ADDR_STR,
            COL_ADDR_CTY,
            COL_ADDR_STA,
            COL_ADDR_COU,
            COL_ADDR_POS,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_EQUIP,
            COL_SUPERS,
            COL_SUBS,
            COL_SUPPLY,
            COL_PEOPLE
    };
    /**
     * Postal code is the only column allowed to be null; every other job field must be present or
     * the insert fails and fkSafeReplace falls back to an update.
     */
    private static final String CREATE_JOBS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //cat_id
                    "%s integer not null, " + //count
                    "%s integer not null, " + //time
                    "%s integer not null, " + //status
                    "%s integer not null, " + //anum
                    "%s text not null, " + //str
                    "%s text not null, " + //city
                    "%s text not null, " + //state
                    "%s text not null, " + //country
                    "%s text, " + //postal
                    "%s real not null, " + //gps_lat
                    "%s real not null, " + //gps_long
                    "%s text not null, " + //equip
                    "%s text not null, " + //supers
                    "%s text not null, " + //subs
                    "%s text not null, " + //supply
                    "%s text not null" + //people
                    ");",
            TABLE_JOBS,
            COL_ID,
            COL_NAME,
            COL_CATEGORY_ID,
            COL_COUNT,
            COL_TIME,
            COL_STATUS,
            COL_ADDR_NUM,
            COL_ADDR_STR,
            COL_ADDR_CTY,
            COL_ADDR_STA,
            COL_ADDR_COU,
            COL_ADDR_POS,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_EQUIP,
            COL_SUPERS,
            COL_SUBS,
            COL_SUPPLY,
            COL_PEOPLE
    );

    /**
     * loadJobCategory reads these four columns by index.
     */
    private static final String[] JOB_CAT_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_CREATED,
            COL_EDITED
    };
    private static final String CREATE_JOB_CATS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //created
                    "%s integer not null" + //edited
                    ");",
            TABLE_JOB_CATEGORIES,
            COL_ID,
            COL_NAME,
            COL_CREATED,
            COL_EDITED
    );

    /**
     * Equipment has no columns array because getEquipment builds its own select, which joins
     * types, fields and problems. j_id holds the owner id only when the owner is not a user.
     */
    private static final String CREATE_EQUIP = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //type
                    "%s integer not null, " + //edited
                    "%s integer not null, " + //profile
                    "%s integer not null, " + //profile_cached
                    "%s integer not null, " + //owner
                    "%s integer not null, " + //j_id
                    "%s text not null" + //owner_name
                    ")",
            TABLE_EQUIP,
            COL_ID,
            COL_NAME,
            COL_TYPE,
            COL_EDITED,
            COL_PROFILE,
            COL_PROFILE_CACHED,
            COL_OWNER_ID,
            COL_JOB_ID,
            COL_OWNER_NAME
    );

    /**
     * getNewProblems reads e_id, time and problem at indexes 1 to 3 of this array.
     */
    private static final String[] PROBLEMS_COLUMNS = {
        COL_ID,
        COL_EQUIP_ID,
        COL_TIME,
        COL_PROBLEM
    };
    /**
     * There is no foreign key to the equipment table here, so deleting equipment does not cascade
     * to problems; deleteEquipment and createEquipment clear these rows themselves.
     */
    private static final String CREATE_PROBLEMS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s int not null, " + //e_id
                    "%s int not null, " + //time
                    "%s text not null" + //problem
                    ")",
            TABLE_PROBLEMS,
            COL_ID,
            COL_EQUIP_ID,
            COL_TIME,
            COL_PROBLEM
    );

    /**
     * Index order read by loadTrack: _id, e_id, status, time, u_id, j_id.
     */
    private static final String[] TRACK_COLUMNS = {
            COL_ID,
            COL_EQUIP_ID,
            COL_STATUS,
            COL_TIME,
            COL_USER_ID,
            COL_JOB_ID
    };
    /**
     * Each check-out (status 1) or check-in (status 0) adds one row here through trackEquip. Rows
     * stay until deleteEquipTrack removes them after upload.
     */
    private static final String CREATE_EQUIP_TRACK = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //e_id
                    "%s integer not null, " + //status
                    "%s integer not null, " + //time
                    "%s integer not null, " + //u_id
                    "%s integer not null" + //j_id
                    ")",
            TABLE_EQUIP_TRACK,
            COL_ID,
            COL_EQUIP_ID,
            COL_STATUS,
            COL_TIME,
            COL_USER_ID,
            COL_JOB_ID
    );

    /**
     * Name/value pairs for each piece of equipment. With foreign keys on, the cascade removes them
     * when their equipment row is deleted, and createEquipment replaces the whole set on every
     * sync.
     */
    private static final String CREATE_EQUIP_FIELDS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //e_id
                    "%s text not null, " + //name
                    "%s text not null, " + //val
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_EQUIP_FIELDS,
            COL_ID,
            COL_EQUIP_ID,
            COL_NAME,
            COL_VALUE,
            COL_EQUIP_ID,
            TABLE_EQUIP,
            COL_ID
    );



    /**
     * loadTask reads indexes 0 to 5; mod is selected but not passed to the Task.
     */
    private static final String[] TASK_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_TYPE,
            COL_TIME,
            COL_COUNT,
            COL_JOBS,
            COL_MODIFIED
    };
    /**
     * jobs may be null. mod defaults to 0, so rows written by createTask start unmodified, and
     * local tasks are found by their negative id instead.
     */
    private static final String CREATE_TASKS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //type
                    "%s integer not null, " + //time
                    "%s integer not null, " + //count
                    "%s text, " + //jobs
                    "%s integer not null default 0" + //mod
                    ")",
            TABLE_TASKS,
            COL_ID,
            COL_NAME,
            COL_TYPE,
            COL_TIME,
            COL_COUNT,
            COL_JOBS,
            COL_MODIFIED
    );

    /**
     * loadSub reads id, name and phone in this order.
     */
    private static final String[] SUB_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_PHONE
    };
    private static final String CREATE_SUBS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s text not null" + //phone
                    ")",
            TABLE_SUBS,
            COL_ID,
            COL_NAME,
            COL_PHONE
    );

    private static final String[] SUPPLY_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_PHONE
    };
    private static final String CREATE_SUPPLY = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s text not null" + //phone
                    ")",
            TABLE_SUPPLY,
            COL_ID,
            COL_NAME,
            COL_PHONE
    );

    /**
     * loadContact reads these five columns by index.
     */
    private static final String[] CONTACT_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_PHONE,
            COL_EMAIL,
            COL_TYPE
    };
    private static final String CREATE_CONTACTS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s text, " + //phone
                    "%s text, " + //email
                    "%s text not null" + //type
                    ")",
            TABLE_CONTACTS,
            COL_ID,
            COL_NAME,
            COL_PHONE,
            COL_EMAIL,
            COL_TYPE
    );

    /**
     * Index order used by loadShift when building upload JSON for punches.
     */
    private static final String[] PUNCH_COLUMNS = {
            COL_ID,
            COL_USER_ID,
            COL_STATUS,
            COL_TIME,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_TASK_CUST,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC
    };
    /**
     * status is 1 for a clock-in and 0 for a clock-out, as clockIn and clockOut write it. j_id and
     * t_id are nullable because clock stores null when either is 0.
     */
    private static final String CREATE_PUNCH = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //u_id
                    "%s integer not null, " + //status
                    "%s integer not null, " + //time
                    "%s integer, " + //j_id
                    "%s integer, " + //t_id
                    "%s text, " + //t_cust
                    "%s real not null, " + //gps_lat
                    "%s real not null, " + //gps_long
                    "%s integer not null" + //gps_acc
                    ");",
            TABLE_PUNCH,
            COL_ID,
            COL_USER_ID,
            COL_STATUS,
            COL_TIME,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_TASK_CUST,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC
    );

    /**
     * Index order read by getFilledPunchLocations.
     */
    private static final String[] PUNCH_LOC_COLUMNS = {
            COL_ID,
            COL_PUNCH_ID,
            COL_TIME,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC
    };
    /**
     * The defaults let createLocationForPunch insert a row holding only p_id. A time of 0 marks
     * that placeholder as not yet filled, and getFilledPunchLocations skips it.
     */
    private static final String CREATE_PUNCH_LOCS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //p_id
                    "%s integer not null default 0, " + //time
                    "%s real not null default 0, " + //gps_lat
                    "%s real not null default 0, " + //gps_long
                    "%s integer not null default -1" + //gps_acc
                    ");",
            TABLE_PUNCH_LOCS,
            COL_ID,
            COL_PUNCH_ID,
            COL_TIME,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC
    );

    /**
     * Index order read by loadReceipt.
     */
    private static final String[] RECEIPT_COLUMNS = {
            COL_ID,
            COL_TIME,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_SUPPLY_ID,
            COL_AMOUNT,
            COL_CLAIM
    };
    private static final String CREATE_RECEIPTS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //time
                    "%s integer not null, " + //j_id
                    "%s integer not null, " + //t_id
                    "%s integer not null, " + //supply_id
                    "%s real not null, " + //amount
                    "%s integer not null" + //claim
                    ")",
            TABLE_RECEIPTS,
            COL_ID,
            COL_TIME,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_SUPPLY_ID,
            COL_AMOUNT,
            COL_CLAIM
    );

    /**
     * Index order read by getNewMaterialTrack.
     */
    private static final String[] MATERIAL_TRACK_COLUMNS = {
            COL_ID,
            COL_MAT_ID,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_AMOUNT,
            COL_TIME
    };
    private static final String CREATE_MATERIAL_TRACK = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //mat_id
                    "%s integer not null, " + //j_id
                    "%s integer not null, " + //t_id
                    "%s integer not null, " + //amount
                    "%s integer not null" + //time
                    ")",
            TABLE_MATERIAL_TRACK,
            COL_ID,
            COL_MAT_ID,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_AMOUNT,
            COL_TIME
    );

    /**
     * loadNews reads the first five; new_view is only queried by getNewNewsViews.
     */
    private static final String[] NEWS_COLUMNS = {
            COL_ID,
            COL_TITLE,
            COL_CONTENT,
            COL_TIME,
            COL_VIEWED,
            COL_NEW_VIEW
    };
    /**
     * new_view defaults to 0, so news only counts as newly viewed after viewNews sets it.
     */
    private static final String CREATE_NEWS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //title
                    "%s text not null, " + //content
                    "%s integer not null, " + //time
                    "%s integer not null, " + //viewed
                    "%s integer not null DEFAULT 0" + //new_view
                    ")",
            TABLE_NEWS,
            COL_ID,
            COL_TITLE,
            COL_CONTENT,
            COL_TIME,
            COL_VIEWED,
            COL_NEW_VIEW
    );

    /**
     * loadJobNote reads indexes 0 to 5; mod and new_view are only queried by the update and view
     * getters.
     */
    private static final String[] JOB_NOTES_COLUMNS = {
            COL_ID,
            COL_JOB_ID,
            COL_NOTE,
            COL_TIME,
            COL_IMPORTANT,
            COL_VIEWED,
            COL_MODIFIED,
            COL_NEW_VIEW
    };
    private static final String CREATE_JOB_NOTES = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //j_id
                    "%s text not null, " + //note
                    "%s integer not null, " + //time
                    "%s integer not null, " + //imp
                    "%s integer not null, " + //viewed
                    "%s integer not null DEFAULT 0, " + //mod
                    "%s integer not null DEFAULT 0" + //new_view
                    ")",
            TABLE_JOB_NOTES,
            COL_ID,
            COL_JOB_ID,
            COL_NOTE,
            COL_TIME,
            COL_IMPORTANT,
            COL_VIEWED,
            COL_MODIFIED,
            COL_NEW_VIEW
    );

    /**
     * Index order read by loadChange.
     */
    private static final String[] CHANGES_COLUMNS = {
            COL_ID,
            COL_TYPE,
            COL_ITEM_ID,
            COL_TIME
    };
    /**
     * Pending deletions to send to the server. type holds a tag such as CHANGE_DEL_JOB_NOTE and
     * item_id the server id of the deleted row.
     */
    private static final String CREATE_CHANGES = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //type
                    "%s int not null, " + //item_id
                    "%s int not null" + //time
                    ")",
            TABLE_CHANGES,
            COL_ID,
            COL_TYPE,
            COL_ITEM_ID,
            COL_TIME
    );

    /**
     * Index order read by loadTaskPic.
     */
    private static final String[] TASK_PIC_COLUMNS = {
            COL_ID,
            COL_TASK_ID,
            COL_JOB_ID,
            COL_URL,
            COL_TIME,
            COL_TYPE
    };
    /**
     * url holds the picture's file name. Rows with a negative _id are local pictures waiting for
     * upload.
     */
    private static final String CREATE_TASK_PICS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //t_id
                    "%s integer not null, " + //j_id
                    "%s text not null, " + //url
                    "%s integer not null, " + //time
                    "%s integer not null" + //type
                    ")",
            TABLE_TASK_PICS,
            COL_ID,
            COL_TASK_ID,
            COL_JOB_ID,
            COL_URL,
            COL_TIME,
            COL_TYPE
    );

    /**
     * Index order read by getLatestLocation.
     */
    private static final String[] LOCATIONS_COLUMNS = {
            COL_ID,
            COL_JOB_ID,
            COL_TIME,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC
    };
    /**
     * GPS fixes recorded by addLocation; getLatestLocation reads back the newest, and
     * clearLocations empties the table.
     */
    private static final String CREATE_LOCATIONS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //j_id
                    "%s integer not null, " + //time
                    "%s real not null, " + //gps_lat
                    "%s real not null, " + //gps_long
                    "%s integer not null" + //gps_acc
                    ")",
            TABLE_LOCATIONS,
            COL_ID,
            COL_JOB_ID,
            COL_TIME,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC
    );

    /**
     * t_id and end_utc may be null. deletePastSchedules compares end_utc, so a schedule without an
     * end time is never removed as past.
     */
    private static final String CREATE_SCHEDULE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //j_id
                    "%s integer, " + //t_id
                    "%s integer not null, " + //start_utc
                    "%s integer" + //end_utc
                    ")",
            TABLE_SCHEDULE,
            COL_ID,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_START_TIME_UTC,
            COL_END_TIME_UTC
    );

    /**
     * Link table between schedules and users. With foreign keys on, deleting either side removes
     * the link rows.
     */
    private static final String CREATE_USERS_IN_SCHED = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //s_id
                    "%s integer not null," + //u_id
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE," +
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_USERS_IN_SCHED,
            COL_ID,
            COL_SCHED_ID,
            COL_USER_ID,
            COL_SCHED_ID,
            TABLE_SCHEDULE,
            COL_ID,
            COL_USER_ID,
            TABLE_USERS,
            COL_ID
    );

    /**
     * Index order read by loadInspectionType.
     */
    private static final String[] INSP_TYPE_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_EDITED
    };
    private static final String CREATE_INSP_TYPES = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null" + //edited
                    ")",
            TABLE_INSP_TYPES,
            COL_ID,
            COL_NAME,
            COL_EDITED
    );

    /**
     * child defaults to null. Each inspection references its type, so deleting a type cascades to
     * its inspections and from there to questions, answers and responses.
     */
    private static final String CREATE_INSPECTIONS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //type
                    "%s integer not null, " + //edited
                    "%s integer default null, " + //child
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTIONS,
            COL_ID,
            COL_NAME,
            COL_TYPE,
            COL_EDITED,
            COL_CHILD_ID,
            COL_TYPE,
            TABLE_INSP_TYPES,
            COL_ID
    );

    /**
     * One row per metadata type an inspection asks for; getInspections folds these into the
     * Inspection through addMetaType.
     */
    private static final String CREATE_INSPECTION_META = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //i_id
                    "%s integer not null, " + //type
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTION_META,
            COL_ID,
            COL_INSP_ID,
            COL_TYPE,
            COL_INSP_ID,
            TABLE_INSPECTIONS,
            COL_ID
    );

    /**
     * Questions keep their server ids because createInspectionQuestions writes _id explicitly.
     */
    private static final String CREATE_INSPECTION_QUESTIONS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //i_id
                    "%s text not null, " + //ques
                    "%s integer not null, " + //type
                    "%s integer not null, " + //req
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTION_QUESTIONS,
            COL_ID,
            COL_INSP_ID,
            COL_QUESTION,
            COL_TYPE,
            COL_REQUIRED,
            COL_INSP_ID,
            TABLE_INSPECTIONS,
            COL_ID
    );

    /**
     * Answer choices for a question, keyed by q_id; they disappear by cascade when the question is
     * deleted.
     */
    private static final String CREATE_INSPECTION_ANSWERS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement," +
                    "%s integer not null, " + //q_id
                    "%s text not null, " + //val
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTION_ANSWERS,
            COL_ID,
            COL_QUESTION_ID,
            COL_VALUE,
            COL_QUESTION_ID,
            TABLE_INSPECTION_QUESTIONS,
            COL_ID
    );

    /**
     * A filled-in inspection. It cascades from the inspection, the user and the job, so deleting
     * any of them removes the response together with its meta and answers.
     */
    private static final String CREATE_INSPECTION_RESPONSES = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement," +
                    "%s integer not null, " + //i_id
                    "%s integer not null, " + //u_id
                    "%s integer not null, " + //j_id
                    "%s integer not null, " + //created
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE, " +
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE, " +
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTION_RESPONSES,
            COL_ID,
            COL_INSP_ID,
            COL_USER_ID,
            COL_JOB_ID,
            COL_CREATED,
            COL_INSP_ID,
            TABLE_INSPECTIONS,
            COL_ID,
            COL_USER_ID,
            TABLE_USERS,
            COL_ID,
            COL_JOB_ID,
            TABLE_JOBS,
            COL_ID
    );

    /**
     * Metadata values a user entered for one response. The cascade from resp_id lets
     * deleteInspectionResponse clean these up in one call.
     */
    private static final String CREATE_INSP_RESP_META = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement," +
                    "%s integer not null, " + //resp_id
                    "%s integer not null, " + //meta_id
                    "%s text not null, " + //val
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTION_RESPONSE_META,
            COL_ID,
            COL_RESPONSE_ID,
            COL_META_ID,
            COL_VALUE,
            COL_RESPONSE_ID,
            TABLE_INSPECTION_RESPONSES,
            COL_ID
    );

    /**
     * Question answers for one response, removed by cascade together with the response.
     */
    private static final String CREATE_INSP_RESP_ANSWERS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement," +
                    "%s integer not null, " + //resp_id
                    "%s integer not null, " + //q_id
                    "%s text not null, " + //val
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_INSPECTION_RESPONSE_ANSWERS,
            COL_ID,
            COL_RESPONSE_ID,
            COL_QUESTION_ID,
            COL_VALUE,
            COL_RESPONSE_ID,
            TABLE_INSPECTION_RESPONSES,
            COL_ID
    );

    /**
     * The nullable columns match the values addTrip writes only when set; getNewTrips maps a null
     * back to 0, or to -1 for dist.
     */
    private static final String CREATE_TRIPS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //e_id
                    "%s integer not null, " + //u_id
                    "%s integer null, " + //j_id
                    "%s integer null, " + //t_id
                    "%s integer not null, " + //tstart
                    "%s integer null, " + //tend
                    "%s integer null, " + //odostart
                    "%s integer null, " + //odoend
                    "%s integer null, " + //dist
                    "%s text null, " + //reason
                    "%s integer not null, " + //created
                    "%s integer not null, " + //edited
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE, " +
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE, " +
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE, " +
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_TRIPS,
            COL_ID,
            COL_EQUIP_ID,
            COL_USER_ID,
            COL_JOB_ID,
            COL_TASK_ID,
            COL_START_TIME,
            COL_END_TIME,
            COL_ODOMETER_START,
            COL_ODOMETER_END,
            COL_DISTANCE,
            COL_REASON,
            COL_CREATED,
            COL_EDITED,
            COL_EQUIP_ID,
            TABLE_EQUIP,
            COL_ID,
            COL_USER_ID,
            TABLE_USERS,
            COL_ID,
            COL_JOB_ID,
            TABLE_JOBS,
            COL_ID,
            COL_TASK_ID,
            TABLE_TASKS,
            COL_ID
    );

    /**
     * GPS points of a trip, deleted by cascade with the trip.
     */
    private static final String CREATE_TRIP_LOCS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s integer not null, " + //trip_id
                    "%s integer not null, " + //time
                    "%s real not null, " + //gps_lat
                    "%s real not null, " + //gps_long
                    "%s integer not null, " + //gps_acc
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_TRIP_LOCS,
            COL_ID,
            COL_TRIP_ID,
            COL_TIME,
            COL_GPS_LAT,
            COL_GPS_LONG,
            COL_GPS_ACC,
            COL_TRIP_ID,
            TABLE_TRIPS,
            COL_ID
    );

    /**
     * Index order read by loadDocumentType.
     */
    private static final String[] DOC_TYPE_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_EDITED
    };
    private static final String CREATE_DOC_TYPES = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null" + //edited
                    ")",
            TABLE_DOC_TYPES,
            COL_ID,
            COL_NAME,
            COL_EDITED
    );

    /**
     * Index order read by loadDocument; the Document constructor takes viewed before edited.
     */
    private static final String[] DOCUMENTS_COLUMNS = {
            COL_ID,
            COL_NAME,
            COL_TYPE,
            COL_MIME_TYPE,
            COL_EDITED,
            COL_VIEWED
    };
    /**
     * viewed is null until the document is opened. Document rows cascade from their type.
     */
    private static final String CREATE_DOCUMENTS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //type
                    "%s text not null, " + //mime
                    "%s integer not null, " + //edited
                    "%s integer default null," + //viewed
                    "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE" +
                    ")",
            TABLE_DOCUMENTS,
            COL_ID,
            COL_NAME,
            COL_TYPE,
            COL_MIME_TYPE,
            COL_EDITED,
            COL_VIEWED,
            COL_TYPE,
            TABLE_DOC_TYPES,
            COL_ID
    );

    /**
     * Index order read by loadEquipmentType.
     */
    private static final String[] EQUIP_TYPE_COLUMNS = {
        COL_ID,
        COL_NAME,
        COL_PARENT_ID,
        COL_EDITED
    };
    /**
     * parent_id is also read by getEquipment, which joins it in as parent_type.
     */
    private static final String CREATE_EQUIP_TYPES = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //name
                    "%s integer not null, " + //parent_id
                    "%s integer not null" + //edited
                    ")",
            TABLE_EQUIPMENT_TYPES,
            COL_ID,
            COL_NAME,
            COL_PARENT_ID,
            COL_EDITED
    );

    /**
     * Index order read by getErrors.
     */
    private static final String[] ERROR_COLUMNS = {
        COL_ID,
        COL_ERROR,
        COL_TIME
    };
    /**
     * Errors reported through addError, kept until deleteError removes them after upload.
     */
    private static final String CREATE_ERRORS = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s integer primary key autoincrement, " +
                    "%s text not null, " + //error
                    "%s integer not null" + //time
                    ")",
            TABLE_ERRORS,
            COL_ID,
            COL_ERROR,
            COL_TIME
    );

    /**
     * The tables wipeDB clears and drops. A new table has to be listed here as well as created in
     * onCreate, or a wipe leaves it behind.
     */
    private static final String[] TABLES = {
            TABLE_USERS,
            TABLE_JOBS,
            TABLE_JOB_CATEGORIES,
            TABLE_TASKS,
            TABLE_PUNCH,
            TABLE_SUBS,
            TABLE_SUPPLY,
            TABLE_CONTACTS,
            TABLE_RECEIPTS,
            TABLE_NEWS,
            TABLE_JOB_NOTES,
            TABLE_CHANGES,
            TABLE_MATERIAL_TRACK,
            TABLE_TASK_PICS,
            TABLE_LOCATIONS,
            TABLE_ERRORS,
            TABLE_PUNCH_LOCS,
            TABLE_EQUIP,
            TABLE_EQUIP_FIELDS,
            TABLE_PROBLEMS,
            TABLE_EQUIP_TRACK,
            TABLE_EQUIPMENT_TYPES,
            TABLE_SCHEDULE,
            TABLE_USERS_IN_SCHED,
            TABLE_INSP_TYPES,
            TABLE_INSPECTIONS,
            TABLE_INSPECTION_META,
            TABLE_INSPECTION_QUESTIONS,
            TABLE_INSPECTION_ANSWERS,
            TABLE_INSPECTION_RESPONSES,
            TABLE_INSPECTION_RESPONSE_META,
            TABLE_INSPECTION_RESPONSE_ANSWERS,
            TABLE_TRIPS,
            TABLE_TRIP_LOCS,
            TABLE_DOC_TYPES,
            TABLE_DOCUMENTS
    };

    /**
     * Shared handle for every method. It stays null until open or onUpgrade sets it, so calling
     * any other method first fails.
     */
    private SQLiteDatabase db;
    /**
     * Used for logging, preferences, cached files and the client's sync state.
     */
    private Context context;

    /**
     * DB_VERSION passed here is what the platform compares with the stored version to decide
     * whether onUpgrade runs.
     */
    CacheDBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Parent tables are created before the tables whose foreign keys reference them, for example
     * users, jobs and tasks before trips.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(CREATE_USERS);
        db.execSQL(CREATE_JOBS);
        db.execSQL(CREATE_JOB_CATS);
        db.execSQL(CREATE_TASKS);
        db.execSQL(CREATE_PUNCH);
        db.execSQL(CREATE_SUBS);
        db.execSQL(CREATE_SUPPLY);
        db.execSQL(CREATE_CONTACTS);
        db.execSQL(CREATE_RECEIPTS);
        db.execSQL(CREATE_NEWS);
        db.execSQL(CREATE_JOB_NOTES);
        db.execSQL(CREATE_CHANGES);
        db.execSQL(CREATE_MATERIAL_TRACK);
        db.execSQL(CREATE_TASK_PICS);
        db.execSQL(CREATE_LOCATIONS);
        db.execSQL(CREATE_ERRORS);
        db.execSQL(CREATE_PUNCH_LOCS);
        db.execSQL(CREATE_EQUIP);
        db.execSQL(CREATE_EQUIP_FIELDS);
        db.execSQL(CREATE_PROBLEMS);
        db.execSQL(CREATE_EQUIP_TRACK);
        db.execSQL(CREATE_EQUIP_TYPES);
        db.execSQL(CREATE_SCHEDULE);
        db.execSQL(CREATE_USERS_IN_SCHED);
        db.execSQL(CREATE_INSP_TYPES);
        db.execSQL(CREATE_INSPECTIONS);
        db.execSQL(CREATE_INSPECTION_META);
        db.execSQL(CREATE_INSPECTION_QUESTIONS);
        db.execSQL(CREATE_INSPECTION_ANSWERS);
        db.execSQL(CREATE_INSPECTION_RESPONSES);
        db.execSQL(CREATE_INSP_RESP_META);
        db.execSQL(CREATE_INSP_RESP_ANSWERS);
        db.execSQL(CREATE_TRIPS);
        db.execSQL(CREATE_TRIP_LOCS);
        db.execSQL(CREATE_DOC_TYPES);
        db.execSQL(CREATE_DOCUMENTS);
    }

    /**
     * Every version change is handled the same way, whatever oldVersion is: the cache is
     * discarded. db has to be assigned first because wipeDB works on the field, not on the
     * parameter.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Logger.getInstance(context).log("DB","Upgrading Database: v"+oldVersion+" -> v"+newVersion);
        this.db = db;
        wipeDB();
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade if the file is new or out of date, before the
     * handle is returned.
     */
    void open() throws SQLException {
        this.db = this.getWritableDatabase();

        if (!this.db.isReadOnly()) {
                this.db.execSQL("PRAGMA foreign_keys=ON;");
            }
    }

    /**
     * Deletes the contents of every listed table, drops it, then rebuilds the empty schema.
     * Resetting the last sync time to 0 makes the next sync fetch everything again. Always returns
     * true.
     */
    boolean wipeDB(){
        Logger.getInstance(context).log("DB", "Wiping database");

        // Foreign keys are turned off so dropping a parent table does not trigger cascades or fail
        // because child tables still exist.
        db.execSQL("PRAGMA foreign_keys=OFF;");
        //we should sync after wiping
        Client.set_last_sync(context, 0);
        //clear tables -- basically a bandaid
        for (String table : TABLES) {
            // A failure on one table is only logged, so the loop still reaches the remaining
            // tables.
            try {
                db.delete(table, null, null);
                db.execSQL(String.format("DROP TABLE IF EXISTS %s;", table));        //reset primary key count
            }
            catch (Exception e){
                Logger.getInstance(context).log("DB", "Table does not exist: "+table);
            }
        }
        // Turned back on before onCreate so the rebuilt schema runs with enforcement, as after
        // open.
        db.execSQL("PRAGMA foreign_keys=ON;");

        onCreate(db);
        return true;
    }

    /**
     * Insert-or-update that avoids INSERT OR REPLACE. A replace deletes the old row, which would
     * fire ON DELETE CASCADE and wipe its child rows. Returns the new row id after an insert, the
     * key value if exactly one existing row was updated, or -1. Any failed insert takes the update
     * path, not only a duplicate key, so an insert that breaks a NOT NULL rule on a missing row
     * ends as -1.
     */
    private long fkSafeReplace(String table, ContentValues values){
        String key_col = COL_ID;
        long id;

        try {

            // insertOrThrow returns the row id of the new row. A duplicate _id throws SQLException
            // instead of returning -1, which sends control to the update branch.
            id = db.insertOrThrow(table, null, values);

        } catch (SQLException ignored) {

            // Values without _id are matched on e_id instead.
            if(values.get(COL_ID) == null){
                key_col = COL_EQUIP_ID;
            }

            // If the chosen key is absent too, there is no row to update, so the failure is
            // recorded and -1 returned.
            Integer key_val = values.getAsInteger(key_col);

            if(key_val == null){
                addError("Unable to detect primary key for replace operation: "+values.toString());
                id = -1;
            }
            else{
                // Example: createUser for id 42 when user 42 is cached. The insert throws, the
                // update runs with "_id=42", one row changes, and 42 is returned.
                int affected = db.update(table, values, key_col+"="+key_val, null);
                // Zero rows, meaning the key does not exist and the insert failed for another
                // reason, or more than one row both count as failure.
                if(affected == 1){
                    id = key_val;
                } else {
                    id = -1;
                }
            }
        }

        return id;
    }

    /**
     * Stores or refreshes an active user and deletes an inactive one. Returns false only when
     * parsing fails or the write fails.
     */
    boolean createUser(JSONObject o){
        User user = User.parse(o);

        if(user == null){
            return false;
        }

        // Only active users are kept in the cache, so every row read back by loadUser is an active
        // user.
        if(user.isActive()) {
            ContentValues values = new ContentValues();
            values.put(COL_ID, user.getId());
            values.put(COL_NAME, user.getName());
            values.put(COL_JOB_ID, user.getJobId());
            values.put(COL_POSITION, user.getPosition());
            values.put(COL_PHONE, user.getPhone());
            values.put(COL_EMAIL, user.getEmail());
            values.put(COL_AUTH, user.getAuth());
            values.put(COL_PROFILE, user.getProfileId());
            values.put(COL_PROFILE_CACHED, user.getCachedProfileId());
            values.put(COL_SHIFTS, user.getShiftsString());
            values.put(COL_JOB_NAME, user.getJobName());

            if (-1 == fkSafeReplace(TABLE_USERS, values)) {
                addError(DB_ERROR_PREFIX+"Error inserting user: " + user.toString());
                return false;
            }
        }
        else{
            // The result of deleteUser is ignored, so removing a user that was never cached still
            // returns true.
            deleteUser(user.getId());
        }

        return true;
    }

    /**
     * Caches one news item from the server. new_view is reset to 0 because the server copy already
     * carries its view state.
     */
    boolean createNews(JSONObject o){
        News item = News.parse(o);
        if(item == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, item.getId());
        values.put(COL_TITLE, item.getTitle());
        values.put(COL_CONTENT, item.getContent());
        values.put(COL_TIME, item.getTime());
        values.put(COL_VIEWED, item.getViewed());
        // Overwrites a pending local view flag. A view made before this sync and not yet sent is
        // no longer reported by getNewNewsViews.
        values.put(COL_NEW_VIEW, 0);

        if (-1 == fkSafeReplace(TABLE_NEWS, values)) {
            addError(DB_ERROR_PREFIX+"Error inserting news: " + item.toString());
            return false;
        }

        return true;
    }

    /**
     * Upserts a server job note, clearing new_view for the same reason as createNews; mod keeps
     * its column default on insert and its stored value on update.
     */
    boolean createJobNote(JSONObject o){
        JobNote note = JobNote.parse(o);
        if(note == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, note.getId());
        values.put(COL_JOB_ID, note.getJobId());
        values.put(COL_NOTE, note.getNote());
        values.put(COL_TIME, note.getTime());
        values.put(COL_IMPORTANT, note.isImportant());
        values.put(COL_VIEWED, note.getViewed());
        values.put(COL_NEW_VIEW, 0);

        if(-1 == fkSafeReplace(TABLE_JOB_NOTES, values)){
            addError(DB_ERROR_PREFIX+"Error inserting job note: "+note.toString());
            return false;
        }

        return true;
    }

    /**
     * Deletes equipment the server marks for deletion; otherwise upserts the row and rebuilds its
     * fields and problems. Child rows are cleared and rewritten, not merged, because fkSafeReplace
     * only updates the parent row in place.
     */
    boolean createEquipment(JSONObject o){
        Equipment e = Equipment.parse(o);
        if(e == null){
            return false;
        }

        if(e.shouldDelete()){
            deleteEquipment(e.getId());
        }
        else {

            ContentValues values = new ContentValues();
            values.put(COL_ID, e.getId());
            values.put(COL_NAME, e.getName());
            values.put(COL_TYPE, e.getTypeId());
            values.put(COL_EDITED, e.getEdited());
            values.put(COL_PROFILE, e.getProfileId());
            values.put(COL_PROFILE_CACHED, e.getCachedProfileId());
            values.put(COL_OWNER_ID, e.getUserId());
            // owner takes getUserId, while j_id takes the owner id only when the owner is not a
            // user, and 0 otherwise.
            values.put(COL_JOB_ID, e.isOwnerAUser() ? 0 : e.getOwnerId());
            values.put(COL_OWNER_NAME, e.getOwnerName());

            // Failing here returns before fields and problems are touched, so the old child rows
            // stay.
            if (-1 == fkSafeReplace(TABLE_EQUIP, values)) {
                addError(DB_ERROR_PREFIX+"Error inserting equipment: " + e.toString());
                return false;
            }

            //clear fields - we may be updating
            deleteFieldsForEquip(e.getId());
            //add equipment fields
            for(String field : e.getPropertyNames()){
                // A fresh ContentValues for each field, so no key from the equipment row leaks
                // into the field insert.
                values = new ContentValues();
                values.put(COL_EQUIP_ID, e.getId());
                values.put(COL_NAME, field);
                values.put(COL_VALUE, e.getPropertyValue(field));
                // A failed field insert is recorded but does not fail the whole equipment sync.
                if(-1 == db.insert(TABLE_EQUIP_FIELDS, null, values)){
                    addError(DB_ERROR_PREFIX+"Error inserting equipment field: " + values.toString());
                }
            }

            //clear problems - we may be updating
            deleteProblemsForEquip(e.getId());
            //add problems
            for (Equipment.Problem p : e.getProblems()) {
                // id 0 makes createProblem leave _id out, so autoincrement gives these server
                // problems positive ids and getNewProblems (_id<0) never sends them back. Problems
                // reported locally with negative ids are cleared by the delete above as well.
                createProblem(0, e.getId(), p.getTime(), p.getProblem());
            }
        }

        return true;
    }

    /**
     * Upserts or deletes an equipment type following the server's delete flag.
     */
    boolean createEquipmentType(JSONObject o){
        EquipmentType t = EquipmentType.parse(o);

        if(t == null){
            return false;
        }

        if(t.shouldDelete()) {
            deleteEquipmentType(t.getId());
        }
        else {
            ContentValues values = new ContentValues();
            values.put(COL_ID, t.getId());
            values.put(COL_NAME, t.getName());
            values.put(COL_PARENT_ID, t.getParentTypeId());
            values.put(COL_EDITED, t.getEdited());

            if (-1 == fkSafeReplace(TABLE_EQUIPMENT_TYPES, values)) {
                addError(DB_ERROR_PREFIX+"Error inserting equipment type: " + t.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts one problem row. An id of 0 leaves _id to autoincrement; any other id, such as the
     * negative one from reportProblem, is stored as given.
     */
    private boolean createProblem(int id, int eId, int time, String problem){
        ContentValues values = new ContentValues();
        if(id != 0){
            values.put(COL_ID, id);
        }
        values.put(COL_EQUIP_ID, eId);
        values.put(COL_TIME, time);
        values.put(COL_PROBLEM, problem);

        if(-1 == db.insert(TABLE_PROBLEMS, null, values)){
            addError(DB_ERROR_PREFIX + "Error inserting problem: id "+id+", e_id " +eId+", problem " +problem);
            return false;
        }

        return true;
    }

    /**
     * A locally reported problem gets the next negative id, which marks it for getNewProblems
     * until deleteNewProblems clears it after upload.
     */
    boolean reportProblem(int eId, int time, String problem){
        return createProblem(getNextLocalID(TABLE_PROBLEMS), eId, time, problem);
    }

    /**
     * Upserts an active job and deletes an inactive one. Returns true on success and records an
     * error otherwise.
     */
    boolean createJob(JSONObject o){
        Job job = Job.parse(o);
        if(job == null){
            return false;
        }

        //this job is going to change, clear map cache from storage
        FileHelper.delete_job_map(context, job.getId());

        boolean success = false;

        if(job.isActive()) {

            ContentValues values = new ContentValues();
            values.put(COL_ID, job.getId());
            values.put(COL_NAME, job.getName());
            values.put(COL_CATEGORY_ID, job.getCategoryId());
            values.put(COL_COUNT, job.getCount());
            values.put(COL_TIME, job.getTime());
            // Always 1, because this branch only runs for active jobs.
            values.put(COL_STATUS, job.isActive() ? 1 : 0);
            values.put(COL_ADDR_NUM, job.getAddr_number());
            values.put(COL_ADDR_STR, job.getAddr_street());
            values.put(COL_ADDR_CTY, job.getAddr_city());
            values.put(COL_ADDR_STA, job.getAddr_state());
            values.put(COL_ADDR_COU, job.getAddr_country());
            values.put(COL_ADDR_POS, job.getAddr_postal());
            values.put(COL_GPS_LAT, job.getGpsLat());
            values.put(COL_GPS_LONG, job.getGpsLong());
            values.put(COL_EQUIP, job.getEquip());
            values.put(COL_SUPERS, job.getSupers());
            values.put(COL_SUBS, job.getSubs());
            values.put(COL_SUPPLY, job.getSupply());
            values.put(COL_PEOPLE, job.getPeople());

            if (-1 != fkSafeReplace(TABLE_JOBS, values)) {
                success = true;
            }
        }
        else{
            // Deleting an inactive job counts as success whether or not it was cached.
            deleteJob(job.getId());
            success = true;
        }

        if(!success){
            addError(DB_ERROR_PREFIX+"Error inserting job: " + job.toString());
        }

        return success;

    }

    /**
     * Upserts or deletes a job category. ctx is passed on to the preference code when a deletion
     * may have to clear the active category filter.
     */
    boolean createJobCategory(Context ctx, JSONObject o){
        JobCategory c = JobCategory.parse(o);

        if(c == null){
            return false;
        }

        if(c.shouldDelete()) {
            deleteJobCategory(ctx, c);
        }
        else {
            ContentValues values = new ContentValues();
            values.put(COL_ID, c.getId());
            values.put(COL_NAME, c.getName());
            values.put(COL_CREATED, c.getCreated());
            values.put(COL_EDITED, c.getEdited());

            if (-1 == fkSafeReplace(TABLE_JOB_CATEGORIES, values)) {
                addError(DB_ERROR_PREFIX+"Error inserting job category: " + c.toString());
                return false;
            }
        }

        return true;

    }

    /**
     * mod is not written, so new rows take the default 0; tasks created on the device are later
     * found through their negative id.
     */
    boolean createTask(JSONObject o){
        Task task = Task.parse(o);
        if(task == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, task.getId());
        values.put(COL_NAME, task.getName());
        // The task type is stored by its numeric id, and loadTask passes that number back to the
        // Task constructor.
        values.put(COL_TYPE, task.getType().getId());
        values.put(COL_TIME, task.getTime());
        values.put(COL_COUNT, task.getCount());
        values.put(COL_JOBS, task.getJobs());

        if (-1 == fkSafeReplace(TABLE_TASKS, values)) {
            addError(DB_ERROR_PREFIX+"Error inserting task: " + task.toString());
            return false;
        }

        return true;
    }

    /**
     * Upserts a subcontractor from the server.
     */
    boolean createSub(JSONObject o){
        Subcontractor sub = Subcontractor.parse(o);
        if(sub == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, sub.getId());
        values.put(COL_NAME, sub.getName());
        values.put(COL_PHONE, sub.getPhone());

        if (-1 == fkSafeReplace(TABLE_SUBS, values)) {
            addError(DB_ERROR_PREFIX+"Error inserting subcontractor: " + sub.toString());
            return false;
        }

        return true;
    }

    /**
     * Upserts a supplier from the server.
     */
    boolean createSupply(JSONObject o){
        Supplier supply = Supplier.parse(o);
        if(supply == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, supply.getId());
        values.put(COL_NAME, supply.getName());
        values.put(COL_PHONE, supply.getPhone());

        if (-1 == fkSafeReplace(TABLE_SUPPLY, values)) {
            addError(DB_ERROR_PREFIX+"Error inserting supplier: " + supply.toString());
            return false;
        }

        return true;
    }

    /**
     * Upserts a contact from the server.
     */
    boolean createContact(JSONObject o){
        Contact contact = Contact.parse(o);
        if(contact == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, contact.getId());
        values.put(COL_NAME, contact.getName());
        values.put(COL_PHONE, contact.getPhone());
        values.put(COL_EMAIL, contact.getEmail());
        values.put(COL_TYPE, contact.getType());

        if (-1 == fkSafeReplace(TABLE_CONTACTS, values)) {
            addError(DB_ERROR_PREFIX+"Error inserting contact: " + contact.toString());
            return false;
        }

        return true;
    }

    /**
     * True only when exactly one row was removed. With foreign keys on, the user's schedule links,
     * inspection responses and trips are removed by cascade.
     */
    boolean deleteUser(int id){
        return db.delete(TABLE_USERS, COL_ID + "=" + id, null) == 1;
    }

    boolean deleteNews(int id){
        return db.delete(TABLE_NEWS, COL_ID + "=" + id, null) == 1;
    }

    boolean deleteJobNote(int id){
        return db.delete(TABLE_JOB_NOTES, COL_ID + "=" + id, null) == 1;
    }

    boolean deleteEquipmentType(int id){
        return db.delete(TABLE_EQUIPMENT_TYPES, COL_ID + "=" + id, null) == 1;
    }

    /**
     * Problems have no foreign key to equipment, so they are cleared here; equipment fields go by
     * cascade. A missing row returns false without touching problems.
     */
    boolean deleteEquipment(int id){
        return db.delete(TABLE_EQUIP, COL_ID + "=" + id, null) == 1 ? deleteProblemsForEquip(id) : false;
    }

    boolean deleteJob(int id){
        return db.delete(TABLE_JOBS, COL_ID + "=" + id, null) == 1;
    }

    /**
     * If the job list is filtered to this category, the filter is reset to 0 first, so the
     * preference never points at a category that no longer exists.
     */
    private boolean deleteJobCategory(Context ctx, JobCategory c){
        //clear the category filter if we are deleting the category
        if(PreferenceUtils.get_category_id_restriction(ctx) == c.getId()){
            PreferenceUtils.set_category_id_restriction(ctx, 0);
        }

        return db.delete(TABLE_JOB_CATEGORIES, COL_ID + "="+c.getId(), null) == 1;
    }

    boolean deleteTask(int id){
        return db.delete(TABLE_TASKS, COL_ID + "=" + id, null) == 1;
    }

    boolean deleteSub(int id){
        return db.delete(TABLE_SUBS, COL_ID + "=" + id, null) == 1;
    }

    boolean deleteSupply(int id){
        return db.delete(TABLE_SUPPLY, COL_ID + "=" + id, null) == 1;
    }

    boolean deleteContact(int id){
        return db.delete(TABLE_CONTACTS, COL_ID + "=" + id, null) == 1;
    }

    /**
     * Reads a row selected with JOB_COLUMNS. The constructor takes status after the address
     * fields, although it sits at column 5.
     */
    private Job loadJob(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int cat_id = cursor.getInt(2);
        int count = cursor.getInt(3);
        int time = cursor.getInt(4);
        int status = cursor.getInt(5);
        int addr_num = cursor.getInt(6);
        String addr_str = cursor.getString(7);
        String addr_cty = cursor.getString(8);
        String addr_sta = cursor.getString(9);
        String addr_cou = cursor.getString(10);
        String addr_pos = cursor.getString(11);
        float gps_lat = cursor.getFloat(12);
        float gps_long = cursor.getFloat(13);
        String equip = cursor.getString(14);
        String supers = cursor.getString(15);
        String subs = cursor.getString(16);
        String supply = cursor.getString(17);
        String people = cursor.getString(18);
        return new Job(id, name, cat_id, count, time, addr_num, addr_str,
                addr_cty, addr_sta, addr_cou, addr_pos, status, gps_lat,
                gps_long, equip, supers, subs, supply, people);
    }

    /**
     * Reads a row selected with JOB_CAT_COLUMNS.
     */
    private JobCategory loadJobCategory(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int created = cursor.getInt(2);
        int edited = cursor.getInt(3);
        return new JobCategory(id, name, created, edited, false);
    }

    /**
     * Reads a row selected with USER_COLUMNS. The cached picture id is passed as an absolute
     * value, so a pending upload (stored negative) comes out as its positive id.
     */
    private User loadUser(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int j_id = cursor.getInt(2);
        String position = cursor.getString(3);
        String phone = cursor.getString(4);
        String email = cursor.getString(5);
        int auth = cursor.getInt(6);
        int profile = cursor.getInt(7);
        int profile_cached = cursor.getInt(8);
        String shifts_string = cursor.getString(9);
        String j_name = cursor.getString(10);
        return new User(id, name,
                j_id, j_name,
                position, phone, email,
                true, auth,
                profile, Math.abs(profile_cached),
                shifts_string);
    }

    /**
     * new_view at index 5 is not read into the News object.
     */
    private News loadNews(Cursor cursor){
        int id = cursor.getInt(0);
        String title = cursor.getString(1);
        String content = cursor.getString(2);
        int time = cursor.getInt(3);
        int viewed = cursor.getInt(4);
        return new News(id, title, content, time, viewed);
    }

    /**
     * important is passed as the stored int; mod and new_view stay in the table only.
     */
    private JobNote loadJobNote(Cursor cursor){
        int id = cursor.getInt(0);
        int j_id = cursor.getInt(1);
        String note = cursor.getString(2);
        int time = cursor.getInt(3);
        int important = cursor.getInt(4);
        int viewed = cursor.getInt(5);
        return new JobNote(id, j_id, note, time, important, viewed);
    }

    private EquipmentType loadEquipmentType(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int parentId = cursor.getInt(2);
        int edited = cursor.getInt(3);

        return new EquipmentType(id, name, parentId, edited);
    }

    /**
     * Consumes every consecutive row of one piece of equipment from the getEquipment join and
     * leaves the cursor on the next piece's first row. Scalar columns come from the first row;
     * fields and problems are gathered from all of them.
     */
    private Equipment loadEquipment(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int type_id = cursor.getInt(2);
        int parent_type_id = cursor.getInt(3);
        int edited = cursor.getInt(4);
        int profile_id = cursor.getInt(5);
        int profile_id_cached = Math.abs(cursor.getInt(6));
        int owner_id = cursor.getInt(7);
        int job_id = cursor.getInt(8);
        String owner_name = cursor.getString(9);

        //load fields and problems
        Map<String, String> fields = new HashMap<>();
        List<Equipment.Problem> problems = new LinkedList<>();

        // Rows are ordered by e._id, so the run ends at the first row with another id or past the
        // end.
        while(!cursor.isAfterLast() && cursor.getInt(0) == id){

            String field_name = cursor.getString(10);
            String field_val = cursor.getString(11);
            // Field columns are only non-null on join_type 1 rows, so this gathers each field
            // once. Duplicate names keep the last value read.
            if(field_name != null && field_val != null){
                fields.put(field_name, field_val);
            }

            int prob_time = cursor.getInt(12);
            String problem = cursor.getString(13);
            // Problem columns are only non-null on join_type 2 rows, so each problem is added once
            // even though every equipment row appears twice in the cross join.
            if(problem != null){
                problems.add(new Equipment.Problem(prob_time, problem));
            }

            cursor.moveToNext();
        }

        // Problems are handed to the constructor as the string built by
        // Equipment.get_problem_string.
        return new Equipment(id, name, type_id, parent_type_id, edited, profile_id, profile_id_cached, owner_id, job_id, owner_name, fields, Equipment.get_problem_string(problems));
    }

    private Task loadTask(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int type = cursor.getInt(2);
        int time = cursor.getInt(3);
        int count = cursor.getInt(4);
        String jobs = cursor.getString(5);

        return new Task(id, name, type, time, count, jobs);
    }

    private Subcontractor loadSub(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        String phone = cursor.getString(2);
        return new Subcontractor(id, name, phone);
    }

    private Supplier loadSupply(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        String phone = cursor.getString(2);
        return new Supplier(id, name, phone);
    }

    private Contact loadContact(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        String phone = cursor.getString(2);
        String email = cursor.getString(3);
        String type = cursor.getString(4);
        return new Contact(id, name, phone, email, type);
    }

    /**
     * Builds the upload JSON for one pending change. It returns null if JSON building throws, and
     * getChanges skips that entry.
     */
    private JSONObject loadChange(Cursor cursor){
        try {
            JSONObject o = new JSONObject();
            o.put("id", cursor.getInt(0));
            o.put("type", cursor.getString(1));
            o.put("item_id", cursor.getInt(2));
            o.put("time", cursor.getInt(3));
            return o;
        }
        catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Full scan of cached users. An empty table gives an empty array, and the cursor is closed
     * before returning, as in every getter below.
     */
    JSONArray getUsers(){
        JSONArray users = new JSONArray();
        User u;
        Cursor cursor = db.query(TABLE_USERS, USER_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            u = loadUser(cursor);
            users.put(u.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return users;
    }

    /**
     * Returns all cached news items as JSON, in table order.
     */
    JSONArray getNews(){
        JSONArray news = new JSONArray();
        News n;
        Cursor cursor = db.query(TABLE_NEWS, NEWS_COLUMNS , null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            n = loadNews(cursor);
            news.put(n.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return news;
    }

    /**
     * Returns all job notes, local and server ones alike.
     */
    JSONArray getJobNotes(){
        JSONArray notes = new JSONArray();
        JobNote note;
        Cursor cursor = db.query(TABLE_JOB_NOTES, JOB_NOTES_COLUMNS , null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            note = loadJobNote(cursor);
            notes.put(note.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return notes;
    }

    /**
     * Returns all cached equipment types as JSON.
     */
    JSONArray getEquipmentTypes(){
        JSONArray types = new JSONArray();
        EquipmentType type;
        Cursor cursor = db.query(TABLE_EQUIPMENT_TYPES, EQUIP_TYPE_COLUMNS , null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            type = loadEquipmentType(cursor);
            types.put(type.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return types;
    }

    /**
     * Returns the first piece of equipment from getEquipment, or null when there is none. An id of
     * 0 removes the filter, so 0 would return whichever piece sorts first.
     */
    private Equipment getEquipmentObj(int id){
        List<Equipment> equipment = getEquipment(id);
        if(equipment.size() == 0){
            return null;
        }
        else{
            return equipment.get(0);
        }
    }

    /**
     * Loads equipment with fields, problems and parent type in one query; id 0 loads all of it.
     */
    private List<Equipment> getEquipment(int id){
        List<Equipment> equipment = new LinkedList<>();
        // Built only when an id is given, so the WHERE clause is left out entirely for 0.
        String where_equip_id = id == 0 ? "" : "WHERE e."+COL_ID+"="+id+" ";

        //each equipment row is doubled by the join on j:
        //join_type 1 carries the fields, join_type 2 carries the problems
        Cursor cursor = db.rawQuery("SELECT "
                +"e."+COL_ID+", "
                +"e."+COL_NAME+", "
                +"e."+COL_TYPE+", "
                +"t."+COL_PARENT_ID+" AS parent_type, "
                +"e."+COL_EDITED+", "
                +"e."+COL_PROFILE+", "
                +"e."+COL_PROFILE_CACHED+", "
                +"e."+COL_OWNER_ID+", "
                +"e."+COL_JOB_ID+", "
                +"e."+COL_OWNER_NAME+", "
                //these could be null if nothing is cached with this equip
                +"f."+COL_NAME+" AS field_name, "
                +"f."+COL_VALUE+" AS field_value, "
                +"p."+COL_TIME+" AS prob_time, "
                +"p."+COL_PROBLEM
                +" FROM "+TABLE_EQUIP+" AS e "
                +"LEFT JOIN (SELECT 1 AS join_type UNION SELECT 2) AS j ON 1=1 "
                +"LEFT JOIN "+TABLE_EQUIPMENT_TYPES+" AS t ON e."+COL_TYPE+"=t."+COL_ID+" "
                +"LEFT JOIN "+TABLE_EQUIP_FIELDS+" AS f ON e."+COL_ID+"=f."+COL_EQUIP_ID+" AND j.join_type=1 "
                +"LEFT JOIN "+TABLE_PROBLEMS+" AS p ON e."+COL_ID+"=p."+COL_EQUIP_ID+" AND j.join_type=2 "
                +where_equip_id
                +"ORDER BY e."+COL_ID+" ASC"
                ,null
        );
        // An empty result leaves the cursor after the last row at once, so the list stays empty.
        cursor.moveToFirst();
        // No moveToNext here: loadEquipment advances past all rows of the piece it reads, which is
        // what moves this loop forward.
        while(!cursor.isAfterLast()){
            equipment.add(loadEquipment(cursor));
        }
        cursor.close();

        return equipment;
    }

    /**
     * Serialises every cached piece of equipment through the join-based loader.
     */
    JSONArray getEquipment(){
        JSONArray equip = new JSONArray();

        for(Equipment e : getEquipment(0)){
            equip.put(e.toJSON());
        }

        return equip;
    }

    /**
     * Returns all cached jobs as JSON.
     */
    JSONArray getJobs(){
        JSONArray jobs = new JSONArray();
        Job j;
        Cursor cursor = db.query(TABLE_JOBS, JOB_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            j = loadJob(cursor);
            jobs.put(j.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return jobs;
    }

    /**
     * Returns all cached job categories as JSON.
     */
    JSONArray getJobCategories(){
        JSONArray cats = new JSONArray();
        JobCategory c;
        Cursor cursor = db.query(TABLE_JOB_CATEGORIES, JOB_CAT_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            c = loadJobCategory(cursor);
            cats.put(c.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return cats;
    }

    /**
     * Returns every cached task, local ones included, as JSON.
     */
    JSONArray getTasks() {
        JSONArray tasks = new JSONArray();
        Task t;
        Cursor cursor = db.query(TABLE_TASKS, TASK_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            t = loadTask(cursor);
            tasks.put(t.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return tasks;
    }

    /**
     * Returns all cached subcontractors as JSON.
     */
    JSONArray getSubs() {
        JSONArray subs = new JSONArray();
        Subcontractor s;
        Cursor cursor = db.query(TABLE_SUBS, SUB_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            s = loadSub(cursor);
            subs.put(s.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return subs;
    }

    /**
     * Returns all cached suppliers as JSON.
     */
    JSONArray getSuppliers() {
        JSONArray supplies = new JSONArray();
        Supplier s;
        Cursor cursor = db.query(TABLE_SUPPLY, SUPPLY_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            s = loadSupply(cursor);
            supplies.put(s.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return supplies;
    }

    /**
     * Returns all cached contacts as JSON.
     */
    JSONArray getContacts() {
        JSONArray contacts = new JSONArray();
        Contact c;
        Cursor cursor = db.query(TABLE_CONTACTS, CONTACT_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            c = loadContact(cursor);
            contacts.put(c.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return contacts;
    }

    /**
     * Returns every pending change, such as job-note deletions from markJobNoteDelete, for upload;
     * deleteChange removes each one once it is sent.
     */
    JSONArray getChanges(){
        JSONArray changes = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_CHANGES, CHANGES_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            o = loadChange(cursor);
            if(o != null){
                changes.put(o);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return changes;
    }

    /**
     * Punches made on the device (negative ids), oldest first. Local ids count down, so _id DESC
     * puts the earlier of two punches with equal time first: -2 before -3.
     */
    JSONArray getNewShifts(){
        JSONArray shifts = new JSONArray();
        JSONObject s;
        Cursor cursor = db.query(TABLE_PUNCH, PUNCH_COLUMNS, "_id<0", null, null, null, "time ASC, _id DESC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            s = loadShift(cursor);
            if(s != null){
                shifts.put(s);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return shifts;
    }

    /**
     * All equipment track rows, oldest first. They have no local-id marker; every row here is
     * pending until deleteEquipTrack removes it.
     */
    JSONArray getNewEquipTrack(){
        JSONArray tracks = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_EQUIP_TRACK, TRACK_COLUMNS, null, null, null, null, "time ASC, _id ASC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            o = loadTrack(cursor);
            if(o != null){
                tracks.put(o);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return tracks;
    }

    /**
     * Problems reported on the device (negative ids) for upload. moveToNext sits in finally, so a
     * JSON error skips the row instead of stalling the loop.
     */
    JSONArray getNewProblems(){
       JSONArray problems = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_PROBLEMS, PROBLEMS_COLUMNS, "_id<0", null, null, null, "time ASC, _id DESC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int e_id = cursor.getInt(1);
            int time = cursor.getInt(2);
            String problem = cursor.getString(3);

            o = new JSONObject();
            try {
                o.put("e_id", e_id);
                o.put("time", time);
                o.put("problem", problem);
                problems.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                cursor.moveToNext();
            }
        }
        cursor.close();

        return problems;
    }

    /**
     * Removes every locally reported problem; true if at least one was deleted.
     */
    boolean deleteNewProblems(){
        int deleted = db.delete(TABLE_PROBLEMS, "_id<0", null);

        return deleted > 0;
    }

    /**
     * News views not yet reported, oldest view first, keyed as n_id and time for the upload.
     */
    JSONArray getNewNewsViews(){
        JSONArray views = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_NEWS, new String[]{COL_ID, COL_VIEWED}, COL_NEW_VIEW+"=1", null, null, null, "viewed ASC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            o = new JSONObject();
            try {
                int time = cursor.getInt(1);
                // A zero view time is skipped and never sent.
                if(time != 0) {
                    o.put("n_id", cursor.getInt(0));
                    o.put("time", time);
                    views.put(o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                cursor.moveToNext();
            }
        }
        cursor.close();
        return views;
    }

    /**
     * Clears the pending-view flag in both news and job notes after views are uploaded.
     */
    boolean resetViews(){
        ContentValues values = new ContentValues();
        values.put(COL_NEW_VIEW, 0);
        return db.update(TABLE_NEWS, values, null, null) != -1 &&
                db.update(TABLE_JOB_NOTES, values, null, null) != -1;
    }

    /**
     * Deletes punches older than both two weeks and limit, since the smaller cutoff wins. Example:
     * with now at 2,000,000 seconds the two-week cutoff is 790,400, and a limit of 500,000 gives
     * 500,000. Local unsent punches older than the cutoff are deleted too. True if any row went.
     */
    boolean deleteOldShifts(int limit){
        int cutoff = (int) (System.currentTimeMillis()/1000);
        cutoff -= 60*60*24*14; // 2 weeks ago
        cutoff = Math.min(limit, cutoff);
        return db.delete(TABLE_PUNCH, COL_TIME+" < "+cutoff, null) > 0;
    }

    /**
     * Removes one uploaded track row; true only when exactly one was deleted.
     */
    boolean deleteEquipTrack(int id){
        int deleted = db.delete(TABLE_EQUIP_TRACK, COL_ID+"="+id, null);
        return deleted == 1;
    }

    /**
     * Removes one uploaded material-tracking row; true only when exactly one was deleted.
     */
    boolean deleteMaterialTrack(int id){
        int deleted = db.delete(TABLE_MATERIAL_TRACK, COL_ID+"="+id, null);
        return deleted == 1;
    }

    /**
     * Builds the upload JSON for a PUNCH_COLUMNS row. The job id goes under the key job_id here,
     * not j_id.
     */
    private JSONObject loadShift(Cursor cursor){
        JSONObject o = new JSONObject();
        try {
            o.put("id", cursor.getInt(0));
            o.put("u_id", cursor.getInt(1));
            o.put("status", cursor.getInt(2));
            o.put("time", cursor.getInt(3));
            o.put("job_id", cursor.getInt(4));
            o.put("t_id", cursor.getInt(5));
            o.put("t_cust", cursor.getString(6));
            o.put("gps_lat", cursor.getDouble(7));
            o.put("gps_long", cursor.getDouble(8));
            o.put("gps_acc", cursor.getInt(9));
            return o;
        }
        catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the upload JSON for a TRACK_COLUMNS row; null on JSON failure.
     */
    private JSONObject loadTrack(Cursor cursor){
        JSONObject o = new JSONObject();
        try {
            o.put("id", cursor.getInt(0));
            o.put("e_id", cursor.getInt(1));
            o.put("status", cursor.getInt(2));
            o.put("time", cursor.getInt(3));
            o.put("u_id", cursor.getInt(4));
            o.put("j_id", cursor.getInt(5));
            return o;
        }
        catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the current user's most recent clock-in among their two newest punches. Newest first,
     * at equal times local punches before synced ones and larger local magnitude first. If the
     * newest row is a clock-in, the shift is open and lastTime stays 0. If the newest is a
     * clock-out and the next is a clock-in, that clock-out time becomes the end.
     */
    JSONObject getLastShift(){
        int user_id = Client.get_user_id(context);

        Cursor cursor = db.rawQuery(
                "SELECT "  +
                "p."+COL_STATUS          +", "+
                "p."+COL_TIME            +", "+
                "p."+COL_JOB_ID          +", "+
                "p."+COL_TASK_ID         +", "+
                "p."+COL_TASK_CUST       +", "+
                "j."+COL_NAME            +", "+
                "t."+COL_NAME+
                " FROM "+TABLE_PUNCH+" AS p"+
                " LEFT JOIN "+TABLE_JOBS+" AS j ON j."+COL_ID+"=p."+COL_JOB_ID+
                " LEFT JOIN "+TABLE_TASKS+" AS t ON t."+COL_ID+"=p."+COL_TASK_ID+
                " WHERE p."+COL_USER_ID+"=?"+
                " ORDER BY p."+COL_TIME+" DESC, CASE WHEN p."+COL_ID+"<0 THEN 1 ELSE 0 END DESC, ABS(p."+COL_ID+") DESC LIMIT 2",
                new String[]{String.valueOf(user_id)}
        );

        // Holds the time of the row read just before the current one, which at that point is a
        // later clock-out.
        Shift startShift = null;
        int lastTime = 0;
        cursor.moveToFirst();
        int status;
        int time;
        while(!cursor.isAfterLast()){
            status = cursor.getInt(0);
            time = cursor.getInt(1);
            // Status 1 is a clock-in. The first one found ends the search.
            if(status == 1) {
                int job_id = cursor.getInt(2);
                String job_name = cursor.isNull(5) ? null : cursor.getString(5);
                int task_id = cursor.getInt(3);
                String task_name = null;
                // A task id of 0 means a custom task, so its name comes from the t_cust text
                // instead of the tasks join.
                if(task_id == 0){
                    if(!cursor.isNull(4)){
                        task_name =  cursor.getString(4);
                    }
                }
                else{
                    task_name = cursor.isNull(6) ? null : cursor.getString(6);
                }

                startShift = new Shift(user_id, time, lastTime, job_id, job_name, task_id, task_name);
                break;
            }
            else{
                // The cursor moves before lastTime is set, but time still holds the value read
                // from the row just left.
                cursor.moveToNext();
                lastTime = time;
            }
        }
        cursor.close();

        // Null when neither of the two newest punches is a clock-in, or the user has none.
        return startShift == null ? null : startShift.toJSON();
    }

    /**
     * Records the first view only: the viewed=0 condition makes later calls update nothing and
     * return false. new_view is set so getNewNewsViews will report it.
     */
    boolean viewNews(int id){
        ContentValues values = new ContentValues();
        int time = (int) (System.currentTimeMillis()/1000);
        values.put(COL_VIEWED, time);
        values.put(COL_NEW_VIEW, 1);
        return db.update(TABLE_NEWS, values, COL_ID+"="+id+" AND "+COL_VIEWED+"=0", null) == 1;
    }

    /**
     * Clock-in without a location, stored as coordinates 0,0 with accuracy -1.
     */
    int clockIn(int user_id, int time, int job_id, int task_id, String task_cust){
        return clock(0, user_id, 1, time, job_id, task_id, task_cust, 0, 0, -1);
    }

    /**
     * Clock-in with a known punch id and location, passed straight through to clock.
     */
    int clockIn(int punch_id, int user_id, int time, int job_id, int task_id, String task_cust, double lat, double lon, int acc){
        return clock(punch_id, user_id, 1, time, job_id, task_id, task_cust, lat, lon, acc);
    }

    /**
     * Clock-out without a location; job and task are stored as null.
     */
    int clockOut(int user_id, int time){
        return clock(0, user_id, 0, time, 0, 0, null, 0, 0, -1);
    }

    /**
     * Clock-out with a known punch id and location.
     */
    int clockOut(int punch_id, int user_id, int time, double lat, double lon, int acc){
        return clock(punch_id, user_id, 0, time, 0, 0, null, lat, lon, acc);
    }

    /**
     * Writes one punch and records the job on the user's row. Returns the punch id, or -1 when the
     * task check fails or the write fails. punch_id 0 asks for a new local id. A given id is
     * updated in place if it already exists.
     */
    private int clock(int punch_id, int user_id, int status, int time, int job_id, int task_id, String task_cust, double lat, double lon, int acc){
        Job j = getJob(job_id);
        Task t;
        boolean valid = true;
        int id;

        // Only a non-zero task is checked: it must exist, the job must exist, and the task must
        // belong to that job. Without a task the punch is always allowed.
        if(task_id != 0){
            t = getTask(task_id);
            valid = t != null && j != null && t.isInJob(j.getId());
        }

        //no punch id given, assign a temporary local ID
        if(punch_id == 0) {
            // Example: if the lowest punch id is -4, the new punch gets -5, which marks it for
            // getNewShifts.
            id = getNextLocalID(TABLE_PUNCH);
        }
        else{
            id = punch_id;
        }

        if(valid) {
            //update users db row j_id
            ContentValues values = new ContentValues();
            // The user's current job is updated before the punch is written, and a failing punch
            // write does not undo it. Job 0 or an unknown job gives an empty job name.
            values.put(COL_JOB_ID, job_id);
            values.put(COL_JOB_NAME, j != null ? j.getName() : "");
            db.update(TABLE_USERS, values, COL_ID + "=" + user_id, null);

            values = new ContentValues();
            values.put(COL_ID, id);
            values.put(COL_USER_ID, user_id);
            values.put(COL_STATUS, status);
            values.put(COL_TIME, time);
            // 0 is stored as null, which is why the job and task columns of the punch table are
            // nullable.
            values.put(COL_JOB_ID, job_id > 0 ? job_id : null);
            values.put(COL_TASK_ID, task_id > 0 ? task_id : null);
            values.put(COL_TASK_CUST, task_cust != null ? task_cust : "");
            values.put(COL_GPS_LAT, lat);
            values.put(COL_GPS_LONG, lon);
            values.put(COL_GPS_ACC, acc);

            // An existing punch id goes through the update path, so changes to a punch keep its
            // row id.
            id = (int) fkSafeReplace(TABLE_PUNCH, values);
        }
        else{
            id = -1;
        }

        return id;
    }

    /**
     * Builds a user's shifts from their punches, newest first. Each clock-out row sets out_time,
     * and the next clock-in (the one before it in time) becomes a Shift ending at that time.
     * Example: rows out@500, in@300, in@100 give shifts 300–500 and 100–open.
     */
    JSONArray getTimecard(int u_id){
        JSONArray shifts = new JSONArray();
        Shift shift;
        int in_time;
        int out_time;
        int job_id;
        String job_name;
        int task_id;
        String task_name;
        Cursor cursor = db.rawQuery(
                "SELECT "  +
                "p."+COL_STATUS          +", "+
                "p."+COL_TIME            +", "+
                "p."+COL_JOB_ID          +", "+
                "p."+COL_TASK_ID         +", "+
                "p."+COL_TASK_CUST       +", "+
                "j."+COL_NAME            +", "+
                "t."+COL_NAME+
                " FROM "+TABLE_PUNCH+" AS p"+
                " LEFT JOIN "+TABLE_JOBS+" AS j ON j."+COL_ID+"=p."+COL_JOB_ID+
                " LEFT JOIN "+TABLE_TASKS+" AS t ON t."+COL_ID+"=p."+COL_TASK_ID+
                " WHERE p."+COL_USER_ID+"=?"+
                " ORDER BY p."+COL_TIME+" DESC, CASE WHEN p."+COL_ID+"<0 THEN 1 ELSE 0 END DESC, ABS(p."+COL_ID+") DESC",
                new String[]{String.valueOf(u_id)}
        );

        cursor.moveToFirst();
        out_time = 0;
        while(!cursor.isAfterLast()){

            // Status 1 marks a clock-in and closes a shift; any other status is treated as a
            // clock-out.
            if(cursor.getInt(0) == 1){
                in_time = cursor.getInt(1);
                job_id = cursor.getInt(2);
                job_name = cursor.isNull(5) ? null : cursor.getString(5);
                task_id = cursor.getInt(3);
                task_name = null;
                if(task_id == 0){
                    if(!cursor.isNull(4)){
                        task_name =  cursor.getString(4);
                    }
                }
                else{
                    task_name =  cursor.isNull(6) ? null : cursor.getString(6);
                }

                shift = new Shift(u_id, in_time, out_time, job_id, job_name, task_id, task_name);
                shifts.put(shift.toJSON());
                // Reset so an earlier clock-in without a clock-out of its own gets an end time of
                // 0.
                out_time = 0;
            }
            else{
                out_time = cursor.getInt(1);
            }

            cursor.moveToNext();
        }
        cursor.close();

        return shifts;
    }

    /**
     * Clears punches that already have server ids and keeps local ones still waiting for upload.
     */
    boolean deleteSavedShifts(){
        return db.delete(TABLE_PUNCH, COL_ID+">0", null) > 0;
    }

    /**
     * Assigns equipment to a new owner and logs a check-out. The track row is only added when
     * exactly one equipment row was updated.
     */
    boolean checkOut(int id, int time, int owner_id, int job_id, String owner_name){
        ContentValues values = new ContentValues();
        values.put(COL_OWNER_ID, owner_id);
        values.put(COL_JOB_ID, job_id);
        values.put(COL_OWNER_NAME, owner_name);

        return db.update(TABLE_EQUIP, values, COL_ID + "=" + id, null) == 1 &&
                trackEquip(id, 1, time, owner_id, job_id);
    }

    /**
     * Clears owner and job but leaves owner_name as it was. The given owner and job still go into
     * the track row, recording who returned it.
     */
    boolean checkIn(int id, int time, int owner_id, int job_id){
        ContentValues values = new ContentValues();
        values.put(COL_OWNER_ID, 0);
        values.put(COL_JOB_ID, 0);

         return db.update(TABLE_EQUIP, values, COL_ID+"="+id, null) == 1 &&
                trackEquip(id, 0, time, owner_id, job_id);
    }

    /**
     * Appends a track row with an autoincrement id; true unless the insert fails.
     */
    private boolean trackEquip(int equip_id, int status, int time, int user_id, int job_id){
        ContentValues values = new ContentValues();
        values.put(COL_EQUIP_ID, equip_id);
        values.put(COL_STATUS, status);
        values.put(COL_TIME, time);
        values.put(COL_USER_ID, user_id);
        values.put(COL_JOB_ID, job_id);
        return db.insert(TABLE_EQUIP_TRACK, null, values) != -1;
    }

    /**
     * Read, then write: the stored count plus one replaces the old value. False when the job is
     * missing.
     */
    boolean incJobCount(int id){
        boolean success = false;
        Job j = getJob(id);
        if(j != null){
            ContentValues values = new ContentValues();
            values.put(COL_COUNT, j.getCount()+1);

            success = db.update(TABLE_JOBS, values, COL_ID + "=" + j.getId(), null) == 1;
        }

        return success;
    }

    /**
     * Same read-then-write increment for a task's use count.
     */
    boolean incTaskCount(int id){
        boolean success = false;
        Task t = getTask(id);
        if(t != null){
            ContentValues values = new ContentValues();
            values.put(COL_COUNT, t.getCount()+1);

            success = db.update(TABLE_TASKS, values, COL_ID + "=" + t.getId(), null) == 1;
        }

        return success;
    }

    /**
     * Loads one task by id, or null when none exists.
     */
    private Task getTask(int id) {
        Cursor cursor = db.query(TABLE_TASKS, TASK_COLUMNS, COL_ID + "=" + id, null, null, null, null);
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return null;
        }
        else {
            Task t = loadTask(cursor);
            cursor.close();
            return t;
        }
    }

    /**
     * Loads one user by id, or null when none exists.
     */
    private User getUser(int id){
        Cursor cursor = db.query(TABLE_USERS, USER_COLUMNS, COL_ID + "=" + id, null, null, null, null);
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return null;
        }
        else {
            User u = loadUser(cursor);
            cursor.close();
            return u;
        }
    }

    /**
     * Loads one job by id, or null when none exists.
     */
    private Job getJob(int id){
        Cursor cursor = db.query(TABLE_JOBS, JOB_COLUMNS, COL_ID + "=" + id, null, null, null, null);
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return null;
        }
        else {
            Job j = loadJob(cursor);
            cursor.close();
            return j;
        }
    }

    /**
     * Reserves a new picture id above every id in use and stores it negated to mark it pending.
     * Example: highest 15 gives 16, stored as -16, and 16 is returned for the caller's file.
     */
    int addUserProfilePic(int id){
        int newProfile = getHighestProfileId() + 1;
        ContentValues values = new ContentValues();
        values.put(COL_PROFILE_CACHED, -newProfile);
        db.update(TABLE_USERS, values, COL_ID+"="+id, null);

        return newProfile;
    }

    /**
     * Writes back the cached id of the User that loadUser built from the absolute stored value.
     * That clears the negative pending mark once the upload is done.
     */
    void markUserPicUploaded(int id){
        User u = getUser(id);
        if(u == null){
            return;
        }

        ContentValues values = new ContentValues();
        values.put(COL_PROFILE_CACHED, u.getCachedProfileId());
        db.update(TABLE_USERS, values, COL_ID+"="+id, null);
    }

    /**
     * Equipment version of addUserProfilePic; ids are shared across users and equipment.
     */
    int addEquipProfilePic(int id){
        int newProfile = getHighestProfileId() + 1;
        ContentValues values = new ContentValues();
        values.put(COL_PROFILE_CACHED, -newProfile);
        db.update(TABLE_EQUIP, values, COL_ID+"="+id, null);

        return newProfile;
    }
    /**
     * Equipment version of markUserPicUploaded, using the absolute value loadEquipment reads.
     */
    void markEquipPicUploaded(int id){
        Equipment e = getEquipmentObj(id);
        if(e == null){
            return;
        }

        ContentValues values = new ContentValues();
        values.put(COL_PROFILE_CACHED, e.getCachedProfileId());
        db.update(TABLE_EQUIP, values, COL_ID+"="+id, null);
    }

    /**
     * Largest picture id among users and equipment, counting both server ids and pending ones
     * through ABS. The floor of 1 makes the first new id at least 2.
     */
    private int getHighestProfileId(){
        int highestID = 1;
        Cursor cursor;

        cursor = db.query(TABLE_USERS, new String[]{"MAX("+ COL_PROFILE +")"}, null, null, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            highestID = Math.max(highestID, cursor.getInt(0));
        }
        cursor.close();

        cursor = db.query(TABLE_USERS, new String[]{"MAX(ABS("+ COL_PROFILE_CACHED +"))"}, null, null, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            highestID = Math.max(highestID, cursor.getInt(0));
        }
        cursor.close();

        cursor = db.query(TABLE_EQUIP, new String[]{"MAX("+ COL_PROFILE +")"}, null, null, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            highestID = Math.max(highestID, cursor.getInt(0));
        }
        cursor.close();

        cursor = db.query(TABLE_EQUIP, new String[]{"MAX(ABS("+ COL_PROFILE_CACHED +"))"}, null, null, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            highestID = Math.max(highestID, cursor.getInt(0));
        }
        cursor.close();

        return highestID;
    }

    /**
     * Example: an empty table gives lowest 0, so min(-1,-2) = -2. Lowest -5 gives -6. A table
     * holding only positive ids also gives -2, so local ids start at -2 and count down.
     */
    private int getNextLocalID(String table){
        return Math.min(getLowestID(table) - 1 , -2);
    }

    /**
     * Smallest _id in the table capped at 0, so positive server ids never raise it above 0.
     */
    private int getLowestID(String table){
        int lowestID = 0;

        Cursor cursor = db.query(table, new String[]{COL_ID}, null, null, null, null, COL_ID+" ASC", "1");
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            lowestID = Math.min(lowestID, cursor.getInt(0));
        }
        cursor.close();

        return lowestID;
    }

    /**
     * Marks the server's current picture as cached by copying the profile id into the cached
     * column. False when the user is missing or the update does not hit exactly one row.
     */
    boolean updateUserProfileCache(int id){
        boolean success = false;
        User u = getUser(id);

        if(u != null){
            ContentValues values = new ContentValues();
            values.put(COL_PROFILE_CACHED, u.getProfileId());

            success = db.update(TABLE_USERS, values, COL_ID+"="+id, null) == 1;
        }

        return success;
    }

    /**
     * Equipment version of updateUserProfileCache.
     */
    boolean updateEquipProfileCache(int id){
        boolean success = false;
        Equipment e = getEquipmentObj(id);

        if(e != null){
            ContentValues values = new ContentValues();
            values.put(COL_PROFILE_CACHED, e.getProfileId());

            success = db.update(TABLE_EQUIP, values, COL_ID+"="+id, null) == 1;
        }

        return success;
    }

    /**
     * Users with a pending picture (negative cached id), reported with the positive picture id for
     * upload.
     */
    JSONArray getNewUserProfiles(){
        JSONArray new_pics = new JSONArray();
        Cursor cursor = db.query(TABLE_USERS, new String[]{COL_ID ,COL_PROFILE_CACHED},
                COL_PROFILE_CACHED+"<0", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            //new pic, cached = -profile_id
            int id = cursor.getInt(0);
            int profile_id = Math.abs(cursor.getInt(1));
            JSONObject pic = new JSONObject();
            try {
                pic.put("id", id);
                pic.put("profile", profile_id);
                new_pics.put(pic);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cursor.moveToNext();
        }
        cursor.close();
        return new_pics;
    }

    /**
     * Equipment version of getNewUserProfiles.
     */
    JSONArray getNewEquipProfiles(){
        JSONArray new_pics = new JSONArray();
        Cursor cursor = db.query(TABLE_EQUIP, new String[]{ COL_ID, COL_PROFILE_CACHED},
                COL_PROFILE_CACHED+"<0", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            //new pic, cached = -profile_id
            int id = cursor.getInt(0);
            int profile_id = Math.abs(cursor.getInt(1));
            JSONObject pic = new JSONObject();
            try {
                pic.put("id", id);
                pic.put("profile", profile_id);
                new_pics.put(pic);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cursor.moveToNext();
        }
        cursor.close();
        return new_pics;
    }

    /**
     * Receipts get autoincrement ids, not local negative ones; deleteReceipt removes them once
     * sent. The claim text "1" or "0" is stored in an integer column, and loadReceipt compares it
     * with 1.
     */
    boolean addReceipt(Receipt r){
        ContentValues values = new ContentValues();
        values.put(COL_TIME, r.getTime());
        values.put(COL_JOB_ID, r.getJobId());
        values.put(COL_TASK_ID, r.getTaskId());
        values.put(COL_SUPPLY_ID, r.getSupplyId());
        values.put(COL_AMOUNT, r.getAmount());
        values.put(COL_CLAIM, r.isClaimed() ? "1" : "0");

        if(-1 == db.insert(TABLE_RECEIPTS, null, values)){
            addError(DB_ERROR_PREFIX+"Error inserting receipt: " + r.toString());
            return false;
        }

        return true;
    }

    /**
     * Removes one receipt; true only when exactly one row was deleted.
     */
    boolean deleteReceipt(int id) {
        return db.delete(TABLE_RECEIPTS, COL_ID + "=" + id, null) == 1;
    }

    /**
     * delete returns a row count of zero or more, so this is true whenever the call returns, even
     * if nothing was deleted.
     */
    private boolean deleteProblemsForEquip(int e_id){
        return db.delete(TABLE_PROBLEMS, COL_EQUIP_ID+"="+e_id, null) >= 0;
    }

    /**
     * Same pattern for equipment fields; used before rewriting them in createEquipment.
     */
    private boolean deleteFieldsForEquip(int e_id){
        return db.delete(TABLE_EQUIP_FIELDS, COL_EQUIP_ID+"="+e_id, null) >= 0;
    }

    /**
     * All stored receipts, oldest first.
     */
    JSONArray getReceipts() {
        JSONArray receipts = new JSONArray();
        Receipt r;
        Cursor cursor = db.query(TABLE_RECEIPTS, RECEIPT_COLUMNS, null, null, null, null, "time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            r = loadReceipt(cursor);
            receipts.put(r.toJSON());
            cursor.moveToNext();
        }
        cursor.close();

        return receipts;
    }

    /**
     * One receipt by id, or null when it does not exist.
     */
    Receipt getReceipt(int id){
        Receipt receipt = null;

        Cursor cursor = db.query(TABLE_RECEIPTS, RECEIPT_COLUMNS, COL_ID+"="+id,
                null, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            receipt = loadReceipt(cursor);
        }

        cursor.close();

        return receipt;
    }

    /**
     * Reads a RECEIPT_COLUMNS row; any claim value other than 1 reads as false.
     */
    private Receipt loadReceipt(Cursor cursor){
        int id = cursor.getInt(0);
        int time = cursor.getInt(1);
        int job_id = cursor.getInt(2);
        int task_id = cursor.getInt(3);
        int supply_id = cursor.getInt(4);
        double amount = cursor.getDouble(5);
        boolean claim = cursor.getInt(6) == 1;
        return new Receipt(id, time, job_id, task_id, supply_id, amount, claim);
    }

    /**
     * Deletes the note locally and, for a server note, queues a change so the deletion can be
     * sent. Negative-id notes never reached the server, so nothing is queued for them. False if
     * the note was missing or the queue insert failed.
     */
    boolean markJobNoteDelete(int id){
        boolean success = deleteJobNote(id);

        //can't mark the local copy for deletion
        if(success && id > 0) {
            ContentValues values = new ContentValues();
            values.put(COL_TYPE, CHANGE_DEL_JOB_NOTE);
            values.put(COL_ITEM_ID, id);
            values.put(COL_TIME, (int) (System.currentTimeMillis() / 1000));

            success = db.insert(TABLE_CHANGES, null, values) != -1;
        }

        return success;
    }

    /**
     * Removes a sent change by id.
     */
    boolean deleteChange(int id){
        return db.delete(TABLE_CHANGES, COL_ID+"="+id, null) != -1;
    }

    /**
     * Reads the note, flips its important flag and marks it modified with the current time. False
     * when the note is missing.
     */
    boolean toggleJobNoteImportant(int id){
        JobNote n;
        Cursor cursor = db.query(TABLE_JOB_NOTES, JOB_NOTES_COLUMNS, COL_ID+"="+id, null, null, null, null);
        cursor.moveToFirst();
        n = cursor.isAfterLast() ? null : loadJobNote(cursor);
        cursor.close();

        boolean success = false;
        if(n != null) {
            ContentValues values = new ContentValues();
            values.put(COL_IMPORTANT, !n.isImportant());
            values.put(COL_TIME, (int) (System.currentTimeMillis() / 1000));
            values.put(COL_MODIFIED, 1);

            success = db.update(TABLE_JOB_NOTES, values, COL_ID+"="+id, null) == 1;
        }

        return success;
    }

    /**
     * New notes get a local negative id and mod=1, so getJobNoteUpdates sends them. viewed is set
     * to now so a user's own note does not look unread, and new_view keeps its default 0, so no
     * view is reported for it.
     */
    boolean addJobNote(int job_id, String note, boolean important){
        int id = getNextLocalID(TABLE_JOB_NOTES);
        boolean success = true;
        ContentValues values = new ContentValues();
        values.put(COL_ID, id);
        values.put(COL_JOB_ID, job_id);
        values.put(COL_NOTE, note);
        values.put(COL_TIME, (int) (System.currentTimeMillis()/1000));
        values.put(COL_IMPORTANT, important ? 1 : 0);
        values.put(COL_VIEWED, (int) (System.currentTimeMillis()/1000));
        values.put(COL_MODIFIED, 1);

        if(-1 == db.insert(TABLE_JOB_NOTES, null, values)){
            success = false;
            addError(DB_ERROR_PREFIX+"Error inserting job note: j_id "+job_id+", note " +note);
        }

        return success;
    }

    /**
     * First-view recorder for job notes, with the same viewed=0 rule as viewNews.
     */
    boolean viewJobNote(int id){
        ContentValues values = new ContentValues();
        int time = (int) (System.currentTimeMillis()/1000);
        values.put(COL_VIEWED, time);
        values.put(COL_NEW_VIEW, 1);
        return db.update(TABLE_JOB_NOTES, values, COL_ID + "=" + id + " AND " + COL_VIEWED + "=0", null) == 1;
    }

    /**
     * Notes with mod=1: new local notes (negative id) and edited server notes, both sent to the
     * server.
     */
    JSONArray getJobNoteUpdates(){
        JSONArray notes = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_JOB_NOTES, new String[]{
                COL_JOB_ID,
                COL_NOTE,
                COL_TIME,
                COL_IMPORTANT,
                COL_ID,
                COL_MODIFIED
        }, COL_MODIFIED+"=1", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            o = new JSONObject();
            try {
                o.put("j_id", cursor.getInt(0));
                o.put("note", cursor.getString(1));
                o.put("time", cursor.getInt(2));
                o.put("important", cursor.getInt(3));
                o.put("id", cursor.getInt(4));
                notes.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    /**
     * Pending views of server notes only; id > 0 leaves out local notes the server does not know.
     */
    JSONArray getJobNoteViews(){
        JSONArray notes = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_JOB_NOTES, new String[]{
                COL_ID,
                COL_VIEWED,
        }, COL_ID+" > 0 AND "+ COL_NEW_VIEW+"=1", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            o = new JSONObject();
            try {
                o.put("n_id", cursor.getInt(0));
                o.put("time", cursor.getInt(1));
                notes.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    /**
     * Logs an amount of material used on a job and task at the current time, for upload through
     * getNewMaterialTrack.
     */
    boolean trackMaterial(int mat_id, int job_id, int task_id, int amount){
        ContentValues values = new ContentValues();
        values.put(COL_MAT_ID, mat_id);
        values.put(COL_JOB_ID, job_id);
        values.put(COL_TASK_ID, task_id);
        values.put(COL_AMOUNT, amount);
        values.put(COL_TIME, (int)(System.currentTimeMillis()/1000));
        return db.insert(TABLE_MATERIAL_TRACK, null, values) != -1;
    }

    /**
     * All material-tracking rows, oldest first. moveToNext sits outside the try, so a malformed
     * row is logged and skipped.
     */
    JSONArray getNewMaterialTrack(){
        JSONArray tracks = new JSONArray();
        JSONObject track;
        Cursor cursor = db.query(TABLE_MATERIAL_TRACK, MATERIAL_TRACK_COLUMNS, null, null, null, null, "time ASC, _id ASC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            track = new JSONObject();
            try {
                track.put("id", cursor.getInt(0));
                track.put("m_id", cursor.getInt(1));
                track.put("j_id", cursor.getInt(2));
                track.put("t_id", cursor.getInt(3));
                track.put("amount", cursor.getInt(4));
                track.put("time", cursor.getInt(5));
                tracks.put(track);
            } catch (JSONException e) {
                Logger.getInstance(context).log("CACHE","Material track malformed");
            }
            cursor.moveToNext();
        }
        cursor.close();

        return tracks;
    }

    /**
     * Saves a local edit of name and jobs, stamps the current time and sets mod so getTaskUpdates
     * picks the task up. Type and count are left untouched.
     */
    boolean updateTask(Task t){
        ContentValues values = new ContentValues();
        values.put(COL_NAME, t.getName());
        values.put(COL_JOBS, t.getJobs());
        values.put(COL_TIME, (int)(System.currentTimeMillis()/1000));
        values.put(COL_MODIFIED, 1);
        return db.update(TABLE_TASKS, values, COL_ID+"="+t.getId(), null) == 1;
    }

    /**
     * Reads a TASK_PIC_COLUMNS row; url holds the file name.
     */
    private TaskPic loadTaskPic(Cursor cursor){
        int id = cursor.getInt(0);
        int t_id = cursor.getInt(1);
        int j_id = cursor.getInt(2);
        String url = cursor.getString(3);
        int time = cursor.getInt(4);
        int type = cursor.getInt(5);
        return new TaskPic(id, t_id, j_id, url, time, type);
    }

    /**
     * Stores a picture taken on the device under a negative id, which marks it for upload.
     */
    boolean addTaskPic(TaskPic p){

        int id = getNextLocalID(TABLE_TASK_PICS);
        ContentValues values = new ContentValues();
        values.put(COL_ID, id);
        values.put(COL_TASK_ID, p.getTaskId());
        values.put(COL_JOB_ID, p.getJobId());
        values.put(COL_URL, p.getFileName());
        values.put(COL_TIME, p.getTime());
        values.put(COL_TYPE, p.getType());

        return db.insert(TABLE_TASK_PICS, null, values) != -1;
    }

    /**
     * Upserts a server task picture. Unlike most create methods, a failure here is not recorded
     * with addError.
     */
    boolean createTaskPic(JSONObject o){
        TaskPic p = TaskPic.parse(o);
        if(p == null){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_ID, p.getId());
        values.put(COL_TASK_ID, p.getTaskId());
        values.put(COL_JOB_ID, p.getJobId());
        values.put(COL_URL, p.getFileName());
        values.put(COL_TIME, p.getTime());
        values.put(COL_TYPE, p.getType());

        if(-1 == fkSafeReplace(TABLE_TASK_PICS, values) ){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Local pictures that are ready for upload. t_id>0 holds back pictures of a task that is still
     * local, until updateTaskID gives the task its server id.
     */
    JSONArray getNewTaskPics(){
        JSONArray pics = new JSONArray();
        JSONObject o;
        TaskPic p;

        Cursor cursor = db.query(TABLE_TASK_PICS, TASK_PIC_COLUMNS, "_id<0 AND t_id>0", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            p = loadTaskPic(cursor);
            if(p != null){
                o = p.toJSON();
                pics.put(o);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return pics;
    }

    /**
     * Every task picture, local and server ones alike.
     */
    JSONArray getTaskPics(){
        JSONArray pics = new JSONArray();
        JSONObject o;
        TaskPic p;

        Cursor cursor = db.query(TABLE_TASK_PICS, TASK_PIC_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            p = loadTaskPic(cursor);
            if(p != null){
                o = p.toJSON();
                pics.put(o);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return pics;
    }

    /**
     * Tasks the server must learn about: local ones (negative id) or edited ones (mod=1), oldest
     * first.
     */
    JSONArray getTaskUpdates(){
        JSONArray tasks = new JSONArray();
        JSONObject o;
        Task t;

        Cursor cursor = db.query(TABLE_TASKS, TASK_COLUMNS, "_id<0 OR "+COL_MODIFIED+"=1", null, null, null, "time ASC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            t = loadTask(cursor);
            if(t != null){
                o = new JSONObject();
                try {
                    o.put("id", t.getId());
                    o.put("name", t.getName());
                    o.put("time", t.getTime());
                    o.put("type", t.getType().getId());
                    o.put("jobs", t.getJobs());
                    tasks.put(o);
                } catch (JSONException e) {
                    Logger.getInstance(context).log("ROOR", "Bad task update");
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        return tasks;
    }

    /**
     * An uploaded picture's row is removed outright, not renumbered.
     */
    boolean markTaskPicUploaded(int id){
        return db.delete(TABLE_TASK_PICS, COL_ID + "=" + id, null) == 1;
    }

    /**
     * Builds the task with a local negative id and a count of 0, then writes it through createTask
     * via its JSON, so local and server tasks share one insert path.
     */
    boolean addTask(String name, Task.TYPE type, int job_id, boolean update_time){
        int id = getNextLocalID(TABLE_TASKS);
        Task t = new Task(id, name, type.getId(), (int)(System.currentTimeMillis()/1000), 0, "");
        t.addJob(job_id, update_time, false);
        return createTask(t.toJSON());
    }

    /**
     * Moves a local task to its server id and clears mod. Its pictures are repointed so
     * getNewTaskPics can upload them. The picture update uses >= 0, so a task without pictures
     * still succeeds.
     */
    boolean updateTaskID(int old_id, int new_id){
        ContentValues values = new ContentValues();
        values.put(COL_ID, new_id);
        values.put(COL_MODIFIED, 0);
        ContentValues task_pic_values = new ContentValues();
        task_pic_values.put(COL_TASK_ID, new_id);
        return db.update(TABLE_TASKS, values, COL_ID+"="+old_id, null) == 1 &&
                db.update(TABLE_TASK_PICS, task_pic_values, COL_TASK_ID+"="+old_id, null) >= 0;
    }

    /**
     * Loads the picture first so its file can be removed after the row is. When the row existed,
     * the result is whatever p.delete(context) returns; otherwise it is the delete count check,
     * which is false.
     */
    boolean deleteTaskPic(int id){
        TaskPic p;
        boolean success = false;
        Cursor cursor = db.query(TABLE_TASK_PICS, TASK_PIC_COLUMNS, COL_ID+"="+id, null, null, null, null, "1");
        cursor.moveToFirst();
        p = cursor.isAfterLast() ? null : loadTaskPic(cursor);
        cursor.close();
        success = db.delete(TABLE_TASK_PICS, COL_ID+"="+id, null) == 1;

        return p != null ? p.delete(context) : success;
    }

    /**
     * Moves a local note to its server id and clears mod so it is not sent again.
     */
    boolean updateJobNoteID(int old_id, int new_id){
        ContentValues values = new ContentValues();
        values.put(COL_ID, new_id);
        values.put(COL_MODIFIED, 0);
        return db.update(TABLE_JOB_NOTES, values, COL_ID+"="+old_id, null) == 1;
    }

    /**
     * Saves a local edit with the current time and mod=1; the view state is left as it was.
     */
    boolean editJobNote(int id, String note, boolean important){
        ContentValues values = new ContentValues();
        int time = (int) (System.currentTimeMillis() / 1000);
        values.put(COL_TIME, time);
        values.put(COL_NOTE, note);
        values.put(COL_IMPORTANT, important ? 1 : 0);
        values.put(COL_MODIFIED, 1);

        return db.update(TABLE_JOB_NOTES, values, COL_ID + "=" + id, null) == 1;
    }

    /**
     * Punch locations have no foreign key to punches, so they are removed here by p_id. Only the
     * punch deletion decides the result.
     */
    boolean deleteShift(int punch_id) {
        boolean success = db.delete(TABLE_PUNCH, COL_ID + "=" + punch_id, null) == 1;
        //delete locations for punch
        db.delete(TABLE_PUNCH_LOCS, COL_PUNCH_ID+"="+punch_id, null);

        return success;
    }

    /**
     * Renumbers a punch to its server id. Only when exactly one row changed are its locations
     * moved to the new p_id.
     */
    boolean updatePunchId(int old_id, int new_id){
        boolean success;
        ContentValues values = new ContentValues();
        values.put(COL_ID, new_id);
        int rows_affected = db.update(TABLE_PUNCH, values, COL_ID+"="+old_id, null);

        if(rows_affected < 1){
            success = false;
            addError(DB_ERROR_PREFIX+"Could not update punch ID: "+old_id+" not found");
        }
        else if(rows_affected > 1){
            success = false;
            addError(DB_ERROR_PREFIX+"Updated more than one punch with ID: "+old_id);
        }
        else{
            success = true;
            values = new ContentValues();
            values.put(COL_PUNCH_ID, new_id);
            db.update(TABLE_PUNCH_LOCS, values, COL_PUNCH_ID+"="+old_id, null);
        }

        return success;
    }

    /**
     * Stores a GPS fix for a job at the current time.
     */
    boolean addLocation(int job_id, double lat, double lon, int acc){
        ContentValues values = new ContentValues();
        values.put(COL_JOB_ID, job_id);
        // Whole seconds, as the other times are stored.
        int time = (int) (System.currentTimeMillis() / 1000L);
        values.put(COL_TIME, time);
        values.put(COL_GPS_LAT, lat);
        values.put(COL_GPS_LONG, lon);
        values.put(COL_GPS_ACC, acc);
        return db.insert(TABLE_LOCATIONS, null, values) != -1;
    }

    /**
     * The newest fix by time, or null when none is stored or the JSON cannot be built.
     */
    JSONObject getLatestLocation(){
        JSONObject o = new JSONObject();
        Cursor cursor = db.query(TABLE_LOCATIONS, LOCATIONS_COLUMNS, null, null, null, null, COL_TIME+" DESC");
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return null;
        }
        int j_id = cursor.getInt(1);
        int time = cursor.getInt(2);
        double lat = cursor.getDouble(3);
        double gps_long = cursor.getDouble(4);
        int acc = cursor.getInt(5);
        try {
            o.put("j_id", j_id);
            o.put("time", time);
            o.put("gps_lat", lat);
            o.put("gps_long", gps_long);
            o.put("gps_acc", acc);
        } catch (JSONException e) {
            Logger.getInstance(context).log("ROOR", "Malformed location");
            o = null;
        }
        cursor.close();

        return o;
    }

    /**
     * Removes all fixes; true if any existed.
     */
    boolean clearLocations(){
        return db.delete(TABLE_LOCATIONS, null, null) > 0;
    }

    /**
     * Logs the message if a Logger exists, then stores it with the current time for upload. Needs
     * an open db, like every other method.
     */
    boolean addError(String msg){
        if(Logger.hasInstance()){
            Logger.getInstance(context).error("REPORTED-ERROR", msg);
        }
        ContentValues values = new ContentValues();
        values.put(COL_ERROR, msg);
        values.put(COL_TIME, (int) (System.currentTimeMillis() / 1000));
        return db.insert(TABLE_ERRORS, null, values) != -1;
    }

    /**
     * Removes an uploaded error by id.
     */
    boolean deleteError(int id){
        return db.delete(TABLE_ERRORS, COL_ID+"="+id, null) == 1;
    }

    /**
     * All stored errors for upload. moveToNext sits in finally so a JSON failure skips only that
     * row.
     */
    JSONArray getErrors(){
        JSONArray errors = new JSONArray();
        JSONObject o;
        Cursor cursor = db.query(TABLE_ERRORS, ERROR_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            o = new JSONObject();
            try {
                o.put("id", cursor.getInt(0));
                o.put("error", cursor.getString(1));
                o.put("time", cursor.getInt(2));
                errors.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally{
                cursor.moveToNext();
            }
        }
        cursor.close();
        return errors;
    }

    /**
     * Inserts a placeholder location for a punch using the column defaults and returns its row id,
     * or -1. updatePunchLocation fills it in later.
     */
    int createLocationForPunch(int punch_id){
        ContentValues values = new ContentValues();
        values.put(COL_PUNCH_ID, punch_id);
        return (int)db.insert(TABLE_PUNCH_LOCS, null, values);
    }

    /**
     * Fills a placeholder with a fix and the current time. The non-zero time is what makes
     * getFilledPunchLocations return it.
     */
    boolean updatePunchLocation(int id, double lat, double lon, int acc){
        ContentValues values = new ContentValues();
        int time = (int) (System.currentTimeMillis() / 1000);
        values.put(COL_TIME, time);
        values.put(COL_GPS_LAT, lat);
        values.put(COL_GPS_LONG, lon);
        values.put(COL_GPS_ACC, acc);
        if(1 != db.update(TABLE_PUNCH_LOCS, values, COL_ID+"="+id, null)){
            addError(DB_ERROR_PREFIX+"Error saving location: lat "+lat+", long "+lon+", acc "+acc);
            return false;
        }

        return true;
    }

    /**
     * Filled locations whose punch already has a server id (p_id > 0); locations of local punches
     * wait until updatePunchId renumbers them.
     */
    JSONArray getOldPunchLocations(){
        JSONArray old_locs = new JSONArray();
        JSONArray filled_locs = getFilledPunchLocations();
        JSONObject o;

        for(int i = 0; i < filled_locs.length(); i++){
            try {
                o = filled_locs.getJSONObject(i);
                // The key "p_id" written by getFilledPunchLocations is the same string as
                // COL_PUNCH_ID.
                if(o.getInt(COL_PUNCH_ID) > 0){
                    old_locs.put(o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return old_locs;
    }

    /**
     * Locations with time > 0, which leaves out placeholders that were never filled.
     */
    private JSONArray getFilledPunchLocations(){
        JSONArray locs = new JSONArray();
        JSONObject o;

        Cursor cursor = db.query(TABLE_PUNCH_LOCS, PUNCH_LOC_COLUMNS, COL_TIME+">0", null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            o = new JSONObject();
            try {
                o.put("id", cursor.getInt(0));
                o.put("p_id", cursor.getInt(1));
                o.put("time", cursor.getInt(2));
                o.put("gps_lat", cursor.getDouble(3));
                o.put("gps_long", cursor.getDouble(4));
                o.put("gps_acc", cursor.getInt(5));
                locs.put(o);
            } catch (JSONException e) {
                addError(DB_ERROR_PREFIX+"Error getting punch location: "+e.getMessage());
            }
            finally{
                cursor.moveToNext();
            }
        }
        cursor.close();
        return locs;
    }

    /**
     * True only when exactly one location was deleted; anything else is recorded as an error.
     */
    boolean deletePunchLocation(int loc_id){
        if(1 != db.delete(TABLE_PUNCH_LOCS, COL_ID+"="+loc_id, null)){
            addError(DB_ERROR_PREFIX+"Error deleting punch location: "+loc_id);
            return false;
        }
        return true;
    }

    /**
     * Applies one schedule from the server: deletes it when del is 1, otherwise upserts it after
     * clearing its user links. Returns the schedule id, or -1. A missing or zero id is rejected
     * before anything is touched.
     */
    int createSchedule(JSONObject body){
        int id = body.optInt("id", 0);
        boolean del = body.optInt("del", 0) == 1;

        if(id == 0){
            addError(DB_ERROR_PREFIX+"Malformed schedule from API: " + body.toString());
            return -1;
        }

        // Deleting cascades to the user links. A schedule that is not cached makes this return -1.
        if(del){
            if(!deleteSchedule(id)) {
                return -1;
            }
        }
        else{

            Schedule s = Schedule.parse(body);
            if(s == null){
                addError(DB_ERROR_PREFIX+"Error parsing schedule from API: " + body.toString());
                return -1;
            }

            //clear users on this schedule,
            //we're going to re-add with current values
            clearUsersInSchedule(s.getId());

            // The links were cleared above; scheduleUser adds the current set back one by one.
            ContentValues values = new ContentValues();
            values.put(COL_ID, s.getId());
            values.put(COL_JOB_ID, s.getJobID());
            values.put(COL_TASK_ID, s.getTaskID());
            values.put(COL_START_TIME_UTC, s.getStartTimeUTC());
            values.put(COL_END_TIME_UTC, s.getEndTimeUTC());

            if(-1 == fkSafeReplace(TABLE_SCHEDULE, values)){
                addError(DB_ERROR_PREFIX+"Error inserting schedule: " + s.toString());
                return -1;
            }
        }

        return id;
    }

    /**
     * True only when at least one link was removed.
     */
    private boolean clearUsersInSchedule(int s_id){
        return db.delete(TABLE_USERS_IN_SCHED, COL_SCHED_ID+"="+s_id, null) > 0;
    }

    /**
     * Links one user to one schedule, with ids under the keys "s" and "u". Ids of zero or below
     * are rejected. With foreign keys on, a link to a schedule or user that is not cached fails
     * the insert and is recorded.
     */
    boolean scheduleUser(JSONObject body){
        int s_id = body.optInt("s", 0);
        int u_id = body.optInt("u", 0);

        if(s_id <= 0 || u_id <= 0){
            addError(DB_ERROR_PREFIX+"Malformed user-schedule from API: " + body.toString());
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COL_SCHED_ID, s_id);
        values.put(COL_USER_ID, u_id);

        try {
            db.insertOrThrow(TABLE_USERS_IN_SCHED, null, values);
        }
        catch(SQLException e){
            addError(DB_ERROR_PREFIX+"Error inserting user-schedule: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Logs every cached schedule under SCHED_DUMP.
     */
    private void dumpSchedules(){
        Cursor cursor = db.rawQuery("SELECT s."+COL_ID
                                            +", s."+COL_JOB_ID
                                            +", s."+COL_TASK_ID
                                            +", s."+COL_START_TIME_UTC
                                            +", s."+COL_END_TIME_UTC
                                            +" FROM "+TABLE_SCHEDULE+" AS s"
                                    , null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int id = cursor.getInt(0);
            int j_id = cursor.getInt(1);
            int t_id = cursor.getInt(2);
            int start = cursor.getInt(3);
            int end = cursor.getInt(4);
            Schedule s = new Schedule(id, j_id, t_id, start, end);
            Logger.getInstance(context).log("SCHED_DUMP", s.toString());
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Logs every schedule-user link under SCHED_DUMP.
     */
    private void dumpUserSchedules(){
        Cursor cursor = db.rawQuery("SELECT s."+COL_SCHED_ID
                                            +", s."+COL_USER_ID
                                            +" FROM "+TABLE_USERS_IN_SCHED+" AS s"
                                    , null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int s_id = cursor.getInt(0);
            int u_id = cursor.getInt(1);
            Logger.getInstance(context).log("SCHED_DUMP",
                    String.format(Constants.get_default_locale(), "Sched: %d\tUser: %d", s_id, u_id));
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Schedules that have at least one user, ordered by start time, each with all its user ids.
     * The WHERE on l.u_id removes schedules without links, so the left join acts as an inner join.
     */
    JSONArray getSchedules(){
        List<Schedule> scheds = new LinkedList<>();
        Schedule s = null;

        Cursor cursor = db.rawQuery("SELECT s."+COL_ID
                                            +", s."+COL_JOB_ID
                                            +", s."+COL_TASK_ID
                                            +", s."+COL_START_TIME_UTC
                                            +", s."+COL_END_TIME_UTC
                                            +", l."+COL_USER_ID
                                    +" FROM "+TABLE_SCHEDULE+" AS s "
                                    +"LEFT JOIN "+TABLE_USERS_IN_SCHED+" AS l ON s."+COL_ID+"=l."+COL_SCHED_ID
                                    +" WHERE l."+COL_USER_ID+" IS NOT NULL"
                                    +" ORDER BY s."+COL_START_TIME_UTC+" ASC, l."+COL_SCHED_ID
                                    , null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int id = cursor.getInt(0);
            // Ordering by start time and then schedule id keeps all rows of one schedule together.
            // A new id starts a new Schedule, and every row adds one user to the current one.
            if(s == null || s.getId() != id) {
                int j_id = cursor.getInt(1);
                int t_id = cursor.getInt(2);
                int start = cursor.getInt(3);
                int end = cursor.getInt(4);

                s = new Schedule(id, j_id, t_id, start, end);
                scheds.add(s);
            }
            s.addUser(cursor.getInt(5));
            cursor.moveToNext();
        }

        cursor.close();

        JSONArray schedules = new JSONArray();
        for(Schedule sched : scheds){
            schedules.put(sched.toJSON());
        }

        return schedules;
    }

    private boolean deleteSchedule(int id){
        return db.delete(TABLE_SCHEDULE, COL_ID+"="+id, null) == 1;
    }

    /**
     * Deletes schedules whose end is before now shifted by the device offset; a null end never
     * compares as smaller.
     */
    boolean deletePastSchedules(){
        int now = (int) (System.currentTimeMillis() / 1000) + DateTimeUtils.get_device_offset();
        return db.delete(TABLE_SCHEDULE, COL_END_TIME_UTC+"<"+now, null) > 0;
    }

    private boolean deleteInspectionType(int id){
        return db.delete(TABLE_INSP_TYPES, COL_ID+"="+id, null) == 1;
    }

    /**
     * Upserts or deletes an inspection type. A deletion returns whether exactly one row went.
     */
    boolean createInspectionType(JSONObject o){
        InspectionType i = InspectionType.parse(o);

        if(i == null){
            return false;
        }

        if(i.shouldDelete()){
            return deleteInspectionType(i.getId());
        } else {

            ContentValues values = new ContentValues();
            values.put(COL_ID, i.getId());
            values.put(COL_NAME, i.getName());
            values.put(COL_EDITED, i.getEdited());

            if (-1 == fkSafeReplace(TABLE_INSP_TYPES, values)) {
                addError(DB_ERROR_PREFIX + "Error inserting inspection type: " + i.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an INSP_TYPE_COLUMNS row.
     */
    private InspectionType loadInspectionType(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int edited = cursor.getInt(2);
        return new InspectionType(id, name, edited);
    }

    /**
     * All cached inspection types as JSON.
     */
    JSONArray getInspectionTypes(){
        JSONArray types = new JSONArray();
        InspectionType type;
        Cursor cursor = db.query(TABLE_INSP_TYPES, INSP_TYPE_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            type = loadInspectionType(cursor);
            if(type != null) {
                types.put(type.toJSON());
            }
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * With foreign keys on, removing an inspection cascades to its meta, questions, answers and
     * responses.
     */
    private boolean deleteInspection(int id){
        return db.delete(TABLE_INSPECTIONS, COL_ID+"="+id, null) == 1;
    }

    /**
     * Meta and questions are removed here, and answers go by cascade from their questions. The
     * inspection row and its responses stay. Always returns true.
     */
    private boolean deleteInspectionData(int i_id){
        //meta
        db.delete(TABLE_INSPECTION_META, COL_INSP_ID+"="+i_id, null);
        //questions
        db.delete(TABLE_INSPECTION_QUESTIONS, COL_INSP_ID+"="+i_id, null);

        return true;
    }

    /**
     * Removes inspections that are deleted or replaced by a newer version; otherwise upserts the
     * inspection and rebuilds its meta, questions and answers from the parsed object.
     */
    boolean createInspection(JSONObject o){

        Inspection i = Inspection.parse(o);

        if(i == null){
            return false;
        }

        if(i.shouldDelete() || i.hasNewerVersion()){
            return deleteInspection(i.getId());
        } else {
            ContentValues values = new ContentValues();
            values.put(COL_ID, i.getId());
            values.put(COL_NAME, i.getName());
            values.put(COL_TYPE, i.getType());
            values.put(COL_EDITED, i.getEdited());
            values.put(COL_CHILD_ID, i.getChildId());

            // An inspection already in the cache is updated in place, so the responses that
            // cascade from it are kept; its questions are rebuilt below.
            if (-1 == fkSafeReplace(TABLE_INSPECTIONS, values)) {
                addError(DB_ERROR_PREFIX + "Error inserting inspection: " + i.toString());
                return false;
            }

            //clear data associated with this inspection first
            deleteInspectionData(i.getId());

            //add questions and answers
            createInspectionMeta(i);
            createInspectionQuestions(i);
            return true;
        }
    }

    /**
     * One meta row per type; the shared ContentValues keeps i_id and only type changes. Insert
     * failures are not checked, and the result is always true.
     */
    private boolean createInspectionMeta(Inspection i){
        List<Inspection.META> meta = i.getMetadata();
        if(meta.size() == 0){
            return true;
        }

        ContentValues values = new ContentValues();
        values.put(COL_INSP_ID, i.getId());

        for(Inspection.META m : meta){
            values.put(COL_TYPE, m.getId());
            db.insert(TABLE_INSPECTION_META, null, values);
        }

        return true;
    }

    /**
     * Questions keep their server ids through fkSafeReplace. The shared ContentValues is
     * overwritten field by field for each question.
     */
    private boolean createInspectionQuestions(Inspection i){

        List<Inspection.Question> questions = i.getQuestions();
        if(questions.size() == 0){
            return true;
        }

        ContentValues values = new ContentValues();
        values.put(COL_INSP_ID, i.getId());
        for(Inspection.Question q : questions){
            values.put(COL_ID, q.getId());
            values.put(COL_QUESTION, q.getQuestion());
            values.put(COL_TYPE, q.getType().getId());
            values.put(COL_REQUIRED, q.isRequired() ? 1 : 0);

            // Answers are only written for a question that was stored.
            if(-1 != fkSafeReplace(TABLE_INSPECTION_QUESTIONS, values)){
                createQuestionAnswers(q);
            }
        }

        return true;
    }

    /**
     * Upserts each answer choice under its own id; failures are ignored and the result is always
     * true.
     */
    private boolean createQuestionAnswers(Inspection.Question q){
        List<Listable> answers = q.getAnswers();
        if(answers.size() == 0){
            return true;
        }

        ContentValues values = new ContentValues();
        values.put(COL_QUESTION_ID, q.getId());
        int answer_id;
        String answer_val;
        for(Listable l : answers){
            answer_id = l.getId();
            answer_val = l.getName();
            values.put(COL_ID, answer_id);
            values.put(COL_VALUE, answer_val);
            fkSafeReplace(TABLE_INSPECTION_ANSWERS, values);
        }

        return true;
    }

    /**
     * Rebuilds all inspections in two queries: one for inspections with their meta types, one for
     * questions with their answers. Results come out in ascending inspection id, because
     * SparseArray keeps its keys sorted.
     */
    JSONArray getInspections(){
        SparseArray<Inspection> inspections = new SparseArray<>();
        SparseArray<Inspection.Question> questions = new SparseArray<>();

        Inspection insp = null;

        Cursor cursor = db.rawQuery("SELECT i."+COL_ID
                        +",i."+COL_NAME
                        +",i."+COL_TYPE
                        +",i."+COL_EDITED
                        +",i."+COL_CHILD_ID
                        +",m."+COL_TYPE+" AS m_type"
                        +" FROM "+TABLE_INSPECTIONS+" AS i"
                        +" LEFT JOIN "+TABLE_INSPECTION_META+" AS m ON m."+COL_INSP_ID+"=i."+COL_ID
                        +" ORDER BY i."+COL_ID+", m."+COL_TYPE
                , null
        );

        cursor.moveToFirst();
        int i_id;
        while(!cursor.isAfterLast()){

            i_id = cursor.getInt(0);

            // Each meta row repeats the inspection columns, so only the first row for an id
            // creates the Inspection.
            insp = inspections.get(i_id);
            //new inspection
            if(insp == null){
                String name = cursor.getString(1);
                int type = cursor.getInt(2);
                int edited = cursor.getInt(3);
                int child = cursor.getInt(4);
                insp = new Inspection(i_id, name, type, edited, child);
                inspections.put(insp.getId(), insp);
            }

            //META
            if(!cursor.isNull(5)){
                insp.addMetaType(cursor.getInt(5));
            }

            cursor.moveToNext();
        }
        cursor.close();


        // Ordered by inspection, then question, then answer, so each inspection's questions arrive
        // as one run and each question's answers follow it.
        cursor = db.rawQuery("SELECT q."+COL_INSP_ID
                        +", q."+COL_ID
                        +", q."+COL_QUESTION
                        +", q."+COL_TYPE
                        +", q."+COL_REQUIRED
                        +", a."+COL_ID+" AS ans_id"
                        +", a."+COL_VALUE
                        +" FROM "+TABLE_INSPECTION_QUESTIONS+" AS q"
                        +" LEFT JOIN "+TABLE_INSPECTION_ANSWERS+" AS a ON a."+COL_QUESTION_ID+"=q."+COL_ID
                        +" ORDER BY q."+COL_INSP_ID+" ASC, q."+COL_ID+" ASC, a."+COL_ID+" ASC"
                , null
        );

        Inspection.Question ques = null;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int i_id_from_ques = cursor.getInt(0);

            //check we're looking at the correct inspection
            if(insp == null || insp.getId() != i_id_from_ques){

                // Questions gathered for the previous inspection are attached before switching, in
                // ascending question id.
                if(insp != null && questions.size() > 0){
                    //no more questions for previous insp, add them
                    for(int i = 0; i < questions.size(); i++){
                        insp.addQuestion(questions.valueAt(i));
                    }
                    //reset question list for next inspection
                    questions = new SparseArray<>();
                }

                //move to next inspection
                insp = inspections.get(i_id_from_ques);
            }


            // Questions whose inspection was not loaded are skipped, because get returned null.
            if(insp != null){
                int id = cursor.getInt(1);
                //make sure we're still building from the same question
                ques = questions.get(id);

                //new question
                if(ques == null){
                    String name = cursor.getString(2);
                    int type = cursor.getInt(3);
                    boolean required = cursor.getInt(4) == 1;
                    ques = new Inspection.Question(id, name, type, required);
                    //add question, but don't attach answers yet
                    questions.put(id, ques);
                }

                //ANSWERS
                if(!cursor.isNull(5)){
                    int ans_id = cursor.getInt(5);
                    String ans_val = cursor.getString(6);
                    ques.addAnswer(ans_id, ans_val);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        //add last questions to last inspection
        if(insp != null && questions.size() > 0){
            for(int i = 0; i < questions.size(); i++){
                insp.addQuestion(questions.valueAt(i));
            }
        }

        JSONArray arr = new JSONArray();
        for(int i = 0; i < inspections.size(); i++){
            arr.put(inspections.valueAt(i).toJSON());
        }

        return arr;
    }

    /**
     * With foreign keys on, deleting the response removes its meta and answers by cascade.
     */
    boolean deleteInspectionResponse(int id) {
        return db.delete(TABLE_INSPECTION_RESPONSES, COL_ID + "=" + id, null) == 1;
    }

    /**
     * Stores a new local response with its meta and answers. Null or an already synced (positive)
     * id throws IllegalArgumentException. Any failed meta or answer insert deletes the response
     * and, by cascade, everything inserted for it, then returns false.
     */
    boolean addInspectionResponse(InspectionResponse r){
        if(r == null){
            throw new IllegalArgumentException("Inspection Response cannot be null");
        }

        if(r.getId() > 0){
            throw new IllegalArgumentException("Inspection Response has already been synced with server. addInspectionResponse should be used only for new trips created locally. InspResp: "+r.toString());
        }

        // The negative id marks the response for getNewInspectionResponses until updateResponseId
        // replaces it.
        int resp_id = getNextLocalID(TABLE_INSPECTION_RESPONSES);

        //insert response
        ContentValues values = new ContentValues();
        values.put(COL_ID, resp_id);
        values.put(COL_INSP_ID, r.getInspId());
        values.put(COL_USER_ID, r.getUserId());
        values.put(COL_JOB_ID, r.getJobId());
        values.put(COL_CREATED, r.getCreated());

        // insertOrThrow surfaces foreign-key failures, such as an unknown inspection, user or job,
        // as a catchable SQLException.
        try{
            db.insertOrThrow(TABLE_INSPECTION_RESPONSES, null, values);
        }
        catch(SQLException e){
            addError(DB_ERROR_PREFIX+"Error adding inspeciton response: "+e.getMessage());
            return false;
        }

        //the insertion worked, assign the local id
        r.setId(resp_id);

        //insert metadata
        for(Listable meta : r.getMetaResponses()){
            // One row per metadata value the user entered, tied to the response just inserted.
            ContentValues meta_vals = new ContentValues();
            meta_vals.put(COL_RESPONSE_ID, resp_id);
            meta_vals.put(COL_META_ID, meta.getId());
            meta_vals.put(COL_VALUE, meta.getName());

            try{
                db.insertOrThrow(TABLE_INSPECTION_RESPONSE_META, null, meta_vals);
            }
            catch(SQLException e){
                addError(DB_ERROR_PREFIX+"Error adding inspection response meta: "+e.getMessage());
                //removing response cascades deletion of all associated meta and answers
                deleteInspectionResponse(resp_id);
                return false;
            }
        }

        //insert responses
        for(Listable a : r.getQuestionResponses()){
            // One row per question answer, tied to the same response.
            ContentValues ans_vals = new ContentValues();
            ans_vals.put(COL_RESPONSE_ID, resp_id);
            ans_vals.put(COL_QUESTION_ID, a.getId());
            ans_vals.put(COL_VALUE, a.getName());

            try{
                db.insertOrThrow(TABLE_INSPECTION_RESPONSE_ANSWERS, null, ans_vals);
            }
            catch(SQLException e){
                addError(DB_ERROR_PREFIX+"Error adding inspection response answer: "+e.getMessage());
                //removing response cascades deletion of all associated meta and answers
                deleteInspectionResponse(resp_id);
                return false;
            }
        }

        return true;
    }

    /**
     * For each inspection and job pair, the newest response with its meta and answers. The user is
     * not part of the pairing, so the newest response wins whoever made it.
     */
    JSONArray getLastInspectionResponses(){
        List<Integer> resp_ids = new LinkedList<>();
        List<InspectionResponse> responses = new LinkedList<>();
        InspectionResponse r = null;

        // The self-join looks for a newer response of the same inspection and job; keeping rows
        // where none exists leaves only the newest. Example: responses created at 100 and 200 for
        // inspection 3, job 9 keep only the 200 one. Two responses with the same created time are
        // both kept.
        Cursor cursor = db.rawQuery(
                          "SELECT"
                        + " r." + COL_ID
                        + ", r." + COL_INSP_ID
                        + ", r." + COL_USER_ID
                        + ", r." + COL_JOB_ID
                        + ", r." + COL_CREATED
                        + ", m." + COL_META_ID
                        + ", m." + COL_VALUE
                        + " FROM " + TABLE_INSPECTION_RESPONSES + " AS r"
                        + " LEFT JOIN " + TABLE_INSPECTION_RESPONSES + " AS r2"
                        + " ON r." + COL_INSP_ID + "=r2." + COL_INSP_ID
                        + " AND r." + COL_JOB_ID + "=r2." + COL_JOB_ID
                        + " AND r2." + COL_CREATED + ">r." + COL_CREATED
                        + " LEFT JOIN " + TABLE_INSPECTION_RESPONSE_META + " AS m"
                        + " ON m." + COL_RESPONSE_ID + "=r." + COL_ID
                        + " WHERE r2." + COL_ID + " IS NULL"
                        + " ORDER BY"
                        + " r." + COL_CREATED + " ASC"
                        + ", r." + COL_ID + " DESC"
                        + ", m." + COL_META_ID + " ASC"
                        , null
        );
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){

            int r_id = cursor.getInt(0);

            // Meta rows repeat the response columns; a change of id starts the next response, and
            // its id is queued for the answer lookup.
            if(r == null || r.getId() != r_id){
                int i_id = cursor.getInt(1);
                int u_id = cursor.getInt(2);
                int j_id = cursor.getInt(3);
                int created = cursor.getInt(4);
                r = new InspectionResponse(r_id, i_id, u_id, j_id, created);
                responses.add(r);
                resp_ids.add(r_id);
            }
            //set meta
            if(!cursor.isNull(5)){
                r.respondMeta(cursor.getInt(5), cursor.getString(6));
            }

            cursor.moveToNext();
        }
        cursor.close();

        r = null;

        //look up the answers in batches of at most 1000 response ids
        while(!resp_ids.isEmpty()){
            // Each IN list holds at most 1000 ids. Example: 2500 responses need three queries with
            // 1000, 1000 and 500 ids.
            int count = 0;
            String ids = null;
            while(!resp_ids.isEmpty() && count < 1000){
                int r_id = resp_ids.remove(0);
                count++;
                if(ids == null){
                    ids = String.valueOf(r_id);
                } else {
                    ids += ","+r_id;
                }
            }

            // The ids are integers read from the database and joined with commas into the IN list.
            cursor = db.rawQuery(
                    "SELECT " + COL_RESPONSE_ID + ", " + COL_QUESTION_ID + ", " + COL_VALUE
                            + " FROM " + TABLE_INSPECTION_RESPONSE_ANSWERS
                            + " WHERE " + COL_RESPONSE_ID + " IN (" + ids + ")"
                            + " ORDER BY " + COL_RESPONSE_ID + " ASC, " + COL_QUESTION_ID + " ASC, " + COL_VALUE + " ASC"
                    , null
            );
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int r_id = cursor.getInt(0);

                // Answers are sorted by response id, so the linear search only runs when the
                // response changes.
                if (r == null || r.getId() != r_id) {
                    r = null;

                    for(InspectionResponse resp : responses){
                        if(resp.getId() == r_id){
                            r = resp;
                            break;
                        }
                    }
                }

                //happens if cascading delete happens in the middle of this operation
                if(r == null){
                    continue;
                }

                // Each row adds one question answer to the current response.
                r.respondQuestion(cursor.getInt(1), cursor.getString(2));
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Responses are serialised in the order of the first query: oldest first, and at equal
        // times the newer local id first.
        JSONArray response_arr = new JSONArray();
        for(InspectionResponse resp : responses){
            response_arr.put(resp.toJSON());
        }

        return response_arr;
    }

    /**
     * Every response made on the device (negative id) with its meta and answers, for upload.
     */
    JSONArray getNewInspectionResponses(){
        List<InspectionResponse> responses = new LinkedList<>();
        InspectionResponse r = null;

        Cursor cursor = db.rawQuery(
                "SELECT"
                        + " r." + COL_ID
                        + ", r." + COL_INSP_ID
                        + ", r." + COL_USER_ID
                        + ", r." + COL_JOB_ID
                        + ", r." + COL_CREATED
                        + ", m." + COL_META_ID
                        + ", m." + COL_VALUE
                        + " FROM " + TABLE_INSPECTION_RESPONSES + " AS r"
                        + " LEFT JOIN " + TABLE_INSPECTION_RESPONSE_META + " AS m"
                        + " ON m." + COL_RESPONSE_ID + "=r." + COL_ID
                        + " WHERE r." + COL_ID + "<0"
                        + " ORDER BY"
                        + " r." + COL_CREATED + " ASC"
                        + ", r." + COL_ID + " DESC"
                        + ", m." + COL_META_ID + " ASC"
                , null
        );
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){

            int r_id = cursor.getInt(0);

            if(r == null || r.getId() != r_id){
                int i_id = cursor.getInt(1);
                int u_id = cursor.getInt(2);
                int j_id = cursor.getInt(3);
                int created = cursor.getInt(4);
                r = new InspectionResponse(r_id, i_id, u_id, j_id, created);
                responses.add(r);
            }
            //set meta
            if(!cursor.isNull(5)){
                r.respondMeta(cursor.getInt(5), cursor.getString(6));
            }

            cursor.moveToNext();
        }
        cursor.close();
        r = null;

        //get answers
        cursor = db.rawQuery(
                "SELECT " + COL_RESPONSE_ID + ", " + COL_QUESTION_ID + ", " + COL_VALUE
                        + " FROM " + TABLE_INSPECTION_RESPONSE_ANSWERS
                        + " WHERE " + COL_RESPONSE_ID + "<0"
                        + " ORDER BY " + COL_RESPONSE_ID + " ASC, " + COL_QUESTION_ID + " ASC, " + COL_VALUE + " ASC"
                , null
        );
        // Answers for all local responses come from a single query, without the batching
        // getLastInspectionResponses uses.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int r_id = cursor.getInt(0);

            if (r == null || r.getId() != r_id) {
                r = null;

                for(InspectionResponse resp : responses){
                    if(resp.getId() == r_id){
                        r = resp;
                        break;
                    }
                }
            }

            //happens if cascading delete happens in the middle of this operation
            if(r == null){
                continue;
            }

            r.respondQuestion(cursor.getInt(1), cursor.getString(2));
            cursor.moveToNext();
        }
        cursor.close();

        JSONArray response_arr = new JSONArray();
        for(InspectionResponse resp : responses){
            response_arr.put(resp.toJSON());
        }

        return response_arr;
    }

    /**
     * With foreign keys on, ON UPDATE CASCADE carries the new id into the response's meta and
     * answer rows.
     */
    boolean updateResponseId(int oldId, int newId){
        ContentValues values = new ContentValues();
        values.put(COL_ID, newId);
        return db.update(TABLE_INSPECTION_RESPONSES, values, COL_ID+"="+oldId, null) == 1;
    }

    /**
     * True only when exactly one document type was deleted.
     */
    private boolean deleteDocumentType(int id){
        return db.delete(TABLE_DOC_TYPES, COL_ID+"="+id, null) == 1;
    }

    /**
     * Upserts or deletes a document type. Deleting one cascades to its documents.
     */
    boolean createDocumentType(JSONObject o){
        DocumentType d = DocumentType.parse(o);

        if(d == null){
            return false;
        }

        if(d.shouldDelete()){
            return deleteDocumentType(d.getId());
        } else {

            ContentValues values = new ContentValues();
            values.put(COL_ID, d.getId());
            values.put(COL_NAME, d.getName());
            values.put(COL_EDITED, d.getEdited());

            if (-1 == fkSafeReplace(TABLE_DOC_TYPES, values)) {
                addError(DB_ERROR_PREFIX + "Error inserting document type: " + d.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a DOC_TYPE_COLUMNS row.
     */
    private DocumentType loadDocumentType(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int edited = cursor.getInt(2);
        return new DocumentType(id, name, edited);
    }

    /**
     * All cached document types as JSON.
     */
    JSONArray getDocumentTypes(){
        JSONArray types = new JSONArray();
        DocumentType type;
        Cursor cursor = db.query(TABLE_DOC_TYPES, DOC_TYPE_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            type = loadDocumentType(cursor);
            if(type != null) {
                types.put(type.toJSON());
            }
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * True only when exactly one document row was deleted.
     */
    private boolean deleteDocument(int id){
        return db.delete(TABLE_DOCUMENTS, COL_ID+"="+id, null) == 1;
    }

    /**
     * Applies one document from the server and returns it, or null when parsing or the write
     * fails. The cached file is removed first in both cases, so a changed or deleted document is
     * downloaded again when needed.
     */
    Document createDocument(JSONObject o){

        Document d = Document.parse(o);

        if(d == null){
            return null;
        }

        //always clear the cached file
        FileHelper.delete_document_file(context, d);

        if(d.shouldDelete()){
            // The parsed Document is returned on a successful delete, so the caller still knows
            // what was removed.
            return !deleteDocument(d.getId()) ? null : d;
        } else {
            ContentValues values = new ContentValues();
            values.put(COL_ID, d.getId());
            values.put(COL_NAME, d.getName());
            values.put(COL_TYPE, d.getType());
            values.put(COL_MIME_TYPE, d.getMimeType());
            values.put(COL_VIEWED, d.getViewed());
            values.put(COL_EDITED, d.getEdited());

            if (-1 == fkSafeReplace(TABLE_DOCUMENTS, values)) {
                addError(DB_ERROR_PREFIX + "Error inserting document: " + d.toString());
                return null;
            }

            return d;
        }
    }

    /**
     * Reads a DOCUMENTS_COLUMNS row; the constructor takes viewed before edited.
     */
    private Document loadDocument(Cursor cursor){
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        int type = cursor.getInt(2);
        String mime_type = cursor.getString(3);
        int edited = cursor.getInt(4);
        int viewed = cursor.getInt(5);
        return new Document(id, name, type, mime_type, viewed, edited);
    }

    /**
     * Ids of zero or below are rejected without a query. Otherwise returns the document, or null
     * when it is missing.
     */
    private Document getDocument(int id){
        Document document = null;

        if(id <= 0){
            return null;
        }

        Cursor cursor = db.query(TABLE_DOCUMENTS, DOCUMENTS_COLUMNS, COL_ID+"="+id,
                null, null, null, null, "1");

        cursor.moveToFirst();

        if(!cursor.isAfterLast()){
            document = loadDocument(cursor);
        }

        cursor.close();

        return document;
    }

    /**
     * All cached documents as JSON.
     */
    JSONArray getDocuments(){
        JSONArray docs = new JSONArray();
        Document doc;
        Cursor cursor = db.query(TABLE_DOCUMENTS, DOCUMENTS_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            doc = loadDocument(cursor);
            if(doc != null) {
                docs.put(doc.toJSON());
            }
            cursor.moveToNext();
        }
        cursor.close();

        return docs;
    }

    /**
     * Unlike viewNews, this overwrites the view time on every call, so it always holds the latest
     * view.
     */
    boolean viewDocument(int id){
        int now = (int) (System.currentTimeMillis()/1000);

        ContentValues values = new ContentValues();
        values.put(COL_VIEWED, now);

        return db.update(TABLE_DOCUMENTS, values, COL_ID + "=" + id, null) == 1;
    }

    /**
     * Documents viewed after most_recent, as id and time pairs; documents never viewed have a null
     * viewed and are left out.
     */
    JSONArray getDocumentViews(int most_recent){
        JSONArray views = new JSONArray();
        Cursor cursor = db.query(TABLE_DOCUMENTS, new String[]{COL_ID, COL_VIEWED},
                COL_VIEWED+">"+most_recent, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            int id = cursor.getInt(0);
            int time = cursor.getInt(1);

            JSONObject o = null;
            try {
                o = new JSONObject();
                o.put("id", id);
                o.put("time", time);
            } catch (JSONException e) {
                addError("Failed to get document view: "+e.getMessage());
                o = null;
            }

            if(o != null) {
                views.put(o);
            }

            cursor.moveToNext();
        }
        cursor.close();

        return views;
    }

    /**
     * With foreign keys on, deleting a trip also deletes its locations.
     */
    boolean deleteTrip(int id){
        return db.delete(TABLE_TRIPS, COL_ID+"="+id, null) == 1;
    }

    /**
     * Stores a new local trip and its GPS points. Null or an already synced trip throws
     * IllegalArgumentException. Only a failed trip insert returns false; failed points are
     * recorded and skipped.
     */
    boolean addTrip(Trip trip){
        if(trip == null){
            throw new IllegalArgumentException("Trip cannot be null");
        }

        if(trip.getId() > 0){
            throw new IllegalArgumentException("Trip has already been synced with server. addTrip should be used only for new trips created locally. Trip: "+trip.toString());
        }

        // The negative id marks the trip for getNewTrips and is also the trip_id of its locations.
        int local_id = getNextLocalID(TABLE_TRIPS);

        ContentValues values = new ContentValues();
        values.put(COL_ID, local_id);
        values.put(COL_EQUIP_ID, trip.getEquipId());
        values.put(COL_USER_ID, trip.getUserId());
        values.put(COL_START_TIME, trip.getStartTime());
        values.put(COL_CREATED, trip.getCreated());
        values.put(COL_EDITED, trip.getEdited());
        // Optional values left out are stored as null, and getNewTrips turns them back into 0, or
        // into -1 for distance.
        if(trip.getJobId() != 0){
            values.put(COL_JOB_ID, trip.getJobId());
        }
        if(trip.getTaskId() != 0){
            values.put(COL_TASK_ID, trip.getTaskId());
        }
        if(trip.getEndTime() > 0){
            values.put(COL_END_TIME, trip.getEndTime());
        }
        if(trip.getOdometerStart() > 0){
            values.put(COL_ODOMETER_START, trip.getOdometerStart());
        }
        if(trip.getOdometerEnd() > 0){
            values.put(COL_ODOMETER_END, trip.getOdometerEnd());
        }
        // A distance of 0 is stored, and only a negative distance becomes null. Example: -1 is
        // stored as null and read back as -1.
        if(trip.getDistance() >=0 ){
            values.put(COL_DISTANCE, trip.getDistance());
        }
        if(trip.getReason() != null && !trip.getReason().equals("")){
            values.put(COL_REASON, trip.getReason());
        }

        try{
            db.insertOrThrow(TABLE_TRIPS, null, values);
        }
        catch(SQLException e){
            addError(DB_ERROR_PREFIX+"Error adding trip: "+e.getMessage());
            return false;
        }

        //we know the insertion worked
        //we need the id for associated trip locations
        trip.setId(local_id);

        for(TripLocation loc : trip.getLocations()){
            // Asked for again for every point, because each insert lowers the table's minimum: -2,
            // -3 and so on in an empty table.
            int local_loc_id = getNextLocalID(TABLE_TRIP_LOCS);

            ContentValues loc_vals = new ContentValues();
            loc_vals.put(COL_ID, local_loc_id);
            loc_vals.put(COL_TRIP_ID, local_id);
            loc_vals.put(COL_TIME, loc.getTime());
            loc_vals.put(COL_GPS_LAT, loc.getGpsLat());
            loc_vals.put(COL_GPS_LONG, loc.getGpsLong());
            loc_vals.put(COL_GPS_ACC, loc.getAccuracy());

            try{
                db.insertOrThrow(TABLE_TRIP_LOCS, null, loc_vals);
                loc.setId(local_loc_id);
            }
            catch(SQLException e){
                //if one fails, we don't exit
                //we want to save any GPS points we get
                addError(DB_ERROR_PREFIX+"Error adding trip location: "+e.getMessage());
            }
        }

        //failed trip locations don't fail the trip
        return true;
    }

    /**
     * Local trips (negative ids) with their GPS points, oldest start first. At equal start times
     * the newer local id comes first, and the points are in time order.
     */
    JSONArray getNewTrips() {
        List<Trip> trips = new LinkedList<>();
        Trip trip = null;
        Cursor cursor = db.rawQuery(
                                "SELECT t." + COL_ID
                                        + ", t." + COL_EQUIP_ID
                                        + ", t." + COL_USER_ID
                                        + ", t." + COL_JOB_ID
                                        + ", t." + COL_TASK_ID
                                        + ", t." + COL_START_TIME
                                        + ", t." + COL_END_TIME
                                        + ", t." + COL_ODOMETER_START
                                        + ", t." + COL_ODOMETER_END
                                        + ", t." + COL_DISTANCE
                                        + ", t." + COL_REASON
                                        + ", t." + COL_CREATED
                                        + ", t." + COL_EDITED
                                        + ", l." + COL_ID + " AS loc_id"
                                        + ", l." + COL_TIME + " AS loc_time"
                                        + ", l." + COL_GPS_LAT
                                        + ", l." + COL_GPS_LONG
                                        + ", l." + COL_GPS_ACC
                                    + " FROM " + TABLE_TRIPS + " AS t"
                                    + " LEFT JOIN " + TABLE_TRIP_LOCS + " AS l ON l." + COL_TRIP_ID + "=t." + COL_ID
                                    + " WHERE t." + COL_ID + "<0"
                                    + " ORDER BY t." + COL_START_TIME + " ASC, t." + COL_ID + " DESC, l." + COL_TIME + " ASC"
                , null
        );

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int id = cursor.getInt(0);

            // Location rows repeat the trip columns, so only the first row for an id creates the
            // Trip.
            if(trip == null || trip.getId() != id){

                int equip_id = cursor.getInt(1);
                int user_id = cursor.getInt(2);
                // Nullable columns are read back as 0, matching the values addTrip leaves unset.
                int job_id = cursor.isNull(3) ? 0 : cursor.getInt(3);
                int task_id = cursor.isNull(4) ? 0 : cursor.getInt(4);
                int start_time = cursor.getInt(5);
                int end_time = cursor.isNull(6) ? 0 : cursor.getInt(6);
                int odo_start = cursor.isNull(7) ? 0 : cursor.getInt(7);
                int odo_end = cursor.isNull(8) ? 0 : cursor.getInt(8);
                // Null distance comes back as -1, because addTrip only stores distances of zero or
                // more.
                int distance = cursor.isNull(9) ? -1 : cursor.getInt(9);
                String reason = cursor.isNull(10) ? null : cursor.getString(10);
                int created = cursor.getInt(11);
                int edited = cursor.getInt(12);

                trip = new Trip(id, equip_id, user_id, job_id, task_id, start_time, end_time, odo_start, odo_end, distance, reason, created, edited);
                trips.add(trip);
            }

            //there could be no locations
            if(!cursor.isNull(13)){
                int id_location = cursor.getInt(13);
                int loc_time = cursor.getInt(14);
                double gps_lat = cursor.getDouble(15);
                double gps_long = cursor.getDouble(16);
                int gps_acc = cursor.getInt(17);

                // Each point gets the id of the trip it belongs to, and false is passed on to
                // addLocation.
                TripLocation loc = new TripLocation(id_location, trip.getId(), gps_lat, gps_long, gps_acc, loc_time);
                trip.addLocation(loc, false);
            }

            cursor.moveToNext();
        }
        cursor.close();

        // Trips are serialised in the order the query returned them.
        JSONArray trip_arr = new JSONArray();
        for(Trip t : trips){
            trip_arr.put(t.toJSON());
        }

        return trip_arr;
    }
}
