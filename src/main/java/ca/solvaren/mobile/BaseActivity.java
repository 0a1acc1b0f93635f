package ca.solvaren.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.net.AddressFactory;

/**
 * Base of the app's activities: holds the Config, points AddressFactory at the server named in the
 * preferences, calls refresh() each time the activity is started, and owns the one blocking
 * progress dialog and the toast messages that the activity and its fragments show.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Set in onCreate before any subclass code runs, so a subclass's own onCreate can already read
	 * it.
	 */
	protected Config config;

	/**
	 * A plain Dialog rather than a ProgressDialog, so it is never taken for the screen's own alert
	 * dialogs.
	 */
	private Dialog progressDialog;
	private TextView progressText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = Config.get_instance(this);
		useServerPreferences();
	}


	/**
	 * refresh() runs here rather than in onCreate, so a subclass's onCreate (and any content view
	 * it sets there) is complete first. It also runs again when the activity comes back into view,
	 * for example after a settings screen has finished. The server is read again first, because
	 * that screen may have changed it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		useServerPreferences();
		refresh();
	}


	@Override
	protected void onDestroy() {
		// A dialog still showing when its window goes away would leak.
		dismissProgressBar();
		super.onDestroy();
	}


	/**
	 * Loads data and (re)builds the screen. Called from onStart, and by subclasses as they need.
	 */
	public abstract void refresh();


	/**
	 * Same as BaseService.onCreate: requests built from here on go to the saved server and scheme.
	 */
	private void useServerPreferences() {
		// Requests built after this go to the saved server with the saved scheme; the https
		// preference picks the scheme.
		AddressFactory.set_default_scheme(PreferenceUtils.get_https(getApplicationContext()) ? "https" : "http");
		AddressFactory.set_default_hostname(PreferenceUtils.get_hostname(getApplicationContext()));
	}


	public void showProgressBar() {
		showProgressBar(getString(R.string.loading_text));
	}


	/**
	 * Shows the blocking progress dialog with the given text, or changes the text when it is
	 * already showing. Ignored once the activity is finishing, since its window may be gone.
	 */
	public void showProgressBar(String message) {
		if ( isFinishing() || isDestroyed() ) {
			return;
		}
		// Built once and reused, so calling this again only changes the text and never stacks a
		// second dialog.
		if ( progressDialog == null ) {
			// 20 dp in pixels for this screen, for example 40 px at density 2.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			LinearLayout content = new LinearLayout(this);
			content.setOrientation(LinearLayout.HORIZONTAL);
			content.setGravity(Gravity.CENTER_VERTICAL);
			content.setPadding(pad, pad, pad, pad);
			content.addView(new ProgressBar(this));
			progressText = new TextView(this);
			progressText.setPadding(pad, 0, 0, 0);
			content.addView(progressText);

			progressDialog = new Dialog(this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(content);
			// Touching outside does not close it; the back key still can, since the dialog stays
			// cancelable.
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressText.setText(message);
		if ( ! progressDialog.isShowing() ) {
			progressDialog.show();
		}
	}


	/**
	 * Hides the progress dialog. Safe to call when none is showing, or after the activity has
	 * finished.
	 */
	public void dismissProgressBar() {
		if ( progressDialog == null ) {
			return;
		}
		try {
			if ( progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		}
		catch ( IllegalArgumentException e ) {
			// The window was already detached; there is nothing left to hide.
		}
		// Cleared even when dismiss threw, so the next showProgressBar builds a new dialog for the
		// current window.
		progressDialog = null;
		progressText = null;
	}


	/**
	 * Shows a long toast of a string resource. Zero means no message and shows nothing.
	 */
	public void displayMessage(int id) {
		if ( id == 0 ) {
			return;
		}
		displayMessage(getString(id));
	}


	public void displayMessage(String str) {
		// The application context is used so the toast does not hold on to this activity.
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}
}
