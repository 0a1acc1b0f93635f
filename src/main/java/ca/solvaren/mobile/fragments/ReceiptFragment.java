/*
 * Builds and runs a form that records a receipt: an image from the camera or the gallery, a job,
 * an optional task and supplier, an amount and a claim flag. refresh loads the cached jobs, tasks
 * and suppliers, loadData filters and sorts them, and updateUI builds the form and attaches the
 * listeners. Every input change re-runs checkProgress, which enables submit only when there is an
 * image, a job and a positive amount. onSubmitClick stores the receipt in the cache and queues a
 * sync. A camera file created by the fragment is deleted by clearStaleImage when it is replaced,
 * abandoned, or left behind on exit without a successful submit.
 */
package ca.solvaren.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.errors.NoJobsException;
import ca.solvaren.mobile.errors.Site2SiteException;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Receipt;
import ca.solvaren.mobile.local.obj.Supplier;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragment extends BaseFragment implements View.OnClickListener, TextWatcher, DropDownSelect.OnItemSelectedListener {
    private static final String LOG_TAG = "RECEIPT";

    /**
     * Request codes tell onActivityResult whether a camera capture or a gallery pick is returning.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;

    private ImageView existingButton;
    private ImageView captureButton;
    private DropDownSelect jobSelect;
    private DropDownSelect taskSelect;
    private DropDownSelect supplierSelect;
    private CheckBox claimCheckbox;
    private TextView submitButton;

    private Uri imageUri;
    /**
     * Set while the camera or gallery activity is open, so the next refresh skips reloading and
     * keeps the form as filled in; that refresh then clears the flag.
     */
    private boolean takingPicture;
    /**
     * True only when imageUri names a file this fragment created for the camera, so
     * clearStaleImage may delete it; gallery picks keep this false and are never deleted.
     */
    private boolean newImg;

    /**
     * -1 means nothing selected; 0 is the id of the "Other" entries put at the top of the task and
     * supplier lists.
     */
    private int job_id;
    private int task_id;
    private int supply_id;
    /**
     * Holds the typed amount truncated to two decimals, or 0 when the field is empty or invalid.
     */
    private double amount;
    private List<Job> jobs;
    private List<Task> allTasks;
    private List<Supplier> suppliers;

    public ReceiptFragment() { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageUri = null;
        takingPicture = false;
        job_id = -1;
        task_id = -1;
        supply_id = -1;
        newImg = false;
        amount = 0;
    }

    @Override
    protected void refresh() {
        // Returning from the camera or gallery keeps the current form state
        if (!takingPicture) {
            showProgressBar();
            // The callback receives one JSON object holding the three cached arrays. When loadData
            // fails it has already scheduled onFail, which dismisses the progress bar and leaves
            // the screen.
            Cache.get(getActivity(), (data) -> {
                if (!loadData(data))
                    return;

                dismissProgressBar();
                updateUI();
                checkProgress();
            }, "jobs", "tasks", "supply");

        } else
            takingPicture = false;
    }

    private boolean loadData(JSONObject data) {
        if (data == null || data.length() == 0) {
            onFail(R.string.error_no_data);
            return false;
        }

        try {

            JSONArray jsonJobs = data.getJSONArray("jobs");
            if (jsonJobs.length() == 0)
                throw new NoJobsException();

            // A restriction of 0 keeps every job; otherwise only matching jobs stay. For example,
            // a restriction of 3 keeps only jobs whose getCategoryId() is 3, and null results from
            // Job.parse are always skipped.
            int category = PreferenceUtils.get_category_id_restriction(getActivity());

            jobs = new ArrayList<>();
            for (int i = 0; i < jsonJobs.length(); i++) {
                Job job = Job.parse(jsonJobs.getJSONObject(i));
                if (job != null && (category == 0 || job.getCategoryId() == category))
                    jobs.add(job);
            }

            // An empty jobs array and all jobs being filtered out are reported with different
            // messages.
            if (jobs.isEmpty()) {
                onFail(R.string.error_no_jobs_available);
                return false;
            }

            Collections.sort(jobs, Job.BY_COUNT);

            JSONArray jsonTasks = data.getJSONArray("tasks");
            allTasks = new LinkedList<>();
            // Tasks are kept unfiltered here; onJobSelected narrows them to the chosen job.
            for (int i = 0; i < jsonTasks.length(); i++)
                allTasks.add(Task.parse(jsonTasks.getJSONObject(i)));

            JSONArray jsonSupplies = data.getJSONArray("supply");
            suppliers = new LinkedList<>();
            for (int i = 0; i < jsonSupplies.length(); i++)
                suppliers.add(Supplier.parse(jsonSupplies.getJSONObject(i)));
            Collections.sort(suppliers, Supplier.BY_NAME);
            // "Other" (id 0) is inserted after sorting so that it stays first regardless of name
            // order.
            suppliers.add(0, new Supplier(0, getString(R.string.other), ""));

        } catch (JSONException e) {
            e.printStackTrace();
            onFail(R.string.error_no_data);
            return false;
        } catch (Site2SiteException e) {
            e.printStackTrace();
            onFail(e.getErrorMessageID());
            return false;
        }

        return true;
    }

    private void updateUI() {
        // The layout is set again on each refresh, so every view reference below is fetched again
        // and the listeners are attached again.
        setContentView(R.layout.fragment_receipt);

        View view = getView();
        if (view == null)
            return;

        showProgressBar();

        TextView imageHeading = (TextView) view.findViewById(R.id.upload_image_heading);
        existingButton = (ImageView) view.findViewById(R.id.upload_picture);
        captureButton = (ImageView) view.findViewById(R.id.take_picture);
        jobSelect = (DropDownSelect) view.findViewById(R.id.job_select);
        taskSelect = (DropDownSelect) view.findViewById(R.id.task_select);
        supplierSelect = (DropDownSelect) view.findViewById(R.id.supplier_select);
        EditText amountField = (EditText) view.findViewById(R.id.amount);
        claimCheckbox = (CheckBox) view.findViewById(R.id.claim);
        submitButton = (TextView) view.findViewById(R.id.button_pos);

        // Orange buttons mean an image is still needed; grey means one is attached.
        if (imageUri == null)
            makeImageButtonsOrange();
        else
            makeImageButtonsGrey();

        // The required_field string wraps the existing label or hint, marking the three inputs
        // that checkProgress requires: image, job and amount.
        imageHeading.setText(getString(R.string.required_field, imageHeading.getText()));
        jobSelect.setHint(getString(R.string.required_field, jobSelect.getHint()));
        amountField.setHint(getString(R.string.required_field, amountField.getHint()));

        // The widgets receive fresh copies of the lists.
        jobSelect.addItems(new LinkedList<>(jobs));
        supplierSelect.addItems(new LinkedList<>(suppliers));

        existingButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        jobSelect.setOnItemSelectedListener(this);
        taskSelect.setOnItemSelectedListener(this);
        supplierSelect.setOnItemSelectedListener(this);
        amountField.addTextChangedListener(this);

        dismissProgressBar();
    }

    /**
     * Only a camera file created here (newImg) is deleted; a gallery URI is just dropped. imageUri
     * is always cleared, but newImg is left for callers to set.
     */
    private void clearStaleImage() {
        if (imageUri != null && newImg) {
            Logger.getInstance(getActivity()).log(LOG_TAG, "Deleting unused receipt image");

            if (!FileHelper.delete_image_uri(getActivity(), imageUri))
                Cache.report_error(getActivity(), "Failed to delete existing receipt image");
        }

        imageUri = null;
    }

    private void choosePicture() {
        clearStaleImage();

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);

        takingPicture = true;
        newImg = false;
    }

    private void takePicture() {
        clearStaleImage();

        // The output file is reserved before the camera starts; null means no writable storage, so
        // the camera is not launched.
        imageUri = FileHelper.generate_new_image_uri(getActivity(), FileHelper.IMG_TYPE.RECEIPT);
        if (imageUri == null) {
            displayMessage(R.string.error_no_external_write);
            return;
        }

        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Checking for a camera app first avoids starting an intent that no activity can handle.
        List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            // EXTRA_OUTPUT makes the camera write the full image to imageUri, and the write grant
            // lets the camera app write to that URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_REQUEST_CODE);

            takingPicture = true;
            newImg = true;

        } else {
            // No capture follows, so the new entry is removed and the image is still required.
            newImg = true;
            clearStaleImage();
            displayMessage(R.string.error_no_camera);
        }
    }

    private void makeImageButtonsOrange() {
        captureButton.setImageDrawable(getResources().getDrawable(R.drawable.image_capture_orange));
        existingButton.setImageDrawable(getResources().getDrawable(R.drawable.image_existing_orange));
    }

    private void makeImageButtonsGrey() {
        captureButton.setImageDrawable(getResources().getDrawable(R.drawable.image_capture_grey));
        existingButton.setImageDrawable(getResources().getDrawable(R.drawable.image_existing_grey));
    }

    private void checkProgress() {
        // Task and supplier are optional, so they are not part of the check.
        boolean ready = imageUri != null && job_id != -1 && amount > 0;

        if (ready) {
            submitButton.setEnabled(true);

            // setBackground exists only from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16)
                submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_orange_pos));
            else
                submitButton.setBackground(getResources().getDrawable(R.drawable.button_orange_pos));

            submitButton.setTextColor(getResources().getColor(R.color.white));

        } else {
            submitButton.setEnabled(false);

            if (Build.VERSION.SDK_INT < 16)
                submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_disabled_square));
            else
                submitButton.setBackground(getResources().getDrawable(R.drawable.button_disabled_square));

            submitButton.setTextColor(getResources().getColor(R.color.light_grey));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Only a capture that went through keeps imageUri. A cancelled or failed one wrote
            // nothing, so its reserved entry is removed and the buttons stay orange.
            if (resultCode == Activity.RESULT_OK) {
                if (imageUri != null)
                    makeImageButtonsGrey();
            } else {
                if (resultCode != Activity.RESULT_CANCELED)
                    Logger.getInstance(getActivity()).error(LOG_TAG, "Image capture failed. Result code: " + resultCode);
                clearStaleImage();
            }

            checkProgress();

        } else if (requestCode == GALLERY_REQUEST_CODE) {
            // Any other result leaves imageUri as cleared by choosePicture.
            if (resultCode == Activity.RESULT_OK) {
                // The picked content URI is used directly; newImg stays false from choosePicture,
                // so this image is never deleted.
                imageUri = data.getData();
                makeImageButtonsGrey();
            }

            checkProgress();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onJobSelected(int id) {
        job_id = id;
        // Any earlier task is reset because it may belong to another job. The task list is then
        // rebuilt with this job's tasks sorted by count, "Other" (id 0) first, and enabled.
        task_id = -1;

        List<Task> tasks = Task.get_tasks_in_job(allTasks, job_id);
        Collections.sort(tasks, Task.BY_COUNT);

        tasks.add(0,new Task(0, getString(R.string.other), 0, 0, 0, ""));
        taskSelect.removeAllItems();
        taskSelect.addItems(new LinkedList<>(tasks));
        taskSelect.setEnabled(true);
    }

    private void onSubmitClick() {
        showProgressBar();

        // An unselected task or supplier (-1) is stored as 0, the same as "Other".
        int t = task_id != -1 ? task_id : 0;
        int s = supply_id != -1 ? supply_id : 0;

        // The receipt id is 0, and the timestamp is seconds since the epoch cast to int.
        Receipt receipt = new Receipt(0, (int) (System.currentTimeMillis()/1000),
                job_id, t, s, amount, claimCheckbox.isChecked());
        receipt.setImage(getActivity(), imageUri);

        if (Cache.add_receipt(getActivity(), receipt)) {
            // imageUri is cleared before goHome, so clearStaleImage does not delete the image now
            // attached to the saved receipt.
            imageUri = null;
            dismissProgressBar();
            displayMessage(R.string.receipt_success);
            SyncService.queue_sync(getActivity());
            goHome();

        } else
            onFail(R.string.error_internal);
    }

    /**
     * The UI work is posted to the view so that it runs on the main thread even when this is
     * called from the Cache callback. If there is no view, nothing is shown.
     */
    private void onFail(int msgID) {
        View view = getView();
        if (view == null)
            return;

        view.post(() -> {
            dismissProgressBar();
            displayMessage(msgID);
            goHome();
        });
    }

    @Override
    protected void goHome() {
        // Leaving without submitting deletes any unsubmitted camera image; back navigation below
        // does the same.
        clearStaleImage();
        super.goHome();
    }

    @Override
    public void onGoBack() {
        clearStaleImage();
        super.onGoBack();
    }

    @Override
    public void onClick(View view) {
        // The image buttons request permissions first; onPermissionsGranted then starts the
        // capture or the pick.
        if (view.getId() == existingButton.getId())
            requestPermissionSet(PERM_SETS.EXISTING_PICTURE);
        else if (view.getId() == captureButton.getId())
            requestPermissionSet(PERM_SETS.NEW_PICTURE);
        else if (view.getId() == submitButton.getId())
            onSubmitClick();
    }

    @Override
    protected void onPermissionsGranted(PERM_SETS set) {
        if (set == PERM_SETS.NEW_PICTURE)
            takePicture();
        else if (set == PERM_SETS.EXISTING_PICTURE)
            choosePicture();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // BigDecimal parses the exact typed digits, so "12.345" becomes 12.34 with no binary
            // rounding. Zero, negative or non-numeric text falls to the catch, which sets amount
            // to 0 and shows a message. checkProgress then runs either way.
            BigDecimal a = new BigDecimal(s.toString());
            // Truncate to two decimal places, at the digits as typed
            if (a.signum() > 0)
                amount = a.setScale(2, RoundingMode.DOWN).doubleValue();
            else
                throw new Exception();
        } catch (Exception e) {
            amount = 0;
            displayMessage(R.string.invalid_amount);

        } finally {
            checkProgress();
        }
    }

    @Override
    public void onItemSelected(View v, int position, int id) {
        // The source view's id decides which selection changed. A new job also rebuilds the task
        // list through onJobSelected.
        if (v.getId() == jobSelect.getId())
            onJobSelected(id);
        else if (v.getId() == taskSelect.getId())
            task_id = id;
        else if (v.getId() == supplierSelect.getId())
            supply_id = id;

        checkProgress();
    }
}
