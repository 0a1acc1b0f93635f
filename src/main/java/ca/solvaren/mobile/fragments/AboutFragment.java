package ca.solvaren.mobile.fragments;

import android.view.View;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.services.VersionService;

/**
 * About screen, opened from Settings: the app's name and the installed version number.
 */
public class AboutFragment extends BaseFragment {

	public AboutFragment(){
	}

	@Override
	protected void refresh() {
		// Inflated again on every refresh, replacing the earlier view's contents.
		setContentView(R.layout.fragment_about);

		View root_view = getView();
		// Null before the view exists or after it is destroyed. setContentView did nothing in that
		// case either.
		if(root_view == null)
			return;

		// The version is the same number sent to the server at login and in version checks. It
		// reads 0 when the package cannot be found.
		TextView version = (TextView) root_view.findViewById(R.id.about_version);
		version.setText(getString(R.string.about_version, VersionService.get_version_number(getActivity())));
	}
}
