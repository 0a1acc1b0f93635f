package ca.solvaren.mobile.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import ca.solvaren.mobile.BaseActivity;
import ca.solvaren.mobile.Config;
import ca.solvaren.mobile.MainActivity;
import ca.solvaren.mobile.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of every screen shown in MainActivity. The fragment's view is an empty container that
 * setContentView fills, refresh() runs on every resume, progress and messages go through the
 * BaseActivity, and navigation goes through MainActivity's fragment stack. Runtime permissions are
 * asked for in named sets, with the answer coming back through onPermissionsGranted or
 * onPermissionsDenied.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Groups of runtime permissions asked for together, one per feature.
	 */
	protected enum PERM_SETS {
		/**
		 * Request codes come from these ordinals, so reordering or inserting a set changes the
		 * codes of any request still open.
		 */
		CAMERA, CALL_PHONE, NEW_PICTURE, EXISTING_PICTURE, GPS
	}

	/**
	 * Request codes are this base plus the set's ordinal, kept clear of codes that subclasses use
	 * for their own requests (ClockFragment uses 1).
	 */
	private static final int PERM_REQUEST_BASE = 100;

	protected Config config;
	/**
	 * Per-fragment bundle that subclasses fill and hand to launchFragment(f, extras).
	 */
	protected Bundle extras = new Bundle();

	private FrameLayout root;
	/**
	 * True while onResume runs refresh(). The fragment manager is still executing the state change
	 * then, so navigation asked for from refresh is posted instead of run at once.
	 */
	private boolean resuming;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = Config.get_instance(getActivity());
	}


	/**
	 * The view is an empty frame; subclasses fill it with setContentView, usually from refresh().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built from the inflater's context so it takes the theme of the screen it is shown in.
		root = new FrameLayout(inflater.getContext());
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}


	@Override
	public void onDestroyView() {
		// Cleared so that a setContentView after the view is gone does nothing, instead of filling
		// a detached frame.
		root = null;
		super.onDestroyView();
	}


	/**
	 * Runs after onActivityCreated on the first showing, and again each time the fragment comes
	 * back, such as after the camera or gallery returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resuming = true;
		try {
			refresh();
		} finally {
			// Reset in finally, so an exception from refresh does not leave later navigation
			// always posted.
			resuming = false;
		}
	}


	/**
	 * Loads data and (re)builds the fragment's view.
	 */
	protected abstract void refresh();


	/**
	 * Inflates the layout into the fragment's view in place of what was there. Does nothing
	 * before the view exists or after it is destroyed.
	 */
	protected void setContentView(int layout) {
		if (root == null)
			return;
		// Old content is removed first, so each refresh shows exactly one copy of the layout.
		root.removeAllViews();
		LayoutInflater.from(root.getContext()).inflate(layout, root, true);
	}


	protected void showProgressBar() {
		Activity a = getActivity();
		if (a instanceof BaseActivity)
			((BaseActivity) a).showProgressBar();
	}


	protected void showProgressBar(String message) {
		Activity a = getActivity();
		if (a instanceof BaseActivity)
			((BaseActivity) a).showProgressBar(message);
	}


	protected void dismissProgressBar() {
		Activity a = getActivity();
		if (a instanceof BaseActivity)
			((BaseActivity) a).dismissProgressBar();
	}


	/**
	 * Zero shows nothing, as in BaseActivity.
	 */
	protected void displayMessage(int id) {
		Activity a = getActivity();
		if (a instanceof BaseActivity)
			((BaseActivity) a).displayMessage(id);
	}


	protected void displayMessage(String message) {
		Activity a = getActivity();
		if (a instanceof BaseActivity)
			((BaseActivity) a).displayMessage(message);
	}


	/**
	 * Pops the stack back to the home screen, adding it if it is missing.
	 */
	protected void goHome() {
		List<Fragment> list = new LinkedList<Fragment>();
		list.add(new HomeFragment());
		// clear=true pops the stack down to home. launchFragment passes false and pushes instead.
		launchFragments(list, true);
	}


	/**
	 * Same as the back key: leaves this screen, or closes the app from the home screen.
	 */
	protected void goBack() {
		final Activity a = getActivity();
		// Does nothing when the host is not MainActivity.
		if (a instanceof MainActivity) {
			navigate(new Runnable() {
				@Override
				public void run() {
					((MainActivity) a).goBack();
				}
			});
		}
	}


	/**
	 * Called by MainActivity.goBack just before this fragment is popped. Nothing by default.
	 */
	public void onGoBack() {
	}


	protected void launchFragment(Fragment fragment) {
		List<Fragment> list = new LinkedList<Fragment>();
		list.add(fragment);
		launchFragments(list, false);
	}


	/**
	 * The bundle becomes the new fragment's arguments as is, not a copy.
	 */
	protected void launchFragment(Fragment fragment, Bundle args) {
		// The same Bundle object is used, so later changes to it reach the new fragment.
		fragment.setArguments(args);
		launchFragment(fragment);
	}


	private void launchFragments(final List<Fragment> list, final boolean clear) {
		final Activity a = getActivity();
		if (a instanceof MainActivity) {
			navigate(new Runnable() {
				@Override
				public void run() {
					((MainActivity) a).launchFragments(list, clear);
				}
			});
		}
	}


	/**
	 * Runs a fragment stack change now, or right after the current state change when called from
	 * the refresh() of onResume: popping the stack there would throw "FragmentManager is already
	 * executing transactions". A posted change is dropped if the activity is finishing by then.
	 */
	private void navigate(final Runnable change) {
		if (!resuming) {
			change.run();
			return;
		}
		// The activity is captured now, because getActivity may return null by the time the post
		// runs.
		final Activity a = getActivity();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Dropped on a finishing or destroyed activity, whose fragments can no longer be
				// changed.
				if (!a.isFinishing() && !a.isDestroyed())
					change.run();
			}
		});
	}


	/**
	 * Calls onPermissionsGranted at once when every permission of the set is already held (always
	 * the case before Android 6). Otherwise asks the user, and the answer arrives through
	 * onRequestPermissionsResult.
	 */
	protected void requestPermissionSet(PERM_SETS set) {
		String[] permissions = get_permissions(set);
		boolean granted = true;
		for (String p : permissions) {
			// Any one missing permission makes the whole set count as not held.
			if (ContextCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED)
				granted = false;
		}

		// Before Android 6 permissions are granted at install, so the set goes straight to
		// onPermissionsGranted.
		if (granted || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onPermissionsGranted(set);
		} else {
			requestPermissions(permissions, PERM_REQUEST_BASE + set.ordinal());
		}
	}


	/**
	 * Answers only the request codes of requestPermissionSet. A cancelled request (no results)
	 * counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int index = requestCode - PERM_REQUEST_BASE;
		// Codes from 100 to 104 are this class's own. Any other code goes to the default handling.
		if (index < 0 || index >= PERM_SETS.values().length) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		PERM_SETS set = PERM_SETS.values()[index];

		// An empty result array arrives when the request is interrupted, and it counts as denied.
		boolean granted = grantResults != null && grantResults.length > 0;
		if (granted) {
			for (int result : grantResults) {
				// One refused permission denies the whole set.
				if (result != PackageManager.PERMISSION_GRANTED)
					granted = false;
			}
		}

		if (granted)
			onPermissionsGranted(set);
		else
			onPermissionsDenied(set);
	}


	protected void onPermissionsGranted(PERM_SETS set) {
	}


	protected void onPermissionsDenied(PERM_SETS set) {
		// Subclasses that override this without calling super show no message.
		displayMessage(R.string.error_permission_denied);
	}


	private static String[] get_permissions(PERM_SETS set) {
		switch (set) {
			case CALL_PHONE:
				return new String[] { Manifest.permission.CALL_PHONE };
			case EXISTING_PICTURE:
				// From Android 13, reading gallery images needs READ_MEDIA_IMAGES instead of
				// READ_EXTERNAL_STORAGE.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					return new String[] { Manifest.permission.READ_MEDIA_IMAGES };
				return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
			case GPS:
				return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
			case CAMERA:
			// Taking a new picture needs only the camera. A set added without its own case also
			// falls back to the camera.
			case NEW_PICTURE:
			default:
				return new String[] { Manifest.permission.CAMERA };
		}
	}
}
