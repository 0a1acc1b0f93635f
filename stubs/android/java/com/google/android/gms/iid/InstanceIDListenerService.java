package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for InstanceIDListenerService (play-services-iid). Starting the service stands for
 * the token being refreshed: every start calls onTokenRefresh on the main thread.
 */
public abstract class InstanceIDListenerService extends Service {

	public void onTokenRefresh() {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
