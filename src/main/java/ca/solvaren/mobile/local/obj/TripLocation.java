/*
 * Adds a stored row id and a trip id to a Location fix, and adds both to the Location's JSON form.
 * The short constructor gives id 0 and stamps the fix with the current time in whole seconds; the
 * full constructor takes stored values.
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class TripLocation extends Location
{

	private int id;
	private int trip_id;

	public TripLocation(int trip_id, double latitude, double longitude, int accuracy)
	{
		// Dividing milliseconds by 1000 before the int cast gives whole seconds, e.g.
		// 1,700,000,000,123 ms becomes 1,700,000,000.
		this(0, trip_id, latitude, longitude, accuracy, (int) (System.currentTimeMillis() / 1000L));
	}

	public TripLocation(int id, int trip_id, double latitude, double longitude, int accuracy, int time)
	{
		super(latitude, longitude, accuracy, time);
		this.id = id;
		this.trip_id = trip_id;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getTripId()
	{
		return trip_id;
	}

	public void setTripId(int trip_id)
	{
		this.trip_id = trip_id;
	}

	@Override
	public JSONObject toJSON()
	{
		JSONObject mine = super.toJSON();
		// Returns null if the base JSON is null or adding either key fails.
		if (mine != null)
			try
			{
				mine.put("id", id);
				mine.put("trip_id", trip_id);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				mine = null;
			}
		return mine;
	}
}
