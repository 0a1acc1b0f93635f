/*
 * Builds and submits a form for filling in one inspection, chosen by id through setInspectionId
 * before refresh runs. refresh checks permission and the id, then reloadData reads jobs, users,
 * subcontractors, equipment, inspections and earlier responses from the local cache, finds the
 * inspection and hands it to updateUI. updateUI inflates one row per metadata field and per
 * question into metaFields and questionFields, tagging each row with its META or Question.
 * Suggestion filling, reuse of an earlier response and validation all read those tagged rows.
 * Choosing a job asks the server for metadata suggestions, falling back to local data, and offers
 * to copy an earlier response for that job. Submitting validates every row while building an
 * InspectionResponse, then commits it locally and queues a sync.
 */
package ca.solvaren.mobile.fragments.inspections;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.Inspection;
import ca.solvaren.mobile.local.obj.Inspection.META;
import ca.solvaren.mobile.local.obj.Inspection.Question;
import ca.solvaren.mobile.local.obj.InspectionResponse;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Listable;
import ca.solvaren.mobile.local.obj.Subcontractor;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.local.obj.Vehicle;
import ca.solvaren.mobile.local.obj.WeatherCode;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for slider moves, clicks and drop-down selections, and each
 * callback tells its sources apart by view id or by comparing the view itself.
 */
public class FillInspectionFragment extends BaseFragment
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DropDownSelect.OnItemSelectedListener {

    /**
     * Inflated metadata rows in display order, each tagged with its META, with JOB first; read by
     * fillMetaSuggestion and passesValidation to find each field's input.
     */
    private List<View> metaFields;
    /**
     * Inflated question rows, each tagged with its Question; fillWithResponse and passesValidation
     * match answers to questions through these tags.
     */
    private List<View> questionFields;
    /**
     * Lists built from the cache; onCreate sets them empty so the populate methods have lists to
     * copy even before data arrives.
     */
    private List<User> allUsers;
    private List<Job> allJobs;
    private List<Equipment> allEquip;
    private List<Subcontractor> allSubs;
    /**
     * Earlier responses to this inspection only; stays null until reloadData has parsed them, and
     * onItemSelected scans it for a response on the chosen job.
     */
    private List<InspectionResponse> responses;
    /**
     * User lookup by id, built from allUsers and passed to the local equipment filter.
     */
    private SparseArray<User> userDict;
    /**
     * The JOB drop-down, kept so onItemSelected can ignore selections from every other drop-down.
     */
    private DropDownSelect jobSelector;
    private TextView btnSubmit;
    /**
     * Overlay asking whether to copy an earlier response; its tag holds that pending
     * InspectionResponse until yes or no is pressed.
     */
    private View overlayPrompt;
    private TextView promptMain;
    private TextView promptSub;

    /**
     * Zero means no inspection was set, and refresh then fails with a missing-id message.
     */
    private int inspId;
    private Inspection inspection;

    /**
     * Must be called before refresh runs, since refresh and reloadData read the id to pick the
     * inspection.
     */
    public void setInspectionId(int inspId) {
        this.inspId = inspId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts with no inspection and empty lists, so rows and data from an
        // earlier instance are not reused.
        inspection = null;
        metaFields = new LinkedList<>();
        questionFields = new LinkedList<>();
        allUsers = new LinkedList<>();
        allJobs = new LinkedList<>();
        allEquip = new LinkedList<>();
        allSubs = new LinkedList<>();
    }

    @Override
    protected void refresh() {
        // Users without the fill-inspections permission are sent home before anything is loaded.
        if (!Client.has_permission(getActivity(), Client.PERMISSION.FILL_INSPECTIONS)) {
            displayMessage(R.string.error_no_auth);
            goHome();
            return;
        }

        if (inspId == 0) {
            onFail(R.string.error_missing_insp_id);
            return;
        }

        // Data is loaded and the form built only when the form content is not already in the view,
        // so a later refresh keeps what the user has typed.
        if (!isViewLoaded()) {
            reloadData();
        }
    }

    /**
     * Returns true only when a root view exists and contains insp_content; a missing root view is
     * also reported as an error.
     */
    private boolean isViewLoaded() {
        View view = getView();
        if (view == null) {
            Cache.report_error(getActivity().getApplicationContext(), "Base View not found");
            return false;
        }
        return (view.findViewById(R.id.insp_content) != null);
    }

    /**
     * Asks the cache for the listed keys in one call; the handler parses them in order and either
     * builds the form or fails.
     */
    private void reloadData() {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject json) {
                // A null or empty cache result means nothing was ever synced, so the form cannot
                // be built.
                if (json == null || json.length() == 0) {
                    onFail(R.string.error_no_data);
                    return;
                }

                try {
                    // Users must be loaded before userDict is filled from them, and userDict must
                    // exist before any local equipment suggestion uses it.
                    allJobs = loadJobs(json.getJSONArray("jobs"));
                    allUsers = loadUsers(json.getJSONArray("users"));
                    allSubs = loadSubs(json.getJSONArray("subs"));
                    allEquip = loadEquipment(json.getJSONArray("equipment"));
                    userDict = new SparseArray<>(allUsers.size());
                    for (User u : allUsers)
                        userDict.put(u.getId(), u);

                    JSONArray inspJSON = json.getJSONArray("insps");
                    // Linear scan for the inspection with the wanted id; entries that fail to
                    // parse are skipped and the first match wins.
                    inspection = null;
                    for (int i = 0; i < inspJSON.length(); i++) {
                        Inspection insp = Inspection.parse(inspJSON.getJSONObject(i));
                        if (insp == null)
                            continue;

                        if (insp.getId() == inspId) {
                            inspection = insp;
                            break;
                        }
                    }
                    // An id that matches no cached inspection ends the screen instead of showing
                    // an empty form.
                    if (inspection == null) {
                        onFail(R.string.error_unknown_insp);
                        return;
                    }

                    // Only responses to this inspection are kept; they are the candidates offered
                    // for reuse when a job is chosen.
                    JSONArray respJSON = json.getJSONArray("insp_resps");
                    responses = new LinkedList<>();
                    for (int i = 0; i < respJSON.length(); i++) {
                        InspectionResponse resp = InspectionResponse.parse(respJSON.getJSONObject(i));
                        if (resp == null)
                            continue;
                        if (resp.getInspId() == inspection.getId())
                            responses.add(resp);
                    }

                    updateUI(inspection);
                    dismissProgressBar();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(R.string.error_no_data);
                }
            }
        }, "insp_types", "insps", "insp_resps", "users", "jobs", "equipment", "subs");
    }

    /**
     * A category restriction of 0 keeps every job; otherwise, for example with restriction 3, only
     * jobs in category 3 are kept. The result is sorted with the Job.BY_COUNT comparator.
     */
    private List<Job> loadJobs(JSONArray jobsJSON) throws JSONException {
        int category_id = PreferenceUtils.get_category_id_restriction(getActivity());
        List<Job> jobs = new LinkedList<>();
        for (int i = 0; i < jobsJSON.length(); i++) {
            Job job = Job.parse(jobsJSON.getJSONObject(i));
            if (job == null)
                continue;
            if (category_id != 0 && job.getCategoryId() != category_id)
                continue;
            jobs.add(job);
        }
        Collections.sort(jobs, Job.BY_COUNT);
        return jobs;
    }

    /**
     * Unparseable users are dropped and the rest sorted by their natural order, which sets the
     * order shown in the laborer and supervisor lists.
     */
    private List<User> loadUsers(JSONArray usersJSON) throws JSONException {
        List<User> users = new LinkedList<>();
        for (int i = 0; i < usersJSON.length(); i++) {
            User u = User.parse(usersJSON.getJSONObject(i));
            if (u == null)
                continue;
            users.add(u);
        }
        Collections.sort(users);
        return users;
    }

    private List<Subcontractor> loadSubs(JSONArray subsJSON) throws JSONException {
        List<Subcontractor> subs = new LinkedList<>();
        for (int i = 0; i < subsJSON.length(); i++) {
            Subcontractor s = Subcontractor.parse(subsJSON.getJSONObject(i));
            if (s == null)
                continue;
            subs.add(s);
        }
        Collections.sort(subs);
        return subs;
    }

    /**
     * Equipment flagged as a vehicle is wrapped in a Vehicle before sorting, so vehicles and other
     * equipment share one sorted list.
     */
    private List<Equipment> loadEquipment(JSONArray equipJSON) throws JSONException {
        List<Equipment> equipment = new LinkedList<>();
        for (int i = 0; i < equipJSON.length(); i++) {
            Equipment e = Equipment.parse(equipJSON.getJSONObject(i));
            if (e == null)
                continue;
            if (e.isVehicle())
                e = new Vehicle(e);
            equipment.add(e);
        }
        Collections.sort(equipment);
        return equipment;
    }

    private void updateUI(Inspection inspection) {
        // Replaces the fragment content with the form layout; the root view is looked up
        // afterwards, and without it nothing is wired.
        setContentView(R.layout.fragment_fill_insp);

        View root = getView();
        if (root == null)
            return;

        overlayPrompt = root.findViewById(R.id.prompt_overlay);
        promptMain = root.findViewById(R.id.prompt_main);
        promptSub = root.findViewById(R.id.prompt_sub);
        View yes = root.findViewById(R.id.prompt_yes);
        View no = root.findViewById(R.id.prompt_no);
        // Both prompt buttons go to onClick, which tells them apart by their ids.
        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        List<META> requiredMeta = inspection.getMetadata();
        // JOB is put at the front so every form asks for a job first, whatever metadata the
        // inspection itself lists.
        requiredMeta.add(0, META.JOB);
        populateMeta(requiredMeta);
        populateQuestions(inspection.getQuestions());

        btnSubmit = root.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Returns null for any META not listed, such as INVALID, which populateMeta rejects before
     * asking for a title.
     */
    private String getMetaTitle(META m) {
        switch(m) {
            case JOB:
                return getString(R.string.insp_meta_job);
            case WEATHER:
                return getString(R.string.insp_meta_weather);
            case TEMPERATURE:
                return getString(R.string.insp_meta_temperature);
            case LABORERS:
                return getString(R.string.insp_meta_laborers);
            case SUBCONTRACTORS:
                return getString(R.string.insp_meta_subs);
            case EQUIPMENT:
                return getString(R.string.insp_meta_equip);
            case SUPERVISORS:
                return getString(R.string.insp_meta_supers);
        }
        return null;
    }

    /**
     * An INVALID field stops the whole form through onFail, leaving any rows already added in
     * place until the screen closes.
     */
    private void populateMeta(List<META> meta) {
        LinearLayout parent = getView().findViewById(R.id.insp_meta);
        if (parent == null) {
            Cache.report_error(getActivity().getApplicationContext(), "Fragment not attached!");
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (META m : meta) {
            if (m == META.INVALID) {
                onFail(R.string.error_insp_not_supported);
                return;
            }

            // Rows are inflated without a parent and added below, after their content is filled
            // in.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.insp_meta, null);
            TextView title = layout.findViewById(R.id.title);
            title.setText(getMetaTitle(m));
            LinearLayout content = layout.findViewById(R.id.values);
            switch(m) {
                case JOB:
                case WEATHER:
                    populateMetaSingleSelect(inflater, m, content);
                    break;
                case TEMPERATURE:
                    populateMetaNumber(inflater, m, content);
                    break;
                case LABORERS:
                case SUBCONTRACTORS:
                case EQUIPMENT:
                case SUPERVISORS:
                    populateMetaMultiSelect(inflater, m, content);
                    break;
            }
            // The META tag is how later code knows which field a row holds.
            layout.setTag(m);
            metaFields.add(layout);
            parent.addView(layout);
        }
    }

    /**
     * Only TEMPERATURE gets a hint; any other META would get an empty hint.
     */
    private void populateMetaNumber(LayoutInflater inflater, META m, LinearLayout parent) {
        View number = inflater.inflate(R.layout.insp_meta_number, null);
        EditText et = number.findViewById(R.id.input);
        String hint = "";
        switch(m) {
            case TEMPERATURE:
                hint = getString(R.string.insp_meta_temp_hint);
                break;
        }
        et.setHint(hint);
        parent.addView(number);
    }

    /**
     * JOB gets a copy of the sorted jobs and becomes the watched job selector; WEATHER lists all
     * weather codes. Any other META leaves items null, so no drop-down is added to the row.
     */
    private void populateMetaSingleSelect(LayoutInflater inflater, META m, LinearLayout parent) {
        if (inflater == null)
            return;

        List<? extends Listable> items = null;
        LinearLayout child = (LinearLayout) inflater.inflate(R.layout.insp_meta_single_select, null);
        DropDownSelect select = child.findViewById(R.id.select);
        switch(m) {
            case JOB:
                items = new LinkedList<>(allJobs);
                jobSelector = select;
                select.setOnItemSelectedListener(this);
                break;
            case WEATHER:
                items = WeatherCode.getAllAsListables();
                break;
        }
        if (items != null) {
            select.addItems(items);
            parent.addView(child);
        }
    }

    /**
     * LABORERS and SUPERVISORS both list every user; each list is a copy so the drop-down never
     * shares the fragment's own list. META values not listed add no drop-down.
     */
    private void populateMetaMultiSelect(LayoutInflater inflater, META m, LinearLayout parent) {
        if (inflater == null)
            return;

        List<? extends Listable> items = null;
        LinearLayout child = (LinearLayout) inflater.inflate(R.layout.insp_meta_multi_select, null);
        DropDownSelect select = child.findViewById(R.id.select);
        switch(m) {
            case LABORERS:
                items = new LinkedList<>(allUsers);
                break;
            case SUBCONTRACTORS:
                items = new LinkedList<>(allSubs);
                break;
            case EQUIPMENT:
                items = new LinkedList<>(allEquip);
                break;
            case SUPERVISORS:
                items = new LinkedList<>(allUsers);
                break;
        }
        if (items != null) {
            select.addItems(items);
            parent.addView(child);
        }
    }

    private void populateQuestions(List<Question> questions) {
        LinearLayout parent = getView().findViewById(R.id.insp_questions);
        if (parent == null) {
            Cache.report_error(getActivity().getApplicationContext(), "Fragment not attached!");
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Questions are numbered from 1 in list order, and required ones get a trailing asterisk
        // after the number.
        int qNum = 1;
        for (Question q : questions) {
            LinearLayout qLayout = (LinearLayout) inflater.inflate(R.layout.insp_question, null);
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.insp_question_title, qNum++));
            if (q.isRequired())
                sb.append("*");
            TextView qTitle = qLayout.findViewById(R.id.question_title);
            qTitle.setText(sb.toString());
            TextView qText = qLayout.findViewById(R.id.question_text);
            qText.setText(q.getQuestion());

            View response = null;
            LinearLayout wrapper = qLayout.findViewById(R.id.question_responses);
            switch(q.getType()) {
                case TEXT:
                    response = inflater.inflate(R.layout.insp_answer_text, null);
                    break;
                case YESNO:
                    response = inflater.inflate(R.layout.insp_answer_yesno, null);
                    break;
                case RATING:
                    response = inflater.inflate(R.layout.insp_answer_rating, null);
                    // A rating question must carry exactly one answer whose name is the top
                    // rating.
                    List<Listable> list = q.getAnswers();
                    if (list.size() != 1) {
                        onFail(R.string.error_insp_malformed);
                        return;
                    }

                    // The slider is 0-based while ratings start at 1: a top rating of 5 gives max
                    // 4, so progress 0 to 4 stands for ratings 1 to 5.
                    int maxValue = Integer.parseInt(list.get(0).getName());
                    SeekBar slider = response.findViewById(R.id.slider);
                    TextView status = response.findViewById(R.id.status);
                    slider.setMax(maxValue -1);
                    // The tag records whether the slider was ever moved, which validation uses to
                    // tell an untouched slider from a rating of 1.
                    slider.setTag(new RangeSelectData(status));
                    slider.setOnSeekBarChangeListener(this);
                    // The status stays blank until the first progress change writes it.
                    status.setText("");
                    break;
                case SINGLE_CHOICE:
                    response = inflater.inflate(R.layout.insp_answer_single, null);
                    list = q.getAnswers();
                    // Choice questions need at least two answers; the inflated layout root is
                    // itself the drop-down that receives them.
                    if (list.size() <= 1) {
                        onFail(R.string.error_insp_malformed);
                        return;
                    }
                    DropDownSelect dds = (DropDownSelect) response;
                    dds.addItems(list);
                    break;
                case MULTI_CHOICE:
                    response = inflater.inflate(R.layout.insp_answer_multi, null);
                    list = q.getAnswers();
                    if (list.size() <= 1) {
                        onFail(R.string.error_insp_malformed);
                        return;
                    }
                    dds = (DropDownSelect) response;
                    dds.addItems(list);
                    break;
            }
            // Any question type without a case leaves response null, which ends the screen as not
            // supported.
            if (response == null) {
                onFail(R.string.error_insp_not_supported);
                return;
            }
            wrapper.addView(response);

            parent.addView(qLayout);
            qLayout.setTag(q);
            questionFields.add(qLayout);
        }
    }

    /**
     * Submit runs validation; yes copies the pending response from the overlay tag; yes and no
     * both hide the overlay and clear the tag so the same response is not offered again.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == btnSubmit.getId()) {
            onSubmitClick();
        } else if (view.getId() == R.id.prompt_yes) {
            Object response = overlayPrompt.getTag();
            if (response != null && response instanceof InspectionResponse)
                fillWithResponse((InspectionResponse) response);
            overlayPrompt.setVisibility(View.GONE);
            overlayPrompt.setTag(null);
        } else if (view.getId() == R.id.prompt_no) {
            overlayPrompt.setVisibility(View.GONE);
            overlayPrompt.setTag(null);
        }
    }

    /**
     * Only the job drop-down matters here; id is the selected job's id, used both for metadata
     * suggestions and to find an earlier response on that job.
     */
    @Override
    public void onItemSelected(View v, int position, int id) {
        if (jobSelector == null || v != jobSelector)
            return;

        suggestMetaForJob(id);

        InspectionResponse match = null;
        // The first earlier response on the chosen job, in cache order, is the one offered.
        for (InspectionResponse r : responses) {
            if (r.getJobId() == id) {
                match = r;
                break;
            }
        }
        if (match != null)
            suggestInspectionResponse(match);
    }

    /**
     * Shows the progress bar while the server is asked for suggestions; it is dismissed on success
     * and on every error, and any error falls back to local suggestions.
     */
    private void suggestMetaForJob(int jobId) {
        showProgressBar();
        NetworkHelper.getInstance(getActivity())
                .getInspectionMetaSuggestion(inspection.getId(), jobId, new NetworkHelper.NetworkResponseHandler<JSONObject>() {
                    @Override
                    public void handleResponse(NetworkHelper.NETWORK_ERROR error, JSONObject response) {
                        if (error == NetworkHelper.NETWORK_ERROR.NO_ERROR) {
                            Integer weather = null;
                            Double temp = null;
                            List<Integer> users = new LinkedList<>();
                            List<Integer> subs = new LinkedList<>();
                            List<Integer> equip = new LinkedList<>();
                            List<Integer> supers = new LinkedList<>();

                            // Weather and temperature stay null when absent or JSON null, and
                            // fillMetaSuggestion then keeps the weather choice but clears the
                            // temperature.
                            JSONObject weatherJ = response.optJSONObject("weather");
                            if (weatherJ != null) {
                                if (!weatherJ.isNull("weather"))
                                    weather = weatherJ.optInt("weather");
                                if (!weatherJ.isNull("temp")) {
                                    temp = weatherJ.optDouble("temp");
                                    // The temperature arrives in kelvin; 293.15 becomes 20.0
                                    // degrees Celsius.
                                    temp -= 273.15; // K to C
                                }
                            }

                            // optInt gives 0 for entries that are not numbers, so those and any id
                            // at or below 0 are dropped. The same rule applies to the three arrays
                            // below.
                            JSONArray array = response.optJSONArray("users");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    int userId = array.optInt(i);
                                    if (userId > 0)
                                        users.add(userId);
                                }
                            }
                            array = response.optJSONArray("subs");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    int subId = array.optInt(i);
                                    if (subId > 0)
                                        subs.add(subId);
                                }
                            }
                            array = response.optJSONArray("equip");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    int equipId = array.optInt(i);
                                    if (equipId > 0)
                                        equip.add(equipId);
                                }
                            }
                            array = response.optJSONArray("supers");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    int superId = array.optInt(i);
                                    if (superId > 0)
                                        supers.add(superId);
                                }
                            }

                            fillMetaSuggestion(weather, temp, users, subs, equip, supers);
                        } else {
                            provideLocalMetaSuggestion(jobId);
                        }

                        dismissProgressBar();
                    }
                });
    }

    /**
     * Offline fallback: only laborers and equipment are worked out from local data, and only when
     * the inspection asks for them.
     */
    private void provideLocalMetaSuggestion(int jobId) {
        List<Integer> users = new LinkedList<>();
        List<Integer> equip = new LinkedList<>();

        if (inspection.getMetadata().contains(META.LABORERS)) {
            List<User> foundUsers = User.filter_users_on_job(jobId, allUsers);
            for (User u : foundUsers)
                users.add(u.getId());
        }
        if (inspection.getMetadata().contains(META.EQUIPMENT)) {
            List<Equipment> foundEquip = Equipment.filter_equipment_on_job(jobId, allEquip, userDict);
            for (Equipment e : foundEquip)
                equip.add(e.getId());
        }

        // Nulls mean no weather change, an emptied temperature and cleared subcontractor and
        // supervisor selections, because fillMetaSuggestion clears each multi-select before
        // applying a possibly null list.
        fillMetaSuggestion(null, null, users, null, equip, null);
    }

    /**
     * Walks the tagged rows and applies each suggestion to the matching field. Weather is only
     * changed when a value is given, while temperature and the multi-selects are always reset
     * first.
     */
    private void fillMetaSuggestion(Integer weather, Double temp, List<Integer> users, List<Integer> subs, List<Integer> equip, List<Integer> supers) {
        for (View metaView : metaFields) {
            META field = (META) metaView.getTag();
            if (field == META.WEATHER) {
                DropDownSelect dds = metaView.findViewById(R.id.select);
                if (weather != null) {
                    dds.clearSelection();
                    dds.selectItemById(weather);
                }
            } else if (field == META.TEMPERATURE) {
                EditText et = metaView.findViewById(R.id.input);
                if (temp != null)
                    et.setText(String.format(Constants.get_default_locale(), "%.2f", temp));
                else
                    et.setText("");
            } else if (field == META.LABORERS) {
                DropDownSelect dds = metaView.findViewById(R.id.select);
                dds.clearSelection();
                if (users != null) {
                    for (int id : users)
                        dds.selectItemById(id);
                }
            } else if (field == META.SUBCONTRACTORS) {
                DropDownSelect dds = metaView.findViewById(R.id.select);
                dds.clearSelection();
                if (subs != null) {
                    for (int id : subs)
                        dds.selectItemById(id);
                }
            } else if (field == META.EQUIPMENT) {
                DropDownSelect dds = metaView.findViewById(R.id.select);
                dds.clearSelection();
                if (equip != null) {
                    for (int id : equip)
                        dds.selectItemById(id);
                }
            } else if (field == META.SUPERVISORS) {
                DropDownSelect dds = metaView.findViewById(R.id.select);
                dds.clearSelection();
                if (supers != null) {
                    for (int id : supers)
                        dds.selectItemById(id);
                }
            }
        }
    }

    private void suggestInspectionResponse(InspectionResponse response) {
        // The earlier response's creation date is shown as month and day, such as "Mar 4", and the
        // response waits in the overlay tag for the yes button.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d", Constants.get_default_locale());
        promptMain.setText(getString(R.string.insp_suggest_response, formatter.format(response.getCreatedDate())));
        promptSub.setText(getString(R.string.insp_suggest_agree));
        overlayPrompt.setTag(response);
        overlayPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Copies each answer of an earlier response onto the question with the same id; the labeled
     * continue moves to the next answer once a matching question is filled.
     */
    private void fillWithResponse(InspectionResponse response) {
        if (response == null)
            return;

        nextResponse:
        for (Listable qr : response.getQuestionResponses()) {
            // Answers that are not numbers keep -1; that value matters only to rating and choice
            // questions, where it selects nothing.
            int answerId = -1;
            try {
                answerId = Integer.parseInt(qr.getName());
            } catch(NumberFormatException nfe) {}
            for (View v : questionFields) {
                Object tag = v.getTag();
                if (tag == null || !(tag instanceof Question))
                    continue;
                Question q = (Question) tag;
                if (q.getId() != qr.getId())
                    continue;
                switch (q.getType()) {
                    case TEXT:
                        EditText et = v.findViewById(R.id.text_field);
                        et.setText(qr.getName());
                        continue nextResponse;
                    case YESNO:
                        RadioGroup rg = v.findViewById(R.id.yesno);
                        // Any stored value other than "yes" checks the no button.
                        rg.check(qr.getName().equals("yes") ? R.id.yn_yes : R.id.yn_no);
                        continue nextResponse;
                    case RATING:
                        SeekBar sb = v.findViewById(R.id.slider);
                        // Ratings are stored from 1 and the slider counts from 0, so a stored 3
                        // becomes progress 2; values outside the slider range are skipped.
                        answerId--;
                        if (answerId < 0 || answerId > sb.getMax())
                            continue nextResponse;
                        // A slider already at 0 would not report a change, so it is moved to the
                        // top first; the move back to 0 then fires onProgressChanged, which marks
                        // the slider as set and updates its status.
                        if (answerId == 0) {
                            sb.setProgress(sb.getMax());
                        }
                        sb.setProgress(answerId);
                        continue nextResponse;
                    case SINGLE_CHOICE:
                    case MULTI_CHOICE:
                        // SINGLE_CHOICE is handled the same way as MULTI_CHOICE
                        DropDownSelect dds = v.findViewById(R.id.dropdown);
                        dds.selectItemById(answerId);
                        continue nextResponse;
                    default:
                        continue nextResponse;
                }
            }
        }
    }

    /**
     * Tag data for each rating slider; changed only ever goes from false to true, on the first
     * progress change.
     */
    private class RangeSelectData {
        private TextView statusView;
        private boolean changed;

        RangeSelectData(TextView statusView) {
            this.statusView = statusView;
            this.changed = false;
        }

        TextView getStatusView() {
            return statusView;
        }

        void markChanged() {
            changed = true;
        }
    }

    /**
     * Clears every red title first so only the current problems stay marked after validation.
     */
    private void onSubmitClick() {
        showProgressBar();
        for (View metaView : metaFields) {
            removeError(metaView);
        }
        for (View questionView : questionFields) {
            removeError(questionView);
        }

        // The response starts with the inspection id and the signed-in user's id; validation adds
        // the job, metadata and answers.
        InspectionResponse response = new InspectionResponse(inspection.getId(), Client.get_user_id(getActivity()));
        if (!passesValidation(response)) {
            dismissProgressBar();
            return;
        }

        // Saved locally first and then queued for sync, so it is kept even without a network
        // connection.
        response.commit(getActivity());
        SyncService.queue_sync(getActivity());
        dismissProgressBar();
        displayMessage(R.string.insp_resp_saved);
        goBack();
    }

    /**
     * Checks every row and, as it goes, writes each value into the response. Subcontractors and
     * equipment may be left empty; every other metadata field is required. Every error is marked
     * before the single message is shown.
     */
    private boolean passesValidation(InspectionResponse response) {
        META[] optionalFields = {
                META.SUBCONTRACTORS,
                META.EQUIPMENT
        };
        int errorMessage = 0;
        for (View field : metaFields) {
            META m = (META) field.getTag();
            boolean optional = false;
            for (META optionalField : optionalFields) {
                if (optionalField == m) {
                    optional = true;
                    break;
                }
            }

            boolean error = false;
            // Temperature is sent as typed; every other field is read from its drop-down.
            switch(m) {
                case TEMPERATURE:
                    EditText et = field.findViewById(R.id.input);
                    String temp = et.getText().toString();
                    if (!optional && temp.equals(""))
                        error = true;
                    else if (!temp.equals(""))
                        response.respondMeta(m.getId(), temp);
                    break;
                default:
                    DropDownSelect dds = field.findViewById(R.id.select);
                    List<Integer> ids = dds.getSelectedIds();
                    if (!optional && ids.isEmpty())
                        error = true;
                    else if (!ids.isEmpty()) {
                        // Only the first selected job becomes the job id; other fields send one
                        // metadata entry per selected id.
                        if (m == META.JOB) {
                            response.setJobId(ids.get(0));
                        } else {
                            for (int id : ids)
                                response.respondMeta(m.getId(), Integer.toString(id));
                        }
                    }
                    break;
            }

            if (error) {
                addError(field);
                errorMessage = R.string.error_empty_fields;
            }
        }
        for (View question : questionFields) {
            Question q = (Question) question.getTag();
            boolean error = false;
            switch(q.getType()) {
                case TEXT:
                    EditText et = question.findViewById(R.id.text_field);
                    String value = et.getText().toString();
                    if (q.isRequired() && value.equals(""))
                        error = true;
                    else if (!value.equals(""))
                        response.respondQuestion(q.getId(), value);
                    break;
                case YESNO:
                    RadioGroup rg = question.findViewById(R.id.yesno);
                    int selected = rg.getCheckedRadioButtonId();
                    if (q.isRequired() && selected == -1)
                        error = true;
                    else if (selected != -1) {
                        value = selected == R.id.yn_yes ? "yes" : "no";
                        response.respondQuestion(q.getId(), value);
                    }
                    break;
                case RATING:
                    SeekBar sb = question.findViewById(R.id.slider);
                    // A required rating fails unless its slider was moved or set by
                    // fillWithResponse.
                    boolean changed = false;
                    Object tag = sb.getTag();
                    if (tag instanceof RangeSelectData)
                        changed = ((RangeSelectData) tag).changed;
                    if (q.isRequired() && !changed)
                        error = true;
                    else if (changed) {
                        // Converts back to the 1-based scale: progress 4 on a 1 to 5 slider is
                        // sent as "5".
                        value = String.valueOf(sb.getProgress() + 1);
                        response.respondQuestion(q.getId(), value);
                    }
                    break;
                case SINGLE_CHOICE:
                case MULTI_CHOICE:
                    DropDownSelect dds = question.findViewById(R.id.dropdown);
                    List<Integer> ids = dds.getSelectedIds();
                    if (q.isRequired() && ids.isEmpty())
                        error = true;
                    else if (!ids.isEmpty()) {
                        for (int id : ids)
                            response.respondQuestion(q.getId(), Integer.toString(id));
                    }
                    break;
            }

            if (error) {
                addError(question);
                errorMessage = R.string.error_empty_fields;
            }
        }

        // One message covers every failed field, since each row is already shown in red.
        if (errorMessage != 0) {
            displayMessage(errorMessage);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Picks the title of a metadata row or a question row by the row's root id and turns it red; a
     * view with neither id is left unchanged.
     */
    private void addError(View v) {
        TextView indicator = null;
        switch(v.getId()) {
            case R.id.meta_item:
                indicator = v.findViewById(R.id.title);
                break;
            case R.id.question_item:
                indicator = v.findViewById(R.id.question_title);
                break;
        }
        if (indicator != null)
            indicator.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * Turns the same title back to black that addError made red.
     */
    private void removeError(View v) {
        TextView indicator = null;
        switch(v.getId()) {
            case R.id.meta_item:
                indicator = v.findViewById(R.id.title);
                break;
            case R.id.question_item:
                indicator = v.findViewById(R.id.question_title);
                break;
        }
        if (indicator != null)
            indicator.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Posts to the view so the message and navigation run on the UI thread after any callback that
     * calls this; with no view, nothing is shown.
     */
    private void onFail(final int message) {
        View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressBar();
                    displayMessage(message);
                    goHome();
                }
            });
        }
    }

    /**
     * Marks the slider as set and shows the 1-based rating over the top rating, for example
     * progress 2 with max 4 shows "3/5". Changes made in code count too, since fromUser is not
     * checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        Object tag = seekbar.getTag();
        if (tag instanceof RangeSelectData) {
            RangeSelectData data = (RangeSelectData) tag;
            data.markChanged();
            data.getStatusView().setText(String.format(Locale.CANADA, "%d/%d", progress + 1, seekbar.getMax() + 1));
        }
    }

    /**
     * Touch tracking is not used; these empty methods are only there to satisfy the listener
     * interface.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {}
}
