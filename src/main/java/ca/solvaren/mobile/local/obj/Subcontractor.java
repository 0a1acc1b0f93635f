package ca.solvaren.mobile.local.obj;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subcontractor that jobs list by id, sorted by name without regard to case. An empty phone
 * means none.
 */
public class Subcontractor extends Model implements Comparable<Subcontractor>, Listable {

	/**
	 * Comparison ignores case, so "acme" and "Acme" compare as 0. A stable sort keeps them in
	 * their input order.
	 */
	public static final Comparator<Subcontractor> BY_NAME = new Comparator<Subcontractor>() {
		@Override
		public int compare(Subcontractor a, Subcontractor b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};

	/**
	 * compareTo goes through DEFAULT, so changing it changes the natural order of every
	 * Subcontractor sort.
	 */
	public static final Comparator<Subcontractor> DEFAULT = BY_NAME;

	private int id;
	private String name;
	private String phone;

	public Subcontractor(int id, String name, String phone) {
		this.id = id;
		this.name = name;
		this.phone = phone;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			// An empty phone is written as "" and parses back as "". A null phone drops the key,
			// which parse also reads as "".
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * The phone column is not null, so a null or missing phone is read as "".
	 */
	public static Subcontractor parse(JSONObject json) {
		try {
			if(json == null) throw new JSONException("No Object");
			// A null object, or a missing "id" or "name", is caught and returns null rather than
			// throwing.
			return new Subcontractor(json.getInt("id"),
					json.getString("name"),
					json.isNull("phone") ? "" : json.getString("phone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int compareTo(Subcontractor other) {
		// Two subcontractors whose names differ only in case compare as 0 even when their ids
		// differ.
		return DEFAULT.compare(this, other);
	}
}
