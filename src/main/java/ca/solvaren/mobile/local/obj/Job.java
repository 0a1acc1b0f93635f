/*
 * Represents one job read from JSON: parse pulls each field, turns string-encoded numbers into
 * ints and floats, and hands them to the constructor. The constructor splits the comma-separated
 * id lists into int arrays. toJSON reverses this, writing most numbers back as strings and the
 * lists through implode, so the output has the shape parse reads. Three comparators order jobs by
 * name, by larger time or by larger count, and the last two break ties by name.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Job extends Model implements Comparable<Job>, Listable {

	public static final Comparator<Job> BY_NAME = new Comparator<Job>() {
		@Override
		public int compare(Job a, Job b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};
	/**
	 * Sorts larger time first: with a.time 200 and b.time 100 the result is -100, so a comes
	 * before b; equal times fall back to a case-insensitive name compare.
	 */
	public static final Comparator<Job> BY_TIME = new Comparator<Job>() {
		@Override
		public int compare(Job a, Job b) {
			if(b.time == a.time)
				return BY_NAME.compare(a, b); // second by name
			return (b.time - a.time);
		}
	};
	/**
	 * Same pattern as BY_TIME, applied to count: higher counts sort first and equal counts are
	 * ordered by name.
	 */
	public static final Comparator<Job> BY_COUNT = new Comparator<Job>() {
		@Override
		public int compare(Job a, Job b) {
			if(a.count == b.count)
				return BY_NAME.compare(a, b); // second by name
			return (b.count - a.count);
		}
	};

	/**
	 * compareTo uses this, so the natural order of jobs is by name, ignoring case.
	 */
	public static final Comparator<Job> DEFAULT = BY_NAME;

	private int id;
	private String name;
	private int cat_id;
	private int count;
	private int time;

	// address stuff
	private int addr_number;
	private String addr_street;
	private String addr_city;
	private String addr_state;
	private String addr_country;
	private String addr_postal;

	private int status;

	private float gps_lat;
	private float gps_long;

	/**
	 * Id lists decoded from comma-separated strings; each stays null when its source string was
	 * the literal "null".
	 */
	private int[] equip, supers, subs, supply, people;

	public Job(int id, String name, int cat_id, int count, int time, int addr_number, String addr_street, String addr_city, String addr_state, String addr_country, String addr_postal, int status, float gps_lat, float gps_long, String equip, String supers, String subs, String supply, String people) {
		this.status = status;
		this.id = id;
		// With status 0 only id and status are kept; name, address, coordinates and lists keep
		// their defaults (null or 0), and isActive returns false.
		if(status == 0)
			return;

		this.name = name;
		this.cat_id = cat_id;
		this.count = count;
		this.time = time;
		this.addr_number = addr_number;
		this.addr_street = addr_street;
		this.addr_city = addr_city;
		this.addr_state = addr_state;
		this.addr_country = addr_country;
		// A missing postal code is stored as an empty string so getAddress_3 does not print the
		// word null for it.
		this.addr_postal = (addr_postal == null ? "" : addr_postal);
		this.gps_lat = gps_lat;
		this.gps_long = gps_long;

		// The literal string "null" marks an absent list; otherwise "3,7" splits into {3, 7}. The
		// same rule is applied to the four lists below.
		if(!equip.equals("null")) {
			String[] items = equip.split(",");
			this.equip = new int[items.length];
			for(int i = 0 ; i < items.length ; i++)
				this.equip[i] = Integer.parseInt(items[i]);
		}
		if(!supers.equals("null")) {
			String[] items = supers.split(",");
			this.supers = new int[items.length];
			for(int i = 0 ; i < items.length ; i++)
				this.supers[i] = Integer.parseInt(items[i]);
		}
		if(!subs.equals("null")) {
			String[] items = subs.split(",");
			this.subs = new int[items.length];
			for(int i = 0 ; i < items.length ; i++)
				this.subs[i] = Integer.parseInt(items[i]);
		}
		if(!supply.equals("null")) {
			String[] items = supply.split(",");
			this.supply = new int[items.length];
			for(int i = 0 ; i < items.length ; i++)
				this.supply[i] = Integer.parseInt(items[i]);
		}
		if(!people.equals("null")) {
			String[] items = people.split(",");
			this.people = new int[items.length];
			for(int i = 0 ; i < items.length ; i++)
				this.people[i] = Integer.parseInt(items[i]);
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

	public int getCategoryId() {
		return cat_id;
	}

	public int getCount() {
		return count;
	}

	public int getTime() {
		return time;
	}

	public String getEquip() {
		return implode(equip);
	}

	public String getSupers() {
		return implode(supers);
	}

	public String getSubs() {
		return implode(subs);
	}

	public String getSupply() {
		return implode(supply);
	}

	public String getPeople() {
		return implode(people);
	}
	/**
	 * Only status 1 counts as active; 0 and any other value do not.
	 */
	public boolean isActive() {
		return status == 1;
	}

	/**
	 * Joins the street line, the city/state line and the country with commas; the postal code is
	 * left out here and only appears in getAddress_3.
	 */
	public String getAddress() {
		return getAddress_1() + ", " + getAddress_2() + ", " + getAddr_country();
	}
	public String getAddress_1() {
		return addr_number + " " + addr_street;
	}
	public String getAddress_2() {
		return addr_city + ", " + addr_state;
	}
	public String getAddress_3() {
		return addr_country + " " + addr_postal;
	}
	public float getGpsLat() {
		return gps_lat;
	}
	public float getGpsLong() {
		return gps_long;
	}
	/**
	 * Coordinates of exactly (0, 0) are treated as unset, which is also what a status-0 job holds.
	 */
	public boolean hasGpsCoords() {
		return (gps_lat != 0 || gps_long != 0);
	}

	@Override
	public int compareTo(Job other) {
		return DEFAULT.compare(this, other);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			// category, count, time, addr_number and status are written as strings because parse
			// reads them with getString and Integer.parseInt.
			json.put("category", "" + cat_id);
			json.put("count", "" + count);
			json.put("time", "" + time);
			json.put("addr_number", "" + addr_number);
			json.put("addr_street", addr_street);
			json.put("addr_city", addr_city);
			json.put("addr_state", addr_state);
			json.put("addr_country" , addr_country);
			json.put("addr_postal", addr_postal);
			json.put("status", "" + status);
			json.put("gps_lat", gps_lat);
			json.put("gps_long", gps_long);
			// Absent lists are written as "null", which the constructor turns back into a null
			// array.
			json.put("equip", implode(equip));
			json.put("supers", implode(supers));
			json.put("subs", implode(subs));
			json.put("supply", implode(supply));
			json.put("people", implode(people));
		} catch (JSONException e) {
			e.printStackTrace();
			// On a put failure the whole object is dropped, and Model.toString then prints an
			// empty string.
			return null;
		}
		return json;
	}

	// joins ids with ",", or "null" when there is no list
	private String implode(int[] list) {
		if(list == null) return "null";
		// Two characters per id is only a starting capacity; the builder grows for longer ids.
		StringBuilder sb = new StringBuilder(list.length*2);
		for(int i = 0 ; i < list.length ; i++) {
			if(i != 0)
				sb.append(",");
			sb.append(list[i]);
		}
		return sb.toString();
	}

	public static Job parse(JSONObject json) {
		try {
			// A null argument goes down the same JSONException path, so parse prints the trace and
			// returns null.
			if(json == null) throw new JSONException("No Object");
			int id = json.getInt("id");
			String name = json.getString("name");
			// Only JSONException is caught; a non-numeric value such as "abc" here raises
			// NumberFormatException out of parse.
			int count = Integer.parseInt(json.getString("count"));
			int time = Integer.parseInt(json.getString("time"));
			int addr_number = Integer.parseInt(json.getString("addr_number"));
			String addr_street = json.getString("addr_street");
			String addr_city = json.getString("addr_city");
			String addr_state = json.getString("addr_state");
			String addr_country = json.getString("addr_country");
			// addr_postal and people may be missing: optString gives "" for the postal code, and
			// people defaults to "null", meaning no list.
			String addr_postal = json.optString("addr_postal");
			int status = Integer.parseInt(json.getString("status"));
			float gps_lat = Float.parseFloat(json.getString("gps_lat"));
			float gps_long = Float.parseFloat(json.getString("gps_long"));
			String equip = json.getString("equip");
			String supers = json.getString("supers");
			String subs = json.getString("subs");
			String supply = json.getString("supply");
			String people = json.optString("people", "null");

			// A missing category or the string "null" gives category id 0; any other value must
			// parse as an int.
			String catIdStr = json.optString("category", "null");
			int cat_id;
			if(catIdStr.equals("null"))
				cat_id = 0;
			else
				cat_id = Integer.parseInt(catIdStr);

			return new Job(id, name, cat_id, count, time, addr_number, addr_street, addr_city, addr_state, addr_country, addr_postal, status, gps_lat, gps_long, equip, supers, subs, supply, people);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getAddr_number() {
		return addr_number;
	}

	public String getAddr_street() {
		return addr_street;
	}

	public String getAddr_city() {
		return addr_city;
	}

	public String getAddr_state() {
		return addr_state;
	}

	public String getAddr_country() {
		return addr_country;
	}

	public String getAddr_postal() {
		return addr_postal;
	}
}
