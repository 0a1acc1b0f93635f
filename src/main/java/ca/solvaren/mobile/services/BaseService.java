/*
 * Base for the app's services: on creation it sets the network address defaults from saved
 * preferences, and it shows long toast messages.
 */
package ca.solvaren.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.net.AddressFactory;

public abstract class BaseService extends Service {

    @Override
    public void onCreate() {
        // Runs before super.onCreate; the https preference selects "https", otherwise "http".
        AddressFactory.set_default_scheme(PreferenceUtils.get_https(getApplicationContext()) ? "https" : "http");
        AddressFactory.set_default_hostname(PreferenceUtils.get_hostname(getApplicationContext()));
        super.onCreate();
    }

    protected void displayMessage(int id) {
        displayMessage(getString(id));
    }

    protected void displayMessage(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after killing it.
        return Service.START_STICKY;
    }

}
