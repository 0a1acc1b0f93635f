/*
 * Handles sign-in in one of two ways: it resumes a remembered session by syncing with the stored
 * token, or it shows a username and password form that logs in through NetworkHelper. onCreate
 * shows a blank layout. When the installed app version differs from the session's, refresh first
 * unregisters push messaging and clears user preferences; setup then reads the token and chooses
 * auto-login or the form. A successful login stores the token and the remember choice, then
 * onSucceed syncs and opens MainActivity. Failures re-enable the form, building it first if
 * needed, and show a message.
 */
package ca.solvaren.mobile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ca.solvaren.mobile.lib.AndroidUtils;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Auth;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.GcmRegistration;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.services.VersionService;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * The token is read from Client in setup; an empty string stops auto-login.
	 */
	private String token;
	private EditText userView;
	private EditText passView;
	private CheckBox rememberView;
	private TextView loginView;
	/**
	 * Holds the checkbox state at click time; it is saved only after the server accepts the login.
	 */
	private boolean remember;
	/**
	 * True while a remembered session syncs with no form on screen; onFail uses it to build the
	 * form before enabling it.
	 */
	private boolean autoLogin;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);
		
		// Without CHANGE_SERVER, the saved hostname preference is cleared on every creation.
		if  ( ! config.CHANGE_SERVER ) {
			PreferenceUtils.clear_hostname_pref( getApplicationContext() );
		}
		
		VersionService.run_update_service(getApplicationContext());
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	
	private void onLoginClick() {
		disableForm();
		
		// Only the username is trimmed; the password is sent as typed.
		String user = userView.getText().toString().trim();
		String pass = passView.getText().toString();
		remember = rememberView.isChecked();
		
		// onFail re-enables the form that disableForm just locked, so a blank field never reaches
		// the network.
		if ( user.equals("") || pass.equals("") ) {
			onFail(R.string.error_blank);
			return;
		}
		
		AndroidUtils.force_keyboard_closed(this);
		showProgressBar(getString(R.string.logging_in_text));

		NetworkHelper network_helper = NetworkHelper.getInstance(this);
		network_helper.login(user, pass, new NetworkHelper.NetworkResponseHandler<JSONObject>() {
			@Override
			public void handleResponse(NetworkHelper.NETWORK_ERROR error, JSONObject response) {
				LoginActivity.this.dismissProgressBar();
				
				if ( error == NetworkHelper.NETWORK_ERROR.NO_ERROR ) {
					String token = response.optString("token");
					Client.set_token(LoginActivity.this.getApplicationContext(), token);
					PreferenceUtils.set_remember_user_pref( getApplicationContext(), remember );
					onSucceed();
				}
				else {
					int error_message = R.string.error_connect;
					
					// Errors not listed keep error_connect. VERSION_ERROR passes 0, so
					// displayMessage gets no string resource id.
					switch ( error ) {
						case BAD_PARAMS:
						case BAD_RESPONSE:
							error_message = R.string.error_internal;
							break;
						case VERSION_ERROR:
							error_message = 0;
							break;
						case AUTH_ERROR:
							error_message = R.string.error_auth;
							break;
					}
					onFail(error_message);
				}
			}
		});
	}
	
	
	private void onSucceed() {
		showProgressBar(getString(R.string.downloading_text));
		
		SyncService.sync_now(getApplicationContext(), new SyncService.SyncCompleteHandler() {
			@Override
			public void onSyncComplete(NetworkHelper.NETWORK_ERROR error, int error_count) {
				dismissProgressBar();
				// Only VERSION_ERROR and AUTH_ERROR keep the user here; any other result,
				// including other sync errors, still opens MainActivity.
				switch ( error ) {
					case VERSION_ERROR:
						onFail(R.string.error_auth);
						break;
					case AUTH_ERROR:
						onFail(R.string.error_session_expire);
						break;
					default:
						mainMenu();
						break;
				}
			}
		});
	}
	
	
	private void mainMenu() {
		Intent toMain = new Intent(getApplicationContext(), MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
		// and finish removes the login screen from the back stack.
		toMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		toMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(toMain);
		finish();
	}

	
	private void onFail(int message_id) {
		if ( autoLogin ) {
			autoLogin = false;
			initForm();
		}
		enableForm();
		
		displayMessage(message_id);
	}
	
	
	private void initForm() {
		setContentView(R.layout.activity_login);
		userView = (EditText) findViewById(R.id.input_username);
		passView = (EditText) findViewById(R.id.input_password);
		rememberView = (CheckBox) findViewById(R.id.check_remember);
		loginView = (TextView) findViewById(R.id.button_login);

		// The remember setting is read before the user preferences are cleared below.
		boolean remember_user = PreferenceUtils.should_remember_user(getApplicationContext());
		rememberView.setChecked( remember_user );
		
		PreferenceUtils.clear_user_preferences( getApplicationContext() );
		loginView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginClick();
			}
		});
		
		if ( config.SETTINGS_ON_LOGIN ) {
			findViewById(R.id.button_settings).setVisibility(View.VISIBLE);
		}
		
		// Each time the form is built, the local cache is wiped as well.
		Cache.wipe(getApplicationContext(), null);
	}
	
	
	public void onSettingsClick(View view) {
		Intent setting_intent = new Intent(getApplicationContext(), MainActivity.class);
		// The extra selects the settings fragment. This activity isn't finished, so going back
		// returns to the form.
		setting_intent.putExtra(MainActivity.EXTRA_FRAG_INTENT, MainActivity.FRAG_INTENT_SETTINGS);
		setting_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(setting_intent);
	}
	
	
	private void disableForm() {
		userView.setEnabled(false);
		passView.setEnabled(false);
		rememberView.setEnabled(false);
		loginView.setEnabled(false);
		
		// setBackground exists only from API 16 (JELLY_BEAN), so older releases use
		// setBackgroundDrawable.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			loginView.setBackgroundDrawable(getResources().getDrawable( R.drawable.button_disabled ));
		}
		else {
			loginView.setBackground(getResources().getDrawable( R.drawable.button_disabled ));
		}
		loginView.setTextColor(getResources().getColor( R.color.light_grey ));
	}
	
	
	private void enableForm() {
		// If onFail runs before the form was ever built, the views are still null, and initForm
		// creates the form instead.
		if ( userView == null ||
				passView == null ||
				rememberView == null ||
				loginView == null ) {
			initForm();
			return;
		}
		userView.setEnabled(true);
		passView.setEnabled(true);
		rememberView.setEnabled(true);
		loginView.setEnabled(true);
		
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			loginView.setBackgroundDrawable(getResources().getDrawable( R.drawable.button_positive ));
		}
		else {
			loginView.setBackground(getResources().getDrawable( R.drawable.button_positive ));
		}
		loginView.setTextColor(getResources().getColor( R.color.white ));
		
		Auth.reset();
	}
	
	
	@Override
	public void refresh() {
		// When the session's stored app version differs from the installed one, push registration
		// is removed, user preferences cleared and the stored version updated before setup. This
		// happens whether or not unregistering succeeded.
		int session_app_version = PreferenceUtils.get_session_app_version(getApplicationContext());
		int current_version = VersionService.get_version_number(getApplicationContext());
		
		if ( session_app_version != current_version ) {
			showProgressBar();
			GcmRegistration.unregister(getApplicationContext(), new GcmRegistration.RegistrationResponseHandler() {
				@Override
				public void handleResponse(boolean success) {
					PreferenceUtils.clear_user_preferences( getApplicationContext() );
					PreferenceUtils.update_session_app_version( getApplicationContext() );
					LoginActivity.this.dismissProgressBar();
					
					setup();
				}
			});
		}
		else {
			setup();
		}
	}
	

	private void setup() {
		token = Client.get_token(getApplicationContext());
		Auth.reset();
		
		detectLoginType();
	}
	
	
	/**
	 * Attempt to automatically log the user using a valid token.
	 * Otherwise, switches over to login form.
	 */
	private void detectLoginType() {
		// Auto-login needs both the remember preference and a non-empty token. It skips the form
		// and goes straight to syncing.
		if ( PreferenceUtils.should_remember_user(getApplicationContext()) && !token.equals("") ) {
			autoLogin = true;
			onSucceed();
		}
		else {
			initForm();
		}
	}
}
