/*
 * Shows one job's profile, built entirely from locally cached JSON. refresh() shows a progress bar
 * and asks Cache for nine named arrays. onCacheLoaded finds the job by jID and matches the job's
 * comma-separated id lists against id-keyed lookups. It then filters schedules by the permission
 * flag and user id set in onActivityCreated, swaps in the profile layout and appends one card per
 * non-empty section. Tapping a phone row stores the number in pendingNumber and requests the call
 * permission, and onPermissionsGranted dials whatever number was stored last.
 */
package ca.solvaren.mobile.fragments.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentProfileFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.Contact;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.JobNote;
import ca.solvaren.mobile.local.obj.Schedule;
import ca.solvaren.mobile.local.obj.Subcontractor;
import ca.solvaren.mobile.local.obj.Supplier;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.net.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that renders the job profile screen and wires its taps to calls, emails, maps and other
 * profile fragments.
 */
public class JobProfileFragment extends BaseFragment {

    /**
     * Id of the job to show; 0 means onActivityCreated replaces it with the last job id saved in
     * preferences.
     */
    private int jID;
    /**
     * Number from the most recently tapped phone row, held here while the CALL_PHONE permission
     * request is pending; a later tap overwrites an earlier one.
     */
    private String pendingNumber;
    /**
     * True when the user has VIEW_ALL_SCHEDULES; then every schedule of the job is listed with all
     * scheduled names, otherwise only the user's own shifts with their own name.
     */
    private boolean see_scheds;
    /**
     * Current user's id, used both to filter schedules and to caption them when see_scheds is
     * false.
     */
    private int uID;

    /**
     * Limits map downloads to one per missing image: set true just before the re-check that
     * follows a successful download, and cleared once that re-check either finds the image or
     * misses again.
     */
    private boolean loopBreaker;

    /**
     * Passes 0, so the job id is taken from preferences in onActivityCreated.
     */
    public JobProfileFragment() {
        this(0);
    }

    public JobProfileFragment(int job_id) {
        jID = job_id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Either restores the saved job id or saves the given one, so a later instance built with
        // 0 reopens this same job.
        if (jID == 0)
            jID = PreferenceUtils.get_last_job_id(getActivity());
        else
            PreferenceUtils.set_last_job_id(getActivity(), jID);

        // Both values are read by loadVisibleSchedules and populateSchedules, so the cache must be
        // processed after this method has run.
        see_scheds = Client.has_permission(getActivity(), Client.PERMISSION.VIEW_ALL_SCHEDULES);
        uID = Client.get_user_id(getActivity());
    }

    /**
     * Parses entries one by one and returns the first whose id matches, stopping early; entries
     * that parse to null are skipped, and null is returned when nothing matches.
     */
    private Job findJob(int jID, JSONArray jobs) throws JSONException {
        for (int i = 0; i < jobs.length(); i++) {
            Job j = Job.parse(jobs.getJSONObject(i));

            if (j != null)
                if (j.getId() == jID)
                    return j;
        } return null;
    }

    /**
     * Builds an id-to-Task lookup; if two entries share an id, the later put overwrites the
     * earlier one.
     */
    private SparseArray<Task> loadTaskDict(JSONArray tasks) throws JSONException {
        SparseArray<Task> dict = new SparseArray<>(tasks.length());
        for (int i = 0; i < tasks.length(); i++) {
            Task t = Task.parse(tasks.getJSONObject(i));
            if (t != null)
                dict.put(t.getId(), t);
        } return dict;
    }

    /**
     * Builds an id-to-User lookup used for supervisors and schedule captions; duplicate ids keep
     * the last entry.
     */
    private SparseArray<User> loadUserDict(JSONArray users) throws JSONException {
        SparseArray<User> dict = new SparseArray<>(users.length());
        for (int i = 0; i < users.length(); i++) {
            User u = User.parse(users.getJSONObject(i));
            if (u != null)
                dict.put(u.getId(), u);
        } return dict;
    }

    /**
     * Indexes all subcontractors by id, then walks the job's id string in order, keeping only ids
     * that exist; for example "3,7" with only id 3 cached yields a one-element list holding
     * subcontractor 3.
     */
    private List<Subcontractor> loadSubsInJob(Job j, JSONArray subsJSON) throws JSONException {
        SparseArray<Subcontractor> subs = new SparseArray<>(subsJSON.length());
        for (int i = 0; i < subsJSON.length(); i++) {
            Subcontractor s = Subcontractor.parse(subsJSON.getJSONObject(i));
            if (s != null)
                subs.put(s.getId(), s);
        } List<Subcontractor> list = new ArrayList<>();

        // The literal string "null" means the job has no subcontractors; any other value must be
        // integers separated by commas, because parseInt throws NumberFormatException on a token
        // such as " 7".
        if (!j.getSubs().equals("null")) {
            String[] jSubs = j.getSubs().split(",");
            for (String sid : jSubs) {
                int id = Integer.parseInt(sid);
                if (subs.indexOfKey(id) >= 0)
                    list.add(subs.get(id));
            }
        } return list;
    }

    /**
     * Same lookup-then-filter pattern as loadSubsInJob, applied to the job's supplier id string;
     * ids not in the cache are dropped.
     */
    private List<Supplier> loadSuppliersInJob(Job j, JSONArray suppliersJSON) throws JSONException {
        SparseArray<Supplier> suppliers = new SparseArray<>(suppliersJSON.length());
        for (int i = 0; i < suppliersJSON.length(); i++) {
            Supplier s = Supplier.parse(suppliersJSON.getJSONObject(i));
            if (s != null)
                suppliers.put(s.getId(), s);
        } List<Supplier> list = new ArrayList<>();

        // "null" means no suppliers; otherwise each comma-separated token must parse as an
        // integer.
        if (!j.getSupply().equals("null")) {
            String[] jSuppl = j.getSupply().split(",");
            for (String sid : jSuppl) {
                int id = Integer.parseInt(sid);
                if (suppliers.indexOfKey(id) >= 0)
                    list.add(suppliers.get(id));
            }
        } return list;
    }

    /**
     * Same lookup-then-filter pattern for contacts, driven by the job's people id string; result
     * order follows that string, not the cache.
     */
    private List<Contact> loadContactsInJob(Job j, JSONArray contactsJSON) throws JSONException {
        SparseArray<Contact> contacts = new SparseArray<>(contactsJSON.length());
        for (int i = 0; i < contactsJSON.length(); i++) {
            Contact c = Contact.parse(contactsJSON.getJSONObject(i));
            if (c != null)
                contacts.put(c.getId(), c);
        } List<Contact> list = new ArrayList<>();

        // "null" means no contacts; otherwise every token is parsed as an integer.
        if (!j.getPeople().equals("null")) {
            String[] jCont = j.getPeople().split(",");
            for (String cid : jCont) {
                int id = Integer.parseInt(cid);
                if (contacts.indexOfKey(id) >= 0)
                    list.add(contacts.get(id));
            }
        } return list;
    }

    /**
     * Keeps notes whose job id equals this job's id, in cache order; onCacheLoaded sorts them
     * afterwards.
     */
    private List<JobNote> loadNotesInJob(Job j, JSONArray notesJSON) throws JSONException {
        List<JobNote> list = new ArrayList<>();
        for (int i = 0; i < notesJSON.length(); i++) {
            JobNote n = JobNote.parse(notesJSON.getJSONObject(i));
            if (n != null)
                if (n.getJobId() == j.getId())
                    list.add(n);
        } return list;
    }

    /**
     * Returns this job's visible schedules sorted by Schedule's own ordering, or an empty list
     * when the array is null.
     */
    private List<Schedule> loadVisibleSchedules(JSONArray sched) {
        List<Schedule> list = new LinkedList<>();
        if (sched != null) {
            for (int i = 0; i < sched.length(); i++) {
                Schedule s = Schedule.parse(sched.optJSONObject(i));

                // only keep schedules starting today or within the next week
                int ts = (int) (System.currentTimeMillis() / 1000L);
                // A schedule is kept only if it belongs to this job, the user may see it, and it
                // starts today or starts in the future before now plus 604800 seconds (7 days);
                // with ts at 1,000,000 the cutoff is 1,604,800.
                if (s.getJobID() == jID)
                    if (see_scheds || s.isUserScheduled(uID))
                        if (s.startsToday() || (s.isInFuture() && s.startsBefore(ts + 7 * 24 * 60 * 60)))
                            list.add(s);
            } Collections.sort(list);
        } return list;
    }

    /**
     * Posts onFail to the view's queue so the error handling runs on the UI thread; when the view
     * is already gone nothing is posted and no message is shown.
     */
    private void cacheLoadError(final int jErrStr) {
        if (getView() != null)
            getView().post(new Runnable() {
                @Override
                public void run() {
                    onFail(jErrStr);
                }
            });
    }

    /**
     * Starts the load; a null or empty cache, a missing array, or a missing job all end in
     * cacheLoadError with R.string.error_no_data. The key list here must include every array that
     * onCacheLoaded reads.
     */
    @Override
    protected void refresh() {
        showProgressBar();
        // Keys requested from the cache; onCacheLoaded reads each of them with getJSONArray, which
        // throws JSONException when one is absent.
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject cache) {
                try {
                    if (cache == null || cache.length() == 0)
                        cacheLoadError(R.string.error_no_data);
                    else
                        onCacheLoaded(cache);
                } catch (JSONException e) { cacheLoadError(R.string.error_no_data); }
            }
        }, "jobs", "tasks", "users", "subs", "supply",
                "contacts", "equipment", "jnotes", "sched");
    }

    /**
     * All parsing and filtering happens before setContentView, so a JSONException leaves the
     * screen untouched and goes to the error path in refresh.
     */
    private void onCacheLoaded(JSONObject cache) throws JSONException {
        JSONArray jobs, tasks, notes, users, sched, subs, supplies, contacts;
        jobs = cache.getJSONArray("jobs");
        tasks = cache.getJSONArray("tasks");
        notes = cache.getJSONArray("jnotes");
        users = cache.getJSONArray("users");
        sched = cache.getJSONArray("sched");
        subs = cache.getJSONArray("subs");
        supplies = cache.getJSONArray("supply");
        contacts = cache.getJSONArray("contacts");

        final Job cJob = findJob(jID, jobs);
        // Throwing here reuses the same error path as malformed cache data.
        if (cJob == null)
            throw new JSONException("Job doesn't exist");

        SparseArray<Task> tDict = loadTaskDict(tasks);
        SparseArray<User> uDict = loadUserDict(users);
        List<JobNote> jobNotes = loadNotesInJob(cJob, notes);
        // Filled below from the job's supervisor id string, matched against uDict.
        List<User> supers = new ArrayList<>();
        List<Subcontractor> jobSubs = loadSubsInJob(cJob, subs);
        List<Supplier> jobSuppl = loadSuppliersInJob(cJob, supplies);
        List<Contact> jobContacts = loadContactsInJob(cJob, contacts);
        // Depends on jID, see_scheds and uID already being set.
        List<Schedule> jobSched = loadVisibleSchedules(sched);

        // Same "null"-or-integer-list rule as the other id strings; supervisors missing from the
        // user list are skipped.
        if (!cJob.getSupers().equals("null")) {
            String[] jSup = cJob.getSupers().split(",");
            for (String s : jSup) {
                int id = Integer.parseInt(s);
                if (uDict.indexOfKey(id) >= 0)
                    supers.add(uDict.get(id));
            }
        }

        // Sorts by JobNote's natural ordering.
        Collections.sort(jobNotes);

        /* equipment */
        JSONArray equip_json = cache.getJSONArray("equipment");
        // The same equipment array is parsed twice with different second arguments; each result is
        // filtered to this job, and the two lists are shown as tools and vehicles respectively.
        List<Equipment> tools = Equipment.get_jobs_equipment(Equipment.parse_equipment_array(equip_json, 1), jID);
        List<Equipment> vehicles = Equipment.get_jobs_equipment(Equipment.parse_equipment_array(equip_json, 2), jID);

        /* reload the layout */
        setContentView(R.layout.fragment_job_profile);
        dismissProgressBar();
        // Stops here if the view has gone away.
        if (getView() == null) return;

        /* show all the data */
        updateUI(cJob);

        ViewGroup info = getView().findViewById(R.id.details);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateNotes(jobNotes, inflater, info);
        populateSchedules(jobSched, uDict, tDict, inflater, info);
        populateSupers(supers, inflater, info);
        populateSubs(jobSubs, inflater, info);
        populateSuppliers(jobSuppl, inflater, info);
        populateContacts(jobContacts, inflater, info);
        populateEquipment(R.string.job_profile_tools, tools, inflater, info);
        populateEquipment(R.string.job_profile_vehicles, vehicles, inflater, info);
    }

    /**
     * The map handlers assume getView() is non-null, which onCacheLoaded has checked just before
     * calling this.
     */
    private void updateUI(Job j) {
        updateName(j);
        updateAddress(j);
        updateMapImg(j);
        updateMapClick(j);
    }

    /**
     * Null-checks the view because the layout might not contain the title.
     */
    private void updateName(Job j) {
        TextView tv = getView().findViewById(R.id.title);
        if (tv != null)
            tv.setText(j.getName());
    }

    private void updateAddress(Job j) {
        TextView line1 = getView().findViewById(R.id.job_location1);
        TextView line2 = getView().findViewById(R.id.job_location2);
        TextView line3 = getView().findViewById(R.id.job_location3);

        if (line1 != null) line1.setText(j.getAddress_1());
        if (line2 != null) line2.setText(j.getAddress_2());
        if (line3 != null) line3.setText(j.getAddress_3());
    }

    /**
     * Loads the saved map bitmap. If it is missing and no retry is running, downloads it and then
     * calls itself once more with loopBreaker set. A second miss clears the flag and stops, so at
     * most one download runs per call. A failed download does nothing, and the loading indicator
     * stays.
     */
    private void updateMapImg(final Job j) {
        Activity a = getActivity();
        if (a != null) {
            FileHelper.load_job_map(a, j.getId(), (b, caller) -> {
                if (b != null) {
                    // map img is available, show it
                    setMapImage(b);
                    loopBreaker = false;
                } else if (!loopBreaker) {
                    // map img not available, download it and then reload the UI
                    Activity act = getActivity();
                    if (act == null) return;

                    NetworkHelper.getInstance(act).download_job_map(j, (err_code, success) -> {
                        // Re-checks the flag so that only one retry follows a download, even if
                        // another download finished first.
                        if (success && !loopBreaker) {
                            loopBreaker = true;
                            updateMapImg(j);
                        }
                    });
                } else loopBreaker = false;
            });
        }
    }

    /**
     * Tapping the map preview opens an ACTION_VIEW intent on the geo URI built below; unlike the
     * title, the preview view is used without a null check.
     */
    private void updateMapClick(final Job j) {
        ImageView v = getView().findViewById(R.id.map_preview);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, getMapGeoURI(j));
                startActivity(intent);
            }
        });
    }

    /**
     * With coordinates 45.4 and -75.7 and the name "Site A", this builds
     * "geo:45.4,-75.7?q=45.4,-75.7(Site%20A)&z=16". Without coordinates the start point is 0,0 and
     * the query is the encoded full address. Uri.encode leaves the parentheses as they are but
     * escapes the space in the name.
     */
    private Uri getMapGeoURI(Job j) {
        StringBuilder uri = new StringBuilder();
        uri.append("geo:");

        if (j.hasGpsCoords()) {
            uri.append(j.getGpsLat()).append(",").append(j.getGpsLong());
            uri.append("?q=").append(j.getGpsLat()).append(",").append(j.getGpsLong());
        } else {
            // start lat/lon
            uri.append("0,0");

            // query
            uri.append("?q=").append(Uri.encode(j.getAddress()));
        } uri.append(Uri.encode("(")).append(Uri.encode(j.getName())).append(Uri.encode(")"));

        // zoom
        uri.append("&z=16");
        return Uri.parse(uri.toString());
    }

    /**
     * Shows the bitmap and hides the loading indicator, but only if the view still exists when the
     * asynchronous load completes.
     */
    private void setMapImage(Bitmap bmp) {
        if (getView() != null) {
            ImageView v = getView().findViewById(R.id.map_preview);
            v.setImageBitmap(bmp);
            getView().findViewById(R.id.map_preview_loading).setVisibility(View.GONE);
        }
    }

    /**
     * Adds one notes card, or nothing when the list is null or empty. Each note gets the important
     * or the normal row layout. Its time is stored in seconds and multiplied by 1000 for Date,
     * then shown as M/d/yyyy in the app's default locale.
     */
    private void populateNotes(List<JobNote> notes, LayoutInflater inflater, ViewGroup v) {
        if (notes != null)
            if (notes.size() > 0) {

                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);

                TextView heading = card.findViewById(R.id.card_heading);
                heading.setText(getString(R.string.job_profile_notes));

                // add a card index for each note in the job
                for (JobNote n : notes) {
                    int layout = n.isImportant() ? R.layout.card_item_job_note_important : R.layout.card_item_job_note;
                    View index = inflater.inflate(layout, card, false);

                    TextView dv = index.findViewById(R.id.note_date);
                    TextView nv = index.findViewById(R.id.note_content);

                    SimpleDateFormat date_format = new SimpleDateFormat("M/d/yyyy", Constants.get_default_locale());
                    dv.setText(date_format.format(new Date(n.getTime() * 1000L)));
                    nv.setText(n.getNote());

                    card.addView(index);
                }

                v.addView(card);
            }
    }

    /**
     * Adds a supervisors card using contact rows, with the type and email views hidden. A tap on
     * the name opens ProfileFragment for that user. The phone view appears only when a non-empty
     * number exists.
     */
    private void populateSupers(List<User> supers, LayoutInflater inflater, ViewGroup v) {
        if (supers != null)
            if (supers.size() > 0) {

                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);

                TextView heading = card.findViewById(R.id.card_heading);
                heading.setText(getString(R.string.job_profile_super));

                // add a card index for each supervisor in the job
                for (User su : supers) {
                    // same layout as contacts
                    View index = inflater.inflate(R.layout.card_item_contact, card, false);

                    TextView ttv = index.findViewById(R.id.contact_type);
                    TextView ntv = index.findViewById(R.id.contact_name);
                    View ptv = index.findViewById(R.id.contact_phone);
                    View etv = index.findViewById(R.id.contact_email);

                    ttv.setVisibility(View.GONE);
                    // This local copy shadows the uID field, so the click handler opens the
                    // supervisor's profile, not the current user's.
                    final int uID = su.getId();
                    ntv.setText(su.getName());
                    ntv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchFragment(new ProfileFragment(uID));
                        }
                    });

                    if (su.getPhone() != null && !su.getPhone().equals("")) {
                        final String number = su.getPhone();
                        ptv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // remember the number until the call permission is granted
                                pendingNumber = number;
                                requestPermissionSet(PERM_SETS.CALL_PHONE);
                            }
                        });
                    } else ptv.setVisibility(View.GONE);

                    etv.setVisibility(View.GONE);
                    card.addView(index);
                }

                v.addView(card);
            }
    }

    /**
     * Adds a schedule card only when there are schedules and both lookups exist. Each row shows a
     * date label, a caption of scheduled names and a lowercased "h:mma" time range such as "9:00am
     * - 5:30pm".
     */
    private void populateSchedules(List<Schedule> jobSched, SparseArray<User> uDict, SparseArray<Task> tDict, LayoutInflater inflater, ViewGroup v) {
        if (jobSched != null)
            if (jobSched.size() > 0)
                if (uDict != null)
                    if (tDict != null) {

                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);
                TextView heading = card.findViewById(R.id.card_heading);
                heading.setText(R.string.job_profile_schedule);

                for (Schedule s : jobSched) {
                    // shift layout
                    View index = inflater.inflate(R.layout.card_item_shift, card, false);

                    TextView dateView = index.findViewById(R.id.schedule_date);
                    TextView jobView = index.findViewById(R.id.schedule_job);
                    TextView timeView = index.findViewById(R.id.schedule_time);

                    Date start = s.getStartDate();
                    Date end = s.getEndDate();

                    boolean differentYears = !s.startsThisYear();
                    // The year is added only when the shift does not start this year, giving the
                    // pattern "MMM d, yyyy (E)" instead of "MMM d (E)"; shifts that start today
                    // show "Today" instead.
                    String fmt = "MMM d" + (differentYears ? ", yyyy" : "") + " (E)";
                    SimpleDateFormat date_format = new SimpleDateFormat(fmt, Constants.get_default_locale());
                    dateView.setText(s.startsToday() ? "Today" : date_format.format(start));

                    // write a comma separated string of users scheduled
                    StringBuilder capt = new StringBuilder();
                    // Users missing from uDict are skipped, and commas go only between names. When
                    // see_scheds is false, the caption is only the current user's name, which
                    // relies on that user being present in uDict.
                    if (see_scheds) {
                        for (int uid: s.getUsers()) {
                            User u = uDict.get(uid);
                            if (u != null) {
                                if (capt.length() != 0)
                                    capt.append(", ");
                                capt.append(u.getName());
                            }
                        }
                    } else capt.append(uDict.get(uID).getName());

                    jobView.setText(capt);

                    SimpleDateFormat time_format = new SimpleDateFormat("h:mma", Constants.get_default_locale());
                    timeView.setText(time_format.format(start).toLowerCase() + " - " + time_format.format(end).toLowerCase());

                    card.addView(index);
                }

                v.addView(card);
            }
    }

    /**
     * Subcontractors card with contact rows: name always shown; type and email hidden; phone shown
     * only when non-empty and routed through the call-permission request.
     */
    private void populateSubs(List<Subcontractor> subs, LayoutInflater inflater, ViewGroup v) {
        if (subs != null)
            if (subs.size() > 0) {

                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);

                TextView heading = card.findViewById(R.id.card_heading);
                heading.setText(getString(R.string.job_profile_sub));

                // add a card index for each sub in the job
                for (Subcontractor s : subs) {
                    // same layout as contacts
                    View index = inflater.inflate(R.layout.card_item_contact, card, false);

                    TextView ttv = index.findViewById(R.id.contact_type);
                    TextView ntv = index.findViewById(R.id.contact_name);
                    View ptv = index.findViewById(R.id.contact_phone);
                    View etv = index.findViewById(R.id.contact_email);

                    ttv.setVisibility(View.GONE);    // subcontractors have no types.
                    ntv.setText(s.getName());

                    if (s.getPhone() != null && !s.getPhone().equals("")) {
                        final String number = s.getPhone();
                        ptv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingNumber = number;
                                requestPermissionSet(PERM_SETS.CALL_PHONE);
                            }
                        });
                    } else ptv.setVisibility(View.GONE);

                    etv.setVisibility(View.GONE);

                    card.addView(index);
                }

                v.addView(card);
            }
    }

    /**
     * Suppliers card built the same way as the subcontractors card: name, plus an optional phone
     * that goes through the permission request.
     */
    private void populateSuppliers(List<Supplier> supplies, LayoutInflater inflater, ViewGroup v) {
        if (supplies != null)
            if (supplies.size() > 0) {

                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);

                TextView heading = card.findViewById(R.id.card_heading);
                heading.setText(getString(R.string.job_profile_supply));

                // add a card index for each supplier in the job
                for (Supplier s : supplies) {
                    // same layout as contacts
                    View index = inflater.inflate(R.layout.card_item_contact, card, false);

                    TextView ttv = index.findViewById(R.id.contact_type);
                    TextView ntv = index.findViewById(R.id.contact_name);
                    View ptv = index.findViewById(R.id.contact_phone);
                    View etv = index.findViewById(R.id.contact_email);

                    ttv.setVisibility(View.GONE);    // suppliers have no types.
                    ntv.setText(s.getName());

                    if (s.getPhone() != null && !s.getPhone().equals("")) {
                        final String number = s.getPhone();
                        ptv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingNumber = number;
                                requestPermissionSet(PERM_SETS.CALL_PHONE);
                            }
                        });
                    } else ptv.setVisibility(View.GONE);

                    etv.setVisibility(View.GONE);

                    card.addView(index);
                }

                v.addView(card);
            }
    }

    /**
     * Contacts card showing type and name. A non-empty phone number wins and hides email. The
     * email row appears only when there is no phone and the email is non-empty.
     */
    private void populateContacts(List<Contact> contacts, LayoutInflater inflater, ViewGroup v) {
        if (contacts != null)
            if (contacts.size() > 0) {

                // create a parent card for all of the contacts
                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);
                TextView cardHeading = card.findViewById(R.id.card_heading);
                cardHeading.setText(getString(R.string.job_profile_contacts));

                // add a card index for each contact in the job
                for (Contact c  : contacts) {
                    View index = inflater.inflate(R.layout.card_item_contact, card, false);

                    TextView ttv = index.findViewById(R.id.contact_type);
                    TextView name = index.findViewById(R.id.contact_name);
                    View phone = index.findViewById(R.id.contact_phone);
                    View email = index.findViewById(R.id.contact_email);

                    ttv.setText(c.getType());
                    name.setText(c.getName());

                    if (c.getPhone() != null && !c.getPhone().equals("")) {
                        final String number = c.getPhone();
                        phone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // remember the number until the call permission is granted
                                pendingNumber = number;
                                requestPermissionSet(PERM_SETS.CALL_PHONE);
                            }
                        });
                        email.setVisibility(View.GONE);
                    } else {
                        phone.setVisibility(View.GONE);
                        if (c.getEmail() != null && !c.getEmail().equals("")) {
                            final String email_add = c.getEmail();
                            email.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens a send chooser with the address prefilled as a
                                    // recipient; the "text/html" type narrows which apps are
                                    // offered.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/html");
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email_add });

                                    startActivity(intent);
                                }
                            });
                        } else email.setVisibility(View.GONE);
                    }

                    card.addView(index);
                }

                v.addView(card);
            }
    }

    /**
     * Adds one titled card of equipment names, or nothing when the list is null or empty. Each tap
     * stores that item's id in the inherited extras under EXTRA_EQUIP_ID and opens
     * EquipmentProfileFragment with them.
     */
    private void populateEquipment(int head, List<Equipment> equipment, LayoutInflater inflater, ViewGroup v) {
        if (equipment != null)
            if (equipment.size() > 0) {

                LinearLayout card = (LinearLayout) inflater.inflate(R.layout.floating_card_white, v, false);

                TextView cardHead = card.findViewById(R.id.card_heading);
                cardHead.setText(getString(head));

                // add an index for each piece of equipment
                for (Equipment e : equipment) {
                    View eView = inflater.inflate(R.layout.card_item_simple, card, false);

                    final int eID = e.getId();
                    TextView eText = eView.findViewById(R.id.item_text);
                    eText.setText(e.getName());
                    eText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            extras.putInt(EquipmentProfileFragment.EXTRA_EQUIP_ID, eID);
                            launchFragment(new EquipmentProfileFragment(), extras);
                        }
                    });

                    card.addView(eView);
                }

                v.addView(card);
            }
    }

    /**
     * ACTION_CALL dials without a confirmation step and needs the CALL_PHONE permission, so it is
     * reached only through onPermissionsGranted.
     */
    private void callPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    /**
     * Dials the number saved by the last phone tap once the CALL_PHONE set is granted; other
     * permission sets are ignored.
     */
    @Override
    protected void onPermissionsGranted(PERM_SETS set) {
        if (set == PERM_SETS.CALL_PHONE)
            callPhone(pendingNumber);
    }

    /**
     * Used only for cache failures: hides the progress bar, shows the string resource, and
     * navigates home.
     */
    private void onFail(int err) {
        // stop loading, show the error and leave
        dismissProgressBar();
        displayMessage(err);
        goHome();
    }

}
