/*
 * Shows one user's profile: a header with name, position, clock status and picture, then cards for
 * contact details, upcoming schedules, assigned tools and vehicles, and recent shifts. refresh
 * asks the Cache for several data sets, onGet parses them into the fields, and updateUI rebuilds
 * the layout, with each populate method appending its own card. On the signed-in user's own
 * profile, tapping the picture runs changeProfile, then a permission request, then takePicture or
 * choosePicture, then onActivityResult and finally upload, which copies the image into the cache,
 * queues a sync and refreshes. The takingPicture flag makes one refresh skip reloading while an
 * outside camera or gallery app is active.
 */
package ca.solvaren.mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.equipment.EquipmentProfileFragment;
import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.DateTimeUtils;
import ca.solvaren.mobile.lib.ResultCallback;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.Equipment;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.ProfilePic;
import ca.solvaren.mobile.local.obj.Schedule;
import ca.solvaren.mobile.local.obj.Shift;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.User;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.SyncService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {
  private static final String LOG_TAG = "PROFILE";

  /**
   * Request codes that tell camera results apart from gallery results in onActivityResult.
   */
  private static final int CAMERA_REQUEST_CODE = 1;
  private static final int GALLERY_REQUEST_CODE = 2;

  /**
   * Cap on rows in the job history card, used both for timecard entries and for the user's own
   * shift list.
   */
  private static final int MAX_RECENT_SHIFTS = 8;

  /**
   * Id of the profile being shown; 0 means the signed-in user and is resolved in
   * onActivityCreated.
   */
  private int uID;
  /**
   * True when the profile belongs to the signed-in user; it enables picture editing, lets
   * schedules load without the view-all permission, picks the timecard as shift source and shows
   * shift times.
   */
  private boolean is_user;
  /**
   * Set when the camera or gallery is launched so the next refresh only clears it instead of
   * reloading.
   */
  private boolean takingPicture;
  /**
   * True only when imageUri points to a file this fragment generated for the camera, so
   * changeProfile may delete it; gallery URIs are never deleted.
   */
  private boolean newImg;
  private Uri imageUri;

  private User u;
  private List<Equipment> toolsList;
  private List<Equipment> vehiclesList;
  private List<Schedule> schedules;
  private List<Shift> shifts;
  /**
   * Keyed by job id; left null when the cache has no jobs, which suppresses the schedule card.
   */
  private SparseArray<Job> jobDictionary;
  private SparseArray<Task> taskDictionary;

  /**
   * Row order matters: index 0 is a new picture and index 1 an existing one, matching the click
   * handler in changeProfile.
   */
  private ArrayAdapter<String> optionsAdapter;

  private ImageView profileImage;

  /**
   * Default constructor shows the signed-in user's own profile.
   */
  public ProfileFragment() {
    this(0);
  }

  public ProfileFragment(final int id) {
    uID = id;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final int currUserID = Client.get_user_id(getActivity());
    if (uID == 0) uID = currUserID;
    is_user = (uID == currUserID);

    // Picture and user state is reset every time the activity is created, so nothing from an
    // earlier instance carries over.
    takingPicture = false;
    imageUri = null;
    newImg = false;
    u = null;

    optionsAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item);
    optionsAdapter.add(getString(R.string.picture_new));
    optionsAdapter.add(getString(R.string.picture_existing));
  }

  /**
   * Load this user's schedule
   *
   * @param array the JSON array of schedules
   * @return a sorted list of Schedule objects for this user
   */
  private List<Schedule> loadSchedules(final JSONArray array) {
    // Stays empty when the array is null or the viewer may not see this user's schedules.
    final List<Schedule> list = new LinkedList<>();
    if (array != null) {
      // A user may always see their own schedules; anyone else's need the VIEW_ALL_SCHEDULES
      // permission.
      if (is_user || Client.has_permission(getActivity(), Client.PERMISSION.VIEW_ALL_SCHEDULES)) {
        // Limit scheduled jobs to those within the next 7 days (one week)
        final int now = (int) (System.currentTimeMillis() / 1000L);
        for (int a = 0; a < array.length(); ++a) {
          final Schedule s = Schedule.parse(array.optJSONObject(a));
          if (s.isUserScheduled(uID) &&
              (s.startsToday() || s.isInFuture() && s.startsBefore(now + 604800))) {
            list.add(s);
          }
        }

        // Sorted by Schedule's own natural ordering.
        Collections.sort(list);
      }
    }

    return list;
  }

  @Override
  protected void refresh() {
    if (!takingPicture) {
      showProgressBar();
      // Asks for all data sets at once; onGet receives them as one JSON object keyed by these
      // names.
      Cache.get(getActivity(), this::onGet, "users", "equipment", "sched", "jobs", "tasks",
          "timecard");
    } else {
      // Just finished taking picture
      takingPicture = false;
    }
  }

  private void onGet(final JSONObject cache) {
    // A null or empty cache result is treated as a failure and sends the user home through onFail.
    if (cache != null && cache.length() != 0) {
      // Cleared so a user from an earlier load can't survive if the id is no longer in the list.
      u = null;

      try {
        JSONArray tmp = cache.getJSONArray("users");
        // Scans every user; if the same id appears twice, the last match wins.
        for (int a = 0; a < tmp.length(); ++a) {
          final User tmpUser = User.parse(tmp.getJSONObject(a));
          if (tmpUser != null && tmpUser.getId() == uID) {
            u = tmpUser;
          }
        }

        // A missing user goes through the catch block to onFail. "users" and "equipment" are read
        // with getJSONArray, so a missing key also lands there, while jobs, tasks, sched and
        // timecard use optJSONArray and may be absent.
        if (u == null) throw new JSONException("User doesn't exist");

        tmp = cache.getJSONArray("equipment");

        // The same equipment array is parsed twice with different type arguments, once for the
        // tools card and once for the vehicles card, and each list is then narrowed to items
        // belonging to uID.
        final List<Equipment> tools = Equipment.parse_equipment_array(tmp, 1);
        final List<Equipment> vehicles =
            Equipment.parse_equipment_array(tmp, 2);

        toolsList = Equipment.get_users_equipment(tools, uID);
        vehiclesList = Equipment.get_users_equipment(vehicles, uID);

        // Load jobs
        tmp = cache.optJSONArray("jobs");
        // Reset to null when no jobs are present; populateSchedules needs both dictionaries to be
        // non-null.
        jobDictionary = null;
        if (tmp != null && tmp.length() > 0) {
          jobDictionary = new SparseArray<>();
          for (int a = 0; a < tmp.length(); ++a) {
            final Job job = Job.parse(tmp.optJSONObject(a));
            if (job != null) {
              jobDictionary.put(job.getId(), job);
            }
          }
        }

        // Load tasks (or subjobs)
        tmp = cache.optJSONArray("tasks");
        taskDictionary = null;
        if (tmp != null && tmp.length() > 0) {
          taskDictionary = new SparseArray<>();
          for (int a = 0; a < tmp.length(); ++a) {
            final Task task = Task.parse(tmp.optJSONObject(a));
            if (task != null) {
              taskDictionary.put(task.getId(), task);
            }
          }
        }

        // Load schedules
        tmp = cache.optJSONArray("sched");
        schedules = loadSchedules(tmp);

        // Load shifts
        shifts = new LinkedList<>();
        tmp = cache.optJSONArray("timecard");
        // The cached timecard is used only on the user's own profile and only when it is
        // non-empty; otherwise the user's stored shifts are used.
        if (!is_user || tmp == null || tmp.length() <= 0) {
          // Not the current user or no timecard, so use the user's recent shifts
          int a = 0;
          for (Shift sh : u.getShifts()) {
            // The counter also counts null shifts, so nulls use up slots; the check stops the loop
            // at the ninth element, giving at most eight rows.
            if (a++ == MAX_RECENT_SHIFTS) break;

            if (sh != null) {
              shifts.add(sh);
            }
          }
        } else {
          for (int a = 0; a < tmp.length(); ++a) {
            // Indexes are counted whether or not parsing succeeds, so entries that can't be parsed
            // also reduce the eight rows.
            if (a >= MAX_RECENT_SHIFTS) break;

            final Shift sh = Shift.parse(tmp.optJSONObject(a));
            if (sh != null) {
              shifts.add(sh);
            }
          }
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
        // Posted to the view so the failure handling runs on the UI thread.
        getView().post(() -> onFail(R.string.error_no_data));
        return;
      }

      updateUI();
      dismissProgressBar();
    } else {
      getView().post(() -> onFail(R.string.error_no_data));
    }
  }

  private void updateUI() {
    // The layout is re-applied before filling it, and cards are appended to R.id.details in this
    // order: schedule, tools, vehicles, job history.
    setContentView(R.layout.fragment_profile);
    final View view = getView();
    if (view == null) return;

    populateHeader();

    final LinearLayout llMain = view.findViewById(R.id.details);
    final LayoutInflater inflater = LayoutInflater.from(getActivity());

    populateContactInfo();
    populateSchedules(schedules, inflater, llMain);
    populateEquipment(R.string.user_tools, toolsList, inflater, llMain);
    populateEquipment(R.string.user_vehicles, vehiclesList, inflater, llMain);
    populateJobHistory(inflater, llMain);
  }

  private void populateHeader() {
    final View view = getView();
    if (view == null) return;

    final TextView name = view.findViewById(R.id.name);
    final TextView position = view.findViewById(R.id.position);
    final TextView status = view.findViewById(R.id.status);

    name.setText(u.getName());
    position.setText(u.getPosition());
    // A clocked-in status shows "in at" with the current job name. Any other value shows "out".
    if (u.getStatus() == User.STATUS_CLOCKED_IN) {
      status.setText(String.format(getString(R.string.status_in_at), u.getJobName()));
    } else {
      status.setText(getString(R.string.status_out));
    }

    profileImage = view.findViewById(R.id.image);
    final ImageView imageEdit = view.findViewById(R.id.image_edit);

    // For other users the edit icon is hidden and the picture gets no click listener.
    if (!is_user) {
      imageEdit.setVisibility(View.GONE);
    } else {
      profileImage.setOnClickListener(v -> changeProfile());
    }

    // Drops the placeholder padding and crops the bitmap to fill; the error argument is ignored.
    final ResultCallback<Bitmap> setImage = (bm, err) -> {
      profileImage.setPadding(0, 0, 0, 0);
      profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      profileImage.setImageBitmap(bm);
    };

    // A cached id of 0 means no picture has been cached yet, so nothing is shown from the cache.
    if (u.getCachedProfileId() != 0) {
      final ProfilePic pp = new ProfilePic(u.getCachedProfileId(), ProfilePic.TYPE.USER);
      pp.getImage(getActivity(), setImage);
    }

    // Picture hasn't been cached yet, so attempt to download it
    if (u.getProfileId() > u.getCachedProfileId() &&
        NetworkHelper.getInstance(getActivity()).is_connected()) {
      // New picture found, so download it
      final ProfilePic pp = new ProfilePic(u.getProfileId(), ProfilePic.TYPE.USER);
      // Shows the downloaded picture and records the updated cache for this user; a null bitmap
      // goes through onFail, which leaves the profile.
      pp.updateCache(getActivity(), (bitmap, err) -> {
        if (bitmap == null) {
          // Error getting cache
          onFail(R.string.error_download_pic);
        } else {
          setImage.run(bitmap, null);
          Cache.update_user_profile_cache(getActivity(), uID);
        }
      });
    }
  }

  private void populateContactInfo() {
    final View view = getView();
    if (view == null) return;

    final View contactCard = view.findViewById(R.id.contact);
    String phone = u.getPhone();
    String email = u.getEmail();

    // Null, empty and a literal "null" string (in any letter case) all count as missing; if both
    // phone and email are missing, the whole card is hidden.
    if (phone == null || phone.equals("") || phone.equalsIgnoreCase("null")) {
      phone = null;
    }
    if (email == null || email.equals("") || email.equalsIgnoreCase("null")) {
      email = null;
    }

    if (phone == null && email == null) {
      contactCard.setVisibility(View.GONE);
      return;
    }

    // Populate phone details
    final View contactPhone = view.findViewById(R.id.contact_phone);
    final View phoneButton = view.findViewById(R.id.phone_button);
    final TextView phoneLabel = view.findViewById(R.id.phone);
    if (phone == null) {
      contactPhone.setVisibility(View.GONE);
    } else {
      phoneLabel.setText(phone);
      // The tap only asks for the CALL_PHONE permission set; the call itself starts in
      // onPermissionsGranted.
      phoneButton.setOnClickListener(v -> requestPermissionSet(PERM_SETS.CALL_PHONE));
    }

    // Populate email details
    final View contactEmail = view.findViewById(R.id.contact_email);
    final View emailButton = view.findViewById(R.id.email_button);
    final TextView emailLabel = view.findViewById(R.id.email);
    if (email == null) {
      contactEmail.setVisibility(View.GONE);
    } else {
      emailLabel.setText(email);
      // Opens a send chooser addressed to the user's raw email value.
      emailButton.setOnClickListener(v -> {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { u.getEmail() });
        startActivity(intent);
      });
    }
  }

  private void populateSchedules(final List<Schedule> schedules, final LayoutInflater inflater,
      final ViewGroup root) {
    // The card needs schedules and both dictionaries. If every job lookup below fails, the card is
    // still added with only its heading.
    if (schedules != null && schedules.size() > 0 && jobDictionary != null &&
        taskDictionary != null) {
      final LinearLayout cardSched = (LinearLayout) inflater.inflate(R.layout.floating_card_white,
          root, false);
      final TextView cardSchedTitle = cardSched.findViewById(R.id.card_heading);
      cardSchedTitle.setText(R.string.user_schedule);

      for (final Schedule sched : schedules) {
        final View schedView = inflater.inflate(R.layout.card_item_shift, cardSched, false);
        final TextView schedule_date = schedView.findViewById(R.id.schedule_date);
        final TextView schedule_job = schedView.findViewById(R.id.schedule_job);
        final TextView schedule_time = schedView.findViewById(R.id.schedule_time);

        final Date startDate = sched.getStartDate();
        final Date endDate = sched.getEndDate();

        // Pattern gives the month abbreviation, the day, the year only when the schedule isn't in
        // the current year, and the weekday in parentheses; today's schedule shows "Today"
        // instead.
        final boolean differentYears = !sched.startsThisYear();
        final SimpleDateFormat formatLeft =
            new SimpleDateFormat("MMM d" + (differentYears ? ", yyyy" : "") + " (E)",
                                 Constants.get_default_locale());
        schedule_date.setText(sched.startsToday() ? "Today" : formatLeft.format(startDate));
        final Job job = jobDictionary.get(sched.getJobID());
        // An unknown job id is reported together with every known job id, and that row is skipped.
        if (job == null) {
          final StringBuilder error =
              new StringBuilder("Unable to find scheduled job with ID `").append(sched.getJobID())
                  .append("`\nKnown Job IDs: [");
          for (int a = 0; a < jobDictionary.size(); ++a) {
            if (a != 0) error.append(",");
            error.append(jobDictionary.keyAt(a));
          }
          error.append("]");
          // Debug
          Cache.report_error(getActivity().getApplicationContext(), error.toString());
          continue;
        }
        final String jobName = job.getName();

        String taskName = null;
        // The task is looked up only for positive ids; a missing task leaves just the job name.
        if (sched.getTaskID() > 0) {
          final Task task = taskDictionary.get(sched.getTaskID());
          if (task != null) {
            taskName = task.getName();
          }
        }

        final StringBuilder jobNameFull = new StringBuilder();
        jobNameFull.append(jobName);
        if (taskName != null && !taskName.equals("")) {
          jobNameFull.append(", ").append(taskName);
        }
        schedule_job.setText(jobNameFull.toString());

        final SimpleDateFormat formatRight =
            new SimpleDateFormat("h:mma", Constants.get_default_locale());
        // Lowercased times, e.g. "9:30am - 5:00pm".
        schedule_time.setText(formatRight.format(startDate).toLowerCase() + " - " +
                                  formatRight.format(endDate).toLowerCase());

        final int id = sched.getJobID();
        // The job id is copied into a local variable so the listener opens the job for this row.
        schedView.setOnClickListener(v -> launchFragment(new JobProfileFragment(id)));

        cardSched.addView(schedView);
      }
      root.addView(cardSched);
    }
  }

  private void populateEquipment(final int labelID, final List<Equipment> list,
      final LayoutInflater inflater, final ViewGroup root) {
    if (list != null && list.size() > 0) {
      final LinearLayout cardEquip = (LinearLayout) inflater.inflate(R.layout.floating_card_white,
          root, false);
      final TextView cardEquipTitle = cardEquip.findViewById(R.id.card_heading);
      cardEquipTitle.setText(labelID);

      for (int a = 0; a < list.size(); ++a) {
        final View equipView = inflater.inflate(R.layout.card_item_simple, cardEquip, false);
        final TextView equipText = equipView.findViewById(R.id.item_text);

        final Equipment e = list.get(a);
        equipText.setText(e.getName());
        equipView.setOnClickListener(v -> {
          // The equipment id goes into the inherited extras bundle right before launch, replacing
          // any earlier value.
          extras.putInt(EquipmentProfileFragment.EXTRA_EQUIP_ID, e.getId());
          launchFragment(new EquipmentProfileFragment(), extras);
        });

        cardEquip.addView(equipView);
      }
      root.addView(cardEquip);
    }
  }

  private void populateJobHistory(final LayoutInflater inflater, final ViewGroup root) {
    if (shifts != null && shifts.size() > 0) {
      final LinearLayout cardShift = (LinearLayout) inflater.inflate(R.layout.floating_card_white,
          root, false);
      final TextView cardShiftTitle = cardShift.findViewById(R.id.card_heading);
      cardShiftTitle.setText(R.string.user_jobs);

      for (final Shift shift : shifts) {
        final View shiftView = inflater.inflate(R.layout.card_item_shift, cardShift, false);
        final TextView shift_date = shiftView.findViewById(R.id.schedule_date);
        final TextView shift_job = shiftView.findViewById(R.id.schedule_job);
        final TextView shift_time = shiftView.findViewById(R.id.schedule_time);

        // Shift times are in epoch seconds and are converted to milliseconds for Date.
        final long timestampStart = shift.getTimeIn() * 1000L;
        final Date startDate = new Date(timestampStart);

        // A shift with no positive clock-out time is still open, so the current time is used as
        // its end.
        final long timestampEnd =
            (shift.getTimeOut() > 0) ? shift.getTimeOut() * 1000L : System.currentTimeMillis();
        final Date endDate = new Date(timestampEnd);

        final boolean differentYears = !DateTimeUtils.is_current_year(shift.getTimeIn());
        final SimpleDateFormat formatLeft =
            new SimpleDateFormat("MMM d" + (differentYears ? ", yyyy" : "") + " (E)",
                Constants.get_default_locale());
        shift_date.setText(formatLeft.format(startDate));

        final String jobName = (shift.getJob() == null) ? "[Unknown]" : shift.getJob();
        String taskName = shift.getTask();
        if (taskName == null || taskName.equals("")) {
          taskName = "";
        } else {
          taskName = ", " + taskName;
        }

        shift_job.setText(jobName + taskName);

        if (is_user) {
          final SimpleDateFormat formatRight =
              new SimpleDateFormat("h:mma", Constants.get_default_locale());
          // Whole hours, truncated: a shift of 8h59m shows "8h".
          final String hours = "" + (int) ((endDate.getTime() - startDate.getTime()) / 3600000L);
          shift_time.setText(formatRight.format(startDate).toLowerCase() + " - " +
              formatRight.format(endDate).toLowerCase() + " (" + hours + "h)");
        } else {
          // Shift times and durations are shown only on the user's own profile.
          shift_time.setVisibility(View.GONE);
        }

        final int jobID = shift.getJobId();
        shiftView.setOnClickListener(v -> launchFragment(new JobProfileFragment(jobID)));

        cardShift.addView(shiftView);
      }
      root.addView(cardShift);
    }
  }

  /**
   * Allows the current user to add a new Profile Image for themselves
   */
  private void changeProfile() {
    if (is_user) {
      // Deletes the camera file from an earlier, unused attempt. After a successful upload
      // imageUri is already null, so the uploaded file is kept.
      if (imageUri != null && newImg) {
        Logger.getInstance(getActivity()).log(LOG_TAG, "Deleting unused profile image");

        if (!FileHelper.delete_image_uri(getActivity(), imageUri)) {
          Cache.report_error(getActivity(), "Failed to delete existing profile image");
        }
      }

      imageUri = null;

      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // The which index follows the adapter's row order; each choice first asks for its permission
      // set.
      builder.setAdapter(optionsAdapter, (dialog, which) -> {
        dialog.dismiss();
        if (which == 0) {
          // Take new picture
          requestPermissionSet(PERM_SETS.NEW_PICTURE);
        } else if (which == 1) {
          // Choose existing picture
          requestPermissionSet(PERM_SETS.EXISTING_PICTURE);
        }
      });
      builder.create().show();
    }
  }

  /**
   * Opens the user's default camera client and saves the resulting photograph to a file. This
   * related with the onActivityResult function.
   */
  private void takePicture() {
    // A null URI means no writable location could be made, so the camera isn't launched.
    imageUri = FileHelper.generate_new_image_uri(getActivity(), FileHelper.IMG_TYPE.PROFILE);
    if (imageUri == null) {
      displayMessage(R.string.error_no_external_write);
    } else {
      final PackageManager pm = getActivity().getPackageManager();

      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // The camera is launched only if an app can handle the capture intent; that app is given
      // write access to the target URI.
      if (pm.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);

        // Set only after launching, so the refresh that follows the return is skipped.
        takingPicture = true;
        newImg = true;
      } else {
        displayMessage(R.string.error_no_camera);
      }
    }
  }

  /**
   * Opens the photo gallery and selects an existing photo from it for the profile image. This
   * relates with the onActivityResult function.
   */
  private void choosePicture() {
    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    photoPickerIntent.setType("image/*");
    startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);

    // newImg is false so changeProfile never deletes a gallery image.
    takingPicture = true;
    newImg = false;
  }

  private void callPhone(final String phone) {
    final Intent call = new Intent(Intent.ACTION_CALL);
    call.setData(Uri.parse("tel:" + phone));
    startActivity(call);
  }

  /**
   * After an image is taken or chosen with an outside application, this is called.
   *
   * @param requestCode the ID for the request initializer - a.k.a. what the request was for
   * @param resultCode  a response for whether the transaction was successful or canceled
   * @param data        an Intent object to help process the Activity result
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case CAMERA_REQUEST_CODE:
        // A cancelled capture clears the URI, which makes upload do nothing.
        if (resultCode != Activity.RESULT_OK) {
          imageUri = null;
        }
        upload();
        break;

      case GALLERY_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          // The picked image's URI comes only from a successful result; otherwise imageUri stays
          // null from changeProfile and upload does nothing.
          imageUri = data.getData();
        }
        upload();
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Copies an image to the cache and queues a synchronization
   */
  private void upload() {
    // Clears the old cached picture, then reserves a temporary profile id in the Cache; -1 means
    // that reservation failed.
    if (imageUri != null && is_user) {
      showProgressBar();
      new ProfilePic(u.getCachedProfileId(), ProfilePic.TYPE.USER).clearCache(getActivity());
      final int tempID = Cache.add_user_profile_pic(getActivity(), u.getId());

      if (tempID == -1) {
        onFail(R.string.error_internal);
        return;
      }

      final ProfilePic newProfilePic = new ProfilePic(tempID, ProfilePic.TYPE.USER);
      // The destination file name is derived from the temporary id, which lets a later sync find
      // the copied image.
      final File destination = FileHelper.get_profile_pic_file(getActivity(), newProfilePic);

      FileHelper.copy_uri_to_file(getActivity(), imageUri, destination, (success, error) -> {
        if (success) {
          imageUri = null;
          dismissProgressBar();
          SyncService.queue_sync(getActivity());

          displayMessage(R.string.profile_success);

          // Cleared so this refresh really reloads and shows the new picture.
          takingPicture = false;
          refresh();
        } else {
          Logger.getInstance(getActivity()).error(LOG_TAG, "Error copying image to cache", error);
          onFail(R.string.error_internal);
        }
      });
    }
  }

  /**
   * Every failure ends by leaving the profile through goHome.
   */
  private void onFail(final int stringID) {
    dismissProgressBar();
    displayMessage(stringID);

    goHome();
  }

  @Override
  protected void onPermissionsGranted(final PERM_SETS permSets) {
    // Runs the action that was waiting on each granted permission set.
    if (permSets == PERM_SETS.NEW_PICTURE) {
      takePicture();
    } else if (permSets == PERM_SETS.EXISTING_PICTURE) {
      choosePicture();
    } else if (permSets == PERM_SETS.CALL_PHONE) {
      callPhone(u.getPhone());
    }
  }
}
