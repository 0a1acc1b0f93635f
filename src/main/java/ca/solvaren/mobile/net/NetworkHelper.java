/*
 * Wraps the app's HTTP exchange with its server: endpoint methods build parameters with
 * AddressFactory, then hand them to a blocking worker (downloadJson, downloadFile or upload_file)
 * or to an async wrapper that runs that worker on a fresh single-thread executor and posts the
 * result to the main looper. Each worker checks connectivity, opens a connection through
 * openConnection, sends a form-encoded or multipart body, reads the reply as text or into a file,
 * and turns any thrown exception into a NETWORK_ERROR via standardNetworkExceptionHandler. Many
 * JSON endpoints then run standard_check, which stops on a transport error or on a failed token or
 * version block inside the response. One helper exists per application context, and a custom SSL
 * socket factory is built lazily and shared by all of them.
 */
package ca.solvaren.mobile.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import ca.solvaren.mobile.Config;
import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.UpdateActivity;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.Auth;
import ca.solvaren.mobile.local.obj.Document;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.ProfilePic;
import ca.solvaren.mobile.local.obj.TaskPic;
import ca.solvaren.mobile.net.ssl.CustomKeyStoreSSLSocketFactory;
import ca.solvaren.mobile.net.ssl.DoNotVerify;
import ca.solvaren.mobile.services.VersionService;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any thread may hold the helper, but the members marked WorkerThread block on network or file I/O
 * while they run.
 */
@AnyThread
public final class NetworkHelper
{
	/**
	 * Tag for connection, request and response logs; upload and download progress use their own
	 * tags.
	 */
	private static final String LOG_TAG = "NETWORK";
	/**
	 * 0x1000000 is 16,777,216 bytes, the size of the single buffer each upload, file download and
	 * string download allocates.
	 */
	private static final int MAX_BUFFER_SIZE = 0x1000000; // 16MB
	/**
	 * Registry behind getInstance, one helper per application context; it is only read and written
	 * inside that synchronized method.
	 */
	private static final List<NetworkHelper> instances = new LinkedList<>();

	/**
	 * Holds the application context, because getInstance is the only caller of the private
	 * constructor and passes getApplicationContext().
	 */
	private final Context context;
	/**
	 * Supplies the keystore resource list used by openConnection and the map key used by
	 * download_job_map.
	 */
	private final Config config;

	/**
	 * Installed on an HTTPS connection only together with the custom socket factory, when keystore
	 * resources are configured.
	 */
	@NonNull
	private static final HostnameVerifier doNotVerify = new DoNotVerify();
	/**
	 * Static and built on first need, so once one helper has created it every later connection
	 * from any helper reuses the same factory.
	 */
	@Nullable
	private static SSLSocketFactory customSF = null;

	/**
	 * Private so that instances come only from getInstance, which registers them in the list.
	 */
	private NetworkHelper(@NonNull final Context context)
	{
		this.context = context;
		this.config = Config.get_instance(context);
	}

	/**
	 * Loads the given network helper. A single NetworkHelper instance is provided for the
	 * application process as long as the process is alive. The @param context passed in must
	 * not be null. Context can be any type but will internally reduced to the application context.
	 */
	public static synchronized NetworkHelper getInstance(@NonNull final Context context)
	{
		// This will cause lint errors on other plugins, but it might still be worth checking
		// for nulls explicitly anyways!
		if(null == context)
			throw new IllegalArgumentException("Context cannot be null!");

		// Lookups key on the application context, so an Activity and its Application both map to
		// the same helper.
		final Context applicationContext = context.getApplicationContext();

		// Identity comparison; a match returns the registered helper instead of creating a second
		// one for the same application.
		for(final NetworkHelper instance : instances)
		{
			if(instance.context.getApplicationContext() == applicationContext)
				return instance;
		}

		// Constructed with the application context, so later comparisons in the loop above see the
		// same object.
		final NetworkHelper helper = new NetworkHelper(applicationContext);
		NetworkHelper.instances.add(helper);

		return helper;
	}

	/**
	 * Returns false both when there is no active network and when the active one is not yet
	 * connected.
	 */
	public boolean is_connected()
	{
		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is why the
		// null test comes first.
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return null != networkInfo && networkInfo.isConnected();
	}

	/**
	 * Creates and configures a connection without contacting the server; the request goes out when
	 * a body is written or the response is read.
	 */
	@WorkerThread
	private HttpURLConnection openConnection(@NonNull final String url)
			throws URISyntaxException, IOException, NoSuchAlgorithmException, KeyStoreException,
			KeyManagementException
	{
		if(null == url)
			throw new IllegalArgumentException("URL string cannot be null!");

		Logger.getInstance(context).log(LOG_TAG, "Connecting to URL: " + url);

		// Parsing through URI first makes a malformed string throw URISyntaxException, which
		// standardNetworkExceptionHandler maps to INTERNAL_ERROR.
		final URL parsedUrl = new URI(url).toURL();
		// Any http or https URL gives an HttpURLConnection; only the https case enters the
		// keystore branch below.
		final HttpURLConnection conn = (HttpURLConnection) parsedUrl.openConnection();

		// If we're using HTTPS, override default key store for different kinds of values
		if(conn instanceof HttpsURLConnection
				&& config.CUSTOM_KEYSTORE_RESOURCES.length > 0)
		{
			// The custom factory is expensive, so avoid reloading the keystores if possible
			if(null == customSF)
			{
				// Built from every configured keystore resource at once; on failure the checked
				// exceptions travel up to the worker's catch.
				customSF = new CustomKeyStoreSSLSocketFactory(
						context, Arrays.asList(config.CUSTOM_KEYSTORE_RESOURCES));
			}

			final HttpsURLConnection httpsCon = (HttpsURLConnection) conn;
			// Applied to this one connection only, so connections opened elsewhere keep the
			// platform defaults.
			httpsCon.setHostnameVerifier(doNotVerify);
			httpsCon.setSSLSocketFactory(customSF);
		}

		// Setup connection/read timeout values, determine additional settings
		conn.setConnectTimeout(5 * 1000); // 5 second to connect
		// Read timeout applies to each blocking read, not the whole transfer; a stall longer than
		// 60 s raises SocketTimeoutException, reported as TIMEOUT_ERROR.
		conn.setReadTimeout(60 * 1000); // 60 seconds to read buffer

		// Fixed client identifier sent on every request this helper makes.
		conn.setRequestProperty("User-Agent", "Site2Site Android HTTP Client 1.0");
		conn.setDoInput(true);
		// Disabling caches keeps each poll or download from being answered from a local HTTP
		// cache.
		conn.setUseCaches(false);

		return conn;
	}

	/**
	 * Multipart upload: writes every JSON key as a text part, then the file part, then the closing
	 * boundary, in that order. A missing file throws IllegalArgumentException before anything is
	 * sent, and upload_file reports it as INTERNAL_ERROR.
	 */
	@WorkerThread
	private void sendPostData(
			@NonNull final HttpURLConnection conn,
			@Nullable final JSONObject postObject,
			@NonNull final String fileUploadName,
			@NonNull final File file,
			@Nullable final String fileContentType)
			throws IOException
	{
		if(null == conn)
			throw new IllegalArgumentException("Http connection cannot be null!");
		if(null == fileUploadName)
			throw new IllegalArgumentException("Missing name for file POST parameter");

		if(null == file || !file.exists())
			throw new IllegalArgumentException("File is missing or does not exist!");

		// Quickly redact any sensitive data to log instead
		try
		{
			// Redaction picks the sensitive keys by the request path; any failure here is only
			// reported and never stops the upload.
			final JSONObject redacted = QueryStringRedaction.redact_query_object_values(
					postObject, QueryStringRedaction.QUERY_PARAM_SET
							.get_param_set_for_api(conn.getURL().getPath()).getParams());

			Logger.getInstance(context).log(LOG_TAG, String.format(
					"Sending POST data: %s\n\tAlong with file: %s", redacted, file.getName()));
		}
		catch(final Exception e)
		{
			Cache.report_error(context, "Failed logging post data!", e);
		}

		// Boundary made from the current time in milliseconds, e.g. 12345 gives "----------12345";
		// it must not occur inside any part.
		final String boundary = "----------" + System.currentTimeMillis();

		// Configure the connection for making the request
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Zero asks for the default chunk size; chunked mode is needed because the body length is
		// not computed in advance.
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		// Write the data to the output stream
		final OutputStream out = conn.getOutputStream();
		// writeBytes keeps only the low eight bits of each char, so every header and parameter
		// value is written one byte per character.
		final DataOutputStream writer = new DataOutputStream(out);

		// Add POST parameters first
		if(null != postObject)
		{
			// Each key becomes its own form-data part with a text/plain type, following the
			// object's key order.
			final Iterator<String> iter = postObject.keys();
			while(iter.hasNext())
			{
				final String key = iter.next();

				try
				{
					// A key whose value cannot be read is reported and skipped; the other parts
					// are still written.
					final String value = postObject.getString(key);

					writer.writeBytes("--" + boundary + "\r\n");
					writer.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
					writer.writeBytes("Content-Type: " + "text/plain" + "\r\n");
					writer.writeBytes("\r\n");
					writer.writeBytes(value);
					writer.writeBytes("\r\n");
				}
				catch(final JSONException e)
				{
					Cache.report_error(
							context, "Unable to get POST value for key: " + key, e.getCause());
				}
			}
		}

		// An explicit type wins; otherwise it is guessed from the extension, so "photo.jpg" yields
		// "image/jpeg".
		String contentType = fileContentType;
		if(null == fileContentType)
			contentType = URLConnection.guessContentTypeFromName(file.getName());

		// With no type, e.g. a file named "data.xyz", the upload stops with IOException after the
		// parameter parts are already written, and upload_file reports CONNECTION_ERROR.
		if(null == contentType)
		{
			Cache.report_error(
					context, "Unable to guess file's MIME type: " + file.getName());
			throw new IOException("Unable to guess file's MIME type: " + file.getName());
		}

		// File part header; the filename sent is the local file's name only, never its path.
		writer.writeBytes("--" + boundary + "\r\n");
		writer.writeBytes("Content-Disposition: form-data; name=\"" + fileUploadName
				+ "\"; filename=\"" + file.getName() + "\"" + "\r\n");
		writer.writeBytes("Content-Type: " + contentType + "\r\n");
		writer.writeBytes("Content-Transfer-Encoding: binary\r\n");
		writer.writeBytes("\r\n");

		// Now add file as binary to upload it, write in 16MB chunks; the file is closed even if a
		// write fails
		try(final InputStream fileIn = new FileInputStream(file))
		{
			// First read size is what available() reports, capped at 16 MiB; a 20 MiB file fully
			// available reads 16 MiB, then 4 MiB.
			int nByteRead = Math.min(fileIn.available(), MAX_BUFFER_SIZE);
			final byte[] buffer = new byte[MAX_BUFFER_SIZE];

			int len;
			int totalRead = 0;
			// Loop ends when a read returns 0 or -1.
			while((len = fileIn.read(buffer, 0, nByteRead)) > 0)
			{
				writer.write(buffer, 0, len);
				// Recomputed after each chunk so the next read never exceeds the buffer or what
				// the stream reports as ready.
				nByteRead = Math.min(fileIn.available(), MAX_BUFFER_SIZE);

				totalRead += len;
				// Logs the chunk just written and the running total, e.g. "4.0 MB (20 MB) bytes
				// written...".
				Logger.getInstance(context).log("FILE-UPLOAD", Formatter.formatShortFileSize(
						context, len) + " (" + Formatter.formatShortFileSize(
						context, totalRead) + ") bytes written...");
			}
		}

		// The CRLF ends the file part, then the boundary with a trailing "--" ends the whole body;
		// it must follow the last file byte.
		writer.writeBytes("\r\n");
		writer.writeBytes("--" + boundary + "--\r\n");
		writer.flush();
		// Closing the writer also closes the wrapped stream, which completes the request body.
		writer.close();
		out.close();
	}

	/**
	 * Form-encoded overload: each value is converted with toString and percent-encoded, so {"u":"a
	 * b","v":3} becomes "u=a%20b&v=3"; nested objects are sent as their JSON text.
	 */
	@WorkerThread
	private void sendPostData(@NonNull final HttpURLConnection conn,
			@Nullable final JSONObject postObject) throws IOException
	{
		// Callers only reach this overload with non-null data; downloadJson and downloadFile test
		// for null before calling.
		if(null == postObject)
			throw new IllegalArgumentException("JSON data cannot be null!");

		final Uri.Builder builder = new Uri.Builder();

		final Iterator<String> iter = postObject.keys();
		while(iter.hasNext())
		{
			final String key = iter.next();
			try
			{
				// A failing key is reported and left out, while the remaining keys are still
				// appended.
				builder.appendQueryParameter(key, postObject.get(key).toString());
			}
			catch(final JSONException e)
			{
				e.printStackTrace();
				Cache.report_error(context,
						"Unable to create POST request with data: " + postObject);
			}
		}

		// With an empty object nothing is appended and getEncodedQuery gives null, which the next
		// overload rejects with IllegalArgumentException.
		sendPostData(conn, builder.build().getEncodedQuery());
	}

	/**
	 * Sends a ready-encoded query string as the POST body.
	 */
	@WorkerThread
	private void sendPostData(@NonNull final HttpURLConnection conn,
			@Nullable final String postQuery) throws IOException
	{
		if(null == conn)
			throw new IllegalArgumentException("Http connection cannot be null!");
		if(null == postQuery)
			throw new IllegalArgumentException("POST data cannot be null!");

		// Quickly redact any sensitive data to log instead
		try
		{
			// Same redaction as the multipart path, but applied to the raw query string before
			// logging.
			final String redacted = QueryStringRedaction.redact_query_string_values(postQuery,
					QueryStringRedaction.QUERY_PARAM_SET.get_param_set_for_api(
							conn.getURL().getPath()).getParams());

			Logger.getInstance(context).log(LOG_TAG, "Sending POST data: " + redacted);
		}
		catch(final Exception e)
		{
			Cache.report_error(context, "Failed logging post data!", e);
		}

		// Configure the connection for making the request
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Length is the character count; a percent-encoded query is pure ASCII, so it equals the
		// UTF-8 byte count written below.
		conn.setFixedLengthStreamingMode(postQuery.length());

		// Write the data to the output stream
		final OutputStream out = conn.getOutputStream();
		// Writer encodes as UTF-8 to match the length declared above.
		final BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

		writer.write(postQuery);

		writer.flush();
		// Closing flushes and ends the fixed-length body; the response is read afterwards by the
		// caller.
		writer.close();
		out.close();
	}

	@WorkerThread
	private void downloadHeaders(@NonNull final HttpURLConnection conn) throws IOException
	{
		final int response = conn.getResponseCode();
		if(HttpURLConnection.HTTP_OK == response)
			return;

		else
			throw new IOException("Server returned bad response code: " + response);
	}

	/**
	 * Streams the response body into the file, creating missing parent folders and replacing any
	 * earlier content; the return value is the same File passed in.
	 */
	@WorkerThread
	private File downloadRaw(@NonNull final HttpURLConnection conn, @NonNull final File file)
			throws IOException
	{
		// Reading the input stream is what sends the request; an HTTP error status makes it throw
		// IOException, reported as CONNECTION_ERROR.
		final InputStream is = conn.getInputStream();
		final DataInputStream reader = new DataInputStream(is);

		final File parent = file.getParentFile();
		// A parent that is missing and cannot be created throws IllegalArgumentException, which
		// the worker reports as INTERNAL_ERROR.
		if(!parent.exists() && !parent.mkdirs())
			throw new IllegalArgumentException("Invalid destination");

		int len;
		int totalRead = 0;
		final byte[] buffer = new byte[MAX_BUFFER_SIZE];

		// Opening the stream truncates an existing file, so partial data from a failed earlier
		// download is not kept.
		final FileOutputStream writer = new FileOutputStream(file);

		// Each read takes up to 16 MiB; the loop stops on 0 or -1.
		while((len = reader.read(buffer, 0, MAX_BUFFER_SIZE)) > 0)
		{
			writer.write(buffer, 0, len);

			totalRead += len;
			Logger.getInstance(context).log("FILE-DOWNLOAD", Formatter.formatShortFileSize(
					context, len) + " (" + Formatter.formatShortFileSize(
					context, totalRead) + ") bytes read...");
		}

		reader.close();
		// The connection is released once the body is fully read, before the file stream is
		// flushed and closed.
		conn.disconnect();

		writer.flush();
		writer.close();

		Logger.getInstance(context).log(LOG_TAG, "File downloaded (" + Formatter.formatShortFileSize(
				context, totalRead) + ")");
		return file;
	}

	/**
	 * Reads the full response body as text, logs a redacted copy and returns the raw text for the
	 * caller to parse.
	 */
	@WorkerThread
	private String downloadString(@NonNull final HttpURLConnection conn) throws IOException
	{
		if(null == conn)
			throw new IllegalArgumentException("Http connection cannot be null!");

		// The bytes are gathered and decoded once, so a character split across two reads stays whole
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[MAX_BUFFER_SIZE];

		final InputStream is = conn.getInputStream();
		final BufferedInputStream reader = new BufferedInputStream(is);

		int len;
		// Reads until end of stream, not until a zero-length read, so a slow response is still
		// collected in full.
		while((len = reader.read(buffer)) != -1)
			bytes.write(buffer, 0, len);

		reader.close();
		is.close();
		conn.disconnect();

		// Decoded as UTF-8 whatever Content-Type the server sent.
		final String response = bytes.toString("UTF-8");

		JSONObject json = null;
		try
		{
			// Parsing here only chooses how to redact the log line; on failure json stays null and
			// the raw text is logged.
			json = new JSONObject(response);
		}
		catch(final JSONException e)
		{
			// OK, we'll just deal with a string
		}

		// Quickly redact any sensitive data to log instead
		try
		{
			// JSON bodies are redacted by the response key set for this path; non-JSON bodies are
			// logged unchanged.
			final String redacted = (null != json)
					? QueryStringRedaction.redact_query_object_values(json,
					QueryStringRedaction.RESPONSE_PARAM_SET.get_param_set_for_api(
							conn.getURL().getPath()).getParams()).toString()
					: response;

			Logger.getInstance(context).log(LOG_TAG, "Response received: " + redacted);
		}
		catch(final Exception e)
		{
			Cache.report_error(context, "Failed logging response!", e);
		}

		// The unmodified text is returned, so callers parse it again themselves.
		return response;
	}

	/**
	 * When the version number is 0 the handler is called at once on the calling thread with
	 * BAD_PARAMS; otherwise it is called on the main thread.
	 */
	public void login(@NonNull final String username, @NonNull final String password,
			@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		final int version = VersionService.get_version_number(context);
		if(0 == version)
		{
			Logger.getInstance(context).log("VERSION", "Version not found");
			network_handler.handleResponse(NETWORK_ERROR.BAD_PARAMS, null);
			return;
		}

		// Posts the credentials, the platform name and the version number as form fields u, p, l
		// and v.
		final AddressFactory addressFactory = new AddressFactory("login.php");
		addressFactory.addParameter("u", username);
		addressFactory.addParameter("p", password);
		addressFactory.addParameter("l", "android");
		addressFactory.addParameter("v", version);

		this.downloadJsonAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
				(error, json) -> {
					// On a transport, token or version failure standard_check has already told the
					// handler, so the lambda just returns.
					if(!NetworkHelper.standard_check(context, error, json, network_handler))
						return;

					try
					{
						// Throws if the response carries no token
						json.getString("token");
						// The full response, token included, is passed on only after the token key
						// was found.
						network_handler.handleResponse(NETWORK_ERROR.NO_ERROR, json);
					}

					catch(final JSONException e)
					{
						// A response without a token is reported as BAD_RESPONSE with no data.
						network_handler.handleResponse(NETWORK_ERROR.BAD_RESPONSE, null);
					}
				});
	}

	public void change_password(
			@NonNull final String old_password, @NonNull final String new_password,
			@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		// Posts the session token with the old and new passwords.
		final AddressFactory addressFactory = new AddressFactory("change_pw.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("p", old_password);
		addressFactory.addParameter("np", new_password);

		this.downloadJsonAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
				(error, json) -> {
					if(!standard_check(context, error, json, network_handler))
						return;

					// optBoolean treats a missing or non-boolean "success" as false, so such a
					// reply becomes BAD_RESPONSE.
					if(!json.optBoolean("success"))
						error = NETWORK_ERROR.BAD_RESPONSE;

					// Handler gets only the status; the response body is never passed on.
					network_handler.handleResponse(error, null);
				});
	}

	/**
	 * Unlike the other JSON endpoints, the reply goes straight to the handler without
	 * standard_check, so callers see auth and version fields themselves.
	 */
	public void check_version(
			@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		final int version = VersionService.get_version_number(context);
		if(0 == version)
		{
			Logger.getInstance(context).log("VERSION", "Version not found");
			network_handler.handleResponse(NETWORK_ERROR.BAD_PARAMS, null);
			return;
		}

		final AddressFactory addressFactory = new AddressFactory("check_version.php");
		addressFactory.addParameter("l", "android");
		// Version sent as a decimal string, e.g. 42 becomes "42".
		addressFactory.addParameter("v", Integer.toString(version));

		downloadJsonAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
				network_handler);
	}

	/**
	 * Sends the token and the stored last-sync value; on a clean reply, Cache.parse_update applies
	 * it and its callback decides between NO_ERROR and ACTION_FAILED.
	 */
	@WorkerThread
	public void poll_sync(@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		final String token = Client.get_token(context);
		final int sync = Client.get_last_sync(context);

		final AddressFactory addressFactory = new AddressFactory("poll_sync.php");
		addressFactory.addParameter("t", token);
		addressFactory.addParameter("sync", sync);

		this.downloadJsonAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
				((error, json) -> {
					if(!standard_check(context, error, json, network_handler))
						return;

					// The handler is invoked from parse_update's own callback, not directly from
					// the network lambda.
					Cache.parse_update(json, context, success -> {
						network_handler.handleResponse(
								success ? NETWORK_ERROR.NO_ERROR : NETWORK_ERROR.ACTION_FAILED, null);
					});
				}));
	}

	/**
	 * Collects unsent local changes from the cache, posts them as one JSON string under "data",
	 * then feeds the server's id mappings, successes and failures back into the cache.
	 */
	@WorkerThread
	public void push_sync(@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		Cache.get_new_data(context, new_data -> {

			// If we have no new data, send an empty object anyway
			if(null == new_data || new_data.length() == 0)
				new_data = new JSONObject();

			final AddressFactory addressFactory = new AddressFactory("push_sync.php");
			addressFactory.addParameter("t", Client.get_token(context));
			addressFactory.addParameter("data", new_data.toString());

			downloadJsonAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
					(error, response_data) -> {
						if(!standard_check(context, error, response_data, network_handler))
							return;

						// A reply without success true yields ACTION_FAILED and none of the
						// sections below are applied.
						if(!response_data.optBoolean("success"))
						{
							network_handler.handleResponse(NETWORK_ERROR.ACTION_FAILED, null);
							return;
						}

						// The handler only receives the server's error count, 0 when the key is
						// absent, e.g. {"errors":0}.
						final JSONObject processed_results = new JSONObject();
						try
						{
							processed_results.put("errors",
									response_data.optInt("errors", 0));
						}
						catch(final JSONException ignored)
						{
							ignored.printStackTrace();
						}

						// Each of the three sections is applied only when present and non-empty,
						// in the order new ids, successes, failures.
						JSONObject json = response_data.optJSONObject("new_ids");
						if(null != json && json.length() > 0)
							Cache.parse_new_ids(context, json);

						json = response_data.optJSONObject("successful");
						if(null != json && json.length() > 0)
							Cache.parse_success_ids(context, json);

						json = response_data.optJSONObject("fails");
						if(null != json && json.length() > 0)
							Cache.parse_fails(context, json);

						network_handler.handleResponse(
								NETWORK_ERROR.NO_ERROR, processed_results);
					});
		});
	}

	/**
	 * Blocking call; true only when the transfer worked, the auth block passed and "success" is
	 * true. Passing a null handler makes standard_check report nothing.
	 */
	@WorkerThread
	public boolean register_gcm_token(@NonNull final String token)
	{
		final AddressFactory addressFactory = new AddressFactory("register_gcm_token.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("gt", token);

		final NetworkResponse<JSONObject> response =
				downloadJson(addressFactory.getPostUrl(), addressFactory.getPostData());

		// The && order makes sure response.data is non-null before optBoolean is called on it.
		return standard_check(context, response.error, response.data, null)
				&& response.data.optBoolean("success");
	}

	@WorkerThread
	public boolean unregister_gcm_token()
	{
		// Posts only the session token to the same endpoint as registration.
		final AddressFactory addressFactory = new AddressFactory("register_gcm_token.php");
		addressFactory.addParameter("t", Client.get_token(context));

		final NetworkResponse<JSONObject> response =
				downloadJson(addressFactory.getPostUrl(), addressFactory.getPostData());

		return standard_check(context, response.error, response.data, null)
				&& response.data.optBoolean("success");
	}

	public void getInspectionMetaSuggestion(
			final int inspectionId,
			final int jobId,
			@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		// Posts the token with the inspection and job ids; the reply is passed on even when
		// "success" is false, but marked BAD_RESPONSE.
		final AddressFactory addressFactory = new AddressFactory(
				"suggest_insp_meta.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("insp_id", inspectionId);
		addressFactory.addParameter("j_id", jobId);

		this.downloadJsonAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
				(error, json) -> {
					if(!standard_check(context, error, json, network_handler))
						return;

					if(!json.optBoolean("success"))
						error = NETWORK_ERROR.BAD_RESPONSE;

					network_handler.handleResponse(error, json);
				});
	}

	/**
	 * Multipart upload under the field "image"; the result depends only on the transfer status and
	 * "success", with no check_auth call.
	 */
	@WorkerThread
	public boolean upload_user_profile(@NonNull final File file)
	{
		final AddressFactory addressFactory = new AddressFactory("upload.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("u_intent", "profile");

		final NetworkResponse<JSONObject> response = upload_file(
				addressFactory.getPostUrl(), addressFactory.getPostData(),
				"image", file);

		// NO_ERROR guarantees data is non-null, so optBoolean is only reached with a parsed
		// object.
		return NETWORK_ERROR.NO_ERROR == response.error && response.data.optBoolean("success");
	}

	@WorkerThread
	public boolean upload_equip_profile(@NonNull final File file, final int e_id)
	{
		// Same endpoint as the profile upload; u_intent and e_id tell the server which equipment
		// record the picture belongs to.
		final AddressFactory addressFactory = new AddressFactory("upload.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("u_intent", "equip");
		addressFactory.addParameter("e_id", e_id);

		final NetworkResponse<JSONObject> response = upload_file(
				addressFactory.getPostUrl(), addressFactory.getPostData(),
				"image", file);

		return NETWORK_ERROR.NO_ERROR == response.error && response.data.optBoolean("success");
	}

	@WorkerThread
	public boolean upload_receipt(@NonNull final File file,
			final int time, final int j_id, final int t_id, final int s_id,
			final double amount, final boolean claim)
	{
		// Receipt upload; claim is sent as "1" or "0", and amount goes through addParameter as a
		// double.
		final AddressFactory addressFactory = new AddressFactory("upload.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("u_intent", "receipt");
		addressFactory.addParameter("time", time);
		addressFactory.addParameter("j_id", j_id);
		addressFactory.addParameter("t_id", t_id);
		addressFactory.addParameter("s_id", s_id);
		addressFactory.addParameter("amount", amount);
		addressFactory.addParameter("claim", claim ? "1" : "0");

		final NetworkResponse<JSONObject> response = upload_file(
				addressFactory.getPostUrl(), addressFactory.getPostData(),
				"image", file);

		return NETWORK_ERROR.NO_ERROR == response.error && response.data.optBoolean("success");
	}

	@WorkerThread
	public boolean upload_task_pic(@NonNull final File file,
			final int t_id, final int j_id, final int time, final int type)
	{
		// Task photo upload with task, job, time and type fields alongside the image part.
		final AddressFactory addressFactory = new AddressFactory("upload.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("u_intent", "task_pic");
		addressFactory.addParameter("t_id", t_id);
		addressFactory.addParameter("j_id", j_id);
		addressFactory.addParameter("time", time);
		addressFactory.addParameter("type", type);

		final NetworkResponse<JSONObject> response = upload_file(
				addressFactory.getPostUrl(), addressFactory.getPostData(),
				"image", file);

		return NETWORK_ERROR.NO_ERROR == response.error && response.data.optBoolean("success");
	}

	/**
	 * Uploads each log file in turn on a background thread and reports on the main thread: the
	 * first transfer or auth failure stops the loop with false, and an empty list reports true at
	 * once.
	 */
	public void send_debug_logs(@NonNull final NetworkResponseHandler<Boolean> network_handler)
	{
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler main = new Handler(Looper.getMainLooper());

		executor.execute(() -> {

			final List<File> log_files =
					Logger.getInstance(context).getAllLogFiles();
			final AddressFactory addressFactory = new AddressFactory("upload_log.php");
			// One factory serves every file; getPostData is called again for each upload.
			addressFactory.addParameter("t", Client.get_token(context));

			for(final File file : log_files)
			{
				final NetworkResponse<JSONObject> response = upload_file(
						addressFactory.getPostUrl(), addressFactory.getPostData(),
						"file", file, "text/plain");

				if(NETWORK_ERROR.NO_ERROR != response.error)
				{
					main.post(() -> network_handler.handleResponse(response.error, false));
					return;
				}

				// Auth is checked for every file, so an expired token stops the run before later
				// files are sent.
				final NETWORK_ERROR auth_error = check_auth(context, response.getData());
				if(NETWORK_ERROR.NO_ERROR != auth_error)
				{
					main.post(() -> network_handler.handleResponse(auth_error, false));
					return;
				}

				// Delete the log file if its name matches the auto-generated log name pattern
				if(file.getName().matches("[a-z]+_[0-9]+\\.[a-z]+")
						&& !file.delete())
				{
					Logger.getInstance(context).error(
							"SEND_DEBUG", "Failed to delete log file: " + file.getName());
				}
			}

			// Reached only after every file was uploaded and passed the auth check.
			main.post(
					() -> network_handler.handleResponse(NETWORK_ERROR.NO_ERROR, true));
		});
		// The task already handed over still runs; the thread ends after it
		executor.shutdown();
	}

	/**
	 * Fetches a map image for the job with no POST body, so the request is a GET; the handler
	 * receives true only on NO_ERROR.
	 */
	public void download_job_map(@NonNull final Job job,
			@NonNull final NetworkResponseHandler<Boolean> network_handler)
	{
		final String map_uri = Constants.get_job_map_uri(
				context, job, config.GOOGLE_KEY_JOB_MAP);

		final File file = FileHelper.get_job_map_file(context, job.getId());

		downloadFileAsync(map_uri, null, file,
				(network_error, downloaded) -> network_handler.handleResponse(
						network_error, NETWORK_ERROR.NO_ERROR == network_error));
	}

	public void download_profile_pic(@NonNull final ProfilePic pic,
			@NonNull final NetworkResponseHandler<Boolean> network_handler)
	{
		final AddressFactory addressFactory = new AddressFactory("download_profile_pic.php");
		addressFactory.addParameter("t", Client.get_token(context));
		// Sends ProfilePic.MAX_SIZE as max_size along with the picture's profile id.
		addressFactory.addParameter("id", pic.getProfileId());
		addressFactory.addParameter("max_size", ProfilePic.MAX_SIZE);

		final File file = FileHelper.get_profile_pic_file(context, pic);

		downloadFileAsync(addressFactory.getPostUrl(), addressFactory.getPostData(), file,
				(network_error, downloaded) -> network_handler.handleResponse(
						network_error, NETWORK_ERROR.NO_ERROR == network_error));
	}

	public void download_task_pic_preview(@NonNull final TaskPic pic,
			@NonNull final NetworkResponseHandler<Boolean> network_handler)
	{
		final AddressFactory addressFactory = new AddressFactory("download_task_pic.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("id", pic.getId());
		// Preview variant: same endpoint as the full picture but with TaskPic.PREVIEW_SIZE as
		// max_size and a separate preview file.
		addressFactory.addParameter("max_size", TaskPic.PREVIEW_SIZE);

		final File file = FileHelper.get_task_pic_preview_file(context, pic);

		downloadFileAsync(addressFactory.getPostUrl(), addressFactory.getPostData(), file,
				(network_error, downloaded) -> network_handler.handleResponse(network_error,
						NETWORK_ERROR.NO_ERROR == network_error));
	}

	/**
	 * Full-size task picture; the handler receives the saved File on success or null on failure.
	 */
	public void download_task_pic(@NonNull final TaskPic pic,
			@NonNull final NetworkResponseHandler<File> network_handler)
	{
		final AddressFactory addressFactory = new AddressFactory("download_task_pic.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("id", pic.getId());

		final File file = FileHelper.get_task_pic_private_file(context, pic);
		downloadFileAsync(addressFactory.getPostUrl(), addressFactory.getPostData(),
				file, network_handler);
	}

	public void download_apk_update(@NonNull final NetworkResponseHandler<File> network_handler)
	{
		// Fixed local file name under the download directory, so each update download overwrites
		// the previous one.
		final String downloadFileId = "site2site.apk";

		final AddressFactory addressFactory = new AddressFactory();
		final File file = FileHelper.get_download_file(context, downloadFileId);

		// No POST data, so the update is fetched with a GET from the factory's default URL.
		downloadFileAsync(addressFactory.getGetUrl(), null, file, network_handler);
	}

	public void downloadDocumentFile(@NonNull final Document document,
			@NonNull final NetworkResponseHandler<Boolean> network_handler)
	{
		// no_view and full_html are both sent as 1 for each document fetch.
		final AddressFactory addressFactory = new AddressFactory("download_doc_file.php");
		addressFactory.addParameter("t", Client.get_token(context));
		addressFactory.addParameter("id", document.getId());
		addressFactory.addParameter("no_view", 1);
		addressFactory.addParameter("full_html", 1);

		final File file = document.getFile(context);

		downloadFileAsync(addressFactory.getPostUrl(), addressFactory.getPostData(), file,
				(network_error, downloaded) -> network_handler.handleResponse(network_error,
						NETWORK_ERROR.NO_ERROR == network_error));
	}

	/**
	 * Downloads the documents one by one on the calling thread and returns how many succeeded;
	 * with 5 documents and 1 failure it returns 4.
	 */
	public int downloadDocumentFiles(@NonNull final List<Document> documents)
	{
		Logger.getInstance(context).log(
				"DOCUMENTS", "Downloading " + documents.size() + " document files...");

		final String token = Client.get_token(context);

		int downloads = 0;
		int started = 0;

		final File directory = FileHelper.get_document_dir(context);
		// A failed mkdirs is only logged; each download then still tries to create the parent
		// itself in downloadRaw.
		if(!directory.exists() && !directory.mkdirs())
			Logger.getInstance(context).error("DOCUMENTS", "mkdirs returned false");

		for(final Document document : documents)
		{
			// started is incremented after use, so the first log line reads "1/N".
			Logger.getInstance(context).log("DOCUMENTS",
					"Downloading document " + (1 + started++) + "/"
							+ documents.size() + "...");

			final AddressFactory addressFactory = new AddressFactory("download_doc_file.php");
			addressFactory.addParameter("t", token);
			addressFactory.addParameter("id", document.getId());
			addressFactory.addParameter("no_view", 1);
			addressFactory.addParameter("full_html", 1);

			// Local path is the document folder plus the document's file name.
			final File file = new File(directory, document.getFileName());

			// Failed documents are neither retried nor reported beyond the log line written by
			// downloadFile.
			if(downloadFile(addressFactory.getPostUrl(), addressFactory.getPostData(),
					file).error == NETWORK_ERROR.NO_ERROR)
				++downloads;
		}

		return downloads;
	}

	/**
	 * Status codes for every network call; the numeric ids skip 12 and 14.
	 */
	public enum NETWORK_ERROR
	{
		NO_ERROR(0, "Network action completed successfully"),
		BAD_PARAMS(1, "Parameters given were of the correct type but not valid"),
		NO_NETWORK(2, "Not connected to internet"),
		SECURITY_ERROR(3, "There was an error establishing a secure connection"),
		CONNECTION_ERROR(4, "Failed to connect to server"),
		BAD_RESPONSE(5, "Response data was malformed"),
		TIMEOUT_ERROR(6, "Connection timed out"),
		AUTH_ERROR(7, "User authentication failed, session token is no longer valid"),
		VERSION_ERROR(8, "This version of site2site is no longer compatible with our system"),
		ACTION_FAILED(9, "The requested action failed to run on the server"),
		INSUFFICIENT_MEMORY(10, "The system is too low on memory to download the file"),
		INSUFFICIENT_STORAGE(11, "There is not enough space on the storage disk to download the file"),
		NETWORK_BUSY(13, "A network request of type is already being completed"),
		INTERNAL_ERROR(15, "An internal error occurred. Please contact your office or Site2Site" +
				" directly for support");

		/**
		 * Numeric id shown by toString in the formatted message.
		 */
		private final int ID;
		private final String MESSAGE;

		NETWORK_ERROR(final int id, final String message)
		{
			ID = id;
			MESSAGE = message;
		}

		@Override
		@NonNull
		public String toString()
		{
			// NO_ERROR prints only its message; the others are formatted, e.g. TIMEOUT_ERROR gives
			// "Network Error (6): Connection timed out".
			if(this == NO_ERROR)
				return NO_ERROR.MESSAGE;

			return String.format(Constants.get_default_locale(),
					"Network Error (%d): %s", ID, MESSAGE);
		}

	}

	/**
	 * Callback for results; the async wrappers deliver it on the main thread, where data is null
	 * on any failure.
	 */
	public interface NetworkResponseHandler<T>
	{
		/**
		 * Allows callers to easily handle the possible response that's returned
		 * from a network request.
		 *
		 * @param error The error status of the network request
		 * @param data  The data response returned from the server
		 */
		void handleResponse(@NonNull NetworkHelper.NETWORK_ERROR error,
				@Nullable final T data);
	}

	/**
	 * Carries a status and optional data out of the blocking workers; the outer class reads its
	 * private fields directly.
	 */
	static class NetworkResponse<T>
	{
		private final NETWORK_ERROR error;
		private final T data;

		NetworkResponse(@NonNull final NETWORK_ERROR error, @Nullable final T data)
		{
			this.error = error;
			this.data = data;
		}

		public NETWORK_ERROR getError()
		{
			return error;
		}

		public T getData()
		{
			return data;
		}
	}

	/*
	 *==========================================
	 *	Utility Methods
	 *==========================================
	 */
	private static boolean standard_check(@NonNull final Context context,
			@NonNull NETWORK_ERROR error,
			@NonNull final JSONObject json,
			@Nullable final NetworkResponseHandler<JSONObject> network_handler)
	{
		// Transport failures are passed on with null data, and the response is not examined.
		if(NETWORK_ERROR.NO_ERROR != error)
		{
			if(null != network_handler)
				network_handler.handleResponse(error, null);
			return false;
		}

		// The response's auth block is checked only after a clean transfer, when json is known to
		// be non-null.
		error = check_auth(context, json);
		if(NETWORK_ERROR.NO_ERROR != error)
		{
			if(null != network_handler)
				network_handler.handleResponse(error, null);
			return false;
		}

		return true;
	}

	/**
	 * Token validity is checked before version: a bad token gives AUTH_ERROR, a valid token with
	 * an outdated version opens UpdateActivity and gives VERSION_ERROR.
	 */
	@NonNull
	private static NETWORK_ERROR check_auth(@NonNull final Context context,
			@NonNull final JSONObject json)
	{
		// optJSONObject returns null when "auth" is missing, and Auth receives that null as is.
		final Auth auth = new Auth(json.optJSONObject("auth"));

		if(auth.checkToken())
		{
			if(auth.checkVersion())
				return NETWORK_ERROR.NO_ERROR;
			else
			{
				final Intent intent = new Intent(context, UpdateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// NEW_TASK is needed because the context here is the application context, not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

				return NETWORK_ERROR.VERSION_ERROR;
			}
		}
		else
			return NETWORK_ERROR.AUTH_ERROR;
	}

	/**
	 * Downloads json from the given url and post data and returns a NetworkResponse object
	 * representing the data being downloaded. In general it should only be called from a
	 * thread other than the UI thread.
	 *
	 * @param url      HTTP/HTTPS url to download from
	 * @param postData Optional data to post to the given url
	 * @return Downloaded JSON contained in a NetworkResponse container
	 */
	@WorkerThread
	private NetworkResponse<JSONObject> downloadJson(
			@NonNull final String url, @Nullable final JSONObject postData)
	{
		// Blocking request that posts optional form data, parses the reply as a JSON object and
		// returns a status, with exceptions mapped to error codes.
		NetworkResponse<JSONObject> network_response = null;

		// Catch network exceptions and report them
		try
		{
			// With no network nothing is opened and NO_NETWORK is returned.
			if(!this.is_connected())
				network_response = new NetworkResponse<>(NETWORK_ERROR.NO_NETWORK, null);
			else
			{
				final HttpURLConnection conn = this.openConnection(url);
				// Without post data the connection keeps its default GET method.
				if(null != postData)
					this.sendPostData(conn, postData);

				final String data = this.downloadString(conn);
				// A body that is not a JSON object throws JSONException, which becomes
				// BAD_RESPONSE.
				final JSONObject json = new JSONObject(data);

				network_response = new NetworkResponse<>(NETWORK_ERROR.NO_ERROR, json);
			}
		}

		catch(final Exception e)
		{
			network_response = standardNetworkExceptionHandler(e);
		}

		finally
		{
			// Every outcome logs its status text, e.g. "Network Error (2): Not connected to
			// internet".
			if(null != network_response)
				Logger.getInstance(context).log(LOG_TAG, network_response.error.toString());
			else
				Cache.report_error(context, "No network response! (Shouldn't be possible)");
		}

		return network_response;
	}

	private void downloadJsonAsync(@Nullable final String url,
			@Nullable final JSONObject postData,
			@NonNull final NetworkResponseHandler<JSONObject> network_handler)
	{
		// A new executor per call means concurrent requests run in parallel, with no queue or
		// limit.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler main = new Handler(Looper.getMainLooper());

		executor.execute(() -> {
			final NetworkResponse<JSONObject> response = downloadJson(url, postData);

			// The handler runs on the main looper, so it may touch UI directly.
			main.post(() -> network_handler.handleResponse(
					response.error, response.data));
		});
		// Shutdown lets the submitted task finish, after which the thread ends.
		executor.shutdown();
	}

	private void downloadFileAsync(@Nullable final String url,
			@Nullable final JSONObject postData,
			@NonNull final File file,
			@NonNull final NetworkResponseHandler<File> network_handler)
	{
		// Same pattern as downloadJsonAsync, but the worker writes to a file and the handler gets
		// that File.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler main = new Handler(Looper.getMainLooper());

		executor.execute(() -> {
			final NetworkResponse<File> response = downloadFile(url, postData, file);

			main.post(() -> network_handler.handleResponse(
					response.error, response.data));
		});
		executor.shutdown();
	}

	/**
	 * Downloads the binary file from the given post url and data to the given file destination.
	 * The file's contents are replaced with the newly downloaded data.
	 * <p>
	 * This is a wrapper for an inner downloadRaw call which completes the work, and
	 * returns a NetworkResponse object containing the data in a network safe manner
	 * that the caller can parse to figure out the result of the operation.
	 * <p>
	 * In general, it should be called from a thread other than the UI thread.
	 */
	@WorkerThread
	private NetworkResponse<File> downloadFile(
			@Nullable final String url,
			@Nullable final JSONObject postData,
			@NonNull final File file)
	{
		// Status starts as null; every path through the try or catch replaces it before the
		// finally block runs.
		NetworkResponse<File> network_response = null;

		try
		{
			if(!this.is_connected())
				network_response = new NetworkResponse<>(NETWORK_ERROR.NO_NETWORK, null);
			else
			{
				final HttpURLConnection conn = this.openConnection(url);
				if(null != postData)
					this.sendPostData(conn, postData);

				// downloadRaw gets the request sent and streams the body into the file.
				final File downloadedFile = downloadRaw(conn, file);
				network_response = new NetworkResponse<>(NETWORK_ERROR.NO_ERROR, downloadedFile);
			}
		}

		catch(final Exception e)
		{
			network_response = standardNetworkExceptionHandler(e);
		}

		finally
		{
			if(null != network_response)
				Logger.getInstance(context).log(LOG_TAG, network_response.error.toString());
			else
				Cache.report_error(context, "No network response! (Shouldn't be possible)");
		}

		return network_response;
	}

	/**
	 * Posts the given data together with the provided file to the given url and returns
	 * the server's answer in a NetworkResponse object that can be safely passed along
	 * to the caller.
	 * <p>
	 * This method should only be called from a thread other than the UI thread.
	 */
	@WorkerThread
	private NetworkResponse<JSONObject> upload_file(@NonNull final String url,
			@Nullable final JSONObject postData,
			@NonNull final String fileUploadName,
			@NonNull final File file)
	{
		// A null content type makes sendPostData guess it from the file name.
		return upload_file(url, postData, fileUploadName, file, null);
	}

	@WorkerThread
	private NetworkResponse<JSONObject> upload_file(
			@NonNull final String url, @Nullable final JSONObject postData,
			@NonNull final String fileUploadName, @NonNull final File file,
			@Nullable final String fileContentType)
	{
		// Blocking multipart upload that returns the parsed JSON reply or a mapped error.
		NetworkResponse<JSONObject> network_response = null;

		try
		{
			if(!this.is_connected())
				network_response = new NetworkResponse<>(NETWORK_ERROR.NO_NETWORK, null);
			else
			{
				final HttpURLConnection conn = this.openConnection(url);
				// Multipart body is sent even when postData is null; only the file part is then
				// written.
				this.sendPostData(conn, postData, fileUploadName, file, fileContentType);

				final String data = this.downloadString(conn);
				final JSONObject json = new JSONObject(data);

				network_response = new NetworkResponse<>(NETWORK_ERROR.NO_ERROR, json);
			}
		}

		catch(final Exception e)
		{
			network_response = standardNetworkExceptionHandler(e);
		}

		finally
		{
			if(null != network_response)
				Logger.getInstance(context).log(LOG_TAG, network_response.error.toString());
			else
				Cache.report_error(context, "No network response! (Shouldn't be possible)");
		}

		return network_response;
	}

	/**
	 * Maps an exception to a status by rethrowing it so the matching catch runs; every branch
	 * returns, so the caller gets a non-null response.
	 */
	@NonNull
	private <T> NetworkResponse<T> standardNetworkExceptionHandler(@NonNull final Exception e)
	{
		try
		{
			// Every exception's trace is printed before it is classified.
			e.printStackTrace();

			// Rethrow the exception so it lands in the catch clause matching its type
			throw e;
		}

		catch(final SocketTimeoutException e1)
		{
			// SocketTimeoutException is an IOException, so this clause must stay above the
			// IOException one to yield TIMEOUT_ERROR.
			Cache.report_error(context, "Connection timed out: "
					+ e1.getMessage(), e1.getCause());
			return new NetworkResponse<>(NETWORK_ERROR.TIMEOUT_ERROR, null);
		}

		catch(final GeneralSecurityException e1)
		{
			Cache.report_error(context,
					"A security exception occurred: " + e1.getMessage(), e1.getCause());
			// Key store and algorithm failures from building the SSL factory end up here.
			return new NetworkResponse<>(NETWORK_ERROR.SECURITY_ERROR, null);
		}

		catch(final IOException e1)
		{
			// SSLException is an IOException as well; it is reported but still returns
			// CONNECTION_ERROR.
			if(e1 instanceof SSLException)
			{
				Cache.report_error(context,
						"A security exception occurred: " + e1.getMessage(), e1.getCause());
			}

			return new NetworkResponse<>(NETWORK_ERROR.CONNECTION_ERROR, null);
		}

		catch(final JSONException e1)
		{
			Cache.report_error(context,
					"A bad response was received: " + e1.getMessage(), e1.getCause());
			// Malformed or non-object reply bodies end here.
			return new NetworkResponse<>(NETWORK_ERROR.BAD_RESPONSE, null);
		}

		catch(final URISyntaxException e1)
		{
			Cache.report_error(context,
					"An invalid request was made: " + e1.getMessage(), e1.getCause());
			// Raised when openConnection cannot parse the URL string.
			return new NetworkResponse<>(NETWORK_ERROR.INTERNAL_ERROR, null);
		}

		catch(final Exception e1)
		{
			Cache.report_error
					(context, "An unknown type of network " +
							"exception occurred! Add another catch clause and return " +
							"the appropriate error type: " + e1.getMessage(), e1.getCause());
			// Everything else, e.g. the IllegalArgumentException from a missing upload file,
			// becomes INTERNAL_ERROR.
			return new NetworkResponse<>(NETWORK_ERROR.INTERNAL_ERROR, null);
		}
	}
}
