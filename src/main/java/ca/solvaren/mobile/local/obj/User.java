/*
 * Holds a staff member built by parse from server JSON, deriving first and last name, clock status
 * and up to five shifts, and writes them back out with toJSON. The comparators order users by
 * name, job, status or position. BY_JOB, BY_STATUS and BY_POSITION fall back to DEFAULT, which is
 * first name, so their ties resolve by name. An inactive user keeps only its id and active flag.
 * filter_users_on_job picks the clocked-in users on one job.
 */
package ca.solvaren.mobile.local.obj;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model implements Comparable<User>, Listable
{

	/**
	 * status is derived in the constructor from job_id, not read from input.
	 */
	public static final int STATUS_CLOCKED_IN = 1;
	public static final int STATUS_CLOCKED_OUT = 0;

	public static final Comparator<User> BY_FIRST_NAME = new Comparator<User>()
	{
		@Override
		public int compare(User a, User b)
		{
			// Inactive users have no name and sort last.
			if (a.first == null || b.first == null)
				return (a.first == null ? 1 : 0) - (b.first == null ? 1 : 0);
			return a.first.compareToIgnoreCase(b.first);
		}
	};

	public static final Comparator<User> BY_LAST_NAME = new Comparator<User>()
	{
		@Override
		public int compare(User a, User b)
		{
			if (a.last == null || b.last == null)
				return (a.last == null ? 1 : 0) - (b.last == null ? 1 : 0);
			return a.last.compareToIgnoreCase(b.last);
		}
	};

	/**
	 * A user with a null or empty job name sorts after every user that has one. A tie on job name,
	 * or two users without one, falls back to first name.
	 */
	public static final Comparator<User> BY_JOB = new Comparator<User>()
	{
		@Override
		public int compare(User a, User b)
		{
			if (a.job_name == null || a.job_name.equals(""))
			{
				if (b.job_name == null || b.job_name.equals(""))
					return DEFAULT.compare(a, b);
				return 1;
			}
			if (b.job_name == null || b.job_name.equals(""))
				return -1;

			int c = a.job_name.compareToIgnoreCase(b.job_name);
			if (c == 0)
				c = DEFAULT.compare(a, b);
			return c;
		}
	};

	public static final Comparator<User> BY_STATUS = new Comparator<User>()
	{
		@Override
		public int compare(User a, User b)
		{
			if (a.status == b.status)
				return DEFAULT.compare(a, b);

			// Subtracting a's status from b's puts clocked-in (1) before clocked-out (0); for a=1
			// and b=0 it gives -1.
			return b.status - a.status;
		}
	};

	public static final Comparator<User> BY_POSITION = new Comparator<User>()
	{
		@Override
		public int compare(User a, User b)
		{
			// A null position sorts last. parse substitutes "Unknown", so null comes only from
			// calling the constructor directly.
			if (a.position == null)
			{
				if (b.position == null)
					return DEFAULT.compare(a, b);
				return 1;
			}
			if (b.position == null)
				return -1;

			int c = a.position.compareToIgnoreCase(b.position);
			if (c == 0)
				c = DEFAULT.compare(a, b);
			return c;
		}
	};

	/**
	 * The comparators above read DEFAULT only when compare runs, after class setup has assigned
	 * it.
	 */
	public static final Comparator<User> DEFAULT = BY_FIRST_NAME;

	private int id;
	private String name;
	private int job_id;
	private String job_name;
	private String position;
	private String phone;
	private String email;
	private int auth;
	private int profile_id;
	private int profile_cached;
	private boolean active;

	private Shift[] shifts;

	private int status;

	private String first;
	private String last;

	public User(int id, String name, int job_id, String job_name, String position, String phone, String email, boolean active, int auth,
			int profile_id, int profile_cached, String client_shifts)
	{
		super();
		this.active = active;
		this.id = id;
		// An inactive user keeps only id and active; name, first, last and shifts stay null, so
		// the initials will throw on such a user.
		if (!active)
			return; // inactive users keep only their id
		this.name = name;
		this.job_id = job_id;
		this.job_name = job_name;
		this.position = position;
		this.phone = phone;
		this.email = email;
		this.auth = auth;
		this.profile_id = profile_id;
		this.profile_cached = profile_cached;

		// For "3:Depot:1700,4:Yard:1800" this yields two entries. At most the first five entries
		// are kept, and the array is sized to that count.
		String[] clients = client_shifts.split(",");
		shifts = new Shift[Math.min(5, clients.length)];
		for (int i = 0; i < shifts.length; i++)
		{
			String[] client_details = clients[i].split(":");
			// An entry that does not split into exactly three parts leaves its slot null. A
			// non-numeric first or third part makes parseInt throw NumberFormatException.
			if (client_details.length == 3)
			{
				shifts[i] = new Shift(id, Integer.parseInt(client_details[2]), 0, Integer.parseInt(client_details[0]), client_details[1]);
			}
		}

		// Splits on the last space, so "Ana Maria Lopez" gives first "Ana Maria" and last "Lopez";
		// a name with no space is both first and last.
		int split = name.lastIndexOf(" ");
		first = split == -1 ? name : name.substring(0, split);
		last = name.substring(split + 1);

		status = STATUS_CLOCKED_OUT;
		// Any nonzero job id means clocked in. Job id 0 means clocked out.
		if (job_id != 0)
			status = STATUS_CLOCKED_IN;
	}

	public char getFirstInitial()
	{
		return first.toUpperCase().charAt(0);
	}

	public char getLastInitial()
	{
		return last.toUpperCase().charAt(0);
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public String getPhone()
	{
		return phone;
	}

	public int getStatus()
	{
		return status;
	}

	public int getJobId()
	{
		return job_id;
	}

	public String getJobName()
	{
		return job_name;
	}
	
	public String getPosition()
	{
		return position;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public int getAuth()
	{
		return auth;
	}
	
	public int getProfileId()
	{
		return profile_id;
	}

	public int getCachedProfileId()
	{
		return profile_cached;
	}

	public boolean isActive()
	{
		return active;
	}

	public Shift[] getShifts()
	{
		return shifts;
	}
	
	public String getShiftsString()
	{
		StringBuffer sb = new StringBuffer();
		// Stops at the first null slot, so shifts after a malformed entry are left out of the
		// string. An inactive user has no shifts and gives "".
		for (int i = 0; shifts != null && i < shifts.length && shifts[i] != null; i++)
		{
			if (i != 0)
				sb.append(",");
			sb.append(shifts[i].getJobId());
			sb.append(":");
			sb.append(shifts[i].getJob());
			sb.append(":");
			sb.append(shifts[i].getTimeIn());
		}
		return sb.toString();
	}

	@Override
	public int compareTo(User another)
	{
		return DEFAULT.compare(this, another);
	}

	@Override
	public JSONObject toJSON()
	{
		try
		{
			JSONObject mine = new JSONObject();
			// The keys match what parse reads, but "active" is not written, so a user sent through
			// toJSON and then parse comes back active.
			mine.put("id", id);
			mine.put("name", name);
			mine.put("status", status);
			mine.put("j_id", job_id);
			mine.put("j_name", job_name);
			mine.put("pos", position);
			mine.put("phone", phone);
			mine.put("email", email);
			mine.put("auth", auth);
			mine.put("profile", profile_id);
			mine.put("profile_cached", profile_cached);
			mine.put("shifts", getShiftsString());
			return mine;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Reached only when a put fails, so the caller gets null.
		return null;
	}

	public static User parse(JSONObject data)
	{
		User result = null;
		try
		{
			if (data == null)
			{
				// Null data, or a missing id, name, phone or auth (getInt and getString throw), is
				// caught below and gives a null result.
				throw new JSONException("No Object");
			}
			int id = data.getInt("id");
			String user_name = data.getString("name");
			int j_id = data.optInt("j_id");
			String j_name = data.optString("j_name");
			// isNull is also true for an absent key, so a missing or null "pos" becomes "Unknown".
			String position = data.isNull("pos") ? "Unknown" : data.getString("pos");
			String phone = data.getString("phone");
			String email = data.optString("email");
			int auth = data.getInt("auth");
			int profile = data.optInt("profile");
			int profile_cached = data.optInt("profile_cached", 0);
			// A missing "shifts" gives "", which splits into one empty entry and so one null shift
			// slot.
			String shifts = data.optString("shifts");
			boolean active = data.optInt("active", 1) == 1; // Treat non-existence as active
			result = new User(id, user_name, j_id, j_name, position, phone, email, active, auth, profile, profile_cached, shifts);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two users are equal when their ids match, whatever their other fields.
		return (o instanceof User && id == ((User) o).id);
	}

	public static List<User> filter_users_on_job(int job_id, List<User> users)
	{
		// Builds a new list in input order and leaves the given list unchanged.
		List<User> clocked_in = new LinkedList<User>();
		for (User user : users)
		{
			if (user.getStatus() == STATUS_CLOCKED_IN && user.getJobId() == job_id)
				clocked_in.add(user);
		}
		return clocked_in;
	}

}
