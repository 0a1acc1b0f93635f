package ca.solvaren.mobile.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Trip;
import ca.solvaren.mobile.local.obj.TripLocation;
import ca.solvaren.mobile.services.receivers.AlarmReceiver;
import ca.solvaren.mobile.ui.notifications.TripTrackingNotifications;

import java.util.LinkedList;
import java.util.List;

/**
 * A service that handles tracking equipment trips.
 */
public class TripTrackingService extends Service implements ServiceConnection, LocationService.LocationHandler, LocationService.ErrorHandler {

    public static final int NOTIFICATION_ID = R.string.service_trip;
    /**
     * A point is saved only when it is strictly more than 25 m from the last saved point. The
     * first point of a trip is always saved.
     */
    private static final int MIN_DISTANCE_THRESHOLD = 25, // only save points if the user moves at least 25m from last point
			LOCATION_POLL_FREQUENCY = 15, // seconds
			NOTIFICATION_UPDATE_FREQUENCY = 1; // seconds
    private static final String LOG_TAG = "TRIP";
	/**
	 * The lock is static, so it is shared by every instance. It guards every read and write of
	 * listeners, because callers can add or remove listeners while events are being sent.
	 */
	private static final Object LISTENER_LOCK = new Object();
    private Trip activeTrip;
	private boolean locRequestOpen,
					serviceStartCommanded;
    private LocationService loc;
	private List<TripEventListener> listeners;
	/**
	 * Runs the notification updates; onDestroy removes what it still holds.
	 */
	private final Handler updateHandler = new Handler();

    /**
     * Initializes the service.
     * Called when the service is created by the system.
     */
    @Override
    public void onCreate() {
        // Logging happens before super.onCreate() and init(), so it must not touch any field set
        // up by init().
        Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trip service created");

        super.onCreate();
		// init() must run before bindService(), because the connection callback writes loc and
		// expects the other fields to be reset already.
		init();

        // bind to the location service
        bindService(new Intent(getApplicationContext(), LocationService.class), this, BIND_AUTO_CREATE);
    }

	/**
	 * Finish initializing yourself.
	 */
	private void init() {
		locRequestOpen = false;
		serviceStartCommanded = false;
		activeTrip = null;
		loc = null;
		listeners = new LinkedList<>();
	}

	/**
	 * Handles when the LocationService this object is bound
	 * to has connected. Gets the reference to the service
	 * and binds the service to this object.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder is cast only when the connected component is LocationService. Any other
		// component is ignored, and loc stays null.
		if(className.getClassName().equals(LocationService.class.getCanonicalName()))
			loc = ((LocationService.LocationServiceBinder) service).getService();
	}

	/**
	 * Handles when the LocationService this object is bound
	 * to has disconnected. Nulls the reference to the service
	 * and tells itself to stop tracking.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		if(className.getClassName().equals(LocationService.class.getCanonicalName())) {
			Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Location service lost");
			// The guard keeps cancel() from running on a null reference, since the service can be
			// lost before it ever connected.
			if(loc != null) {
				loc.cancel();
				loc = null;
			}
			// Losing the location service ends the current trip. stopTracking() commits the trip
			// to the cache before clearing it.
			stopTracking();
			sendRuntimeError(ERROR.LOC_SERVICE_LOST);
		}
	}

	/**
	 * Handles when an intent is asking for the service to start.
	 * Only starts GPS polling, does not start an trip. Only a call
	 * to startTracking will start an trip.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trip service started");
		serviceStartCommanded = true;

		// startForeground is called on every start command. When no trip exists yet, the
		// notification is built with equipment ID 0.
		startForeground(NOTIFICATION_ID, TripTrackingNotifications.buildTrackingNotification(this, getActiveEquipId()));
		// Each start command posts another self-repeating update chain. Several start commands
		// therefore give several chains.
		scheduleNotificationUpdates();
		startGPS();

		// START_REDELIVER_INTENT makes the system restart the service with the same intent if it
		// is killed.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Starts the GPS and begins location polling.
	 */
	private void startGPS() {
		// A null error after the branches below means GPS started and the first location request
		// was made.
		ERROR error = null;
		if(loc == null) {
			Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Error starting location service: no service bound!");
			error = ERROR.NO_LOC_SERVICE;
		} else {
			LocationService.ERROR_CODE error_code = loc.startGPS();
			if(error_code != LocationService.ERROR_CODE.NO_ERROR) {
				Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Error starting location service: " + getString(error_code.get_message_id()));
				switch(error_code) {
					// no GPS, can't continue trip
					case NO_GPS:
					case GPS_DISABLED:
					case NO_PERMISSION:
						error = ERROR.NO_GPS_ACCESS;
						break;
					// some other error, can't continue trip
					default:
						error = ERROR.LOC_START_FAIL;
						break;
				}
			} else
				requestLocation();
		}

		// give up if there was an error
		if(error != null) {
			// activeTrip is cleared before stopTracking(), so commitTrip() does nothing and a trip
			// that failed to start is never saved to the cache.
			if(loc != null) loc.cancel();
			activeTrip = null;
			stopTracking();
			sendStartError(error);
		} else
			sendStartSuccess();
	}

	/**
	 * Sends out a trip start success event to all listeners.
	 */
	private void sendStartSuccess() {
		synchronized(LISTENER_LOCK) {
			for(TripEventListener l : listeners)
				l.onTripStartSuccess();
		}
	}

	/**
	 * Sends out a trip start error event to all listeners.
	 *
	 * @param error The error to send to all listeners.
	 */
	private void sendStartError(ERROR error) {
		synchronized(LISTENER_LOCK) {
			for(TripEventListener l : listeners)
				l.onTripStartError(error);
		}
	}

	/**
	 * Sends out a runtime error event to all listeners.
	 *
	 * @param error The error to send to all listeners.
	 */
	private void sendRuntimeError(ERROR error) {
		synchronized(LISTENER_LOCK) {
			for(TripEventListener l : listeners)
				l.onTripRuntimeError(error);
		}
	}

	/**
	 * Requests a location from the LocationService while
	 * we are tracking a trip, if one is not already being
	 * requested.
	 * @return True if location was actually requested
	 */
    public boolean requestLocation() {
        // At most one location request is outstanding at a time. locRequestOpen is cleared only in
        // onLocationReceived or onLocationError.
        if(!isTrackingInProgress() || loc == null || locRequestOpen)
            return false;

        // The flag is set before the request is made, so a callback that arrives at once still
        // finds it set and clears it.
        locRequestOpen = true;
        Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Requesting location...");
        loc.requestLocation(LocationService.UNLIMITED_RUNTIME, LocationService.ACCURACY_HIGH, LocationService.ACCURACY_HIGH, this, this);
	    return true;
    }

    /**
     * Receives a location from a location request. Saves the location
     * to the current trip if it passes the distance threshold or if it
     * is the first point ever in the active trip, then schedules another
     * location poll using an alarm.
     *
     * @param latitude The latitude of the received location.
     * @param longitude The longitude of the received location.
     * @param accuracy The accuracy of the received location.
     */
    @Override
    public void onLocationReceived(double latitude, double longitude, int accuracy) {
        Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Location received!");
        // The flag is cleared even when no trip is active, so a later trip can request locations
        // again.
        locRequestOpen = false;
        if(!isTrackingInProgress())
            return;

		// get location of last trip point
		TripLocation last_loc = activeTrip.getLastLocation();

        // create the new location
        TripLocation newest_loc = new TripLocation(activeTrip.getId(), latitude, longitude, accuracy);

        // compute distance GPS point has moved since last point recorded (if any) in meters
        float dist = last_loc == null ? 0 : newest_loc.distanceTo(last_loc);

        // add the location to the current trip if this is the first one we got or if we've moved the minreq distance
        if(last_loc == null || dist > MIN_DISTANCE_THRESHOLD)
            activeTrip.addLocation(newest_loc, true);

        // schedule location poll in an certain number of seconds
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        // AlarmReceiver reads the ALARM_ACTION extra to decide what the broadcast asks for.
        intent.putExtra(AlarmReceiver.ALARM_ACTION, AlarmReceiver.REQ_TRIP_LOC);
	    int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			    flag |= PendingIntent.FLAG_IMMUTABLE;
        // Every poll uses the same request code (NOTIFICATION_ID) and the same intent. With
        // FLAG_UPDATE_CURRENT this reuses one PendingIntent, so each new alarm replaces the
        // pending one instead of stacking. FLAG_IMMUTABLE is only set on API 23 and up.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_ID, intent, flag);
	    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // 1000 * 15 gives 15000 ms. RTC_WAKEUP wakes the device, so polling continues while the
        // screen is off.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * LOCATION_POLL_FREQUENCY), pendingIntent);
    }

	/**
	 * Handles an error in retrieving the location.
	 *
	 * @param error The error thrown when trying to receive the location.
	 */
	@Override
	public void onLocationError(LocationService.ERROR_CODE error) {
		// The flag is cleared first so that any error still allows a later requestLocation() call.
		locRequestOpen = false;

		// depending on what the error is, either don't do anything or stop the trip
		switch(error) {
			// fatal error occurred
			case NO_GPS:
			case GPS_DISABLED:
			case NO_PERMISSION:
				// Only these three codes end the trip. Any other error leaves the trip active.
				stopTracking();
				sendRuntimeError(ERROR.NO_GPS_ACCESS);
				break;
			// other errors are ignored
			default:
				break;
		}
	}

    /**
     * Handles when a component binds to this service.
     * Returns a binder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trip service bound");
        // Each bind returns a new binder wrapping this instance.
        return new TripServiceBinder(this);
    }

    /**
     * Handles when a componenet rebinds to this service.
     * Only logs the event.
     */
    @Override
    public void onRebind(Intent intent) {
		Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trip service re-bound");
        super.onRebind(intent);
    }

    /**
     * Handles when a componenet unbinds from this service.
     * Only logs the event.
     *
     * @param intent The intent that the component used to bind (and now unbind) from the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
	    Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trip service unbound");
        return super.onUnbind(intent);
    }

	/**
	 * Updates this service's notification with the length of the
	 * trip and the distance travelled. Only updates if a trip
	 * is currently active and the device is running Jelly Bean or
	 * higher.
	 */
	private void updateServiceNotification() {
		// must be tracking, must be on at least API 16
		if(!isTrackingInProgress() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return;

		// get distance. If the trip is null, 0 is used
		double dist = 0.0;
		// Negative distances are clamped to 0 before formatting.
		if(activeTrip != null)
			dist = Math.max(0.0, activeTrip.getDistance());

		// convert distance to a readable format
		String dist_str = dist < 1000 ?
		                  String.format(Constants.get_default_locale(), "%dm", (int)dist) :
		                  String.format(Constants.get_default_locale(), "%.1fkm", dist / 1000);

		// get trip length. If the trip is null, 0 is used
		int time = 0;
		// The current time is taken in epoch seconds, so getStartTime() must also be in epoch
		// seconds for the difference to make sense.
		if(activeTrip != null)
			time = (int)(System.currentTimeMillis() / 1000L) - activeTrip.getStartTime();

		// convert length to a string
		String time_str;
		// Trips under 60 s show seconds, so 45 shows as "45s". Longer trips show hours:minutes
		// with seconds dropped, so 3725 s gives 62 minutes and shows as "1:02".
		if(time < 60)
			time_str = String.format(Constants.get_default_locale(), "%ds", time);
		else {
			int minutes = time / 60;
			time_str = String.format(Constants.get_default_locale(), "%d:%02d", (minutes / 60), (minutes % 60));
		}

		// update the notification
		Notification n = TripTrackingNotifications.buildTrackingNotification(getApplicationContext(), getActiveEquipId(), dist_str, time_str);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifying with the foreground ID replaces the notification shown by startForeground
		// instead of adding a second one.
		notificationManager.notify(NOTIFICATION_ID, n);
	}

	/**
	 * Returns the equipment ID for the equipment
	 * currently being tracked. Returns zero if no
	 * trip is currently being recorded.
	 *
	 * @return The equipment ID for the equipment currently being tracked.
	 */
	private int getActiveEquipId() {
		if(activeTrip != null)
			return activeTrip.getEquipId();
		// 0 is the value used when no trip is active, and it is passed on to the notification
		// builder.
		return 0;
	}

	/**
	 * Schedules repeating notification updates, one every
	 * NOTIFICATION_UPDATE_FREQUENCY seconds.
	 */
	private void scheduleNotificationUpdates() {
		// update notification and schedule another update
		Runnable r = new Runnable() {
			// The runnable posts itself again every second until onDestroy removes it. When no trip
			// is active, updateServiceNotification() returns early but the chain keeps going.
			public void run() {
				updateServiceNotification();
				scheduleNotificationUpdates();
			}
		};
		// updateHandler is bound to the looper of the thread that created the service, so updates
		// run on the main thread. 1 * 1000 gives a 1000 ms delay.
		updateHandler.postDelayed(r, (NOTIFICATION_UPDATE_FREQUENCY * 1000));
	}

	/**
	 * Checks if tracking is available for the equipment
	 * with ID eq_id.
	 *
	 * @param eq_id The ID of the equipment to check for.
	 * @return True if no trip is in progress or the active trip is for the equipment with ID eq_id.
	 */
	public boolean isTrackingAvailable(int eq_id) {
		// The check short-circuits, so activeTrip is only read when a trip is in progress and is
		// therefore non-null.
		return !isTrackingInProgress() || activeTrip.getEquipId() == eq_id;
	}

	/**
	 * Checks if there is an trip in progress.
	 *
	 * @return True if we are currently tracking a trip.
	 */
	public boolean isTrackingInProgress() {
		return activeTrip != null;
	}

	/**
	 * Adds an TripEventListener to the list of listeners for this service.
	 *
	 * @param listener The TripEventListener to add.
	 */
	public void addEventListener(TripEventListener listener) {
		synchronized(LISTENER_LOCK) {
			// Adding the same listener twice has no effect, so each listener gets each event once.
			if(!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Removes an TripEventListener from the list of listeners for this service.
	 *
	 * @param listener The TripEventListener to remove.
	 */
	public void removeEventListener(TripEventListener listener) {
		synchronized(LISTENER_LOCK) {
			// Removing a listener that is not registered does nothing.
			listeners.remove(listener);
		}
	}

    /**
     * Starts an trip for the equipment specified by eq_id.
     * Throws an exception if we are currently recording an trip.
     *
     * @param eq_id The ID of the equipment to start an trip for.
     */
    public void startTracking(int eq_id) {
	    // throw exception if we're already recording an trip
        if(isTrackingInProgress())
	        throw new IllegalStateException("A trip is currently in progress! End it before starting a new one!");

        // create new trip for the specified equipment
        activeTrip = new Trip(eq_id, Client.get_user_id(getApplicationContext()), 0, 0, 0, null);

        // only tell the system to start us if we haven't already been asked
	    if(!serviceStartCommanded)
		    startService(new Intent(getApplicationContext(), TripTrackingService.class));
    }

    /**
     * Sets the active trip to null, signalling that the
     * trip has ended and no longer requesting location
     * from the GPS. Then tells itself to stop.
     */
    public void stopTracking() {
	    // commit any existing trip
	    commitTrip();

        // mark ourselves as not having an active trip
        activeTrip = null;
	    // Resetting this flag makes the next startTracking() call startService() again after
	    // stopSelf().
	    serviceStartCommanded = false;

        // restart location fetch with settings to conserve battery
	    if(loc != null)
			loc.useCurrentLocation(true);

	    // destroy service
	    stopForeground(true);
        // The service keeps running while clients are still bound to it, even after stopSelf().
        stopSelf();
    }

	/**
	 * Inserts any current trip into the local database.
	 */
	private void commitTrip() {
		if(activeTrip != null) {
			// The trip is stopped and cached here, before stopTracking() clears activeTrip.
			activeTrip.stop(0);
			Cache.add_trip(getApplicationContext(), activeTrip);
		}
	}

    /**
     * Handles when the service has been destroyed.
     * Stops any trip in progress and unbinds from
     * the LocationService.
     */
    @Override
    public void onDestroy() {
	    // if we have an trip in progress, kill it!
        if(isTrackingInProgress())
            stopTracking();

	    // destroy service
        updateHandler.removeCallbacksAndMessages(null);
        if(loc != null)
	        loc.cancel();
        // Unbinding is unconditional, so this relies on the bindService() call in onCreate().
        unbindService(this);

        Logger.getInstance(getApplicationContext()).log(LOG_TAG, "Trip service destroyed");
        super.onDestroy();
    }

	/**
	 * Binder used to pass an reference to the TripTrackingService to classes
	 * that need access to it's methods.
	 */
	public class TripServiceBinder extends Binder {
		/**
		 * The instance of TripTrackingService to bind
		 */
		private final TripTrackingService service;

		/**
		 * Create a new TripServiceBinder with the TripTrackingService
		 * specified by service.
		 *
		 * @param service The TripTrackingService to bind.
		 */
		TripServiceBinder(TripTrackingService service) {
			// The binder keeps a reference to this service for as long as a client holds the
			// binder.
			this.service = service;
		}

		/**
		 * Gets the TripTrackingService bound by this TripServiceBinder.
		 *
		 * @return The TripTrackingService bound by this TripServiceBinder.
		 */
		public TripTrackingService getService() {
			return service;
		}
	}

	/**
	 * Callback methods used to handle various events fired during the
	 * life cycle of the service. Add TripEventListener to the service
	 * with the addEventListener() method.
	 */
	public interface TripEventListener {

		/**
		 * Called when the trip starts successfully.
		 */
		void onTripStartSuccess();

		/**
		 * Called when there is an error when the TripTrackingService is trying to start.
		 *
		 * @param error The cause of the error.
		 */
		void onTripStartError(ERROR error);

		/**
		 * Called when there is an error while the TripTrackingService is running, usually
		 * an error with the LocationService (GPS error, etc.).
		 *
		 * @param error The cause of the error.
		 */
		void onTripRuntimeError(ERROR error);

	}

	/**
	 * Describes possible errors that can occur at both
	 * startup of and during the runtime of the TripTrackingService.
	 */
	public enum ERROR {

		/**
		 * No location service was bound, so the trip
		 * could not be started.
		 */
		NO_LOC_SERVICE,

		/**
		 * The location service encountered an error and
		 * therefore could not start background GPS service.
		 */
		LOC_START_FAIL,

		/**
		 * The location service has been lost.
		 */
		LOC_SERVICE_LOST,

		/**
		 * The device couldn't access the GPS.
		 * Check that GPS access is enabled, not turned
		 * off, and user has given the app permission
		 * to access the GPS.
		 */
		NO_GPS_ACCESS

	}

}
