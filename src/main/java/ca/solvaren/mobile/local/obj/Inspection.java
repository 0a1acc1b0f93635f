/*
 * Models an inspection form: its id, name, type, edited and deleted markers, a child id that marks
 * a newer version, the meta fields it asks for, and its questions, each with optional preset
 * answers. parse builds the Inspection, then feeds meta ids through addMetaType and each question
 * through Question.parse and addQuestion. toJSON writes the same keys back, with meta as an array
 * of ids and ques as an array of question objects. Unknown meta ids and questions that fail to
 * parse are dropped instead of failing the whole inspection. The list getters return copies, but
 * the Question objects inside them are shared.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inspection extends Model implements Comparable<Inspection> {
	public static final String YESNO_YES = "yes";
	public static final String YESNO_NO = "no";

	public static final Comparator<Inspection> BY_NAME = new Comparator<Inspection>() {
		@Override
		public int compare(Inspection lhs, Inspection rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	};
	public static final Comparator<Inspection> DEFAULT = BY_NAME;

	/**
	 * Only the numeric id is serialized. parseInt maps any unknown id to INVALID, and JOB is the
	 * only negative id.
	 */
	public enum META {
		JOB(-1),
		INVALID(0),
		WEATHER(1),
		TEMPERATURE(2),
		LABORERS(3),
		SUBCONTRACTORS(4),
		EQUIPMENT(5),
		SUPERVISORS(6);

		private final int id;

		private META(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * This is a linear search over values(). For example, parseInt(-1) gives JOB and
		 * parseInt(9) gives INVALID, which addMetaType then discards.
		 */
		public static META parseInt(int id) {
			for (int i=0; i<META.values().length; i++) {
				if (META.values()[i].getId() == id) {
					return META.values()[i];
				}
			}
			return INVALID;
		}
	}

	public enum QUESTION_TYPE {
		INVALID(0),
		TEXT(1),
		YESNO(2),
		RATING(3),
		SINGLE_CHOICE(4),
		MULTI_CHOICE(5);

		private final int id;

		private QUESTION_TYPE(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Unmatched ids return INVALID, and the Question constructor rejects INVALID, so only
		 * types 1 to 5 produce a question.
		 */
		public static QUESTION_TYPE parseInt(int id) {
			for (int i=0; i<QUESTION_TYPE.values().length; i++) {
				if (QUESTION_TYPE.values()[i].getId() == id) {
					return QUESTION_TYPE.values()[i];
				}
			}
			return INVALID;
		}
	}

	public static class Question extends Model {
		int id;
		String question;
		QUESTION_TYPE type;
		boolean required;
		/**
		 * Holds Answer instances behind the Listable interface. getAnswers hands out a copy of the
		 * list, so callers can only add entries through addAnswer.
		 */
		List<Listable> answers;

		/**
		 * Throws IllegalArgumentException for a type outside 1 to 5, such as 0 or 6.
		 */
		public Question(int id, String question, int type, boolean required) {
			QUESTION_TYPE question_type = QUESTION_TYPE.parseInt(type);
			if (question_type == QUESTION_TYPE.INVALID)
				throw new IllegalArgumentException("Invalid question type: "+type);

			this.id = id;
			this.question = question;
			this.type = question_type;
			this.required = required;
			this.answers = new LinkedList<Listable>();
		}

		public int getId() {
			return this.id;
		}

		public String getQuestion() {
			return this.question;
		}

		public QUESTION_TYPE getType() {
			return this.type;
		}

		public boolean isRequired() {
			return this.required;
		}

		public List<Listable> getAnswers() {
			return new LinkedList<Listable>(this.answers);
		}

		/**
		 * A null value is ignored without any signal. Duplicate ids are kept.
		 */
		public void addAnswer(int id, String val) {
			if (val == null)
				return;

			this.answers.add(new Answer(id, val));
		}

		@Override
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("id",			this.id);
				json.put("q",			this.question);
				json.put("type",		this.type.getId());
				// Written as 1 or 0. parse treats only 1 as true, so a stored 2 would read back as
				// not required.
				json.put("required",	this.required ? 1 : 0);

				// The ans key is omitted when there are no answers. parse reads it with
				// optJSONArray, so its absence round-trips as an empty list.
				if (this.answers.size() > 0) {
					JSONArray ans = new JSONArray();
					for (Listable l : this.answers) {
						int lid = l.getId();
						String lval = l.getName();

						JSONObject ansj = new JSONObject();
						ansj.put("id",		lid );
						ansj.put("ans",		lval);

						ans.put(ansj);
					}

					json.put("ans", ans);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			return json;
		}

		/**
		 * This catches Exception rather than only JSONException, so an invalid question type also
		 * yields null instead of propagating. Inspection.parse relies on that null to skip the
		 * question.
		 */
		static Question parse(JSONObject json) {
			try {
				if (json == null)
					throw new JSONException("No Object");

				int id			= json.getInt("id");
				String q		= json.getString("q");
				int type		= json.getInt("type");
				int required	= json.getInt("required");

				Question question = new Question(id, q, type, required == 1);
				JSONArray answers = json.optJSONArray("ans");
				if (answers != null) {
					for (int i=0; i<answers.length(); i++) {
						JSONObject answer = answers.getJSONObject(i);
						question.addAnswer(answer.getInt("id"), answer.getString("ans"));
					}
				}

				return question;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	static class Answer implements Listable {
		private int id;
		private String value;

		Answer(int id, String value) {
			this.id = id;
			this.value = value;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getName() {
			return value;
		}
	}

	private int id;
	private String name;
	private int type;
	private int edited;
	private int deleted;
	/**
	 * A value above 0 makes hasNewerVersion true, and 0 means no newer version.
	 */
	private int child_id;

	private List<META> meta;
	private List<Question> questions;


	public Inspection(int id, String name, int type, int edited) {
		this(id, name, type, edited, 0, 0);
	}

	public Inspection(int id, String name, int type, int edited, int child_id) {
		// The fifth argument is the child id, as stored in the cache; deleted stays 0.
		this(id, name, type, edited, 0, child_id);
	}

	public Inspection(int id, String name, int type, int edited, int deleted, int child_id) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.edited = edited;
		this.deleted = deleted;
		this.child_id = child_id;

		this.meta = new LinkedList<META>();
		this.questions = new LinkedList<Question>();
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public int getType() {
		return this.type;
	}

	public int getEdited() {
		return this.edited;
	}

	public int getChildId() {
		return child_id;
	}

	public boolean shouldDelete() {
		return this.deleted > 0;
	}

	public boolean hasNewerVersion() {
		return child_id > 0;
	}

	/**
	 * Ids that parse to INVALID are dropped. Duplicates are kept in the order they were added.
	 */
	public void addMetaType(int id) {
		META type = META.parseInt(id);
		if (type != META.INVALID) {
			this.meta.add(type);
		}
	}

	/**
	 * The null check lets parse pass a failed Question.parse result straight through.
	 */
	public void addQuestion(Question q) {
		if (q == null)
			return;

		this.questions.add(q);
	}

	public List<META> getMetadata() {
		return new LinkedList<META>(this.meta);
	}

	public List<Question> getQuestions() {
		return new LinkedList<Question>(this.questions);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id",		this.id		);
			json.put("name",	this.name	);
			json.put("type",	this.type	);
			json.put("edited",	this.edited	);
			json.put("deleted",	this.deleted);
			json.put("child",	this.child_id);

			JSONArray meta = new JSONArray();
			for (META m : this.meta) {
				meta.put(m.getId());
			}
			json.put("meta", meta);

			JSONArray ques = new JSONArray();
			for (Question q : this.questions) {
				ques.put(q.toJSON());
			}
			json.put("ques", ques);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return json;
	}

	/**
	 * id, name, type, edited and deleted are required; child defaults to 0, and meta and ques may
	 * be absent. A non-integer meta element or a non-object question element still aborts the
	 * whole parse with null.
	 */
	public static Inspection parse(JSONObject json) {
		try {
			if (json == null)
				throw new JSONException("No Object");

			int id		= json.getInt("id");
			String n	= json.getString("name");
			int type	= json.getInt("type");
			int edited	= json.getInt("edited");
			int deleted	= json.getInt("deleted");
			int child	= json.optInt("child", 0);

			Inspection insp = new Inspection(id, n, type, edited, deleted, child);

			// Parse meta data
			JSONArray meta = json.optJSONArray("meta");
			if (meta != null && meta.length() > 0) {
				for (int i=0; i<meta.length(); i++) {
					insp.addMetaType(meta.getInt(i));
				}
			}

			// Parse questions
			JSONArray questions = json.optJSONArray("ques");
			if (questions != null && questions.length() > 0) {
				for (int i=0; i<questions.length(); i++) {
					insp.addQuestion(Question.parse(questions.getJSONObject(i)));
				}
			}

			return insp;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Orders inspections by name, ignoring case, through DEFAULT.
	 */
	@Override
	public int compareTo(Inspection another) {
		return Inspection.DEFAULT.compare(this, another);
	}
}
