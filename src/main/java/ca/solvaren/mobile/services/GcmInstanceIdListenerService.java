package ca.solvaren.mobile.services;

import ca.solvaren.mobile.Logger;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Registration is skipped if a token is already stored, so a refresh does not replace it;
        // the handler logs whatever the result.
        GcmRegistration.register(getApplicationContext(), new GcmRegistration.RegistrationResponseHandler() {
            @Override
            public void handleResponse(boolean success) {
                Logger.getInstance(getApplicationContext()).log("GCM INSTANCE", "Token refreshed");
            }
        });
    }
}
