/*
 * Registers and unregisters the device for GCM push messages off the main thread, then reports the
 * outcome to an optional callback on the main thread. Registration fetches an instance ID token,
 * sends it to the server through NetworkHelper, stores it and subscribes to topics. While push is
 * active the periodic SyncService is cancelled, and any failure starts it instead as a fallback.
 * Unregistration undoes these steps, and both hold a lock on the TAG constant so that a register
 * and an unregister cannot interleave.
 */
package ca.solvaren.mobile.services;

import android.content.Context;
import android.os.AsyncTask;

import ca.solvaren.mobile.Config;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.net.NetworkHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistration {

    private static final String TAG = "GCM REGISTER";
    private static final String GLOBAL_TOPIC = "global";

    public static void register(final Context context, final RegistrationResponseHandler callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A stored token counts as a finished registration, so this returns true without
                // contacting anything; callers that need a fresh token clear it first.
                if(PreferenceUtils.get_gcm_token(context) != null) {
                    return true;
                }

                if(google_play_available(context)) {
                    try {
                        // Locks on the shared static string so that concurrent register and
                        // unregister tasks run one at a time.
                        synchronized (TAG) {
                            InstanceID instanceID = InstanceID.getInstance(context);
                            String token = instanceID.getToken(Config.get_instance(context).GCM_SENDER_ID,
                                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                            Logger.getInstance(context).log(TAG, "GCM Registration token: " + token);
                            NetworkHelper networkHelper = NetworkHelper.getInstance(context);
                            // The token is saved only after the server accepts it, so a rejection
                            // leaves nothing stored and the next call retries the full
                            // registration.
                            if (networkHelper.register_gcm_token(token)) {
                                PreferenceUtils.set_gcm_token(context, token);
                                subscribe_topics(context, token);
                                SyncService.cancel_sync_service(context);
                                Logger.getInstance(context).log(TAG, "GCM registration complete");
                                return true;
                            } else {
                                Logger.getInstance(context).log(TAG, "Failed to register GCM token to Site2Site");
                                // A rejected token falls through to return false.
                                on_fail(context);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the token request or the server call ends as a
                        // failure, with the sync fallback started.
                        e.printStackTrace();
                        Logger.getInstance(context).log(TAG, "Failed to register token");
                        on_fail(context);
                    }
                } else {
                    // Without Play services push cannot work, so the polling sync is started.
                    on_fail(context);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(callback != null) {
                    callback.handleResponse(success);
                }
            }
        }.execute();
    }

    public static void unregister(final Context context, final RegistrationResponseHandler callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String token = PreferenceUtils.get_gcm_token(context);
                // With no stored token or no Play services there is nothing to undo, so this
                // returns false without touching the server.
                if (token != null && google_play_available(context)) {
                    try {
                        synchronized (TAG) {
                            // A server-side failure is only logged; local state is still cleared
                            // below so the device stops using the token.
                            if (!NetworkHelper.getInstance(context).unregister_gcm_token()) {
                                Logger.getInstance(context).log(TAG, "Failed to unregister GCM token from Site2Site");
                            }
                            PreferenceUtils.clear_gcm_token(context);
                            // The token read at the start is still passed here after the stored
                            // copy has been cleared.
                            unsubscribe_topics(context, token);
                            // Deleting the instance ID invalidates its tokens, so it comes after
                            // the unsubscriptions that still use the token.
                            InstanceID.getInstance(context).deleteInstanceID();
                            Logger.getInstance(context).log(TAG, "GCM unregistration complete");
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.getInstance(context).log(TAG, "Failed to unregister token");
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(callback != null) {
                    callback.handleResponse(success);
                }
            }
        }.execute();
    }

    /**
     * Falls back to the periodic sync service when push registration cannot complete.
     */
    private static void on_fail(Context context) {
        SyncService.run_sync_service(context);
    }

    /**
     * Subscribes to "/topics/global" and, when the org id is positive, to the org topic: org 42
     * gives "/topics/org42", while 0 or a negative id skips it. An IOException is logged and not
     * rethrown, so registration still counts as successful.
     */
    private static void subscribe_topics(Context context, String token) {
        try {
            GcmPubSub gcmPubSub = GcmPubSub.getInstance(context);
            gcmPubSub.subscribe(token, "/topics/" + GLOBAL_TOPIC, null);
            int org = Client.get_org_id(context);
            if(org > 0) {
                gcmPubSub.subscribe(token, "/topics/org" + Integer.toString(org), null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.getInstance(context).log(TAG, "Subscriptions are being dumb");
        }
    }

    /**
     * Mirrors subscribe_topics using the org id read now; IOExceptions are logged, and
     * unregistration still reports success.
     */
    private static void unsubscribe_topics(Context context, String token) {
        try {
            GcmPubSub gcmPubSub = GcmPubSub.getInstance(context);
            gcmPubSub.unsubscribe(token, "/topics/" + GLOBAL_TOPIC);

            int org = Client.get_org_id(context);
            if(org > 0) {
                gcmPubSub.unsubscribe(token, "/topics/org" + Integer.toString(org));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.getInstance(context).log(TAG, "Subscriptions are being dumb");
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS. Any other result is logged, either as a
     * user-recoverable error with the library's description or as an incompatible device, and
     * returns false.
     */
    public static final boolean google_play_available(Context context) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
            Logger.getInstance(context).log(TAG, "Error connecting to Google Play Services: " + GooglePlayServicesUtil.getErrorString(result));
        } else {
            Logger.getInstance(context).log(TAG, "Device not compatible with GCM");
        }
        return false;
    }

    /**
     * Called from onPostExecute on the main thread; register passes true even when a token was
     * already stored.
     */
    public interface RegistrationResponseHandler {
        public void handleResponse(boolean success);
    }

}
