/*
 * Builds request addresses from a scheme, host and path plus parameters held in a JSONObject.
 * Static defaults, shared by all instances, seed the constructors that take no scheme.
 * addParameter fills the data. getPostUrl and getPostData then serve a POST, while getGetUrl
 * appends the parameters as an encoded query string. A null scheme, host or path becomes "".
 */
package ca.solvaren.mobile.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressFactory
{
	
	private static String default_scheme = "http";
	private static String default_hostname = "127.0.0.1";
	public static void set_default_scheme(String scheme)
	{
		default_scheme = scheme == null ? "" : scheme;
	}
	public static void set_default_hostname(String hostname)
	{
		default_hostname = hostname == null ? "" : hostname;
	}
	public static String get_default_scheme()
	{
		return default_scheme;
	}
	public static String get_default_hostname()
	{
		return default_hostname;
	}

	private String path;
	private String scheme;
	private String hostname;
	private JSONObject data;

	public AddressFactory()
	{
		// The defaults are read at construction, so changing them later leaves existing factories
		// unchanged.
		this(default_scheme, default_hostname, "");
	}

	public AddressFactory(String path)
	{
		this();
		setPath(path);
	}

	public AddressFactory(String scheme, String hostname)
	{
		this(scheme, hostname, "");
	}

	public AddressFactory(String scheme, String hostname, String path)
	{
		setScheme(scheme);
		setHostname(hostname);
		setPath(path);
		data = new JSONObject();
	}

	public void setPath(String path)
	{
		this.path = (path == null) ? "" : path;
	}

	public void setScheme(String scheme)
	{
		this.scheme = (scheme == null) ? "" : scheme;
	}

	public void setHostname(String hostname)
	{
		this.hostname = (hostname == null) ? "" : hostname;
	}

	public void addParameter(String key, int value)
	{
		// Numbers are added as their string form, e.g. 42 becomes "42" and 2.5 becomes "2.5".
		addParameter(key, new StringBuffer().append(value).toString());
	}

	public void addParameter(String key, double value)
	{
		addParameter(key, new StringBuffer().append(value).toString());
	}

	public void addParameter(String key, String value)
	{
		addParameter(key, (Object)value);
	}

	public void addParameter(String key, JSONObject value)
	{
		addParameter(key, (Object)value);
	}

	private void addParameter(String key, Object value)
	{
		// Null keys or values are ignored. The key is trimmed and URL-encoded, so " user id " is
		// stored as "user+id". An empty key or an empty string value is dropped, and a repeated
		// key replaces the earlier value.
		if (key == null || value == null) return;
		try
		{
			key = URLEncoder.encode(key.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return;
		}
		if (key == null || key.equals("") || value.equals(""))
			return;
		try
		{
			data.put(key, value);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	String getGetUrl()
	{
		StringBuilder suffix = new StringBuilder();
		Iterator<String> keys = data.keys();
		for (int i = 0; keys.hasNext(); i++)
		{
			String k = keys.next();
			try
			{
				// Only the value is encoded here, because keys were encoded when added. The first
				// pair gets '?' and the rest '&', in the JSONObject's key iteration order.
				String v = URLEncoder.encode(data.get(k).toString(), "UTF-8");
				
				suffix.append((i == 0) ? '?' : '&');
				suffix.append(k);
				suffix.append('=');
				suffix.append(v);
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return getPostUrl() + suffix.toString();
	}
	
	String getPostUrl()
	{
		return scheme + "://" + hostname + "/" + path;
	}
	
	JSONObject getPostData()
	{
		// Returns the object the factory keeps, so later addParameter calls show up in it.
		return data;
	}

	@Deprecated
	@Override
	/**
	 * Use the getPostData() function if using JSON data, not a GET request<br>
	 * Use this function to get the full URL for a GET request
	 */
	public String toString()
	{
		return getGetUrl();
	}

}
