package ca.solvaren.mobile.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.MainActivity;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.ui.notifications.S2SNotificationChannels;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Android location service that batches callers' location requests. It keeps GPS, network and
 * passive updates running until every queued request has been answered and no bound client is
 * still due to file one.
 */
public class LocationService extends Service implements LocationListener {
	private static final String LOG_TAG = "LOC";

	public static final int INACCURATE = -1;
	public static final int UNLIMITED_RUNTIME = -1;

	/**
	 * Accuracy in meters, roughly enough to place someone within a block.
	 */
	public static final int ACCURACY_BLOCK = 200;

	/**
	 * Accuracy in meters, roughly enough to determine which city someone is in.
	 */
	public static final int ACCURACY_CITY = 4000;

	/**
	 * Accuracy in meters, roughly enough to determine where someone is on a street.
	 */
	public static final int ACCURACY_HIGH = 10;

	/**
	 * The number of milliseconds by which a location must be newer (or older) than the current best one
	 * to be considered better (or worse) regardless of accuracy.
	 */
	private static final int SIGNIFICANT_TIME = 1000 * 60 * 5;

	/**
	 * The number of meters by which a new location may be less accurate than the old one before it is
	 * considered worse.
	 */
	private static final int SIGNIFICANT_ACCURACY = 1000;

	private static final int NOTIFICATION_ID = R.string.service_loc;

	private LocationManager lm;


	/**
	 * Static and shared by every instance, but onCreate replaces it. Requests queued before a
	 * re-creation are dropped.
	 */
	private static LinkedList<LocationRequest> location_requests;
	private Location bestLocation;
	private int minDesiredAccuracy;
	private int firstExpire;
	private boolean onStartCommanded;

	@Override
	public void onCreate() {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service Created");
		super.onCreate();

		bestLocation = null;
		minDesiredAccuracy = INACCURATE;
		firstExpire = 0;
		onStartCommanded = false;
		gpsRunning = false;

		location_requests = new LinkedList<>();

		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service Started");
		startForeground(NOTIFICATION_ID, getServiceNotification());


		// If the process is killed, the start intent is redelivered, so the service comes back in
		// the foreground.
		return START_REDELIVER_INTENT;
	}

	private Notification getServiceNotification() {
		Intent notifIntent = new Intent(getApplicationContext(), MainActivity.class);
		notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String channel_id = S2SNotificationChannels.getChannelId(this, S2SNotificationChannels.CHANNEL.LOCATING);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_id);

		notificationBuilder.setContentTitle(getString(R.string.loc_notif_title));
		notificationBuilder.setContentText(getString(R.string.loc_notif_message));
		notificationBuilder.setTicker(getString(R.string.loc_notif_message));
		notificationBuilder.setSmallIcon(R.drawable.notification);

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;

		// The request code is the current time cut to an int, so each build gets its own
		// PendingIntent slot.
		notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(),
				(int) System.currentTimeMillis(),
				notifIntent,
				flags));

		return notificationBuilder.build();
	}



	// region Service Hooking

	// Async Binding

	private boolean gpsRunning;

	public class LocationServiceBinder extends Binder {
		private LocationService service;

		LocationServiceBinder(LocationService newService) {
			service = newService;
		}

		public LocationService getService() {
			// Each fetch of the service counts as a pending caller. requestLocation or cancel must
			// later lower the count, or tryLocation never stops GPS.
			waiting++;
			return service;
		}
	}

	public ERROR_CODE startGPS() {
		return startGPS(false);
	}

	public ERROR_CODE startGPS(boolean requestFromActivity) {
		if (!LocationService.is_location_available(getApplicationContext()))
			return ERROR_CODE.NO_GPS;
		else if (!LocationService.is_location_enabled(getApplicationContext()))
			return ERROR_CODE.GPS_DISABLED;
		else if (!LocationService.has_location_permission(getApplicationContext()))
			return ERROR_CODE.NO_PERMISSION;

		// Only the first activity-originated call starts the service. The flag is cleared again in
		// removeFromForeground.
		if (requestFromActivity && !onStartCommanded) {
			// Start the service explicitly as well, so it keeps running independently of the binding.
			if (startService(new Intent(getApplicationContext(), LocationService.class)) == null)
				return ERROR_CODE.NO_FOREGROUND;
			onStartCommanded = true;
		}

		// Registering again would add nothing, because all three providers report to this same
		// listener.
		if (gpsRunning)
			return ERROR_CODE.NO_ERROR;

		// A zero interval and zero distance ask for every fix. isLocationBetter filters them.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "GPS Started");
		gpsRunning = true;

		return ERROR_CODE.NO_ERROR;
	}

	private void stopGPS() {
		if (gpsRunning) {
			lm.removeUpdates(this);
			Logger.getInstance(getApplicationContext()).log(LOG_TAG, "GPS Stopped");
			gpsRunning = false;
		}
	}

	// endregion



	// region LocationListener Stuff


	/**
	 * Determines if the candidate location is significantly better (if null, this will always return true).
	 *
	 * @param location The new location we got back.
	 * @param currentBestLocation The corresponding current best location or null if there isn't one.
	 * @return true if location is indeed an improvement, false if not.
	 */
	private boolean isLocationBetter(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than our current non-existent location.
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// SIGNIFICANT_TIME is 300000 ms. A fix 6 minutes newer wins outright, and one 6 minutes
		// older loses outright.
		boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME;
		boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME;
		boolean isNewer = timeDelta > 0;

		// If it's been more than five minutes since the current location, use the new location
		// because the user has likely moved.
		if (isSignificantlyNewer) {
			return true;
		}
		// If the new location is more than five minutes older, it must be worse
		else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (currentBestLocation.getAccuracy() - location.getAccuracy());
		boolean isLessAccurate = accuracyDelta < -SIGNIFICANT_ACCURACY;
		// A new fix that is up to 1000 m less accurate falls through to the freshness check.
		boolean isMoreAccurate = accuracyDelta > 0;

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		}
		else if (isLessAccurate) {
			return false;
		}
		// If the new estimate is from a newer update, use it
		else if (isNewer) {
			return true;
		}

		// If all else fails, it's just safest to keep the old one
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG,"Got location data");
		if (!isLocationBetter(location, bestLocation))
			return;

		bestLocation = location;
		tryLocation();
	}

	private void tryLocation() {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trying location: acc " + ((int)(
				bestLocation != null ? bestLocation.getAccuracy() : INACCURATE))
				+ "m (min " + minDesiredAccuracy + "m)");
		// INACCURATE (-1) means no request wants a particular accuracy, so any fix completes the
		// pending requests.
		boolean accuracy_achieved = minDesiredAccuracy == INACCURATE ||
				bestLocation != null && bestLocation.getAccuracy() <= minDesiredAccuracy;
		// firstExpire holds epoch seconds in an int. Zero means no request has a time limit.
		boolean time_expired = firstExpire > 0 && ((int)(System.currentTimeMillis() / 1000)) >= firstExpire;
		if (!location_requests.isEmpty() && (accuracy_achieved || time_expired)) {
			useCurrentLocation(false);
		}
		// GPS stops only when the queue is empty and no bound caller is still expected to send a
		// request.
		if (location_requests.isEmpty() && waiting <= 0) {
			Logger.getInstance(getApplicationContext()).log(LOG_TAG, "All requests fulfilled.");
			if (onStartCommanded)
				removeFromForeground();
			stopGPS();
		}
		else {
			Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service Waiting ("
					+ location_requests.size()
					+ " pending requests"
					+ (waiting > 0 ? ", waiting for " + waiting + " more" : "")
					+ ")");
			// The thresholds are rebuilt from the requests that are still queued, so answered
			// requests stop affecting them.
			evaluateCheckConditions();
		}
	}

	/**
	 * With force set, every queued request gets an answer now: a location if it meets minAccuracy,
	 * otherwise RUNTIME_EXCEEDED.
	 */
	public void useCurrentLocation(boolean force) {
		double lat = 0.0, lng = 0.0;
		int acc = INACCURATE;

		if (bestLocation == null) {
			if (has_location_permission(getApplicationContext()))
				bestLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

			// A cached fix older than five minutes is marked with accuracy -1. That passes only
			// requests whose minimum or desired accuracy is negative.
			if (bestLocation != null)
				if (System.currentTimeMillis() - bestLocation.getTime() > SIGNIFICANT_TIME)
					bestLocation.setAccuracy(INACCURATE);
		}

		if (bestLocation != null)
			lat = bestLocation.getLatitude();
		if (bestLocation != null)
			lng = bestLocation.getLongitude();
		if (bestLocation != null)
			acc = (int) bestLocation.getAccuracy();

		// The size is captured first because unfinished requests are put back on the tail. Each
		// request is then checked exactly once.
		int requestCount = location_requests.size();
		for (int t = 0; t < requestCount; t++) {
			LocationRequest request = location_requests.poll();
			int secondsRunning = (int) ((System.currentTimeMillis() - request.startTime) / 1000);

			if (request.isAccuracyGood(acc)) {
				request.returnWithLocation(lat, lng, acc);
			}
			else if (force || request.runtimeExceeded(secondsRunning)) {
				if (request.isAccuracySufficient(acc))
					request.returnWithLocation(lat, lng, acc);
				else
					request.returnWithError(ERROR_CODE.RUNTIME_EXCEEDED);
			}
			else {
				location_requests.add(request);
			}
		}
	}

	private void evaluateCheckConditions() {
		minDesiredAccuracy = 0;
		firstExpire = 0;
		for (LocationRequest request : location_requests) {
			// The loosest desired accuracy of all requests is kept, meaning the largest meter
			// value. A negative value (any accuracy) is kept once a request asks for it.
			if (request.desiredAccuracy < 0 || minDesiredAccuracy != INACCURATE && request.desiredAccuracy > minDesiredAccuracy)
				minDesiredAccuracy = request.desiredAccuracy;

			// For example, a start time of 1,700,000,000,000 ms and a runtime of 60 give
			// 1,700,000,060 s. The earliest such value among requests with a runtime is kept.
			int endTime = (int) (request.startTime / 1000) + request.maxRuntime;
			if (request.maxRuntime == UNLIMITED_RUNTIME || firstExpire != 0 && endTime >= firstExpire)
				continue;

			firstExpire = endTime;
		}
	}



	/**
	 * This is called for any provider, but only GPS going off ends the requests. Each request gets
	 * one chance at the current fix; whatever is still left fails with GPS_DISABLED.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (!LocationManager.GPS_PROVIDER.equals(provider))
			return;
		useCurrentLocation(false);
		int amount = location_requests.size();
		for (int t = 0; t < amount; t++) {
			LocationRequest r = location_requests.poll();
			r.returnWithError(ERROR_CODE.GPS_DISABLED);
		}
		stopGPS();
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	// endregion



	// region Location Requests

	// region Location Handler

	public interface	ErrorHandler {
		void onLocationError(ERROR_CODE code);
	}

	public interface LocationHandler {
		void onLocationReceived(double latitude, double longitude, int accuracy);
	}

	// endregion

	/*

		RUNTIME:
			-1			Unlimited Runtime
			x seconds	Max run time of x

		ACCURACY:
			-1			All accuracies are fine
			x meters	Desired accuracy of x meters

	*/

	public enum ERROR_CODE {
		NO_ERROR(0),
		NO_GPS(1),
		GPS_DISABLED(2),
		NO_PERMISSION(3),
		RUNTIME_EXCEEDED(4),
		NO_FOREGROUND(5); // The service couldn't be started.

		private final int ID;
		ERROR_CODE(int error_id) { ID = error_id; }

		public int get_message_id() {
			// The mapping keys on the numeric ID, so changing an ID also changes which message is
			// shown.
			switch (ID) {
				case 0:
					return R.string.error_no_error;
				case 1:
					return R.string.error_no_gps;
				case 2:
					return R.string.error_gps_disabled;
				case 3:
					return R.string.perm_no_gps;
				case 4:
					return R.string.error_gps_timeout;
				case 5:
					return R.string.error_service_start;
				default:
					return R.string.hello_world;
			}
		}
	}

	private class LocationRequest {
		private int maxRuntime;
		private int minAccuracy;
		private int desiredAccuracy;

		private long startTime;
		private ScheduledExecutorService expireEvent;

		private LocationHandler callback;
		private ErrorHandler error;

		private LocationRequest(int runtime, int minAcc, int desiredAcc, LocationHandler callback, ErrorHandler errHandler) {
			startTime = System.currentTimeMillis();

			maxRuntime = runtime;
			minAccuracy = minAcc;
			desiredAccuracy = desiredAcc;

			this.callback = callback;
			error = errHandler;

			expireEvent = null;

			// Only a positive runtime schedules a wake-up. A runtime of 0 or -1 never times out on
			// its own.
			if (runtime > 0) {
				Runnable runTryLocation = new Runnable() {
					@Override
					public void run() {
						// The check is handed to the main thread, where the queue and bestLocation
						// are changed everywhere else.
						new Handler(Looper.getMainLooper()).post(LocationService.this::tryLocation);
					}
				};

				expireEvent = Executors.newSingleThreadScheduledExecutor();
				expireEvent.schedule(runTryLocation, runtime, TimeUnit.SECONDS);
			}
		}

		private boolean runtimeExceeded(int seconds) {
			return maxRuntime > 0 && seconds >= maxRuntime;
		}

		private boolean isAccuracySufficient(int accuracy) {
			// A negative minimum accepts anything. Otherwise an accuracy of -1 (no fix, or a stale
			// one) fails, as it meets no bound of 0 or more.
			return minAccuracy < 0 || accuracy != INACCURATE && accuracy <= Math.max(0, minAccuracy);
		}

		private boolean isAccuracyGood(int accuracy) {
			return desiredAccuracy < 0 || accuracy != INACCURATE && accuracy <= Math.max(0, desiredAccuracy);
		}

		private void returnWithLocation(double latitude, double longitude, int accuracy) {
			callback.onLocationReceived(latitude, longitude, accuracy);
			if (expireEvent != null)
				expireEvent.shutdownNow();
		}

		private void returnWithError(ERROR_CODE error_code) {
			if (error != null)
				error.onLocationError(error_code);
			if (expireEvent != null)
				expireEvent.shutdownNow();
		}
	}

	/**
	 * This is the count of clients that fetched the service but have not yet made a request or
	 * cancelled. It is static, so it is shared across instances.
	 */
	private static int waiting = 0;

	public void requestLocation(
			final int runtime,
			final int minAcc,
			final int desiredAcc,
			final LocationHandler callback) {
		requestLocation(runtime, minAcc,	desiredAcc,	callback, new LocationService.ErrorHandler() {
			@Override
			public void onLocationError(ERROR_CODE error_code) {
				Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Failed to retrieve location (error " + error_code.ID + "). Sending back empty location.");
				// The default error path answers through the success callback with 0,0 and
				// accuracy -1.
				callback.onLocationReceived(0, 0, INACCURATE);
			}
		});
	}

	public void requestLocation(
			int runtime,
			int minAcc,
			int desiredAcc,
			LocationHandler callback,
			ErrorHandler errHandler) {

		// A request without a callback is ignored and does not lower waiting.
		if (callback == null) {
			return;
		}

		// Start Services/Hardware
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Request received");
		try {
			ERROR_CODE locError = startGPS();
			if (locError != ERROR_CODE.NO_ERROR) {
				// The caller has had its answer, so it is no longer waiting.
				if (waiting > 0)
					waiting--;
				if (errHandler != null)
					errHandler.onLocationError(locError);
				return;
			}
		} catch (Exception ex) {
			Logger.getInstance(getApplicationContext()).log(LOG_TAG, "An Error Occurred! - " + ex.getMessage());
		}

		// Perform Location Request

		LocationRequest request = new LocationRequest(runtime, minAcc, desiredAcc, callback, errHandler);
		location_requests.add(request);
		evaluateCheckConditions();


		// This lowers the count only after the request has been queued, so tryLocation can't see
		// both zero waiting and an empty queue in between.
		if (waiting > 0) {
			waiting--;
		}
	}

	private void removeFromForeground() {
		onStartCommanded = false;
		stopForeground(true);

		// Let go of the service.
		stopSelf();
	}

	/**
	 * This releases one bound caller without making a request, then checks again whether GPS can
	 * stop.
	 */
	public void cancel() {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service Cancelled");
		if (waiting > 0) {
			waiting--;
		}
		tryLocation();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service bound");

		// Pre-busy the service - make it wait until it gets its first use before it self destructs.
		// This avoids a situation where the location could be out-of date because the service was disconnected prematurely.
		return new LocationServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service Unbound");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// If the service is being destroyed, ensure that anything which needs it still gets a result.
		if (!location_requests.isEmpty())
			useCurrentLocation(true);
		stopGPS();

		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Service Destroyed");
		super.onDestroy();
	}

	// endregion



	// region Utilities

	public static boolean is_location_available(Context context) {
		LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (l == null)
			return false;

		List<String> providers = l.getAllProviders();
		// Only the presence of the GPS provider counts. Network-only devices report no location.
		return providers.contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean is_location_enabled(Context context) {
		LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return l.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean has_location_permission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	// endregion
}
