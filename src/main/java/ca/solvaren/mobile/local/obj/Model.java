/*
 * Base for JSON-backed records; toString prints toJSON, or "" when that is null.
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONObject;

public abstract class Model {

	public abstract JSONObject toJSON();

	@Override
	public String toString() {
		JSONObject json = toJSON();
		return (json == null) ? "" : json.toString();
	}
}
