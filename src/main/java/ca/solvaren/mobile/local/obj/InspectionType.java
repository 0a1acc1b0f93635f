/*
 * Holds an inspection type record (id, name, edited marker and deleted marker) and converts it to
 * and from JSON under the keys id, name, edited and deleted. parse returns null for a null input
 * or for any missing or mistyped key. Types sort by name, ignoring case, through DEFAULT, which
 * compareTo also uses.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionType extends Model implements Comparable<InspectionType> {
	public static final Comparator<InspectionType> BY_NAME = new Comparator<InspectionType>() {
		@Override
		public int compare(InspectionType lhs, InspectionType rhs) {
			// Both names must be non-null, because compareToIgnoreCase throws NullPointerException
			// otherwise.
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	};
	public static final Comparator<InspectionType> DEFAULT = BY_NAME;

	private int id;
	private String name;
	private int edited;
	private int deleted;

	/**
	 * Uses deleted 0, so shouldDelete is false for types built this way.
	 */
	public InspectionType(int id, String name, int edited) {
		this(id, name, edited, 0);
	}

	public InspectionType(int id, String name, int edited, int deleted) {
		this.id = id;
		this.name = name;
		this.edited = edited;
		this.deleted = deleted;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public int getEdited() {
		return this.edited;
	}

	/**
	 * Any positive deleted value counts as deleted, not just 1.
	 */
	public boolean shouldDelete() {
		return this.deleted > 0;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id",		this.id		);
			json.put("name",	this.name	);
			json.put("edited",	this.edited	);
			json.put("deleted",	this.deleted);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return json;
	}

	/**
	 * All four keys are required, deleted included, so JSON written without it parses as null.
	 */
	public static InspectionType parse(JSONObject json) {
		try {
			if (json == null)
				throw new JSONException("No Object");

			int id		= json.getInt("id");
			String n	= json.getString("name");
			int edited	= json.getInt("edited");
			int deleted	= json.getInt("deleted");

			return new InspectionType(id, n, edited, deleted);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int compareTo(InspectionType another) {
		return InspectionType.DEFAULT.compare(this, another);
	}
}
