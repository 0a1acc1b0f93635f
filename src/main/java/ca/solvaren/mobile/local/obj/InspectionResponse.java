/*
 * Collects one user's answers to an inspection as two lists of id/value pairs: meta responses
 * keyed by META id, and question responses keyed by question id. A new response starts with id 0,
 * job id 0 and the current time in seconds as its created value. commit passes it to
 * Cache.add_inspection_response and refuses once id is nonzero. toJSON and parse share the keys
 * id, insp_id, u_id, j_id, created, meta and ans, and each pair is written as id and val.
 */
package ca.solvaren.mobile.local.obj;

import android.content.Context;

import ca.solvaren.mobile.local.Cache;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionResponse {
	/**
	 * A non-static inner class, so every pair keeps a reference to the response that created it.
	 */
	private class GenericKeyVal implements Listable {
		int id;
		String val;
		GenericKeyVal(int id, String val) {
			this.id = id;
			this.val = val;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getName() {
			return val;
		}

		/**
		 * Writes the value under val, not under the ans key that Inspection.Question uses for
		 * preset answers.
		 */
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("id",  id );
				json.put("val", val);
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

	private int id;
	private int inspId;
	private int userId;
	private int jobId;
	private int created;

	private List<GenericKeyVal> metaResponses;
	private List<GenericKeyVal> questionResponses;

	public InspectionResponse(int inspId, int userId) {
		// created is whole seconds truncated to int. For example, 12,345,678 ms becomes 12,345.
		this(0, inspId, userId, 0, (int) (System.currentTimeMillis() / 1000));
	}

	public InspectionResponse(int id, int inspId, int userId, int jobId, int created) {
		this.id = id;
		this.inspId = inspId;
		this.userId = userId;
		this.jobId = jobId;
		this.created = created;
		this.metaResponses = new LinkedList<GenericKeyVal>();
		this.questionResponses = new LinkedList<GenericKeyVal>();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getInspId() {
		return inspId;
	}

	public int getUserId() {
		return userId;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getCreated() {
		return created;
	}

	public Date getCreatedDate() {
		// The cast to long comes before multiplying, so a created value of 3,000,000 gives
		// 3,000,000,000 ms instead of overflowing int.
		return new Date(((long) created) * 1000);
	}

	/**
	 * Returns a fresh list, so callers cannot add to or remove from the stored responses.
	 * Responses can only be added through respondMeta.
	 */
	public List<Listable> getMetaResponses() {
		List<Listable> list = new LinkedList<Listable>();
		for (Listable l : this.metaResponses) {
			list.add(l);
		}
		return list;
	}

	/**
	 * Same copying rule as getMetaResponses. Entries keep the order in which respondQuestion added
	 * them.
	 */
	public List<Listable> getQuestionResponses() {
		List<Listable> list = new LinkedList<Listable>();
		for (Listable l : this.questionResponses) {
			list.add(l);
		}
		return list;
	}

	/**
	 * Adds a meta response to the inspection response.
	 * @param meta_id	id of the meta item (can be accessed by using Inspection.META.getId() i.e. Inspection.META.WEATHER.getId() = 1)
	 * @param response	the response (i.e. "sunny day")
	 */
	public void respondMeta(int meta_id, String response) {
		// Nothing checks meta_id against Inspection.META or rejects duplicate ids. Every call
		// appends another pair.
		metaResponses.add(new GenericKeyVal(meta_id, response));
	}

	/**
	 * Adds the response to a question in the inspection response.
	 * @param question_id	id of the question
	 * @param response		the response (i.e. "yes", "no", "done", "fixed", "1,4,5,9")
	 */
	public void respondQuestion(int question_id, String response) {
		// Multi-choice answers are stored as one comma-separated string. No parsing or validation
		// happens here.
		questionResponses.add(new GenericKeyVal(question_id, response));
	}

	/**
	 * A nonzero id is the only signal that the response has already been committed, so calling
	 * setId with a nonzero value before commit blocks it.
	 */
	public void commit(Context ctx) {
		if (this.id != 0)
			throw new IllegalStateException("Inspection response has already been committed to DB.");

		Cache.add_inspection_response(ctx, this);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id",			id		);
			json.put("insp_id",		inspId	);
			json.put("u_id",		userId	);
			json.put("j_id",		jobId	);
			json.put("created",		created	);

			JSONArray meta = new JSONArray();
			for (GenericKeyVal obj : metaResponses) {
				meta.put(obj.toJSON());
			}
			json.put("meta", meta);

			JSONArray answers = new JSONArray();
			for (GenericKeyVal obj : questionResponses) {
				answers.put(obj.toJSON());
			}
			json.put("ans", answers);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return json;
	}

	/**
	 * Unlike Inspection.parse, the meta and ans arrays are required here, and every entry must
	 * carry id and val. Any gap makes the whole result null.
	 */
	public static InspectionResponse parse(JSONObject json) {
		try {
			if (json == null)
				throw new JSONException("No Object");

			int id		= json.getInt("id");
			int inspId	= json.getInt("insp_id");
			int userId	= json.getInt("u_id");
			int jobId	= json.getInt("j_id");
			int created	= json.getInt("created");

			InspectionResponse response = new InspectionResponse(id, inspId, userId, jobId, created);

			JSONArray meta = json.getJSONArray("meta");
			for (int i=0; i<meta.length(); i++) {
				JSONObject j = meta.getJSONObject(i);
				response.respondMeta(j.getInt("id"), j.getString("val"));
			}
			JSONArray answers = json.getJSONArray("ans");
			for (int i=0; i<answers.length(); i++) {
				JSONObject j = answers.getJSONObject(i);
				response.respondQuestion(j.getInt("id"), j.getString("val"));
			}

			return response;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
