package ca.solvaren.mobile;

import android.content.Context;

import ca.solvaren.mobile.net.ssl.CustomKeyStoreSSLSocketFactory;

/**
 * Build settings shared by the whole process: the default server, developer options, logging
 * limits and outside service keys. One instance is created on first use and never changes, so it
 * is safe to read from any thread. It must not use Logger, because Logger reads it while being
 * built.
 */
public final class Config {

	/**
	 * Set once, under the class lock in get_instance.
	 */
	private static Config instance = null;

	/**
	 * Server hostname used while no server_address preference is saved. Runs point the app at a
	 * real server through the server setting.
	 */
	public final String DEFAULT_HOST = "localhost";

	/** Developer option: the server can be changed from the settings screen. */
	public final boolean CHANGE_SERVER = true;
	/** Developer option: https can be switched off from the settings screen. */
	public final boolean TOGGLE_HTTPS = true;
	/** The settings button is shown on the login form. */
	public final boolean SETTINGS_ON_LOGIN = true;

	/** Log lines are also written to logcat. */
	public final boolean LOG_TO_LOGCAT = true;
	/** Log files go to external storage instead of the app's private storage. */
	public final boolean LOG_TO_PUBLIC_FILE = false;
	/** A log file is rotated once it would grow past this many bytes (1 MB). */
	public final long MAX_LOG_FILE_SIZE = 1024L * 1024L;
	/** Number of log files kept per log, counting the rotated copies. */
	public final int MAX_BACKLOG_COUNT = 5;

	/**
	 * BKS keystores under the assets "ssl/" folder whose certificates are trusted as well as the
	 * platform CAs. Empty, so the platform socket factory and hostname checks are used.
	 */
	public final CustomKeyStoreSSLSocketFactory.CustomKeystore[] CUSTOM_KEYSTORE_RESOURCES =
			new CustomKeyStoreSSLSocketFactory.CustomKeystore[0];

	/** Google Static Maps key for the job map preview. Empty in this build. */
	public final String GOOGLE_KEY_JOB_MAP = "";
	/** Sender id used to get the push token. */
	public final String GCM_SENDER_ID = "000000000000";


	/**
	 * The context is not kept; every value is fixed at build time.
	 */
	public static synchronized Config get_instance(Context context) {
		// Synchronized, so two threads asking at the same time for the first time still get the
		// same instance.
		if ( instance == null ) {
			instance = new Config();
		}
		return instance;
	}


	/**
	 * Private, so get_instance is the only way to get a Config.
	 */
	private Config() {
	}
}
