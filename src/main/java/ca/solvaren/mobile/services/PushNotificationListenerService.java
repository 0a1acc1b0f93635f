/*
 * Logs each push message and queues a sync through SyncService when its "sync" field parses to 1;
 * other numbers or a missing field do nothing.
 */
package ca.solvaren.mobile.services;

import android.os.Bundle;

import ca.solvaren.mobile.Logger;

import com.google.android.gms.gcm.GcmListenerService;

public class PushNotificationListenerService extends GcmListenerService {

	private static final String TAG = "GCM RECEIVE";
	@Override
	public void onMessageReceived(String from, Bundle data) {
		Logger.getInstance(getApplicationContext()).log(TAG, String.format("From: %s, Data: %s", from, data.toString()));

		try {
			// A missing "sync" key falls back to "0", so only a non-numeric value reaches the
			// catch.
			if (Integer.parseInt(data.getString("sync", "0")) == 1)
				SyncService.queue_sync(getApplicationContext());
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			Logger.getInstance(getApplicationContext()).log(TAG, "Message was malformed");
		}
	}
}
