package ca.solvaren.mobile.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.ui.notifications.UpdateNotifications;

import org.json.JSONObject;

/**
 * Service for managing app version updates.
 */
public class VersionService extends BaseService {

	/**
	 * How frequently to poll for new updates, as a
	 * number of milliseconds between polls.
	 */
	public static final long POLL_INTERVAL = 1000 * 60 * 60;

	/**
	 * The ID of the update notification.
	 */
	public static final int NOTIFICATION_ID = R.layout.activity_update;

	/**
	 * The minimum number of seconds that must have
	 * passed since the last version check to run
	 * another check.
	 */
	public static final int MIN_CHECK_DELAY = 60;

	/**
	 * The minimum number of seconds that must have
	 * passed since the last update alert was sent to
	 * the user to send another one.
	 *
	 * For now, this is 24 hours.
	 */
	public static final int MIN_NOTIFICATION_DELAY = 60 * 60 * 24;

	/**
	 * The last time the app checked for new version.
	 * Describes the time as a number of seconds.
	 */
	private static int last_check = 0;

	/**
	 * If true, a version check request is currently happening.
	 */
	private boolean busy;

	/**
	 * True if the client has an out of date app and needs to be updated.
	 */
	private static boolean needs_update = false;

	/**
	 * Checks if the client needs an update.
	 *
	 * @return True if the client has an out of date app and needs to be updated.
	 */
	public static boolean needs_update() {
		// The flag is static, so it reflects the last completed check in this process, whichever
		// instance ran it.
		return needs_update;
	}

	/**
	 * Called when the service is first instantiated.
	 * Just initializes the busy variable.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// busy is per instance, while last_check is static and shared across instances within the
		// process.
		busy = false;
	}

	/**
	 * Called when the service is started and runs initialization for the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// run superclass initialization
		int parent = super.onStartCommand(intent, flags, startId);

		// make request if we have an intent, otherwise shutdown service
		if(intent != null)
			checkVersion();
		else
			stopSelf();

		// The parent's restart mode is kept, so the restart policy is decided in BaseService.
		return parent;
	}

	/**
	 * Checks if the version has been checked too recently
	 * and if not, checks the version.
	 */
	private void checkVersion() {
		// get current time
		int time = (int)(System.currentTimeMillis() / 1000L);

		// don't do the check if we've done too many too recently; a check still running stops the
		// service when it answers, otherwise nothing is left for the service to do
		if(busy || (time - last_check < VersionService.MIN_CHECK_DELAY)) {
			if(!busy)
				stopSelf();
			return;
		}

		// record last check time
		last_check = time;
		// busy is set before the request and is cleared only in the response handler, so one check
		// runs at a time per instance.
		busy = true;

		// do request
		NetworkHelper network = NetworkHelper.getInstance(this);
		network.check_version(new NetworkHelper.NetworkResponseHandler<JSONObject>() {
			@Override
			public void handleResponse(NetworkHelper.NETWORK_ERROR error, JSONObject data) {
				// The handler runs once for both success and failure, so busy is always released
				// here.
				busy = false;

				// get update type
				String type = data == null ? "" : data.optString("update");

				// check response and that version is an update
				if(error == NetworkHelper.NETWORK_ERROR.NO_ERROR && type.length() != 0) {
					// parse update flag
					UpdateNotifications.UPDATE_AVAILABILITY_STATE state = UpdateNotifications.UPDATE_AVAILABILITY_STATE.parse(type);
					// parse() can return null for an unknown value. Null is treated the same as
					// NONE.
					if(state != null && state != UpdateNotifications.UPDATE_AVAILABILITY_STATE.NONE) {
						final int cur_time = (int)(System.currentTimeMillis() / 1000L);
						int last_sent = PreferenceUtils.get_last_update_notification_time(getApplicationContext());
						// last_sent starts at 0 when nothing was ever sent, so the first alert
						// always goes out. After that, alerts are at least 86400 s apart.
						int diff = cur_time - last_sent;

						// send notification
						if(diff >= MIN_NOTIFICATION_DELAY) {
							Notification n = UpdateNotifications.buildUpdateAvailableNotification(getApplicationContext(), state);
							NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.notify(NOTIFICATION_ID, n);

							// record which notification we've sent out
							PreferenceUtils.new_update_notification_sent(getApplicationContext());
						}

						// Only a REQUIRED update marks the app as needing an update. Other update
						// states leave the flag false.
						needs_update = state == UpdateNotifications.UPDATE_AVAILABILITY_STATE.REQUIRED;
					} else
						needs_update = false;

					VersionService.this.stopSelf();
					return;
				}

				// A successful call with an empty update field is logged as BAD_RESPONSE instead
				// of NO_ERROR.
				if(error == NetworkHelper.NETWORK_ERROR.NO_ERROR)
					error = NetworkHelper.NETWORK_ERROR.BAD_RESPONSE;

				// request failed or response was unusable
				Logger.getInstance(getApplicationContext()).log("VERSION", "SERVICE FAILED! Error: " + error.toString());
				VersionService.this.stopSelf();
			}
		});
	}

	/**
	 * Check IMMEDIATELY to see if there are
	 * any version updates available.
	 */
	public static void check_version_now(Context context) {
		context.startService(new Intent(context, VersionService.class));
	}

	/**
	 * Schedules an alarm to run this service once every hour.
	 */
	public static void run_update_service(Context context) {
		Intent update = new Intent(context, VersionService.class);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
		// calling this again does not stack alarms.
		int flag = PendingIntent.FLAG_CANCEL_CURRENT;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flag |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent serviceIntent = PendingIntent.getService(context, R.string.service_version, update, flag);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The first run is 100 ms from now, then every 3,600,000 ms (one hour). RTC does not wake
		// the device, so a poll due while the device sleeps runs on the next wake.
		am.setRepeating(AlarmManager.RTC, 100 + System.currentTimeMillis(), POLL_INTERVAL, serviceIntent);
	}

	/**
	 * Gets version number the user's app is currently running.
	 *
	 * @param context Any context.
	 * @return Version code of the app the user has installed.
	 */
	public static int get_version_number(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 0 is returned when the package cannot be found, so callers get 0 rather than an
		// exception.
		return 0;
	}

	/**
	 * Used to bound with the update version service.
	 * Not used.
	 *
	 * @param intent Ignore.
	 * @return Null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
