package ca.solvaren.mobile.net;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryStringRedaction
{

	private static final String REDACTED_STRING = "REDACTED";

	private static final String[] QUERY_ALWAYS_REDACTED = new String[]{ "t" };
	private static final String[] RESPONSE_ALWAYS_REDACTED = new String[]{  };

	public enum QUERY_PARAM_SET
	{
		DEFAULT(""				, new String[]{  }				),
		LOGIN("login.php"		, new String[]{ "p" }			),
		CHANGE_PASSWORD("change_pw.php", 			new String[]{ "p", "np" }	),
		;

		private final String endpointKey;
		private final String[] params;

		private QUERY_PARAM_SET(String endpointKey, String[] paramsToRedact)
		{
			this.endpointKey = endpointKey;
			this.params = paramsToRedact;
		}

		public String[] getParams()
		{
			// Returns a new array of the set's own keys followed by the always-redacted keys, e.g.
			// LOGIN gives {"p", "t"}.
			String[] redactedValues = Arrays.copyOf(params, params.length + QUERY_ALWAYS_REDACTED.length);
			System.arraycopy(QUERY_ALWAYS_REDACTED, 0, redactedValues, params.length, QUERY_ALWAYS_REDACTED.length);
			return redactedValues;
		}

		/**
		 * Finds the param set for an endpoint, NOTE: If no set is mapped for an endpoint, the default is returned.
		 * @param endpoint
		 * @return the param set for this. NEVER NULL.
		 */
		public static QUERY_PARAM_SET get_param_set_for_api(String endpoint)
		{
			for (QUERY_PARAM_SET set : values())
			{
				// DEFAULT has an empty key that any endpoint contains, so it is skipped and only
				// returned when nothing else matches.
				if (set == QUERY_PARAM_SET.DEFAULT) continue;
				// Substring match ignoring case; the first matching constant in declaration order
				// wins, and a null endpoint throws.
				if (endpoint.toLowerCase().contains(set.endpointKey.trim().toLowerCase()))
					return set;
			}
			return QUERY_PARAM_SET.DEFAULT;
		}

	}

	public enum RESPONSE_PARAM_SET
	{
		DEFAULT(""				, new String[]{  }				),
		LOGIN("login.php"		, new String[]{ "token" }		),
		;

		private final String endpointKey;
		private final String[] params;

		private RESPONSE_PARAM_SET(String endpointKey, String[] paramsToRedact)
		{
			this.endpointKey = endpointKey;
			this.params = paramsToRedact;
		}

		public String[] getParams()
		{
			// Appends the query's always-redacted keys, not RESPONSE_ALWAYS_REDACTED, so "t" is
			// also redacted from responses.
			String[] redactedValues = Arrays.copyOf(params, params.length + QUERY_ALWAYS_REDACTED.length);
			System.arraycopy(QUERY_ALWAYS_REDACTED, 0, redactedValues, params.length, QUERY_ALWAYS_REDACTED.length);
			return redactedValues;
		}

		/**
		 * Finds the param set for an endpoint, NOTE: If no set is mapped for an endpoint, the default is returned.
		 * @param endpoint
		 * @return the param set for this. NEVER NULL.
		 */
		public static RESPONSE_PARAM_SET get_param_set_for_api(String endpoint)
		{
			for (RESPONSE_PARAM_SET set : values())
			{
				if (set == RESPONSE_PARAM_SET.DEFAULT) continue;
				if (endpoint.toLowerCase().contains(set.endpointKey.trim().toLowerCase()))
					return set;
			}
			return RESPONSE_PARAM_SET.DEFAULT;
		}

	}

	private QueryStringRedaction()
	{
		// do not instantiate
	}

	public static JSONObject redact_query_object_values(JSONObject values, String[] paramsToRedact) throws JSONException
	{
		// Works on a shallow copy so the caller's object keeps its real values.
		JSONObject copy = copy_json_object(values);
		for (String key : paramsToRedact)
		{
			// Only keys already present are overwritten; absent ones are not added.
			if (copy.has(key))
				copy.put(key, REDACTED_STRING);
		}
		return copy;
	}

	public static String redact_query_string_values(String queryString, String[] paramsToRedact)
	{
		// An empty query has no pairs to redact.
		if (queryString == null || queryString.isEmpty()) return "";
		// With nothing to redact the string is returned unchanged without parsing.
		if (paramsToRedact.length == 0) return queryString;
		try
		{
			// Key order of the result follows JSONObject iteration, which may differ from the
			// input order.
			return json_to_query_string(redact_query_object_values(query_string_to_json(queryString), paramsToRedact));
		} catch (JSONException e)
		{
			throw new IllegalArgumentException("Failed parsing query string as JSON!");
		}
	}

	private static JSONObject copy_json_object(JSONObject in) throws JSONException
	{
		JSONObject out = new JSONObject();
		Iterator<String> k = in.keys();
		while (k.hasNext())
		{
			String key = k.next();
			out.put(key, in.opt(key));
		}
		return out;
	}

	private static JSONObject query_string_to_json(String queryString) throws JSONException
	{
		JSONObject out = new JSONObject();
		String[] keyValues = queryString.split("&");
		for (String item : keyValues)
		{
			// Each pair is split at its first "=", so "a=" keeps an empty value and "a=b=c" the
			// value "b=c"; a pair with no "=" throws IllegalArgumentException, and a duplicate key
			// keeps the last value.
			String[] pair = item.split("=", 2);
			if (pair.length != 2)
				throw new IllegalArgumentException("Query string not properly formatted!");

			out.put(pair[0], pair[1]);
		}
		return out;
	}

	private static String json_to_query_string(JSONObject values) throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = values.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = values.getString(key);
			if (sb.length() > 0) sb.append("&");
			// Values are written back as they were read, with no further encoding.
			sb.append(String.format("%s=%s", key, value));
		}
		return sb.toString();
	}

}
