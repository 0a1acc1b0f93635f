/*
 * Models one piece of equipment: its type, profile, custom fields, timestamped problems and who
 * holds it, a user, a job or nobody. Status is derived from those holder ids. Static helpers
 * filter lists by user or job and parse JSON arrays with an optional base-type filter. They also
 * turn the problem list into a "time:problem|time:problem" string and back. The constructors
 * funnel into one private constructor that assigns every field. toJSON and parse share keys, with
 * base_type, deleted, profile_cached and fields optional on read.
 */
package ca.solvaren.mobile.local.obj;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Equipment extends Model implements Listable, Comparable<Equipment> {

    /**
     * getStatus returns these, and their order (0 before 1) is what puts available items first in
     * BY_STATUS.
     */
    private static final int STATUS_AVAILABLE = 0;
    private static final int STATUS_CHECKED_OUT = 1;

    /**
     * Orders by equipment name
     */
    public static final Comparator<Equipment> BY_NAME = new Comparator<Equipment>() {
        @Override
        public int compare(Equipment o1, Equipment o2) {
            return o1.name.compareToIgnoreCase(o2.name);
        }
    };

    /**
     * Orders by equipment status, then by BY_NAME
     * @see Equipment#BY_NAME
     */
    public static final Comparator<Equipment> BY_STATUS = new Comparator<Equipment>() {
        @Override
        public int compare(Equipment o1, Equipment o2) {
            return o1.getStatus() == o2.getStatus() ?
                    Equipment.BY_NAME.compare(o1, o2) :
                    o1.getStatus() - o2.getStatus();
        }
    };

    /**
     * Orders by owner name, then by BY_NAME
     * unowned equipment would go last.
     * @see Equipment#BY_NAME
     */
    public static final Comparator<Equipment> BY_OWNER = new Comparator<Equipment>() {
        @Override
        public int compare(Equipment o1, Equipment o2) {

            // Unowned means owner_id 0 here, even when a job_id is set. For example, o1 with owner
            // 0 and o2 with owner 5 give 1, so o1 sorts after o2.
            if (o1.owner_id==0 || o2.owner_id==0) {
                return o1.owner_id==0
                            //(o2 has owner) OR (both owner==0, let compare_by_name do the work)
                            ? ( (o2.owner_id==0)
                            ? Equipment.BY_NAME.compare(o1, o2)
                            : 1
                    )
                            //(o1 has owner)
                            : -1;
            }

            // Different owners are ordered by owner name, and two owners with equal names by id,
            // so each owner's items stay together.
            return o1.owner_id == o2.owner_id
                        ? Equipment.BY_NAME.compare(o1, o2)
                        : o1.owner_name.equalsIgnoreCase(o2.owner_name)
                        ? o1.owner_id - o2.owner_id
                        : o1.owner_name.compareToIgnoreCase(o2.owner_name);
        }
    };

    /**
     * Default sort.
     * @see Equipment#BY_NAME
     * @see Equipment#BY_STATUS
     * @see Equipment#BY_OWNER
     */
    public static final Comparator<Equipment> DEFAULT = Equipment.BY_NAME;

    private int id;
    private String name;
    private int type_id;
    private int base_type_id;
    private int edited;
    private int deleted;

    private int profile_id;
    private int profile_cached;

    private int owner_id;
    private String owner_name;
    private int job_id;

    /**
     * Maps a custom property name to its value. A copy made by the protected constructor holds the
     * same map.
     */
    private Map<String,String> fields;
    private List<Problem> problems;

    public Equipment(   int id,
                        String name,
                        int type_id,
                        int base_type_id,
                        int edited,
                        int profile_id,
                        int profile_cached,
                        int owner_id,
                        int job_id,
                        String owner_name,
                        Map<String,String> fields,
                        String problems){
        // The short public form sets deleted to 0.
        this(id,name,type_id,base_type_id,edited,0,profile_id,profile_cached,owner_id,job_id,owner_name,fields,problems);
    }
    public Equipment(   int id,
                        String name,
                        int type_id,
                        int base_type_id,
                        int edited,
                        int deleted,
                        int profile_id,
                        int profile_cached,
                        int owner_id,
                        int job_id,
                        String owner_name,
                        Map<String,String> fields,
                        String problems){
        // The private call leaves problems null; it is replaced below by the list parsed from the
        // string.
        this(id,name,type_id,base_type_id,edited,deleted,profile_id,profile_cached,owner_id,job_id,owner_name,fields);

        // problems are stored as "time:problem" entries separated by '|'
        List<Problem> plist = new ArrayList<>();
        // The bar is escaped because split takes a regex. "120:flat|300:loose" yields two problems
        // with times 120 and 300. Empty entries, "null" entries and entries without a colon are
        // skipped.
        for(String entry : problems.split("\\|")){
            if(entry==null || entry.equals("") || entry.equals("null")) continue;

            int ind = entry.indexOf(":");
            if(ind<0 || ind>=entry.length())continue;

            // The text before the first colon must be an integer, or Integer.parseInt throws
            // NumberFormatException. The text after it may contain more colons, and "120:" gives
            // an empty problem.
            int time = Integer.parseInt(entry.substring(0,ind));
            String prob = entry.substring(ind+1);
            plist.add(new Problem(time,prob));
        }
        this.problems = plist;
    }
    /**
     * Passing e.problems, a List, selects the list overload. The copy therefore shares e's fields
     * map and problems list instead of copying them.
     */
    protected Equipment(Equipment e){ //used for extending
        this(e.id,
                e.name,
                e.type_id,
                e.base_type_id,
                e.edited,
                e.deleted,
                e.profile_id,
                e.profile_cached,
                e.owner_id,
                e.job_id,
                e.owner_name,
                e.fields,
                e.problems);
    }
    private Equipment(  int id,
                        String name,
                        int type_id,
                        int base_type_id,
                        int edited,
                        int deleted,
                        int profile_id,
                        int profile_cached,
                        int owner_id,
                        int job_id,
                        String owner_name,
                        Map<String,String> fields){
        // The cast on null selects the List overload; a bare null would match both it and the
        // String overload and fail to compile.
        this(id,name,type_id,base_type_id,edited,deleted,profile_id,profile_cached,owner_id,job_id,owner_name,fields,(List<Problem>)null);
    }
    private Equipment(  int id,
                        String name,
                        int type_id,
                        int base_type_id,
                        int edited,
                        int deleted,
                        int profile_id,
                        int profile_cached,
                        int owner_id,
                        int job_id,
                        String owner_name,
                        Map<String,String> fields,
                        List<Problem> problems){
        this.id=id;
        this.name=name;
        this.type_id=type_id;
        this.base_type_id=base_type_id;
        this.edited=edited;
        this.deleted=deleted;
        this.profile_id=profile_id;
        this.profile_cached=profile_cached;
        this.owner_id=owner_id;
        this.job_id=job_id;
        this.owner_name=owner_name;
        this.fields=fields;
        this.problems=problems;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getTypeId(){ return type_id; }

    /**
     * Base types 1 and 2 are the two kinds tested here; a missing base_type parses as 0, which is
     * neither.
     */
    public boolean isTool() { return this.base_type_id == 1; }
    public boolean isVehicle() { return this.base_type_id == 2; }

    public int getStatus() {
        // Being held by either a user or a job counts as checked out; both ids at 0 means
        // available.
        return owner_id!=0 || job_id!=0 ? STATUS_CHECKED_OUT : STATUS_AVAILABLE;
    }

    public int getEdited(){ return this.edited; }

    public boolean shouldDelete(){ return this.deleted>0; }

    public boolean isAvailable() {
        return getStatus() == STATUS_AVAILABLE;
    }

    /**
     * True whenever no job is set, even when owner_id is also 0, so an available item reports a
     * user owner with id 0.
     */
    public boolean isOwnerAUser() {
        return job_id == 0;
    }

    /**
     * Returns the job id when a job is set and the user id otherwise; for example, owner 7 with
     * job 3 returns 3.
     */
    public int getOwnerId() {
        return isOwnerAUser() ? owner_id : job_id;
    }

    public int getUserId() {
        return owner_id;
    }

    public int getJobId() {
        return job_id;
    }

    public String getOwnerName() {
        return owner_name;
    }

    public int getProfileId() {
        return profile_id;
    }

    public int getCachedProfileId(){
        return profile_cached;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Problem> getProblems(){
        return this.problems;
    }

    protected Map<String,String> getFields() {
        return this.fields;
    }

    /**
     * Returns a new list of the field names in case-sensitive String order, so "Zeta" sorts before
     * "alpha". Editing the list leaves the map untouched.
     */
    public List<String> getPropertyNames() {
        List<String> list = new LinkedList<>(this.fields.keySet());
        Collections.sort(list);
        return list;
    }

    public String getPropertyValue(String name){
        return this.fields.get(name);
    }

    @Override
    public int compareTo(Equipment o) {
        return DEFAULT.compare(this, o);
    }

    /**
     * Matches on the raw owner_id, so an item also assigned to a job is still listed for its user.
     * Null entries are skipped.
     */
    public static List<Equipment> get_users_equipment(List<Equipment> equipment, int uId) {

        List<Equipment> list = new LinkedList<>();

        for(Equipment equip : equipment) {
            if(equip == null) {
                continue;
            }
            if(equip.owner_id == uId) {
                list.add(equip);
            }
        }

        return list;
    }

    /**
     * Only items with a nonzero job_id equal to jobId qualify, so a jobId of 0 matches nothing.
     */
    public static List<Equipment> get_jobs_equipment(List<Equipment> equipment, int jobId) {

        List<Equipment> list = new LinkedList<>();

        for(Equipment equip : equipment) {
            if(equip == null) {
                continue;
            }
            if(! equip.isOwnerAUser() && equip.getOwnerId() == jobId) {
                list.add(equip);
            }
        }

        return list;
    }

    /**
     * Collects checked-out items that are on the job directly or held by a user clocked in on that
     * job. The user is looked up by id in userList, and a user missing from userList excludes the
     * item.
     */
    public static List<Equipment> filter_equipment_on_job(int job_id, List<Equipment> equipList, SparseArray<User> userList){

        List<Equipment> list = new LinkedList<>();

        for(Equipment equip : equipList){
            if(equip == null) continue;
            if(equip.getStatus()==STATUS_AVAILABLE) continue;

            if(!equip.isOwnerAUser() && equip.getOwnerId()==job_id){
                list.add(equip);
            }
            else if(equip.isOwnerAUser()){
                User u = userList.get(equip.getOwnerId());
                if(u!=null && u.getStatus()==User.STATUS_CLOCKED_IN && u.getJobId()==job_id){
                    list.add(equip);
                }
            }
        }

        return list;

    }

    public static List<Equipment> parse_equipment_array(JSONArray jArr) throws JSONException {
        return parse_equipment_array(jArr,0);
    }
    /**
     * An onlyType of 0 keeps every base type; any other value keeps only matching base_type.
     * Entries that fail to parse are dropped, but a non-object element makes getJSONObject throw
     * out of this method.
     */
    public static List<Equipment> parse_equipment_array(JSONArray jArr, int onlyType) throws JSONException {

        List<Equipment> eqArr = new LinkedList<>();

        for(int i=0; i<jArr.length(); i++){
            Equipment eq = Equipment.parse(jArr.getJSONObject(i));

            if( eq != null &&
                    (onlyType == 0 || eq.base_type_id == onlyType)
            ) {
                eqArr.add(eq);
            }
        }

        return eqArr;
    }

    /**
     * An empty map gives null, and JSONObject.put with a null value removes the key. toJSON then
     * omits "fields", and parse reads it back as an empty map. Null values are left out.
     */
    private static JSONObject get_fields_json(Map<String,String>fields) throws JSONException {
        if(fields.isEmpty()) return null;
        JSONObject fjson = new JSONObject();
        for(Map.Entry<String,String> field : fields.entrySet()){
            if(field.getValue()!=null) {
                fjson.put(field.getKey(), field.getValue());
            }
        }
        return fjson;
    }

    /**
     * Reverses the constructor's parsing: problems (120, "flat") and (300, "loose") give
     * "120:flat|300:loose", and an empty list gives an empty string.
     */
    public static String get_problem_string(List<Problem> problems){
        StringBuilder sb = new StringBuilder();
        for(Problem p : problems){
            if(sb.length()!=0)sb.append("|");
            sb.append(p.getTime());
            sb.append(":");
            sb.append(p.getProblem());
        }
        return sb.toString();
    }

    @Override
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id",id);
            jsonObj.put("name",name);
            // The "type" key carries type_id and "profile" carries profile_id, matching what parse
            // reads.
            jsonObj.put("type",type_id);
            jsonObj.put("edited",edited);
            jsonObj.put("deleted",deleted);
            jsonObj.put("profile",profile_id);
            jsonObj.put("profile_cached",profile_cached);
            jsonObj.put("owner_id",owner_id);
            jsonObj.put("job_id",job_id);
            jsonObj.put("owner_name", owner_name);
            jsonObj.put("fields", Equipment.get_fields_json(this.fields));
            jsonObj.put("problems", Equipment.get_problem_string(this.problems));

            // Written only when nonzero. parse falls back to 0 when the key is absent, so both
            // cases read back the same.
            if(base_type_id != 0) jsonObj.put("base_type", base_type_id);

            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requires id, name, type, edited, profile, owner_id, job_id, owner_name and problems. A null
     * object or a missing required key prints the error and returns null.
     */
    public static Equipment parse(JSONObject jsonObj){
        try {
            if(jsonObj==null) throw new JSONException("No Object");
            int id = jsonObj.getInt("id");
            String name = jsonObj.getString("name");
            int type_id = jsonObj.getInt("type");
            int base_type_id = jsonObj.optInt("base_type", 0);
            int edited = jsonObj.getInt("edited");
            int deleted = jsonObj.optInt("deleted",0);
            int profile = jsonObj.getInt("profile");
            int profile_cached = jsonObj.optInt("profile_cached",0);
            int owner_id = jsonObj.getInt("owner_id");
            int job_id = jsonObj.getInt("job_id");
            String owner_name = jsonObj.getString("owner_name");

            Map<String,String> fields = new HashMap<>();
            JSONObject fObj = jsonObj.optJSONObject("fields");
            if(fObj!=null)for (Iterator<String> iter = fObj.keys(); iter.hasNext();) {
                String key = iter.next();
                // Each field value is read with getString, so numbers and booleans are stored as
                // their text.
                String val = fObj.getString(key);
                fields.put(key,val);
            }

            String problem_str = jsonObj.getString("problems");

            return new Equipment(id,name,type_id,base_type_id,edited,deleted,profile,profile_cached,owner_id,job_id,owner_name,fields,problem_str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds one reported problem, an integer time and its text, which get_problem_string joins
     * with a colon.
     */
    public static class Problem {
        private int time;
        private String problem;
        public Problem(int time, String problem){
            this.time=time;
            this.problem=problem;
        }
        public int getTime() { return time; }
        public String getProblem(){ return problem; }
    }

}
