package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for GcmListenerService (play-services-gcm). A push message is delivered by starting
 * the service: the intent's extras are the message data, and its "from" extra is the sender,
 * which is taken out of the data. onMessageReceived runs on the main thread.
 */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			// Main thread here; the real one calls this off it.
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
