/*
 * Stores one note attached to a job id and round-trips it through JSON, with the job id under
 * "j_id". Notes sort important first, then newest, then by id.
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class JobNote extends Model implements Comparable<JobNote> {

	private int id, job_id;
	private String note;
	private int time;
	/**
	 * Stored as an int; isImportant treats only 1 as important.
	 */
	private int important;
	private int viewed;

	public JobNote(int id, int job_id, String note, int time, int important, int viewed) {
		this.id = id;
		this.job_id = job_id;
		this.note = note;
		this.time = time;
		this.important = important;
		this.viewed = viewed;
	}
	public int getId() {
		return id;
	}
	public int getJobId() {
		return job_id;
	}
	public String getNote() {
		return note;
	}
	public int getTime() {
		return time;
	}
	public boolean isImportant() {
		return important == 1;
	}
	public int getViewed() {
		return viewed;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("j_id", job_id);
			json.put("note", note);
			json.put("time", time);
			json.put("important", important);
			json.put("viewed", viewed);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	public static JobNote parse(JSONObject json) {
		try {
			if(json == null) throw new JSONException("No Object");
			int id = json.getInt("id");
			int job_id = json.getInt("j_id");
			String note = json.getString("note");
			int time = json.getInt("time");
			int important = json.getInt("important");
			int viewed = json.getInt("viewed");
			return new JobNote(id, job_id, note, time, important, viewed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int compareTo(JobNote another) {
		// Descending by important: a note with 1 comes before one with 0, because
		// another.important - important is negative for it.
		if(important != another.important)
			return another.important - important;
		// Then larger time comes first, and on equal time the lower id comes first: ids 4 and 9
		// give -5, so 4 sorts ahead.
		if(time != another.time)
			return another.time - time;
		return (id - another.id);
	}
}
