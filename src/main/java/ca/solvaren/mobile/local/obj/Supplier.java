package ca.solvaren.mobile.local.obj;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A supplier that jobs list by id and receipts are charged to. An empty phone means none.
 */
public class Supplier extends Model implements Listable {

	/**
	 * Supplier is not Comparable, so sorting needs this comparator passed in explicitly.
	 */
	public static final Comparator<Supplier> BY_NAME = new Comparator<Supplier>() {
		@Override
		public int compare(Supplier a, Supplier b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};

	private int id;
	private String name;
	private String phone;

	public Supplier(int id, String name, String phone) {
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
			// A null phone drops the key, and parse reads a missing phone as "". So a round trip
			// turns null into "".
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
	public static Supplier parse(JSONObject json) {
		try {
			if(json == null) throw new JSONException("No Object");
			// A null object, or a missing "id" or "name", gives null instead of an exception.
			return new Supplier(json.getInt("id"),
					json.getString("name"),
					json.isNull("phone") ? "" : json.getString("phone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
