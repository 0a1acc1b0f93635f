package ca.solvaren.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.VersionService;

import java.io.File;

/**
 * Update screen. It says whether the installed version is still accepted, downloads the latest
 * package from the server and hands it to the system installer.
 * Opened from Settings, from the update notification, and forced when the server rejects the
 * app's version.
 */
public class UpdateActivity extends BaseActivity {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set here so its views exist when onStart calls refresh.
		setContentView(R.layout.activity_update);
	}


	@Override
	public void refresh() {
		// needs_update is only true after a version check answered "must" in this process. A
		// version rejected by any other request opens this screen without setting it.
		TextView message = (TextView) findViewById(R.id.update_message);
		message.setText(VersionService.needs_update() ? R.string.update_required : R.string.update_optional);

		// refresh runs on every start. Setting the listener replaces the old one, so a click still
		// starts only one download.
		findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onUpdateClick();
			}
		});
	}


	private void onUpdateClick() {
		showProgressBar(getString(R.string.update_downloading));

		// The handler runs on the main thread, whatever the outcome.
		NetworkHelper.getInstance(this).download_apk_update(new NetworkHelper.NetworkResponseHandler<File>() {
			@Override
			public void handleResponse(NetworkHelper.NETWORK_ERROR error, File file) {
				// Dismissed first, so the dialog is gone whether the download failed or worked.
				dismissProgressBar();

				// A download reported without error still counts as failed when no file exists on
				// disk.
				if ( error != NetworkHelper.NETWORK_ERROR.NO_ERROR || file == null || !file.exists() ) {
					Logger.getInstance(getApplicationContext()).log("UPDATE", "Download failed: " + error.toString());
					displayMessage(R.string.update_download_fail);
					return;
				}

				install(file);
			}
		});
	}


	/**
	 * Opens the downloaded package in the system installer. The file lives in the app's private
	 * folder, so the installer reads it through the FileProvider with a read grant.
	 */
	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileHelper.get_file_provider_uri(this, apk), APK_MIME_TYPE);
		// Without this grant the installer could not open a file in the app's private folder.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}
}
