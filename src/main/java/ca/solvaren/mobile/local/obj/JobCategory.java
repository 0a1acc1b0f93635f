/*
 * Holds a job category with creation and edit times and a delete flag, converted to and from JSON
 * where the flag is stored as 1 or 0 under "deleted". parse returns null, after printing the stack
 * trace, when the object is null or a key is missing. The natural order is by name, ignoring case.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JobCategory extends Model implements Comparable<JobCategory>, Listable {

	public static final Comparator<JobCategory> BY_NAME = new Comparator<JobCategory>() {
		@Override
		public int compare(JobCategory a, JobCategory b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};

	public static final Comparator<JobCategory> DEFAULT = BY_NAME;

	private int id;
	private String name;
	private int created;
	private int edited;
	/**
	 * Set from the JSON "deleted" value and read through shouldDelete.
	 */
	private boolean delete;

	public JobCategory(int id, String name, int created, int edited, boolean delete) {
		this.id = id;
		this.name = name;
		this.created = created;
		this.edited = edited;
		this.delete = delete;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getCreated() {
		return created;
	}

	public int getEdited() {
		return edited;
	}

	public boolean shouldDelete() {
		return delete;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("created", created);
			json.put("edited", edited);
			json.put("deleted", delete ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	public static JobCategory parse(JSONObject json) {
		try {
			if(json == null) throw new JSONException("No Object");
			// Only a "deleted" value of exactly 1 yields true; 0, 2 or -1 all map to false.
			return new JobCategory(json.getInt("id"),
					json.getString("name"),
					json.getInt("created"),
					json.getInt("edited"),
					(json.getInt("deleted") == 1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int compareTo(JobCategory other) {
		return DEFAULT.compare(this, other);
	}
}
