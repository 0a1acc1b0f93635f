/*
 * Records one equipment trip for a user, optionally tied to a job and task. It holds start and end
 * times, odometer readings, a reason and a list of recorded locations. A trip is built at start,
 * fed locations through addLocation, which can add up distance between consecutive points, and
 * closed with stop. toJSON writes it, leaving out fields still at their unset values.
 */
package ca.solvaren.mobile.local.obj;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip {

    private int id, e_id, u_id, j_id, t_id;
    private int startTime, endTime, odometerStart, odometerEnd, distance;
    private String reason;
    private int created, edited;
    private List<TripLocation> locations;

    public Trip(int e_id, int u_id, int j_id, int t_id, int o_start, String reason) {
        // A new trip has id 0, starts now, has end time and end odometer 0, and has distance -1,
        // meaning no distance measured yet; created and edited are also set to now.
        this(0, e_id, u_id, j_id, t_id,
                (int) (System.currentTimeMillis() / 1000), 0, o_start, 0, -1, reason, // Times and Odometer
                (int) (System.currentTimeMillis() / 1000), (int) (System.currentTimeMillis() / 1000));  // Created & Edited
    }

    public Trip(int id, int e_id, int u_id, int j_id, int t_id, int start, int end, int o_start, int o_end, int distance, String reason, int created, int edited) {
        this.id = id;
        this.e_id = e_id;
        this.u_id = u_id;
        this.j_id = j_id;
        this.t_id = t_id;

        this.startTime = start;
        this.endTime = end;
        this.odometerStart = o_start;
        this.odometerEnd = o_end;
        this.distance = distance;
        this.reason = reason;

        this.created = created;
        this.edited = edited;

        locations = new LinkedList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        // Each location already added is given the new trip id, so the locations follow the trip
        // once it receives its id.
        for (TripLocation l : locations) {
            l.setTripId(id);
        }
    }

    public int getEquipId() {
        return e_id;
    }

    public int getUserId() {
        return u_id;
    }

    public int getJobId() {
        return j_id;
    }

    public int getTaskId() {
        return t_id;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getOdometerStart() {
        return odometerStart;
    }

    public int getOdometerEnd() {
        return odometerEnd;
    }

    public double getDistance() {
        return distance;
    }

    public String getReason() {
        return reason;
    }

    public int getCreated() {
        return created;
    }

    public int getEdited() {
        return edited;
    }

    public List<TripLocation> getLocations() {
        return locations;
    }

    public TripLocation getLastLocation() {
        if (locations.isEmpty()) {
            return null;
        }

        return locations.get(locations.size() - 1);
    }

    public void addLocation(TripLocation l, boolean setDistance) {

        // With setDistance, a negative distance first becomes 0 and then grows by the step from
        // the previous location. The first point only turns -1 into 0, and each later point adds
        // its distance from the one before. Without setDistance the point is stored and the
        // distance is left as it is.
        if (setDistance) {
            if (distance < 0) {
                distance = 0;
            }

            TripLocation last = getLastLocation();
            if (last != null) {
                distance += last.distanceTo(l);
            }
        }

        // The location is appended after the distance step, so getLastLocation above still returns
        // the previous point.
        locations.add(l);
    }

    public void stop(int odometer) {
        endTime = (int) (System.currentTimeMillis() / 1000);
        odometerEnd = odometer;
    }

    // ===========
    // JSON Methods
    // ===========

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("e_id", e_id);
            json.put("u_id", u_id);
            json.put("start_time", startTime);
            json.put("created", created);
            json.put("edited", edited);

            // A job or task id of 0 means none and is left out.
            if (j_id != 0) {
                json.put("j_id", j_id);
            }

            if (t_id != 0) {
                json.put("t_id", t_id);
            }

            // End time and odometer readings of 0 mean unset and are omitted. A distance of -1 is
            // omitted too, while 0 is written.
            if (endTime > 0) {
                json.put("end_time", endTime);
            }
            if (odometerStart > 0) {
                json.put("odometer_start", odometerStart);
            }
            if (odometerEnd > 0) {
                json.put("odometer_end", odometerEnd);
            }
            if (distance >= 0) {
                json.put("distance", distance);
            }
            if (reason != null) {
                json.put("reason", reason);
            }

            // locs is always written, as an empty array when no locations were added.
            JSONArray locs = new JSONArray();
            for (TripLocation location : locations) {
                locs.put(location.toJSON());
            }
            json.put("locs", locs);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public static Trip parse(JSONObject json) {
        return null;
    }
}
