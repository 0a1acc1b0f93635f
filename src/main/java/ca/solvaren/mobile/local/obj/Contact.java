package ca.solvaren.mobile.local.obj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person that jobs list by id (the job's "people"). Phone and email may be null; the type is a
 * free-text role shown with the name.
 */
public class Contact extends Model {

	private int id;
	private String name;
	private String phone;
	private String email;
	private String type;

	public Contact(int id, String name, String phone, String email, String type) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getType() {
		return type;
	}

	/**
	 * A null phone or email leaves its key out, which parse reads back as null.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("phone", phone);
			json.put("email", email);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	public static Contact parse(JSONObject json) {
		try {
			// A null object goes through the same catch as a bad field, so every failure returns
			// null and callers must check for it.
			if(json == null) throw new JSONException("No Object");
			// isNull is true for a missing key and for JSON null alike, so both give a null phone
			// or email. A missing "id", "name" or "type" makes the whole parse return null.
			return new Contact(json.getInt("id"),
					json.getString("name"),
					json.isNull("phone") ? null : json.getString("phone"),
					json.isNull("email") ? null : json.getString("email"),
					json.getString("type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
