/*
 * Holds one equipment type record (id, name, parent type id, edited and deleted markers) and
 * converts it to and from JSON under the keys id, name, parent, edited and deleted. The total and
 * available counts are not written to JSON. They start at zero and are filled only by updateCounts
 * or update_counts from a list of Equipment, so getTakenCount means something only after one of
 * those has run. parse_list builds a list from a JSONArray, optionally keeping only one type and
 * its direct children. Types sort by name, ignoring case.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentType extends Model implements Listable, Comparable<EquipmentType> {
	public static final Comparator<EquipmentType> BY_NAME = new Comparator<EquipmentType>() {
		@Override
		public int compare(EquipmentType lhs, EquipmentType rhs) {
			// Both names must be non-null, because compareToIgnoreCase throws NullPointerException
			// on a null receiver or argument.
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	};
	/**
	 * compareTo delegates here, so replacing DEFAULT also changes the natural order used by
	 * sorting without an explicit comparator.
	 */
	public static final Comparator<EquipmentType> DEFAULT = BY_NAME;

	private int id;
	private String name;
	private int parentId;
	private int edited;
	private int deleted;

	/**
	 * Derived counts that are never serialized, so a freshly parsed instance reports 0 until
	 * updateCounts runs.
	 */
	private int numTotal;
	private int numAvailable;

	public EquipmentType(int id, String name, int parent, int edited) {
		this(id, name, parent, edited, 0);
	}
	public EquipmentType(int id, String name, int parent, int edited, int deleted) {
		this.id = id;
		this.name = name;
		this.parentId = parent;
		this.edited = edited;
		this.deleted = deleted;

		this.numTotal = 0;
		this.numAvailable = 0;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getParentTypeId() {
		return parentId;
	}

	public int getEdited() {
		return edited;
	}

	public boolean shouldDelete() {
		return deleted > 0;
	}

	public int getAvailableCount() {
		return numAvailable;
	}

	public int getTotalCount() {
		return numTotal;
	}

	/**
	 * For example, 5 items of this type with 3 available gives 5 - 3 = 2 taken.
	 */
	public int getTakenCount() {
		return getTotalCount() - getAvailableCount();
	}

	/**
	 * Both counters are reset first, so calling this again recounts instead of accumulating. Only
	 * items whose type id equals this id are counted, so items belonging to child types are not
	 * included.
	 */
	public void updateCounts(List<Equipment> list) {
		numTotal = 0;
		numAvailable = 0;

		for (Equipment equipment : list) {
			if (equipment.getTypeId() == this.id) {
				numTotal ++;
				if (equipment.isAvailable())
					numAvailable ++;
			}
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id",		id		);
			json.put("name",	name	);
			json.put("parent",	parentId);
			json.put("edited",	edited	);
			json.put("deleted",	deleted	);
		} catch (JSONException e) {
			e.printStackTrace();
			// A null return means serialization failed, so callers must check for it.
			return null;
		}
		return json;
	}

	/**
	 * All five keys are required, deleted included. A null input, a missing key or a non-numeric
	 * value is caught and reported as null instead of an exception.
	 */
	public static EquipmentType parse(JSONObject json) {
		try {
			if (json == null)
				throw new JSONException("No Object");

			int id		= json.getInt("id");
			String name	= json.getString("name");
			int parent	= json.getInt("parent");
			int edited	= json.getInt("edited");
			int deleted	= json.getInt("deleted");
			return new EquipmentType(id, name, parent, edited, deleted);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int compareTo(EquipmentType another) {
		return DEFAULT.compare(this, another);
	}

	public static List<EquipmentType> parse_list(JSONArray list) throws JSONException {
		return parse_list(list, 0);
	}

	/**
	 * A type_id of 0 keeps every entry. Otherwise only the type with that id and its direct
	 * children are kept: with type_id 4, ids 4 and any type with parent 4 stay, but a type whose
	 * parent is 7 is dropped even if 7's parent is 4. Entries that fail to parse are skipped,
	 * while a non-object element still throws JSONException.
	 */
	public static List<EquipmentType> parse_list(JSONArray list, int type_id) throws JSONException {
		List<EquipmentType> types = new LinkedList<EquipmentType>();
		for (int i=0; i<list.length(); i++) {
			EquipmentType type = parse(list.getJSONObject(i));
			if (type == null)
				continue;

			if (type_id == 0 || (type.id == type_id || type.parentId == type_id))
				types.add(type);
		}
		return types;
	}

	/**
	 * Each type scans the whole item list, so the work grows as types times items.
	 */
	public static void update_counts(List<EquipmentType> types, List<Equipment> items) {
		for (EquipmentType type : types) {
			type.updateCounts(items);
		}
	}

}
