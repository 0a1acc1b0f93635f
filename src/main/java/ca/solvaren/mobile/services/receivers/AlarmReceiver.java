package ca.solvaren.mobile.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.services.TripTrackingService;
import ca.solvaren.mobile.ui.notifications.ScheduleNotifications;
import ca.solvaren.mobile.ui.notifications.TimecardReminder;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Key for getting the action to perform in Intent extras
	 */
	public static final String ALARM_ACTION = "action";
	
	/**
	 * Tag for logs
	 */
	private static final String LOG_TAG = "ALARM";
	
	//Action identifiers
	/**
	 * Request a new location for the trip
	 */
	public static final int REQ_TRIP_LOC = 1;
	/**
	 * Send a timecard reminder notification
	 */
	public static final int NOTIF_TIMECARD_REMINDER = 2;
	/**
	 * Send the daily list of notifications
	 */
	public static final int NOTIF_SCHEDULE_DAILY = 3;
	
	/**
	 * Dispatches on the integer stored under ALARM_ACTION. A missing key reads as 0, which matches
	 * no case, so such an alarm is only logged.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle data = intent.getExtras();
		int action = data.getInt(ALARM_ACTION, 0);
		
		Logger.getInstance(context).log(LOG_TAG,"Received alarm event: "+action);
		
		switch(action) {
		case REQ_TRIP_LOC:
			requestTripLocation(context);
			break;
		case NOTIF_TIMECARD_REMINDER:
			TimecardReminder.issue_notification(context,data);
			// The next reminder is queued after the current one is shown, so each timecard alarm
			// schedules its successor.
			TimecardReminder.queue_next_reminder(context);
			break;
		case NOTIF_SCHEDULE_DAILY:
			ScheduleNotifications notifs = new ScheduleNotifications(context);
			notifs.triggerDaily();
			break;
		}
	}
	
	/**
	 * peekService only returns a binder for a service that is already bound and never starts
	 * TripTrackingService. With no active service the location request is dropped.
	 */
	private void requestTripLocation(Context context) {
		/*If TripTrackingService is running, request it to provide a new location data point.
		 */
		IBinder srv = this.peekService(context, new Intent(context,TripTrackingService.class));
		if(srv == null) {
			Logger.getInstance(context).log(LOG_TAG, "Unable to bind TripTrackingService");
			return;
		}
		// The cast holds only while the service hands back its own TripServiceBinder in this
		// process.
		TripTrackingService service = ((TripTrackingService.TripServiceBinder)srv).getService();
		
		if(service.isTrackingInProgress()) {
			Logger.getInstance(context).log(LOG_TAG,"Requesting TripTrackingService location");
			service.requestLocation();
		}
	}
}
