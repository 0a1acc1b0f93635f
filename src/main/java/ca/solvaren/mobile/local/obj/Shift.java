/*
 * Holds one clocked work period for a user: in and out times, a job id and name, and an optional
 * task id and custom task text. A time out of 0 marks a shift still running. toJSON and parse
 * share the keys "u_id", "in", "out", "j_id", "job", "t_id" and "t_cust".
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class Shift extends Model {

    private int u_id;
    private int timeIn;
    private int timeOut;

    private int jobId;
    private String job;

    private int taskId;
    private String task;

    public Shift(int uID, int timeIn, int timeOut, int jobId, String job) {
        // Without a task, the task id is set to -1 and the text to an empty string, so toJSON
        // still writes both keys.
        this(uID, timeIn, timeOut, jobId, job, -1, "");
    }
    
    public Shift(int uID, int timeIn, int timeOut, int jobId, String job, int taskId, String task) {
        u_id = uID;
        this.timeIn = timeIn;
        this.timeOut = timeOut;
        this.jobId = jobId;
        this.job = job;
        this.taskId = taskId;
        this.task = task;
    }

    public int getUserID() {
        return u_id;
    }

    public int getTimeIn() {
        return timeIn;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public String getJob() {
        return job;
    }

    public String getTask() {
        return task;
    }

    public boolean inProgress() {
        // A zero out time means the user has not clocked out yet.
        return timeOut == 0;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("u_id", u_id);
            json.put("in", timeIn);
            json.put("out", timeOut);
            json.put("j_id", jobId);
            json.put("job", job);
            json.put("t_id", taskId);
            json.put("t_cust", task);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Shift parse(JSONObject json) {
        try {
            if (json == null) {
                throw new JSONException("No Object");
            }

            // Every key is required: getInt or getString throws on a missing or mistyped value.
            // The catch then prints it and null is returned, so callers must check for null.
            int u_id = json.getInt("u_id");
            int timeIn = json.getInt("in");
            int timeOut = json.getInt("out");
            int jobId = json.getInt("j_id");
            String job = json.getString("job");
            int taskId = json.getInt("t_id");
            String task = json.getString("t_cust");

            return new Shift(u_id, timeIn, timeOut, jobId, job, taskId, task);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getJobId() {
        return jobId;
    }

    public int getTaskId() {
       return taskId;
    }

}
