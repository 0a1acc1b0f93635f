/*
 * Describes a task that can belong to several jobs, each with its own important and complete
 * flags. The flags arrive as a compact string such as "12:1:0,7:0:1". isInJob caches the flags of
 * the last job it matched in the task's own fields. The comparators sort on those cached fields,
 * so a list should be passed through isInJob, for example through get_tasks_in_job, before it is
 * sorted. The toggle and edit methods change the per-job flags and then write the whole task
 * through Cache.update_task.
 */
package ca.solvaren.mobile.local.obj;

import android.content.Context;

import ca.solvaren.mobile.local.Cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Task extends Model implements Comparable<Task>, Listable {

    public static enum TYPE {
        REGULAR(0),
        DEFICIENCY(1),
        EXTRA(2);

        private final int id;

        TYPE(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown numeric type falls back to REGULAR; for example 5 gives REGULAR and 1 gives
         * DEFICIENCY.
         */
        public static TYPE parseInt(int type) {
            int i = 0;
            while (i < TYPE.values().length) {
                if (TYPE.values()[i].getId() == type) {
                    return TYPE.values()[i];
                }

                i++;
            }

            return REGULAR;
        }
    }
        
        

    /**
     * Higher counts come first: with counts 5 and 3, b.count - a.count is -2, so the task with 5
     * sorts first. Equal counts fall through to BY_COMPLETION.
     */
    public static final Comparator<Task> BY_COUNT = new Comparator<Task>() {
        @Override
        public int compare(Task a, Task b) {
            // 1. Count (descending)
            int c = b.count - a.count;

            // 2. Completion (ascending)
            if (c == 0) {
                c = BY_COMPLETION.compare(a, b);
            }

            return c;
        }
    };

    public static final Comparator<Task> BY_NAME = new Comparator<Task>() {
        @Override
        public int compare(Task a, Task b) {
            return a.name.compareToIgnoreCase(b.name);
        }
    };

    /**
     * Reads the cached important and complete fields, which describe the job most recently matched
     * by isInJob, not every job of the task.
     */
    public static final Comparator<Task> BY_COMPLETION = new Comparator<Task>() {
        @Override
        public int compare(Task a, Task b) {
            // 1. Completed ('Not Complete:0' < 'Complete:1')
            int complete = (a.complete? 1 : 0) - (b.complete? 1 : 0);

            // 2. Importance (important first)
            if (complete == 0) {
                complete = (b.important? 1 : 0) - (a.important? 1 : 0);
            }

            // 3. Name (ascending)
            if (complete == 0) {
                complete = BY_NAME.compare(a, b);
            }

            return complete;
        }
    };

    public static final Comparator<Task> DEFAULT = BY_COUNT;

    private class Job {
        private int id;
        private boolean important;
        private boolean complete;

        private Job(int id, boolean important, boolean complete) {
            this.id = id;
            this.important = important;
            this.complete = complete;
        }
    }

    /**
     * jID is the job whose flags are cached in important and complete; -1 means none has been
     * matched yet.
     */
    private int id, time, count, jID;
    private String name;
    private TYPE type;
    private List<Job> jobs;
    private boolean important, complete;

    public Task(int id, String name, int type, int time, int count, String jobs) {
        this.id = id;
        this.name = name;
        this.type = TYPE.parseInt(type);
        this.time = time;
        this.count = count;
        
        // Defaults
        jID = -1;
        important = false;
        complete = false;
        
        // Add jobs
        this.jobs = new ArrayList<Job>();
        // Each comma-separated entry must be exactly id:important:complete. Entries with another
        // part count or a non-numeric part are skipped without error, and an empty string yields
        // no jobs. For example "12:1:0" gives job 12, important and not complete.
        String[] entries = jobs.split(",");
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(":");
            if (parts.length == 3) {
                try {
                    int jobId = Integer.parseInt(parts[0]);
                    boolean important = Integer.parseInt(parts[1]) == 1;
                    boolean complete = Integer.parseInt(parts[2]) == 1;

                    this.jobs.add(new Job(jobId, important, complete));
                }
                catch (NumberFormatException e) {}
            }
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public TYPE getType() {
        return type;
    }

    public int getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    /**
     * A match also caches the job's id and flags on this task, which is what the comparators and
     * the no-argument toggles rely on.
     */
    public boolean isInJob(int jID) {
        // Short cut
        if (this.jID == jID) {
            return true;
        }

        int i = 0;
        while (i < jobs.size()) {
            Job j = jobs.get(i);
            if (j.id == jID) {
                this.jID = jID;
                important = j.important;
                complete = j.complete;
                return true;
            }

            i++;
        }

        return false;
    }

    /**
     * Unlike isInJob, a lookup here does not change the cache; an unknown job gives false.
     */
    public boolean isImportant(int jID) {
        // Short cut
        if (this.jID == jID) {
            return important;
        }

        int i = 0;
        while (i < jobs.size()) {
            Job j = jobs.get(i);
            if (j.id == jID) {
                return j.important;
            }

            i++;
        }

        return false;
    }

    public boolean isComplete(int jID) {
        // Short cut
        if (this.jID == jID) {
            return complete;
        }

        int i = 0;
        while (i < jobs.size()) {
            Job j = jobs.get(i);
            if (j.id == jID) {
                return j.complete;
            }

            i++;
        }

        return false;
    }

    public void addJob(int id, boolean important, boolean complete) {
        jobs.add(new Job(id, important, complete));
    }

    /**
     * Builds the same id:important:complete, comma-joined format the constructor parses, so toJSON
     * and parse round-trip the jobs.
     */
    public String getJobs() {
        StringBuilder sb = new StringBuilder(jobs.size() * 6); // j_id(1) + : + important(1) + : + complete + ,
        for (int i = 0; i < jobs.size(); i++) {
            Job j = jobs.get(i);
            if (i != 0) {
                sb.append(",");
            }
            sb.append(j.id);
            sb.append(":");
            sb.append(j.important? "1" : "0");
            sb.append(":");
            sb.append(j.complete? "1" : "0");
        }
        return sb.toString();
    }

    // ===========
    // JSON Methods
    // ===========

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("name", name);
            json.put("type", type.getId());
            json.put("time", time);
            json.put("count", count);

            // Jobs
            json.put("jobs", getJobs());
            
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
      Returns true if updated in Cache, false otherwise
     */
    public boolean toggleImportant(Context c, int j_id) {
        // Returns false without touching the cache when the task has no job with this id;
        // otherwise the result is that of Cache.update_task.
        Iterator<Job> jobs = this.jobs.iterator();
        while (jobs.hasNext()) {
            Job j = jobs.next();
            if (j.id == j_id) {
                j.important = !j.important;
                // The cached flag is set too when j_id is the cached job, so the comparators stay
                // in step with it.
                if (j_id == jID)
                    this.important = j.important;
                return Cache.update_task(c, this);
            }
        }

        return false;
    }

    public boolean toggleImportant(Context c) {
        // Needs a prior isInJob match to have set jID; until then the toggle does nothing and
        // returns false.
        if (jID == -1) {
            return false;
        }

        return toggleImportant(c, jID);
    }
    
    public boolean toggleComplete(Context c, int j_id) {
        Iterator<Job> jobs = this.jobs.iterator();
        while (jobs.hasNext()) {
            Job j = jobs.next();
            if (j.id == j_id) {
                j.complete = !j.complete;
                if (j_id == jID)
                    this.complete = j.complete;
                return Cache.update_task(c, this);
            }
        }

        return false;
    }

    public boolean toggleComplete(Context c) {
        if (jID == -1) {
            return false;
        }

        return toggleComplete(c, jID);
    }

    /**
     * The name is changed even when no job matches j_id, and the cache is updated in either case.
     */
    public boolean edit(Context c, int j_id, String name, boolean important) {
        this.name = name;
        Iterator<Job> jobs = this.jobs.iterator();
        while (jobs.hasNext()) {
            Job j = jobs.next();
            if (j.id == j_id) {
                j.important = important;
                if (j_id == jID)
                    this.important = important;
                break;
            }
        }

        return Cache.update_task(c, this);
    }
    
    public static Task parse(JSONObject json) {
        try {
            if (json == null) {
                throw new JSONException("No Object");
            }

            // All six keys are required; a missing one makes getInt or getString throw, and parse
            // returns null.
            int id = json.getInt("id");
            String name = json.getString("name");
            int type = json.getInt("type");
            int time = json.getInt("time");
            int count = json.getInt("count");
            String jobs = json.getString("jobs");

            return new Task(id, name, type, time, count, jobs);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int compareTo(Task another) {
        return DEFAULT.compare(this, another);
    }

    /**
     * Returns a new list, empty for a null input. Each task kept has its cache set to jID, so
     * sorting the result with DEFAULT uses that job's flags.
     */
    public static List<Task> get_tasks_in_job(List<Task> tasks, int jID) {
        List<Task> jts = new ArrayList<Task>();
        if (tasks != null) {
            int i = 0;
            while (i < tasks.size()) {
                Task t = tasks.get(i);
                if (t.isInJob(jID)) {

                    jts.add(t);
                }

                i++;
            }
        }

        return jts;
    }
}
