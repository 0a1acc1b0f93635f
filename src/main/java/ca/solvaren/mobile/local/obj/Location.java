/*
 * Holds a GPS fix with an accuracy and a timestamp in seconds. It measures distance by converting
 * both ends to android.location.Location and serializes to JSON under the short keys lat, lng, acc
 * and time.
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {

	private double gpsLat, gpsLong;
	private int accuracy;
	private int time;

	// time defaults to now, in seconds
	public Location(double gpsLat, double gpsLong, int accuracy) {
		this(gpsLat, gpsLong, accuracy, (int) (System.currentTimeMillis()/1000));
	}
	public Location(double gpsLat, double gpsLong, int accuracy, int time) {
		this.gpsLat = gpsLat;
		this.gpsLong = gpsLong;
		this.accuracy = accuracy;

		this.time = time;
	}
	public double getGpsLat() {
		return gpsLat;
	}
	public double getGpsLong() {
		return gpsLong;
	}
	public int getAccuracy() {
		return accuracy;
	}

	public int getTime() {
		return time;
	}
	/**
	 * Result is in meters, as returned by the Android distanceTo.
	 */
	public float distanceTo(Location myPosition) {
		return toAndroidLocation().distanceTo(myPosition.toAndroidLocation());
	}
	private android.location.Location toAndroidLocation() {
		// The provider name is left empty and only latitude and longitude are set, so accuracy and
		// time play no part in distanceTo.
		android.location.Location location = new android.location.Location("");
		location.setLatitude(gpsLat);
		location.setLongitude(gpsLong);
		return location;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", gpsLat);
			json.put("lng", gpsLong);
			json.put("acc", accuracy);
			json.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}


}
