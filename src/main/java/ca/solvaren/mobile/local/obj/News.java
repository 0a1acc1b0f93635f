/*
 * Holds a news item with title, content, time and a viewed value, written to and read from JSON
 * under the same keys. parse returns null on a null object or a missing key.
 */
package ca.solvaren.mobile.local.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class News extends Model implements Comparable<News> {
	private int id;
	private String title, content;
	private int time;
	private int viewed;

	public News(int id, String title, String content, int time, int viewed) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.time = time;
		this.viewed = viewed;
	}

	public int getId() {
		return id;
	}
	public int getViewed() {
		return viewed;
	}
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public int getTime() {
		return time;
	}


	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("title", title);
			json.put("content", content);
			json.put("time", time);
			json.put("viewed", viewed);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	public static News parse(JSONObject json) {
		try {
			if(json == null) throw new JSONException("No Object");
			int id = json.getInt("id");
			String title = json.getString("title");
			String content = json.getString("content");
			int time = json.getInt("time");
			int viewed = json.getInt("viewed");
			return new News(id, title, content, time, viewed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Newest first: another.time - time is negative when this item has the larger time, so 500
	 * against 300 gives -200 and this item sorts ahead.
	 */
	@Override
	public int compareTo(News another) {
		return (another.time - time);
	}
}
