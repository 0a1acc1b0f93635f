package ca.solvaren.mobile.services;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.lib.PreferenceUtils;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Registration is skipped while a token is stored, so the old one is cleared first and the
        // new token is fetched and sent to the server.
        PreferenceUtils.clear_gcm_token(getApplicationContext());
        GcmRegistration.register(getApplicationContext(), new GcmRegistration.RegistrationResponseHandler() {
            @Override
            public void handleResponse(boolean success) {
                Logger.getInstance(getApplicationContext()).log("GCM INSTANCE", success ? "Token refreshed" : "Token refresh failed");
            }
        });
    }
}
