/*
 * Shows one piece of equipment, found by its id in the locally cached equipment list, with its
 * picture, fields, checkout status and reported problems. It also lets the user report a problem,
 * replace the picture from the camera or gallery, and start or stop trip tracking for vehicles.
 * Trip actions go through a bound TripTrackingService. The fragment registers as that service's
 * event listener while bound and unbinds on pause. Picture and GPS actions first request
 * permission sets, and onPermissionsGranted then routes to the matching action. Most changes are
 * written to Cache, followed by a queued sync and a reload of the cache.
 */
package ca.solvaren.mobile.fragments.equipment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.lib.ResultCallback;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.ProfilePic;
import ca.solvaren.mobile.local.obj.Vehicle;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.services.TripTrackingService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EquipmentProfileFragment extends BaseFragment implements ServiceConnection,
        View.OnClickListener, TripTrackingService.TripEventListener {
    public static final String EXTRA_EQUIP_ID = "equip_id";

    private static final String LOG_TAG                = "EQUIP_PROFILE";
    /**
     * Request codes let onActivityResult tell a camera result apart from a gallery result; the two
     * values must stay distinct.
     */
    private static final int    CAMERA_REQUEST_CODE    = 1;
    private static final int GALLERY_REQUEST_CODE  = 2;

    /**
     * Equipment id looked up in the cached list. It comes from the arguments or, when absent, from
     * the last id stored in preferences.
     */
    private int eID;
    private Equipment equip;
    private TripTrackingService trackService;
    /**
     * True only while bindService has reported success. onPause uses it to decide whether there is
     * a binding to release.
     */
    private boolean bound;
    View              tripStart, tripEnd;
    TextView statusLabel;

    private Uri imageUri;
    /**
     * True when imageUri points to a file this fragment created for the camera, so changeProfile
     * may delete it. Gallery picks set it false because they point to the user's own image.
     */
    private boolean newImg;
    /**
     * Set while the camera or gallery activity is open, so the refresh on return skips one cache
     * reload.
     */
    private boolean takingPicture;
    /**
     * Remembers a GPS-permitted start request made before the service connected.
     * onServiceConnected consumes it.
     */
    private boolean shouldStartTracking;
    private ArrayAdapter<String> optionsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        trackService = null;
        Bundle args = getArguments();
        // A missing or zero id falls back to the last equipment shown. A real id is saved as the
        // new fallback, so a recreated fragment without arguments reopens the same item.
        eID = args.getInt(EXTRA_EQUIP_ID, 0);
        if (eID == 0) {
            eID = PreferenceUtils.get_last_equip_id(getActivity());
        } else {
            PreferenceUtils.set_last_equip_id(getActivity(), eID);
        }
        imageUri = null;
        newImg = false;
        takingPicture = false;
        shouldStartTracking = false;
        optionsAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item);
        // Order matters: position 0 is a new photo and position 1 an existing one, matching the
        // which checks in changeProfile.
        optionsAdapter.add(getString(R.string.picture_new));
        optionsAdapter.add(getString(R.string.picture_existing));
        super.onCreate(savedInstanceState);
        Logger.getInstance(getActivity()).log(LOG_TAG, "Created");
    }

    @Override
    protected void refresh() {
        // Returning from the camera or gallery skips one reload and clears the flag. upload clears
        // the flag itself before calling refresh, so a finished upload still reloads.
        if (!takingPicture) {
            reloadCache();
        } else {
            takingPicture = false;
        }
        Logger.getInstance(getActivity()).log(LOG_TAG, "Refresh");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only vehicles use trip tracking. This rebinds after onPause released the service; equip
        // is still null before the first cache load, so nothing binds then.
        if (equip instanceof Vehicle && trackService == null) {
            bindTrackingService();
        }
        Logger.getInstance(getActivity()).log(LOG_TAG, "Resume");
    }

    // Load data from the cache and switch over to the main UI - run async with progress
    private void reloadCache() {
        showProgressBar();
        // Cache.get delivers the "equipment" data through a callback. Failures are posted to the
        // view so the error and navigation run on the view's thread.
        Cache.get(getActivity(), data -> {
            if (data == null || data.length() == 0) {
                getView().post(() -> {onFail(R.string.error_no_data); goHome();});
                return;
            }
            // Cleared first so a missing id is detected rather than leaving a previously loaded
            // item shown.
            equip = null;
            try {
                JSONArray equipJson = data.getJSONArray("equipment");
                for (int i = 0; i < equipJson.length(); i++) {
                    Equipment newEquip = Equipment.parse(equipJson.getJSONObject(i));
                    if (newEquip != null && newEquip.getId() == eID) {
                        // Vehicles are wrapped in Vehicle so the instanceof Vehicle checks
                        // elsewhere enable trip tracking and the truck placeholder.
                        if (newEquip.isVehicle()) {
                            equip = new Vehicle(newEquip);
                        } else {
                            equip = newEquip;
                        }
                        break;
                    }
                }
                if (equip == null) {
                    // A missing id is turned into a JSONException so it shares the single error
                    // path with malformed data.
                    throw new JSONException("Equipment does not exist locally");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                getView().post(() -> {onFail(R.string.error_no_data); goHome();});
                return;
            }
            updateUI();
            dismissProgressBar();
        }, "equipment");
    }

    // Update the view with the new data
    private void updateUI() {
        // The layout is set again on every update, so each view is re-found and every listener is
        // attached again below.
        setContentView(R.layout.fragment_equipment_profile);
        View view = getView();
        if (view == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup rootLayout = view.findViewById(R.id.details);
        // populateInfo runs before populateTrips so the layout is filled before trip buttons are
        // looked up. Problems are added last, as an extra card appended to the details layout.
        populateInfo(view);
        populatePicture(view);
        populateTrips(view);
        populateProblems(inflater, rootLayout);
    }

    // Set up the main view (for displaying the current equipment profile picture)
    private void populatePicture(View view) {

        ImageView imView = view.findViewById(R.id.image);
        // The placeholder shows until a cached or downloaded bitmap arrives through the callback.
        // The callback also removes padding and switches to center crop for real photos.
        imView.setImageResource(equip instanceof Vehicle ? R.drawable.truck : R.drawable.hammer);
        ResultCallback<Bitmap> callback = (bmp, error) -> {
            imView.setPadding(0, 0, 0, 0);
            imView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imView.setImageBitmap(bmp);
        };

        // A cached id of 0 means no picture has been stored locally yet.
        if (equip.getCachedProfileId() != 0) {
            ProfilePic cache = new ProfilePic(equip.getCachedProfileId(), ProfilePic.TYPE.EQUIPMENT);
            cache.getImage(getActivity(), callback);
        }
        // The server id being newer triggers a download. For example, with cached id 3 and profile
        // id 5, picture 3 shows at once, then picture 5 replaces it and is recorded as cached.
        // Without a connection the cached picture stays.
        if (equip.getProfileId() > equip.getCachedProfileId() &&
                NetworkHelper.getInstance(getActivity()).is_connected()) {
            ProfilePic pic = new ProfilePic(equip.getProfileId(), ProfilePic.TYPE.EQUIPMENT);
            pic.updateCache(getActivity(), (bmp, error) -> {
                if (bmp == null) {
                    onFail(R.string.error_download_pic);
                    return;
                }
                callback.run(bmp, null);
                Cache.update_equip_profile_cache(getActivity(), eID);
            });
        }

        imView.setOnClickListener((v) -> changeProfile());
    }

    // Set up the information fields for the equipment
    private void populateInfo(View view) {
        TextView textView = view.findViewById(R.id.title);
        textView.setText(equip.getName());

        View fab = view.findViewById(R.id.report);
        fab.setOnClickListener(this::onReport);

        View infoCard = view.findViewById(R.id.main_info);
        TextView typeHeader = infoCard.findViewById(R.id.card_heading);
        String type = getResources().getQuantityString(
                equip instanceof Vehicle ? R.plurals.equip_type_vehicle : R.plurals.equip_type_tool,
                1);
        // Capitalizes only the first character of the singular plural string, for example "tool"
        // becomes "Tool". It assumes the string is not empty.
        type = type.substring(0, 1).toUpperCase() + type.substring(1);
        typeHeader.setText(getString(R.string.equip_profile_info_heading, type));

        statusLabel = view.findViewById(R.id.owner);
        statusLabel.setOnClickListener(this);
        // An available item shows a plain label. A checked-out item names its owner as a user or
        // as a job, and onStatusClick opens that owner's profile.
        if (equip.isAvailable()) {
            statusLabel.setText(getString(R.string.equip_available));
        } else {
            statusLabel.setText(getString(
                    equip.isOwnerAUser() ? R.string.checked_out_user :
                            R.string.checked_out_job, equip.getOwnerName()));
        }

        ViewGroup fieldDataLayout = view.findViewById(R.id.field_data);
        // Earlier rows are cleared so repeated updates do not stack duplicate property rows.
        fieldDataLayout.removeAllViews();
        List<String> propertyNames = equip.getPropertyNames();
        if (!propertyNames.isEmpty()) {
            fieldDataLayout.setVisibility(View.VISIBLE);
            LayoutInflater propInflater = LayoutInflater.from(getActivity().getApplicationContext());
            for (String property : propertyNames) {
                View entry = propInflater.inflate(R.layout.equipment_field_item, fieldDataLayout, false);
                TextView fieldLabelView = entry.findViewById(R.id.field_label);
                TextView fieldDataView = entry.findViewById(R.id.field_data);
                fieldLabelView.setText(property);
                fieldDataView.setText(equip.getPropertyValue(property));
                fieldDataLayout.addView(entry);
            }
        } else {
            fieldDataLayout.setVisibility(View.GONE);
        }
    }

    // Set up the trip tracking buttons and connect to the service if necessary
    private void populateTrips(View view) {
        tripStart = view.findViewById(R.id.vehicle_track_start);
        tripEnd = view.findViewById(R.id.vehicle_track_end);
        // Trip buttons only get listeners for vehicles. trackStatusChanged keeps them hidden
        // otherwise, because startEnabled requires a Vehicle.
        if (equip instanceof Vehicle) {
            if (trackService == null) {
                // When the service is not bound yet, the button state is set later by
                // onServiceConnected.
                bindTrackingService();
            } else {                // in case we returned and the state changed in the mean time
                trackStatusChanged();
            }
            tripStart.setOnClickListener(this);
            tripEnd.setOnClickListener(this);
        }
    }

    // Bind to the tracking service if necessary
    private void bindTrackingService() {
        Intent serviceInt = new Intent(getActivity(), TripTrackingService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously in onServiceConnected.
        bound = getActivity().bindService(serviceInt, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            displayMessage(R.string.trip_no_start);
            getActivity().unbindService(this);
        }
    }

    // Adjust the UI to reflect any changes in the current tracking status
    private void trackStatusChanged() {
        // Silently return if there is no UI at the moment
        if (getView() == null || tripStart == null) {
            return;
        }

        // Start is allowed only if the service says this vehicle can be tracked. End appears only
        // when that holds and a trip is already running, so at most one of the two buttons is
        // visible.
        boolean startEnabled = equip instanceof Vehicle && (trackService != null &&
                trackService.isTrackingAvailable(equip.getId()));
        boolean endEnabled = trackService != null && trackService.isTrackingInProgress();
        tripStart.setVisibility(startEnabled && !endEnabled ? View.VISIBLE : View.GONE);
        tripEnd.setVisibility(startEnabled && endEnabled ? View.VISIBLE : View.GONE);
        // Clickability is restored here because startTracking disables the start button while a
        // start is pending.
        tripStart.setClickable(true);
        tripEnd.setClickable(true);
    }

    private void onStartTrackClick() {
        if  (trackService == null) {
            return;
        }
        // The actual start happens in onPermissionsGranted once GPS permissions are granted.
        requestPermissionSet(BaseFragment.PERM_SETS.GPS);
    }

    // Begin tracking - assume location permissions are active
    private void startTracking() {
        showProgressBar();
        tripStart.setClickable(false);
        // The service reports the result asynchronously through onTripStartSuccess or
        // onTripStartError, which re-enable the start button.
        trackService.startTracking(equip.getId());
        dismissProgressBar();
    }

    @Override
    public void onTripStartSuccess() {
        tripStart.setClickable(true);
        displayMessage(R.string.trip_started);
        trackStatusChanged();
    }

    @Override
    public void onTripStartError(final TripTrackingService.ERROR error) {
        tripStart.setClickable(true);
        // Zero means no detail text. An error not listed in the switch shows only the generic
        // trip_no_start message.
        int errorId = 0;
        switch (error) {
            case NO_LOC_SERVICE:
            case LOC_START_FAIL:
                errorId = R.string.error_trip_loc_fail;
                break;
            case NO_GPS_ACCESS:
                errorId = R.string.error_trip_no_gps;
                break;
        }

        String msg = getString(R.string.trip_no_start);
        // With a mapped error the message becomes the base text, a colon, and the detail text.
        msg += errorId != 0 ? ": " + getString(errorId) : "";
        displayMessage(msg);
    }

    @Override
    public void onTripRuntimeError(final TripTrackingService.ERROR error) {
        // The button state is refreshed first, since an interrupted trip may no longer be in
        // progress.
        trackStatusChanged();
        int errorId = 0;
        switch (error) {
            case NO_GPS_ACCESS:
                errorId = R.string.error_trip_no_gps;
                break;
            case LOC_SERVICE_LOST:
                errorId = R.string.error_trip_loc_fail;
                break;
        }

        String msg = getString(R.string.error_trip_interrupt);
        msg += errorId != 0 ? ": " + getString(errorId) : "";
        displayMessage(msg);
    }

    private void onEndTrackClick() {
        if (trackService != null) {
            showProgressBar();
            trackService.stopTracking();
            // Stopping produces trip data to upload, so a sync is queued right away.
            SyncService.queue_sync(getActivity());
            displayMessage(R.string.trip_stopped);
            trackStatusChanged();
            dismissProgressBar();
        }
    }

    // Add a problem card to the details view
    private void populateProblems(LayoutInflater inflater, ViewGroup rootLayout) {
        List<Equipment.Problem> problems = equip.getProblems();
        // With no problems the card is not added at all, rather than shown empty.
        if (problems == null || problems.size() <= 0) {
            return;
        }

        LinearLayout problemCard = (LinearLayout) inflater.inflate(R.layout.floating_card_white,
                rootLayout, false);
        TextView problemCardHeading = problemCard.findViewById(R.id.card_heading);
        problemCardHeading.setText(getString(R.string.problems_heading));
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy", Constants.get_default_locale());
        for (Equipment.Problem p : problems) {
            View problemItem = inflater.inflate(R.layout.card_item_equip_problem, problemCard, false);
            TextView problemDate = problemItem.findViewById(R.id.problem_date);
            TextView problemContent = problemItem.findViewById(R.id.problem_content);
            // Problem times are in seconds and converted to milliseconds for Date. The long
            // literal keeps the multiply in 64-bit: 1,700,000,000 seconds becomes
            // 1,700,000,000,000 ms, which would overflow an int.
            problemDate.setText(formatter.format(new Date(p.getTime() * 1000L)));
            problemContent.setText(p.getProblem());
            problemCard.addView(problemItem);
        }
        rootLayout.addView(problemCard);
    }

    // Display the problem reporting dialog
    private void onReport(View anchorView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The input dialog is shown as a full-screen focusable PopupWindow. An empty
        // BitmapDrawable background is set together with focusable so the popup can be dismissed.
        View dialogView = inflater.inflate(R.layout.dialog_text_input, null);
        PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(dialogView);
        popup.setWidth(LayoutParams.MATCH_PARENT);
        popup.setHeight(LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(anchorView, Gravity.CENTER, 0 , 0);

        TextView dialogHeading = dialogView.findViewById(R.id.dialog_heading);
        dialogHeading.setText(getString(R.string.report_title_upper));
        EditText edittext = dialogView.findViewById(R.id.text_field);
        edittext.setHint(getString(R.string.report_prompt));
        // 200 density-independent pixels are converted to pixels. For example, at density 2.0 the
        // field is 400 px tall.
        edittext.setHeight((int) (200 * getResources().getDisplayMetrics().density));
        edittext.setGravity(Gravity.TOP | Gravity.START);
        View cancel = dialogView.findViewById(R.id.dialog_action_neg);
        cancel.setOnClickListener((v) -> popup.dismiss());
        TextView confirm = dialogView.findViewById(R.id.dialog_action_pos);
        confirm.setText(getString(R.string.conf_report));
        confirm.setOnClickListener((v) -> {
            String report = edittext.getText().toString().trim();
            // Only whitespace counts as empty because the text is trimmed. Such a report is
            // rejected and the popup stays open.
            if (!report.equals("")) {
                // The report is stored locally and uploaded by the queued sync. refresh reloads
                // the cache so the new problem appears in the problem card.
                Cache.report_problem(getActivity(), eID, report);
                displayMessage(R.string.report_success);
                popup.dismiss();
                SyncService.queue_sync(getActivity());
                refresh();
            } else {
                displayMessage(R.string.report_empty);
            }
        });
    }

    // Prompt user for a new equipment profile picture
    private void changeProfile() {
        // A camera file from an earlier attempt that was never uploaded is deleted before starting
        // over. Gallery images are never deleted because newImg is false for them.
        if (imageUri != null && newImg) {
            Logger.getInstance(getActivity()).log(LOG_TAG, "Deleting unused profile image");
            if (!FileHelper.delete_image_uri(getActivity(), imageUri)) {
                Cache.report_error(getActivity(), "Failed to delete existing profile image");
            }
        }
        // Cleared so a cancelled gallery pick leaves no stale uri for upload.
        imageUri = null;
        new AlertDialog.Builder(this.getActivity())
                .setAdapter(optionsAdapter, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        requestPermissionSet(BaseFragment.PERM_SETS.NEW_PICTURE);
                    } else if (which == 1) {
                        requestPermissionSet(BaseFragment.PERM_SETS.EXISTING_PICTURE);
                    }
                })
                .create().show();
    }

    // Take a new picture
    private void takePicture() {
        // The output file is created before launching the camera so the camera writes the full
        // image there. A null uri means no writable storage.
        imageUri = FileHelper.generate_new_image_uri(getActivity(), FileHelper.IMG_TYPE.PROFILE);
        if (imageUri == null) {
            displayMessage(R.string.error_no_external_write);
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is checked for first because launching an intent with no handling activity
        // would fail.
        if (pm.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The camera app needs write permission on the uri to store the photo into it.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
            takingPicture = true;
            newImg = true;
        } else {
            displayMessage(R.string.error_no_camera);
        }
    }

    // Select a pre-existing picture instead
    private void choosePicture() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);
        takingPicture = true;
        newImg = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // A cancelled camera clears the uri, so upload does nothing and takingPicture stays
            // set until the next refresh clears it.
            if (resultCode != Activity.RESULT_OK) {
                imageUri = null;
            }
            upload();
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery returns the chosen image's uri in the result intent. A cancel leaves
                // imageUri null from changeProfile.
                imageUri = intent.getData();
            }
            upload();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void upload() {
        if (imageUri != null) {
            // The old cached picture is cleared, then a new local profile id is allocated and the
            // image is copied into its cache file, so the next load shows the new picture before
            // any sync.
            showProgressBar();
            //temporarily clear cached profile so it is forced to reload
            ProfilePic clear = new ProfilePic(equip.getProfileId(), ProfilePic.TYPE.EQUIPMENT);
            clear.clearCache(getActivity());

            final int pfid = Cache.add_equip_profile_pic(getActivity(), eID);
            // -1 signals that Cache could not allocate a local picture id.
            if (pfid == -1) {
                onFail(R.string.error_internal);
                return;
            }
            ProfilePic newCache = new ProfilePic(pfid, ProfilePic.TYPE.EQUIPMENT);
            FileHelper.copy_uri_to_file(getActivity(), imageUri,
                    FileHelper.get_profile_pic_file(getActivity(), newCache), (success, e) -> {
                if (!success) {
                    Logger.getInstance(getActivity()).error(LOG_TAG, "Error copying image to cache", e);
                    onFail(R.string.error_internal);
                    return;
                }
                // Clearing the uri after a successful copy keeps changeProfile from deleting it
                // later. takingPicture is reset so refresh performs the reload.
                imageUri = null;
                dismissProgressBar();
                SyncService.queue_sync(getActivity());
                displayMessage(R.string.profile_success);
                takingPicture = false;
                refresh();
            });
        }
    }

    private void onFail(int errorMsg) {
        dismissProgressBar();
        displayMessage(errorMsg);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only connections for the trip service are handled. The binder is cast to
        // TripServiceBinder to reach the running service instance.
        if (name.getClassName().equals(TripTrackingService.class.getCanonicalName())) {
            Logger.getInstance(getActivity()).log(LOG_TAG, "Trip service bound");
            TripTrackingService.TripServiceBinder binder = (TripTrackingService.TripServiceBinder) service;
            trackService = binder.getService();
            trackService.addEventListener(this);
            trackStatusChanged();
            // Completes a start requested in onPermissionsGranted while the service was still
            // unbound.
            if (shouldStartTracking) {
                shouldStartTracking = false;
                startTracking();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (name.getClassName().equals(TripTrackingService.class.getCanonicalName())) {
            Logger.getInstance(getActivity()).log(LOG_TAG, "Connection to Trip service lost!");
            // On an unexpected disconnect the listener is dropped and the buttons are hidden,
            // because trackStatusChanged sees a null service.
            deleteTrackService();
            trackStatusChanged();
        }
    }

    @Override
    public void onPause() {
        // The listener is removed and the service is unbound on pause so that no events reach a
        // hidden fragment. onResume binds again. A binding is released even when the service is
        // lost or not yet connected.
        if (bound) {
            bound = false;
            deleteTrackService();
            getActivity().unbindService(this);
        }
        super.onPause();
        Logger.getInstance(getActivity()).log(LOG_TAG, "Paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.getInstance(getActivity()).log(LOG_TAG, "Stopped");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.getInstance(getActivity()).log(LOG_TAG, "Destroyed");
    }

    private void deleteTrackService() {
        // A null check makes this safe to call twice, from both onServiceDisconnected and onPause.
        if (trackService != null) {
            trackService.removeEventListener(this);
            trackService = null;
        }
    }

    private void onStatusClick() {
        // Clicks on an available item do nothing. A checked-out item opens the owner's user
        // profile or job profile, depending on the owner type.
        if (!equip.isAvailable()) {
            if (equip.isOwnerAUser()) {
                launchFragment(new ProfileFragment(equip.getOwnerId()));
            } else {
                launchFragment(new JobProfileFragment(equip.getOwnerId()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the trip buttons and the status label, told apart by view identity.
        // These are the fields assigned in populateInfo and populateTrips.
        if (v == tripStart) {
            onStartTrackClick();
        } else if (v == tripEnd) {
            onEndTrackClick();
        } else if (v == statusLabel) {
            onStatusClick();
        }
    }

    @Override
    protected void onPermissionsGranted(BaseFragment.PERM_SETS req) {
        if (req.equals(BaseFragment.PERM_SETS.GPS)) {
            // If the service is not yet bound, the start is deferred through shouldStartTracking
            // until onServiceConnected; otherwise tracking starts right away.
            if (trackService == null) {
                shouldStartTracking = true;
                bindTrackingService();
            } else {
                startTracking();
            }
        } else if (req.equals(BaseFragment.PERM_SETS.NEW_PICTURE)) {
            // The picture actions are reached only after their permission sets are granted, as
            // requested from changeProfile.
            takePicture();
        } else if (req.equals(BaseFragment.PERM_SETS.EXISTING_PICTURE)) {
            choosePicture();
        }
    }
}
