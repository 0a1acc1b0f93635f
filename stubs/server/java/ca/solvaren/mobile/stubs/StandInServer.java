package ca.solvaren.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's backend, for tests and local runs. It answers the endpoints the app
 * calls (net/NetworkHelper.java, read by local/Cache.java) from a live state that starts as a copy
 * of dataDir/seed.json, and it does the work itself: logins and tokens, change stamps for the poll,
 * ids for what the app pushes, uploads kept as files and served back.
 * <p>
 * The state is one JSON object, kept in memory and written to workDir/state.json after each
 * request, so a restarted server keeps its tokens. Uploaded and seeded files live in
 * workDir/files. Records that sync carry _created and _mod stamps and, once deleted, _del. In
 * seed.json a time may be written as "now", "now+N" or "now-N" (seconds), resolved at load.
 * <p>
 * Top-level keys of {@link #state()}:
 * <ul>
 * <li>server: {org, min_version, latest_version, apk, [weather: {weather, temp}]}</li>
 * <li>issued: the highest server_time handed out</li>
 * <li>logins: {token: {u_id, v, time}}; gcm_tokens: {u_id: token}</li>
 * <li>users (login, password, perms, gps_req, clock state j_id/j_name/shifts, profile), jobs
 * (supers/subs/supply/people as id arrays, optional weather), job_categories, tasks, subs,
 * supply, contacts, equip_types, equipment (problems as [{time, problem}]), materials, news,
 * j_notes (author), sched (users), task_pics (file), insp_types, insps, doc_types, docs (file),
 * profile_pics ({id, file, owner "u&lt;id&gt;" or "e&lt;id&gt;"})</li>
 * <li>punches: clock punches seeded and received ({id, u_id, status, time, job_id, t_id, t_cust,
 * gps_lat, gps_long, gps_acc, by})</li>
 * <li>received from pushes: shift_locs, equip_track, material_track, problems, trips, insp_resps,
 * errors, locations, news_views, note_views, doc_views ({u_id, id, time})</li>
 * <li>received as uploads: receipts, logs</li>
 * </ul>
 * Received records keep the app's own id as local_id and the sending user as by; an equipment or
 * material track pushed again with the same local_id and fields is taken once. "file" paths are
 * relative to workDir/files.
 */
public class StandInServer
{
	private static final String[] SYNCED = {"users", "jobs", "job_categories", "equip_types", "equipment",
			"tasks", "subs", "supply", "contacts", "sched", "news", "j_notes", "punches", "task_pics",
			"insp_types", "insps", "doc_types", "docs"};
	private static final String[] KEPT = {"materials", "profile_pics", "shift_locs", "equip_track",
			"material_track", "problems", "trips", "insp_resps", "errors", "locations", "news_views",
			"note_views", "doc_views", "receipts", "logs"};
	// Poll payload order (the client parses in its own order; this one only reads well)
	private static final String[] POLLED = {"users", "jobs", "job_categories", "equip_types", "equipment",
			"tasks", "subs", "supply", "contacts", "sched", "news", "j_notes", "task_pics", "insp_types",
			"insps", "doc_types", "docs"};
	private static final Map<String, String[]> WIRE_KEYS = new HashMap<>();
	private static final Map<String, String> CHG_KEYS = new HashMap<>();
	private static final String[] PERMISSIONS = {"VIEW_DOCUMENTS", "SUPERVISE_JOB", "FILL_INSPECTIONS",
			"VIEW_ALL_SCHEDULES"};

	static
	{
		WIRE_KEYS.put("users", new String[]{"id", "name", "phone", "email", "pos", "auth", "j_id", "j_name", "shifts", "profile"});
		WIRE_KEYS.put("jobs", new String[]{"id", "name", "addr_number", "addr_street", "addr_city", "addr_state",
				"addr_country", "addr_postal", "gps_lat", "gps_long"});
		WIRE_KEYS.put("job_categories", new String[]{"id", "name"});
		WIRE_KEYS.put("equip_types", new String[]{"id", "name", "parent"});
		WIRE_KEYS.put("equipment", new String[]{"id", "name", "type", "profile", "owner_id", "job_id", "owner_name", "fields"});
		WIRE_KEYS.put("tasks", new String[]{"id", "name", "type", "time", "count", "jobs"});
		WIRE_KEYS.put("subs", new String[]{"id", "name", "phone"});
		WIRE_KEYS.put("supply", new String[]{"id", "name", "phone"});
		WIRE_KEYS.put("contacts", new String[]{"id", "name", "phone", "email", "type"});
		WIRE_KEYS.put("sched", new String[]{"id", "j_id", "t_id", "start_utc", "end_utc"});
		WIRE_KEYS.put("news", new String[]{"id", "title", "content", "time"});
		WIRE_KEYS.put("j_notes", new String[]{"id", "j_id", "note", "time", "important"});
		WIRE_KEYS.put("task_pics", new String[]{"id", "t_id", "j_id", "type", "time", "url"});
		WIRE_KEYS.put("insp_types", new String[]{"id", "name"});
		WIRE_KEYS.put("insps", new String[]{"id", "name", "type", "meta", "ques"});
		WIRE_KEYS.put("doc_types", new String[]{"id", "name"});
		WIRE_KEYS.put("docs", new String[]{"id", "name", "type", "mime_type"});

		CHG_KEYS.put("users", "del_user");
		CHG_KEYS.put("jobs", "del_job");
		CHG_KEYS.put("tasks", "del_task");
		CHG_KEYS.put("subs", "del_sub");
		CHG_KEYS.put("supply", "del_supply");
		CHG_KEYS.put("contacts", "del_contact");
		CHG_KEYS.put("news", "del_news");
		CHG_KEYS.put("j_notes", "del_jnotes");
		CHG_KEYS.put("task_pics", "del_task_pic");
	}

	private final File dataDir;
	private final File workDir;
	private final File filesDir;
	private final SecureRandom random = new SecureRandom();
	private JSONObject state;
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * Reads dataDir/seed.json (and the files it names) as a fresh copy into workDir, or continues
	 * from workDir/state.json when it exists.
	 */
	public StandInServer(final File dataDir, final File workDir)
	{
		this.dataDir = dataDir;
		this.workDir = workDir;
		this.filesDir = new File(workDir, "files");
		try
		{
			final File saved = new File(workDir, "state.json");
			if(saved.exists())
				state = new JSONObject(read_text(saved));
			else
			{
				load_seed();
				save();
			}
		}
		catch(final IOException e)
		{
			throw new UncheckedIOException(e);
		}
		catch(final JSONException e)
		{
			throw new IllegalStateException("Bad seed or state file", e);
		}
	}

	/**
	 * Listens on 127.0.0.1 only; port 0 picks a free port. Returns the port.
	 */
	public int start(final int port)
	{
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		}
		catch(final IOException e)
		{
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			final Thread thread = new Thread(r, "stand-in-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if(null != server)
			server.stop(0);
		if(null != executor)
			executor.shutdownNow();
		server = null;
		executor = null;
	}

	/**
	 * A deep copy of the whole live state; the keys are listed in the class comment.
	 */
	public synchronized JSONObject state()
	{
		try
		{
			return new JSONObject(state.toString());
		}
		catch(final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Arguments: [port] [workDir], defaults 8080 and target/stand-in-server; the data comes from
	 * stubs/server/data.
	 */
	public static void main(final String[] args) throws InterruptedException
	{
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final File work = new File(args.length > 1 ? args[1] : "target/stand-in-server");
		final StandInServer stand_in = new StandInServer(new File("stubs/server/data"), work);
		final int bound = stand_in.start(port);
		System.out.println("Stand-in server listening on http://127.0.0.1:" + bound + "/ (state in "
				+ work.getAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	/*
	 *==========================================
	 *	Seed and persistence
	 *==========================================
	 */

	private void load_seed() throws IOException, JSONException
	{
		final int now = now();
		state = (JSONObject) resolve_times(new JSONObject(read_text(new File(dataDir, "seed.json"))), now);
		state.put("issued", 0);
		if(!state.has("server"))
			state.put("server", new JSONObject());
		for(final String key : new String[]{"logins", "gcm_tokens"})
			if(!state.has(key))
				state.put(key, new JSONObject());
		for(final String key : SYNCED)
			if(!state.has(key))
				state.put(key, new JSONArray());
		for(final String key : KEPT)
			if(!state.has(key))
				state.put(key, new JSONArray());

		// Files named by the seed are copied next to the uploads
		filesDir.mkdirs();
		for(final String key : new String[]{"profile_pics", "task_pics", "docs"})
		{
			for(final JSONObject record : list(key))
				copy_seed_file(record.getString("file"));
		}
		final String apk = state.getJSONObject("server").optString("apk", "");
		if(!apk.isEmpty())
			copy_seed_file(apk);

		for(final String key : SYNCED)
		{
			for(final JSONObject record : list(key))
			{
				record.put("_created", now);
				record.put("_mod", now);
			}
		}
		for(final JSONObject pic : list("task_pics"))
			pic.put("url", pic.getInt("id") + "_" + pic.getInt("time") + ".jpg");
		for(final JSONObject user : list("users"))
		{
			user.put("j_id", 0);
			user.put("j_name", "");
			user.put("shifts", "");
		}
		// The users' clock state comes from the seeded punches, oldest first
		final List<JSONObject> punches = list("punches");
		punches.sort((a, b) -> Integer.compare(a.optInt("time"), b.optInt("time")));
		for(final JSONObject punch : punches)
			apply_punch(punch, now);
	}

	private void copy_seed_file(final String name) throws IOException
	{
		final File target = new File(filesDir, name);
		if(!target.exists())
			Files.copy(new File(dataDir, name).toPath(), target.toPath());
	}

	/**
	 * Turns every string "now", "now+N" or "now-N" into an epoch second.
	 */
	private static Object resolve_times(final Object value, final int now) throws JSONException
	{
		if(value instanceof JSONObject)
		{
			final JSONObject object = (JSONObject) value;
			for(final String key : keys(object))
				object.put(key, resolve_times(object.get(key), now));
		}
		else if(value instanceof JSONArray)
		{
			final JSONArray array = (JSONArray) value;
			for(int i = 0; i < array.length(); i++)
				array.put(i, resolve_times(array.get(i), now));
		}
		else if(value instanceof String && ((String) value).matches("now([+-][0-9]+)?"))
		{
			final String text = (String) value;
			return text.length() == 3 ? now : now + Integer.parseInt(text.substring(3).replace("+", ""));
		}
		return value;
	}

	private void save() throws IOException
	{
		workDir.mkdirs();
		final File temp = new File(workDir, "state.json.tmp");
		try
		{
			Files.write(temp.toPath(), state.toString(1).getBytes(StandardCharsets.UTF_8));
		}
		catch(final JSONException e)
		{
			throw new IOException(e);
		}
		Files.move(temp.toPath(), new File(workDir, "state.json").toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/*
	 *==========================================
	 *	HTTP
	 *==========================================
	 */

	private static final class Reply
	{
		final int code;
		final String type;
		final byte[] body;

		Reply(final int code, final String type, final byte[] body)
		{
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private void handle(final HttpExchange exchange) throws IOException
	{
		Reply reply;
		try
		{
			final String path = exchange.getRequestURI().getPath();
			final String name = path.substring(path.lastIndexOf('/') + 1);
			final byte[] body = read_all(exchange.getRequestBody());
			final String type = exchange.getRequestHeaders().getFirst("Content-Type");

			final Map<String, String> form = new HashMap<>();
			final Map<String, byte[]> files = new HashMap<>();
			final Map<String, String> file_names = new HashMap<>();
			parse_query(exchange.getRequestURI().getRawQuery(), form);
			if(null != type && type.toLowerCase().startsWith("multipart/form-data"))
				parse_multipart(body, type, form, files, file_names);
			else
				parse_query(new String(body, StandardCharsets.UTF_8), form);

			reply = dispatch(name, form, files, file_names);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			reply = new Reply(500, "text/plain", ("Stand-in server error: " + e).getBytes(StandardCharsets.UTF_8));
		}

		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private synchronized Reply dispatch(final String name, final Map<String, String> form,
			final Map<String, byte[]> files, final Map<String, String> file_names)
			throws IOException, JSONException
	{
		final Reply reply;
		switch(name)
		{
			case "":
				return apk();
			case "check_version.php":
				return json(check_version(form));
			case "download_profile_pic.php":
				return download(form, "profile_pics");
			case "download_task_pic.php":
				return download(form, "task_pics");
			case "download_doc_file.php":
				return download(form, "docs");
			case "login.php":
				reply = json(login(form));
				break;
			case "change_pw.php":
				reply = json(change_pw(form));
				break;
			case "poll_sync.php":
				reply = json(poll(form));
				break;
			case "push_sync.php":
				reply = json(push(form));
				break;
			case "register_gcm_token.php":
				reply = json(register_gcm_token(form));
				break;
			case "suggest_insp_meta.php":
				reply = json(suggest_insp_meta(form));
				break;
			case "upload.php":
				reply = json(upload(form, files.get("image"), file_names.get("image")));
				break;
			case "upload_log.php":
				reply = json(upload_log(form, files.get("file"), file_names.get("file")));
				break;
			default:
				return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		save();
		return reply;
	}

	private static Reply json(final JSONObject object)
	{
		// ASCII only, with \\u escapes: the client decodes each read on its own
		final String text = object.toString();
		final StringBuilder ascii = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			if(c < 0x80)
				ascii.append(c);
			else
				ascii.append(String.format("\\u%04x", (int) c));
		}
		return new Reply(200, "application/json; charset=utf-8", ascii.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static void parse_query(final String query, final Map<String, String> form)
	{
		if(null == query || query.isEmpty())
			return;
		for(final String pair : query.split("&"))
		{
			final int eq = pair.indexOf('=');
			final String key = eq < 0 ? pair : pair.substring(0, eq);
			final String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Splits a multipart body (already de-chunked by HttpServer) on its boundary. Text parts go
	 * into form, parts with a filename into files, byte for byte.
	 */
	private static void parse_multipart(final byte[] body, final String type, final Map<String, String> form,
			final Map<String, byte[]> files, final Map<String, String> file_names)
	{
		String boundary = null;
		for(final String param : type.split(";"))
		{
			final String p = param.trim();
			if(p.toLowerCase().startsWith("boundary="))
				boundary = p.substring(9).replace("\"", "");
		}
		if(null == boundary)
			return;

		final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		final byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = index_of(body, delimiter, 0);
		while(pos >= 0)
		{
			pos += delimiter.length;
			// "--" after the boundary closes the body
			if(pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				return;
			final int head_start = pos + 2;
			final int head_end = index_of(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head_start);
			if(head_end < 0)
				return;
			final int data_end = index_of(body, separator, head_end + 4);
			if(data_end < 0)
				return;

			final String headers = new String(body, head_start, head_end - head_start, StandardCharsets.UTF_8);
			final String name = header_param(headers, "name");
			final String file_name = header_param(headers, "filename");
			final byte[] data = java.util.Arrays.copyOfRange(body, head_end + 4, data_end);
			if(null != name)
			{
				if(null != file_name)
				{
					files.put(name, data);
					file_names.put(name, file_name);
				}
				else
					form.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = data_end + 2;
		}
	}

	private static String header_param(final String headers, final String param)
	{
		for(final String line : headers.split("\r\n"))
		{
			if(!line.toLowerCase().startsWith("content-disposition:"))
				continue;
			for(final String part : line.split(";"))
			{
				final String p = part.trim();
				if(p.startsWith(param + "="))
					return p.substring(param.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int index_of(final byte[] data, final byte[] pattern, final int from)
	{
		outer:
		for(int i = Math.max(0, from); i <= data.length - pattern.length; i++)
		{
			for(int j = 0; j < pattern.length; j++)
			{
				if(data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	/*
	 *==========================================
	 *	Endpoints
	 *==========================================
	 */

	private JSONObject login(final Map<String, String> form) throws JSONException
	{
		final String login = form.getOrDefault("u", "");
		final String password = form.getOrDefault("p", "");
		final int version = to_int(form.get("v"), 0);
		for(final JSONObject user : list("users"))
		{
			if(is_live(user) && login.equals(user.optString("login")) && password.equals(user.optString("password")))
			{
				final byte[] bytes = new byte[16];
				random.nextBytes(bytes);
				final StringBuilder token = new StringBuilder();
				for(final byte b : bytes)
					token.append(String.format("%02x", b));

				final JSONObject entry = new JSONObject();
				entry.put("u_id", user.getInt("id"));
				entry.put("v", version);
				entry.put("time", now());
				state.getJSONObject("logins").put(token.toString(), entry);

				final JSONObject reply = new JSONObject();
				reply.put("auth", auth_object(true, version >= min_version()));
				reply.put("token", token.toString());
				return reply;
			}
		}
		return with_auth(auth_object(false, true));
	}

	private JSONObject change_pw(final Map<String, String> form) throws JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		if(!auth_ok(auth) || null == user)
			return reply;

		final String old_password = form.getOrDefault("p", "");
		final String new_password = form.getOrDefault("np", "");
		final boolean success = old_password.equals(user.optString("password")) && !new_password.isEmpty();
		if(success)
			user.put("password", new_password);
		reply.put("success", success);
		return reply;
	}

	private JSONObject check_version(final Map<String, String> form) throws JSONException
	{
		final int version = to_int(form.get("v"), 0);
		final JSONObject server_info = state.getJSONObject("server");
		final String update;
		if(version >= server_info.optInt("latest_version", 1))
			update = "no";
		else if(version >= min_version())
			update = "yes";
		else
			update = "must";
		final JSONObject reply = with_auth(auth_object(null != user_for(form), version >= min_version()));
		reply.put("update", update);
		return reply;
	}

	private JSONObject register_gcm_token(final Map<String, String> form) throws JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		if(!auth_ok(auth) || null == user)
			return reply;

		final JSONObject tokens = state.getJSONObject("gcm_tokens");
		final String key = Integer.toString(user.getInt("id"));
		final String gcm_token = form.get("gt");
		if(null == gcm_token || gcm_token.isEmpty())
			tokens.remove(key);
		else
			tokens.put(key, gcm_token);
		reply.put("success", true);
		return reply;
	}

	private JSONObject suggest_insp_meta(final Map<String, String> form) throws JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		if(!auth_ok(auth) || null == user)
			return reply;

		final JSONObject job = find_live("jobs", to_int(form.get("j_id"), 0));
		final JSONObject inspection = find_live("insps", to_int(form.get("insp_id"), 0));
		if(null == job || null == inspection || !has_permission(user, "FILL_INSPECTIONS"))
		{
			reply.put("success", false);
			return reply;
		}

		// Users clocked in on the job, and the equipment on the job or with those users
		final JSONArray users = new JSONArray();
		final Set<Integer> user_ids = new HashSet<>();
		for(final JSONObject u : list("users"))
		{
			if(is_live(u) && u.optInt("j_id") == job.getInt("id"))
			{
				users.put(u.getInt("id"));
				user_ids.add(u.getInt("id"));
			}
		}
		final JSONArray equipment = new JSONArray();
		for(final JSONObject e : list("equipment"))
		{
			if(!is_live(e))
				continue;
			final int job_id = e.optInt("job_id");
			if(job_id == job.getInt("id") || (0 == job_id && user_ids.contains(e.optInt("owner_id"))))
				equipment.put(e.getInt("id"));
		}

		JSONObject weather = job.optJSONObject("weather");
		if(null == weather)
			weather = state.getJSONObject("server").optJSONObject("weather");
		final JSONObject weather_reply = new JSONObject();
		weather_reply.put("weather", null == weather ? JSONObject.NULL : weather.opt("weather"));
		weather_reply.put("temp", null == weather ? JSONObject.NULL : weather.opt("temp"));

		reply.put("success", true);
		reply.put("weather", weather_reply);
		reply.put("users", users);
		reply.put("subs", new JSONArray(ints(job.optJSONArray("subs"))));
		reply.put("equip", equipment);
		reply.put("supers", new JSONArray(ints(job.optJSONArray("supers"))));
		return reply;
	}

	/**
	 * Records changed after "sync" (everything live for 0), stamped so that nothing is missed or
	 * sent twice: a record goes out when sync &lt; _mod &lt;= server_time.
	 */
	private JSONObject poll(final Map<String, String> form) throws JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		if(!auth_ok(auth) || null == user)
			return reply;

		final int since = Math.max(0, to_int(form.get("sync"), 0));
		final int now = now();
		int time = Math.max(now, state.optInt("issued"));
		for(final String key : SYNCED)
		{
			for(final JSONObject record : list(key))
				time = Math.max(time, record.optInt("_mod"));
		}
		state.put("issued", time);
		reply.put("server_time", time);

		final int u_id = user.getInt("id");
		final JSONObject user_info = new JSONObject();
		user_info.put("id", u_id);
		user_info.put("name", user.getString("name"));
		user_info.put("auth", user.optInt("auth"));
		user_info.put("org", state.getJSONObject("server").optInt("org", 1));
		user_info.put("gps_req", user.optInt("gps_req") != 0 ? 1 : 0);
		final JSONArray perms = new JSONArray();
		for(final String permission : PERMISSIONS)
		{
			if(has_permission(user, permission))
				perms.put(permission);
		}
		user_info.put("perms", perms);
		reply.put("user", user_info);

		final JSONObject changes = new JSONObject();
		final JSONArray sched_users = new JSONArray();
		for(final String key : POLLED)
		{
			if((key.equals("docs") || key.equals("doc_types")) && !has_permission(user, "VIEW_DOCUMENTS"))
				continue;
			if((key.equals("insps") || key.equals("insp_types")) && !has_permission(user, "FILL_INSPECTIONS"))
				continue;

			final JSONArray values = new JSONArray();
			for(final JSONObject record : list(key))
			{
				final boolean live = is_live(record);
				final int mod = record.optInt("_mod");
				final int created = record.optInt("_created");
				// A schedule that has ended is gone from the client as well
				if(key.equals("sched") && record.optInt("end_utc") <= now)
					continue;

				if(live)
				{
					// An inspection edited in place is sent again, as other records are
					final boolean changed = mod > since;
					if(0 != since && !changed)
						continue;
					values.put(wire(key, record, u_id));
					if(key.equals("sched"))
					{
						for(final int id : ints(record.optJSONArray("users")))
						{
							if(null != find_live("users", id))
							{
								final JSONObject row = new JSONObject();
								row.put("s", record.getInt("id"));
								row.put("u", id);
								sched_users.put(row);
							}
						}
					}
				}
				// A deletion goes only to clients that had the record
				else if(0 != since && record.optInt("_del") > since && created <= since)
				{
					final String change = CHG_KEYS.get(key);
					if(null != change)
					{
						if(!changes.has(change))
							changes.put(change, new JSONArray());
						changes.getJSONArray(change).put(record.getInt("id"));
					}
					else if(key.equals("sched"))
					{
						final JSONObject deleted = new JSONObject();
						deleted.put("id", record.getInt("id"));
						deleted.put("del", 1);
						values.put(deleted);
					}
					else
						values.put(wire(key, record, u_id));
				}
			}
			if(values.length() > 0)
				reply.put(key, values);
		}
		if(sched_users.length() > 0)
			reply.put("sched_u", sched_users);
		if(changes.length() > 0)
			reply.put("chg", changes);

		// The user's own punches: the last two weeks on a full sync
		final List<JSONObject> punches = new ArrayList<>();
		for(final JSONObject punch : list("punches"))
		{
			if(punch.optInt("u_id") != u_id)
				continue;
			if(0 == since ? punch.optInt("time") >= now - 14 * 24 * 3600 : punch.optInt("_mod") > since)
				punches.add(punch);
		}
		punches.sort((a, b) -> a.optInt("time") != b.optInt("time")
				? Integer.compare(a.optInt("time"), b.optInt("time"))
				: Integer.compare(a.optInt("id"), b.optInt("id")));
		final JSONArray clock = new JSONArray();
		for(final JSONObject punch : punches)
		{
			final JSONObject row = new JSONObject();
			row.put("id", punch.getInt("id"));
			row.put("time", punch.getInt("time"));
			row.put("status", punch.optInt("status"));
			row.put("gps_lat", punch.optDouble("gps_lat", 0));
			row.put("gps_long", punch.optDouble("gps_long", 0));
			row.put("gps_accuracy", punch.optInt("gps_acc", -1));
			if(1 == punch.optInt("status"))
			{
				row.put("job_id", punch.optInt("job_id"));
				row.put("division_id", punch.optInt("t_id"));
				row.put("division_custom", punch.optString("t_cust", ""));
			}
			clock.put(row);
		}
		if(clock.length() > 0)
			reply.put("clock", clock);

		return reply;
	}

	/**
	 * A record as the client parses it, with the per-user values (views, job usage) filled in.
	 */
	private JSONObject wire(final String key, final JSONObject record, final int u_id) throws JSONException
	{
		final JSONObject out = new JSONObject();
		for(final String field : WIRE_KEYS.get(key))
		{
			if(record.has(field))
				out.put(field, record.get(field));
		}
		final int deleted = is_live(record) ? 0 : 1;
		switch(key)
		{
			case "users":
				out.put("active", 1);
				break;
			case "jobs":
			{
				out.put("status", 1);
				final int category = record.optInt("category");
				out.put("category", category > 0 ? (Object) category : "null");
				for(final String list : new String[]{"supers", "subs", "supply", "people"})
					out.put(list, id_list(ints(record.optJSONArray(list))));
				final List<Integer> equipment = new ArrayList<>();
				for(final JSONObject e : list("equipment"))
				{
					if(is_live(e) && e.optInt("job_id") == record.getInt("id"))
						equipment.add(e.getInt("id"));
				}
				out.put("equip", id_list(equipment));
				int count = 0;
				int time = 0;
				for(final JSONObject punch : list("punches"))
				{
					if(punch.optInt("u_id") == u_id && 1 == punch.optInt("status")
							&& punch.optInt("job_id") == record.getInt("id"))
					{
						++count;
						time = Math.max(time, punch.optInt("time"));
					}
				}
				out.put("count", count);
				out.put("time", time);
				break;
			}
			case "job_categories":
				out.put("created", record.optInt("_created"));
				out.put("edited", record.optInt("_mod"));
				out.put("deleted", deleted);
				break;
			case "equipment":
			{
				final StringBuilder problems = new StringBuilder();
				for(final JSONObject problem : objects(record.optJSONArray("problems")))
				{
					if(problems.length() > 0)
						problems.append('|');
					problems.append(problem.getInt("time")).append(':').append(problem.getString("problem"));
				}
				out.put("problems", problems.toString());
				final JSONObject type = find("equip_types", record.optInt("type"));
				out.put("base_type", null == type ? 0 : type.optInt("parent"));
				if(!out.has("fields"))
					out.put("fields", new JSONObject());
				out.put("edited", record.optInt("_mod"));
				out.put("deleted", deleted);
				break;
			}
			case "news":
				out.put("viewed", viewed("news_views", u_id, record.getInt("id")));
				break;
			case "j_notes":
				out.put("viewed", viewed("note_views", u_id, record.getInt("id")));
				break;
			case "docs":
				out.put("viewed", viewed("doc_views", u_id, record.getInt("id")));
				out.put("edited", record.optInt("_mod"));
				out.put("deleted", deleted);
				break;
			case "insps":
				out.put("child", record.optInt("child"));
				out.put("edited", record.optInt("_mod"));
				out.put("deleted", deleted);
				break;
			case "equip_types":
			case "insp_types":
			case "doc_types":
				out.put("edited", record.optInt("_mod"));
				out.put("deleted", deleted);
				break;
			default:
				break;
		}
		return out;
	}

	/**
	 * Applies what the app pushes (protocol.md §5) and answers with the new ids, the ids taken
	 * and the ids refused, in the lists the client reads.
	 */
	private JSONObject push(final Map<String, String> form) throws JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		if(!auth_ok(auth) || null == user)
			return reply;

		final JSONObject data = new JSONObject(form.getOrDefault("data", "{}"));
		final int u_id = user.getInt("id");
		final JSONObject new_ids = new JSONObject();
		final JSONObject successful = new JSONObject();
		final JSONObject fails = new JSONObject();
		int errors = 0;

		for(final JSONObject error : objects(data.optJSONArray("errors")))
		{
			final JSONObject record = new JSONObject(error.toString());
			record.put("u_id", u_id);
			list_array("errors").put(record);
			add(successful, "errors", error.optInt("id"));
		}

		// Tasks first: punches, material and trips in the same push may use a new task's local id
		final Map<Integer, Integer> task_ids = new HashMap<>();
		for(final JSONObject task : objects(data.optJSONArray("tasks")))
		{
			final int id = task.optInt("id");
			int real_id = id;
			if(id < 0)
			{
				JSONObject record = null;
				for(final JSONObject t : list("tasks"))
				{
					if(t.optString("name").equals(task.optString("name")) && t.optInt("time") == task.optInt("time"))
						record = t;
				}
				if(null == record)
				{
					record = new JSONObject();
					record.put("id", next_id("tasks"));
					record.put("count", 0);
					record.put("_created", stamp());
					record.put("_by", u_id);
					list_array("tasks").put(record);
				}
				real_id = record.getInt("id");
				update_task(record, task);
				task_ids.put(id, real_id);
			}
			else
			{
				final JSONObject record = find_live("tasks", id);
				if(null != record)
					update_task(record, task);
			}
			add_mapping(new_ids, "tasks", id, real_id);
		}

		for(final JSONObject note : objects(data.optJSONArray("job_notes")))
		{
			final int id = note.optInt("id");
			int real_id = id;
			if(id < 0)
			{
				JSONObject record = null;
				for(final JSONObject n : list("j_notes"))
				{
					if(n.optInt("author") == u_id && n.optInt("j_id") == note.optInt("j_id")
							&& n.optInt("time") == note.optInt("time") && n.optString("note").equals(note.optString("note")))
						record = n;
				}
				if(null == record)
				{
					if(null == find_live("jobs", note.optInt("j_id")))
					{
						++errors;
						continue;
					}
					record = new JSONObject();
					record.put("id", next_id("j_notes"));
					record.put("j_id", note.optInt("j_id"));
					record.put("author", u_id);
					record.put("_created", stamp());
					list_array("j_notes").put(record);
					add_view("note_views", u_id, record.getInt("id"), note.optInt("time"));
				}
				real_id = record.getInt("id");
				update_note(record, note);
			}
			else
			{
				final JSONObject record = find_live("j_notes", id);
				if(null != record)
					update_note(record, note);
			}
			add_mapping(new_ids, "job_notes", id, real_id);
		}

		for(final JSONObject change : objects(data.optJSONArray("changes")))
		{
			if("del_jnotes".equals(change.optString("type")))
			{
				final JSONObject note = find_live("j_notes", change.optInt("item_id"));
				if(null != note)
				{
					final int stamp = stamp();
					note.put("_del", stamp);
					note.put("_mod", stamp);
				}
			}
			// Taking a change is acknowledged through fails.chg, the only list the client drops it on
			add(fails, "chg", change.optInt("id"));
		}

		for(final JSONObject shift : objects(data.optJSONArray("shifts")))
		{
			final int id = shift.optInt("id");
			final int owner = shift.optInt("u_id");
			final int status = shift.optInt("status") == 1 ? 1 : 0;
			final int job_id = status == 1 ? shift.optInt("job_id") : 0;
			int t_id = status == 1 ? shift.optInt("t_id") : 0;
			if(task_ids.containsKey(t_id))
				t_id = task_ids.get(t_id);

			final boolean allowed = null != find_live("users", owner)
					&& (owner == u_id || has_permission(user, "SUPERVISE_JOB"))
					&& (status == 0 || null != find_live("jobs", job_id))
					&& (t_id == 0 || null != find_live("tasks", t_id));
			if(!allowed)
			{
				add(fails, "shifts", id);
				++errors;
				continue;
			}

			JSONObject punch = null;
			for(final JSONObject p : list("punches"))
			{
				if(p.optInt("u_id") == owner && p.optInt("time") == shift.optInt("time") && p.optInt("status") == status)
					punch = p;
			}
			if(null == punch)
			{
				final int stamp = stamp();
				punch = new JSONObject();
				punch.put("id", next_id("punches"));
				punch.put("u_id", owner);
				punch.put("status", status);
				punch.put("time", shift.optInt("time"));
				punch.put("job_id", job_id);
				punch.put("t_id", t_id);
				punch.put("t_cust", status == 1 ? shift.optString("t_cust", "") : "");
				punch.put("gps_lat", shift.optDouble("gps_lat", 0));
				punch.put("gps_long", shift.optDouble("gps_long", 0));
				punch.put("gps_acc", shift.optInt("gps_acc", -1));
				punch.put("by", u_id);
				punch.put("_created", stamp);
				punch.put("_mod", stamp);
				list_array("punches").put(punch);
				apply_punch(punch, stamp);
			}
			add_mapping(new_ids, "shifts", id, punch.getInt("id"));
		}

		for(final JSONObject location : objects(data.optJSONArray("shift-locs")))
		{
			final JSONObject punch = find("punches", location.optInt("p_id"));
			if(null == punch)
			{
				add(fails, "shift_locs", location.optInt("id"));
				++errors;
				continue;
			}
			punch.put("gps_lat", location.optDouble("gps_lat", 0));
			punch.put("gps_long", location.optDouble("gps_long", 0));
			punch.put("gps_acc", location.optInt("gps_acc", -1));
			punch.put("_mod", stamp());
			final JSONObject record = new JSONObject(location.toString());
			record.put("u_id", u_id);
			list_array("shift_locs").put(record);
			add(successful, "shift_locs", location.optInt("id"));
		}

		for(final JSONObject problem : objects(data.optJSONArray("problems")))
		{
			final JSONObject equipment = find_live("equipment", problem.optInt("e_id"));
			if(null == equipment)
			{
				++errors;
				continue;
			}
			// '|' separates problems in the string the client parses
			final String text = problem.optString("problem").replace('|', '/');
			boolean known = false;
			for(final JSONObject p : objects(equipment.optJSONArray("problems")))
				known |= p.optInt("time") == problem.optInt("time") && p.optString("problem").equals(text);
			if(known)
				continue;
			final JSONObject entry = new JSONObject();
			entry.put("time", problem.optInt("time"));
			entry.put("problem", text);
			if(!equipment.has("problems"))
				equipment.put("problems", new JSONArray());
			equipment.getJSONArray("problems").put(entry);
			equipment.put("_mod", stamp());
			final JSONObject record = new JSONObject(problem.toString());
			record.put("u_id", u_id);
			list_array("problems").put(record);
		}

		for(final JSONObject track : objects(data.optJSONArray("equip_track")))
		{
			add(successful, "equip_track", track.optInt("id"));
			final JSONObject equipment = find_live("equipment", track.optInt("e_id"));
			if(null == equipment)
			{
				++errors;
				continue;
			}
			boolean known = false;
			for(final JSONObject t : list("equip_track"))
			{
				known |= t.optInt("local_id") == track.optInt("id") && t.optInt("e_id") == track.optInt("e_id")
						&& t.optInt("time") == track.optInt("time") && t.optInt("status") == track.optInt("status")
						&& t.optInt("u_id") == track.optInt("u_id");
			}
			if(known)
				continue;
			final JSONObject record = new JSONObject(track.toString());
			record.put("local_id", track.optInt("id"));
			record.put("id", next_id("equip_track"));
			record.put("by", u_id);
			list_array("equip_track").put(record);

			// An older track than the last one applied only goes into the log
			if(track.optInt("time") < equipment.optInt("_track_time"))
				continue;
			equipment.put("_track_time", track.optInt("time"));
			final int old_job = equipment.optInt("job_id");
			if(1 == track.optInt("status"))
			{
				final JSONObject job = find("jobs", track.optInt("j_id"));
				final JSONObject holder = find("users", track.optInt("u_id"));
				equipment.put("owner_id", track.optInt("u_id"));
				equipment.put("job_id", null == job ? 0 : job.getInt("id"));
				equipment.put("owner_name", null != job ? job.optString("name")
						: null != holder ? holder.optString("name") : "");
			}
			else
			{
				equipment.put("owner_id", 0);
				equipment.put("job_id", 0);
				equipment.put("owner_name", "");
			}
			final int stamp = stamp();
			equipment.put("_mod", stamp);
			// The jobs list their equipment
			for(final int job_id : new int[]{old_job, equipment.optInt("job_id")})
			{
				final JSONObject job = find("jobs", job_id);
				if(null != job)
					job.put("_mod", stamp);
			}
		}

		for(final JSONObject track : objects(data.optJSONArray("material_track")))
		{
			add(successful, "mat_track", track.optInt("id"));
			int t_id = track.optInt("t_id");
			if(task_ids.containsKey(t_id))
				t_id = task_ids.get(t_id);
			boolean known = false;
			for(final JSONObject t : list("material_track"))
			{
				known |= t.optInt("local_id") == track.optInt("id") && t.optInt("u_id") == u_id
						&& t.optInt("m_id") == track.optInt("m_id")
						&& t.optInt("time") == track.optInt("time") && t.optInt("j_id") == track.optInt("j_id")
						&& t.optInt("amount") == track.optInt("amount");
			}
			if(known)
				continue;
			final JSONObject record = new JSONObject(track.toString());
			record.put("local_id", track.optInt("id"));
			record.put("id", next_id("material_track"));
			record.put("t_id", t_id);
			record.put("u_id", u_id);
			record.put("known", null != find("materials", track.optInt("m_id")));
			list_array("material_track").put(record);
		}

		for(final JSONObject view : objects(data.optJSONArray("news_views")))
			add_view("news_views", u_id, view.optInt("n_id"), view.optInt("time"));
		for(final JSONObject view : objects(data.optJSONArray("job_note_views")))
			add_view("note_views", u_id, view.optInt("n_id"), view.optInt("time"));
		for(final JSONObject view : objects(data.optJSONArray("doc_views")))
			add_view("doc_views", u_id, view.optInt("id"), view.optInt("time"));

		for(final JSONObject trip : objects(data.optJSONArray("trips")))
		{
			final int id = trip.optInt("id");
			if(null == find("equipment", trip.optInt("e_id")) || null == find("users", trip.optInt("u_id")))
			{
				add(fails, "trips", id);
				++errors;
				continue;
			}
			JSONObject record = null;
			for(final JSONObject t : list("trips"))
			{
				if(t.optInt("u_id") == trip.optInt("u_id") && t.optInt("e_id") == trip.optInt("e_id")
						&& t.optInt("start_time") == trip.optInt("start_time") && t.optInt("created") == trip.optInt("created"))
					record = t;
			}
			final int real_id = null == record ? next_id("trips") : record.getInt("id");
			final JSONObject stored = new JSONObject(trip.toString());
			stored.put("local_id", id);
			stored.put("id", real_id);
			stored.put("by", u_id);
			if(task_ids.containsKey(stored.optInt("t_id")))
				stored.put("t_id", task_ids.get(stored.optInt("t_id")));
			replace_or_add("trips", record, stored);
			add(successful, "trips", id);
		}

		for(final JSONObject response : objects(data.optJSONArray("insp_resps")))
		{
			final int id = response.optInt("id");
			if(null == find("insps", response.optInt("insp_id")) || null == find("jobs", response.optInt("j_id"))
					|| null == find("users", response.optInt("u_id")))
			{
				add(fails, "insp_resps", id);
				++errors;
				continue;
			}
			JSONObject record = null;
			for(final JSONObject r : list("insp_resps"))
			{
				if(r.optInt("u_id") == response.optInt("u_id") && r.optInt("insp_id") == response.optInt("insp_id")
						&& r.optInt("j_id") == response.optInt("j_id") && r.optInt("created") == response.optInt("created"))
					record = r;
			}
			if(null == record)
			{
				record = new JSONObject(response.toString());
				record.put("local_id", id);
				record.put("id", next_id("insp_resps"));
				record.put("by", u_id);
				list_array("insp_resps").put(record);
			}
			add_mapping(new_ids, "insp_resps", id, record.getInt("id"));
		}

		final JSONObject location = data.optJSONObject("loc");
		if(null != location)
		{
			final JSONObject record = new JSONObject(location.toString());
			record.put("u_id", u_id);
			list_array("locations").put(record);
		}

		reply.put("success", true);
		reply.put("errors", errors);
		if(new_ids.length() > 0)
			reply.put("new_ids", new_ids);
		if(successful.length() > 0)
			reply.put("successful", successful);
		if(fails.length() > 0)
			reply.put("fails", fails);
		return reply;
	}

	private void update_task(final JSONObject record, final JSONObject task) throws JSONException
	{
		record.put("name", task.optString("name"));
		record.put("type", task.optInt("type"));
		record.put("time", task.optInt("time"));
		record.put("jobs", task.optString("jobs", ""));
		record.put("_mod", stamp());
	}

	private void update_note(final JSONObject record, final JSONObject note) throws JSONException
	{
		record.put("note", note.optString("note"));
		record.put("time", note.optInt("time"));
		record.put("important", note.optInt("important") == 1 ? 1 : 0);
		record.put("_mod", stamp());
	}

	/**
	 * Sets the owner's clock state (j_id, j_name, recent shifts) when the punch is their newest.
	 */
	private void apply_punch(final JSONObject punch, final int stamp) throws JSONException
	{
		final JSONObject user = find("users", punch.optInt("u_id"));
		if(null == user || punch.optInt("time") < user.optInt("_last_punch"))
			return;
		user.put("_last_punch", punch.optInt("time"));
		if(1 == punch.optInt("status"))
		{
			final JSONObject job = find("jobs", punch.optInt("job_id"));
			final String name = null == job ? "" : job.optString("name");
			user.put("j_id", punch.optInt("job_id"));
			user.put("j_name", name);
			// "jobId:jobName:timeIn", newest first, five at most
			final List<String> shifts = new ArrayList<>();
			shifts.add(punch.optInt("job_id") + ":" + name.replace(':', ' ').replace(',', ' ') + ":" + punch.optInt("time"));
			for(final String entry : user.optString("shifts", "").split(","))
			{
				if(!entry.isEmpty() && shifts.size() < 5)
					shifts.add(entry);
			}
			user.put("shifts", String.join(",", shifts));
		}
		else
		{
			user.put("j_id", 0);
			user.put("j_name", "");
		}
		user.put("_mod", stamp);
	}

	private JSONObject upload(final Map<String, String> form, final byte[] data, final String file_name)
			throws IOException, JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		reply.put("success", false);
		if(!auth_ok(auth) || null == user || null == data)
			return reply;

		final int u_id = user.getInt("id");
		final String intent = form.getOrDefault("u_intent", "");
		switch(intent)
		{
			case "profile":
			case "equip":
			{
				final JSONObject owner = intent.equals("profile") ? user
						: find_live("equipment", to_int(form.get("e_id"), 0));
				if(null == owner)
					return reply;
				int profile_id = 0;
				for(final JSONObject pic : list("profile_pics"))
					profile_id = Math.max(profile_id, pic.optInt("id"));
				for(final String key : new String[]{"users", "equipment"})
				{
					for(final JSONObject record : list(key))
						profile_id = Math.max(profile_id, record.optInt("profile"));
				}
				++profile_id;
				final String stored = "uploads/profile_" + profile_id + ".jpg";
				write_file(stored, data);
				final JSONObject pic = new JSONObject();
				pic.put("id", profile_id);
				pic.put("file", stored);
				pic.put("owner", (intent.equals("profile") ? "u" : "e") + owner.getInt("id"));
				pic.put("by", u_id);
				list_array("profile_pics").put(pic);
				owner.put("profile", profile_id);
				owner.put("_mod", stamp());
				break;
			}
			case "receipt":
			{
				final int id = next_id("receipts");
				final String stored = "uploads/receipt_" + id + ".jpg";
				write_file(stored, data);
				final JSONObject receipt = new JSONObject();
				receipt.put("id", id);
				receipt.put("u_id", u_id);
				receipt.put("time", to_int(form.get("time"), 0));
				receipt.put("j_id", to_int(form.get("j_id"), 0));
				receipt.put("t_id", to_int(form.get("t_id"), 0));
				receipt.put("s_id", to_int(form.get("s_id"), 0));
				receipt.put("amount", to_double(form.get("amount")));
				receipt.put("claim", "1".equals(form.get("claim")) ? 1 : 0);
				receipt.put("file", stored);
				receipt.put("file_name", file_name);
				list_array("receipts").put(receipt);
				break;
			}
			case "task_pic":
			{
				final int t_id = to_int(form.get("t_id"), 0);
				final int j_id = to_int(form.get("j_id"), 0);
				if(null == find_live("tasks", t_id) || null == find_live("jobs", j_id))
					return reply;
				final int id = next_id("task_pics");
				final int time = to_int(form.get("time"), now());
				final String stored = "uploads/task_pic_" + id + ".jpg";
				write_file(stored, data);
				final int stamp = stamp();
				final JSONObject pic = new JSONObject();
				pic.put("id", id);
				pic.put("t_id", t_id);
				pic.put("j_id", j_id);
				pic.put("type", to_int(form.get("type"), 0));
				pic.put("time", time);
				pic.put("url", id + "_" + time + ".jpg");
				pic.put("file", stored);
				pic.put("by", u_id);
				pic.put("_created", stamp);
				pic.put("_mod", stamp);
				list_array("task_pics").put(pic);
				break;
			}
			default:
				return reply;
		}
		reply.put("success", true);
		return reply;
	}

	private JSONObject upload_log(final Map<String, String> form, final byte[] data, final String file_name)
			throws IOException, JSONException
	{
		final JSONObject auth = auth(form);
		final JSONObject reply = with_auth(auth);
		final JSONObject user = user_for(form);
		if(!auth_ok(auth) || null == user || null == data)
			return reply;

		final int id = next_id("logs");
		final String stored = "uploads/log_" + id + ".txt";
		write_file(stored, data);
		final JSONObject log = new JSONObject();
		log.put("id", id);
		log.put("u_id", user.getInt("id"));
		log.put("name", file_name);
		log.put("file", stored);
		log.put("time", now());
		list_array("logs").put(log);
		reply.put("success", true);
		return reply;
	}

	/**
	 * Profile pictures, task pictures and documents by id: 403 for a bad token, 404 for an unknown
	 * or deleted id.
	 */
	private Reply download(final Map<String, String> form, final String key) throws IOException, JSONException
	{
		final JSONObject user = user_for(form);
		if(null == user || !auth_ok(auth(form))
				|| (key.equals("docs") && !has_permission(user, "VIEW_DOCUMENTS")))
			return new Reply(403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));

		final int id = to_int(form.get("id"), 0);
		final JSONObject record = key.equals("profile_pics") ? find(key, id) : find_live(key, id);
		final File file = null == record ? null : new File(filesDir, record.optString("file"));
		if(null == file || !file.isFile())
			return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));

		final String type = key.equals("docs") ? record.optString("mime_type") : "image/jpeg";
		return new Reply(200, type, Files.readAllBytes(file.toPath()));
	}

	private Reply apk() throws IOException, JSONException
	{
		final String name = state.getJSONObject("server").optString("apk", "");
		final File file = new File(filesDir, name);
		if(name.isEmpty() || !file.isFile())
			return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
	}

	/*
	 *==========================================
	 *	State helpers
	 *==========================================
	 */

	private static int now()
	{
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * A change stamp later than every server_time handed out, so the next poll sends the change.
	 */
	private int stamp()
	{
		return Math.max(now(), state.optInt("issued") + 1);
	}

	private int min_version() throws JSONException
	{
		return state.getJSONObject("server").optInt("min_version", 1);
	}

	private JSONObject user_for(final Map<String, String> form) throws JSONException
	{
		final String token = form.get("t");
		final JSONObject login = null == token || token.isEmpty() ? null : state.getJSONObject("logins").optJSONObject(token);
		return null == login ? null : find_live("users", login.optInt("u_id"));
	}

	/**
	 * {token: known token of an active user, version: the version given at login is accepted}.
	 */
	private JSONObject auth(final Map<String, String> form) throws JSONException
	{
		if(null == user_for(form))
			return auth_object(false, true);
		final JSONObject login = state.getJSONObject("logins").getJSONObject(form.get("t"));
		return auth_object(true, login.optInt("v") >= min_version());
	}

	private static JSONObject auth_object(final boolean token, final boolean version) throws JSONException
	{
		final JSONObject auth = new JSONObject();
		auth.put("token", token);
		auth.put("version", version);
		return auth;
	}

	private static boolean auth_ok(final JSONObject auth)
	{
		return auth.optBoolean("token") && auth.optBoolean("version");
	}

	private static JSONObject with_auth(final JSONObject auth) throws JSONException
	{
		final JSONObject reply = new JSONObject();
		reply.put("auth", auth);
		return reply;
	}

	private static boolean has_permission(final JSONObject user, final String permission)
	{
		final JSONArray perms = user.optJSONArray("perms");
		for(int i = 0; null != perms && i < perms.length(); i++)
		{
			if(permission.equals(perms.optString(i)))
				return true;
		}
		return false;
	}

	private static boolean is_live(final JSONObject record)
	{
		return record.optInt("_del") == 0;
	}

	private JSONArray list_array(final String key) throws JSONException
	{
		if(!state.has(key))
			state.put(key, new JSONArray());
		return state.getJSONArray(key);
	}

	private List<JSONObject> list(final String key) throws JSONException
	{
		return objects(list_array(key));
	}

	private static List<JSONObject> objects(final JSONArray array) throws JSONException
	{
		final List<JSONObject> result = new ArrayList<>();
		for(int i = 0; null != array && i < array.length(); i++)
			result.add(array.getJSONObject(i));
		return result;
	}

	private static List<Integer> ints(final JSONArray array)
	{
		final List<Integer> result = new ArrayList<>();
		for(int i = 0; null != array && i < array.length(); i++)
			result.add(array.optInt(i));
		return result;
	}

	private static List<String> keys(final JSONObject object)
	{
		final List<String> result = new ArrayList<>();
		object.keys().forEachRemaining(result::add);
		return result;
	}

	private JSONObject find(final String key, final int id) throws JSONException
	{
		for(final JSONObject record : list(key))
		{
			if(record.optInt("id") == id)
				return record;
		}
		return null;
	}

	private JSONObject find_live(final String key, final int id) throws JSONException
	{
		final JSONObject record = find(key, id);
		return null != record && is_live(record) ? record : null;
	}

	private int next_id(final String key) throws JSONException
	{
		int max = 0;
		for(final JSONObject record : list(key))
			max = Math.max(max, record.optInt("id"));
		return max + 1;
	}

	private void replace_or_add(final String key, final JSONObject old, final JSONObject record) throws JSONException
	{
		final JSONArray array = list_array(key);
		for(int i = 0; null != old && i < array.length(); i++)
		{
			if(array.getJSONObject(i) == old)
			{
				array.put(i, record);
				return;
			}
		}
		array.put(record);
	}

	/**
	 * Keeps the first view of an item per user.
	 */
	private void add_view(final String key, final int u_id, final int id, final int time) throws JSONException
	{
		if(0 != viewed(key, u_id, id))
			return;
		final JSONObject view = new JSONObject();
		view.put("u_id", u_id);
		view.put("id", id);
		view.put("time", time);
		list_array(key).put(view);
	}

	private int viewed(final String key, final int u_id, final int id) throws JSONException
	{
		for(final JSONObject view : list(key))
		{
			if(view.optInt("u_id") == u_id && view.optInt("id") == id)
				return view.optInt("time");
		}
		return 0;
	}

	private static void add(final JSONObject lists, final String key, final int id) throws JSONException
	{
		if(!lists.has(key))
			lists.put(key, new JSONArray());
		lists.getJSONArray(key).put(id);
	}

	private static void add_mapping(final JSONObject lists, final String key, final int from, final int to)
			throws JSONException
	{
		final JSONObject mapping = new JSONObject();
		mapping.put("from", from);
		mapping.put("to", to);
		if(!lists.has(key))
			lists.put(key, new JSONArray());
		lists.getJSONArray(key).put(mapping);
	}

	/**
	 * "3,7" as the client parses id lists, or "null" for none (never "").
	 */
	private static String id_list(final List<Integer> ids)
	{
		if(ids.isEmpty())
			return "null";
		final StringBuilder text = new StringBuilder();
		for(final int id : ids)
		{
			if(text.length() > 0)
				text.append(',');
			text.append(id);
		}
		return text.toString();
	}

	private static int to_int(final String text, final int fallback)
	{
		try
		{
			return null == text ? fallback : Integer.parseInt(text.trim());
		}
		catch(final NumberFormatException e)
		{
			return fallback;
		}
	}

	private static double to_double(final String text)
	{
		try
		{
			return null == text ? 0 : Double.parseDouble(text.trim());
		}
		catch(final NumberFormatException e)
		{
			return 0;
		}
	}

	private void write_file(final String name, final byte[] data) throws IOException
	{
		final File file = new File(filesDir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static String read_text(final File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] read_all(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int len;
		while((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
		in.close();
		return out.toByteArray();
	}
}
