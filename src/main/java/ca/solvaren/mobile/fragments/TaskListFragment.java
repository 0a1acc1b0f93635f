/*
 * Shows the tasks of one job that have one task type, and lets the user create, edit, flag,
 * complete and photograph them. refresh reads the cached "tasks" JSON, keeps the matching tasks in
 * the tasks field, builds the layout, and hands the list to updateList, which wires each row's
 * buttons back to methods of this class. Adding a picture is a fixed chain: addPicture stores the
 * tag and asks for permissions, onPermissionsGranted starts the camera or gallery,
 * onActivityResult sets imageUri, and saveImage and saveImagePreview copy the file, build a
 * preview, rotate it and record it. tID, tag and imageUri carry that chain's state between calls,
 * and takingPic makes the next refresh skip one reload. Any failure in the chain ends in
 * imgSaveFail, and every change ends by queueing a sync and calling refresh.
 */
package ca.solvaren.mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.ImageHelper;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.local.obj.TaskPic;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.OnListItemButtonClickListener;
import ca.solvaren.mobile.ui.adapters.ScheduleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared across callbacks: the job and type that filter the list, the task chosen
 * for a picture, the pending picture tag and URI, and the row whose button bar is open.
 */
public class TaskListFragment extends BaseFragment
{
    /**
     * Create a new fragment for managing tasks
     *
     * @param jID  Job ID that the tasks belong to
     * @param type Type of task to list
     */
    public TaskListFragment(int jID, Task.TYPE type)
    {
        // Every field is set here, so the picture chain starts with no target task, a STANDARD tag
        // and no pending image.
        super();
        this.jID = jID;
        // -1 means no task has been picked yet; it is replaced by a task ID when a row's picture
        // button is tapped.
        this.tID = -1;
        this.taskType = type;
        this.tag = TaskPic.PIC_TYPE.STANDARD;
        this.openSubMenu = null;
        this.takingPic = false;
        this.imageUri = null;
    }

    /**
     * Create a new fragment for managing tasks. The job and task type are restored from the
     * last ones used.
     */
    public TaskListFragment()
    {
        // A job ID of 0 is the signal for onActivityCreated to load the job and task type from
        // preferences instead of using these defaults.
        this(0, Task.TYPE.REGULAR);
    }

    /*********************************************************************
     * Core Methods
     */

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        // Given a job ID of 0, the fragment reopens the last job and type that were shown. Given
        // any other ID, that job and type are stored so a later no-argument construction can
        // restore them.
        if (jID == 0)
        {
            jID = PreferenceUtils.get_last_job_id(this.getActivity());
            taskType = Task.TYPE.parseInt(PreferenceUtils.get_last_task_type(this.getActivity()));
        }
        else
        {
            PreferenceUtils.set_last_job_id(this.getActivity(), this.jID);
            PreferenceUtils.set_last_task_type(this.getActivity(), this.taskType.getId());
        }
        // The job and type are settled before the base class's own onActivityCreated runs, so that
        // setup already sees the final values.
        super.onActivityCreated(savedInstanceState);
    }

    @Override protected void refresh()
    {
        // A detached fragment has no activity or view to load into, so nothing is done.
        if (this.isDetached())
        {
            return;
        }

        // takingPic is set while the camera or gallery is open. That refresh skips the reload once
        // and clears the flag in the else branch.
        if (!takingPic)
        {
            showProgressBar();

            // Loads the cached object under the "tasks" key. The handler rebuilds the list and the
            // whole view each time, so any change followed by refresh redraws everything.
            Cache.get(this.getActivity(), new Cache.CacheJSONHandler()
            {
                @Override
                public void ready(JSONObject json)
                {
                    // A null or empty object sends the user home through onFail, posted to the
                    // view so it runs on the UI thread.
                    if (json != null && json.length() != 0)
                    {
                        try
                        {
                            int i;
                            // A new list is built on each load, and row positions always index
                            // into it. The listeners read the field itself, so they use the latest
                            // list.
                            tasks = new ArrayList<Task>();
                            JSONArray taskArray = json.getJSONArray("tasks");
                            for (i = 0; i < taskArray.length(); ++i)
                            {
                                Task task = Task.parse(taskArray.getJSONObject(i));
                                // A task is kept only if it belongs to this job and has this type.
                                // For example, an EXTRA task in job 5 is skipped when this
                                // fragment shows REGULAR tasks for job 5.
                                if (task.isInJob(jID))
                                {
                                    if (task.getType() == taskType)
                                    {
                                        tasks.add(task);
                                    }
                                }
                            }
                            // Sorted with the BY_COMPLETION comparator before the adapter is
                            // built, so the row positions in the listeners match this order.
                            Collections.sort(tasks, Task.BY_COMPLETION);
                        }
                        catch (JSONException e)
                        {
                            // A parse error abandons the load. onFail is posted and the method
                            // returns before any layout is set.
                            e.printStackTrace();
                            getView().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onFail(R.string.error_no_data);
                                }
                            });
                            return;
                        }

                        // Create view
                        dismissProgressBar();
                        // Replaces the progress display with the list layout. The views below are
                        // looked up after this so they belong to the new layout.
                        setContentView(R.layout.activity_task_list);

                        // Decide which view we will display
                        TextView noTasks       = (TextView) getView().findViewById(R.id.no_tasks);
                        TextView listTitle     = (TextView) getView().findViewById(R.id.title);
                        ImageButton addNewTask = (ImageButton) getView().findViewById(R.id.button_add);
                        // Picks the title and empty-list text for the type. Only DEFICIENCY and
                        // EXTRA make the add button visible. REGULAR leaves it as the layout
                        // defines it.
                        switch (taskType)
                        {
                            case REGULAR:
                                listTitle.setText(getString(R.string.title_tasks));
                                noTasks.setText(getString(R.string.no_tasks));
                                break;
                            case DEFICIENCY:
                                listTitle.setText(getString(R.string.title_deficiencies));
                                noTasks.setText(getString(R.string.no_def));
                                addNewTask.setVisibility(View.VISIBLE);
                                break;
                            case EXTRA:
                                listTitle.setText(getString(R.string.title_extras));
                                noTasks.setText(getString(R.string.no_extra));
                                addNewTask.setVisibility(View.VISIBLE);
                                break;
                        }

                        // The click listener is set for every type, and passing null to launchEdit
                        // opens the create form instead of the edit form.
                        addNewTask.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                launchEdit(null);
                            }
                        });

                        // Configure the task list
                        if (tasks.size() > 0)
                        {
                            // Hide the 'no tasks' notice if we have tasks to display
                            noTasks.setVisibility(View.GONE);
                        }

                        // Get the list's view
                        final ListView taskList = (ListView) getView().findViewById(R.id.task_list);
                        // Posted so it runs after the list has laid out its rows. If the last
                        // adapter index equals the last visible position, every task fits and the
                        // shadow is hidden. For example, with 3 tasks, if row 2 is visible, 3 - 1
                        // == 2 and the shadow goes away.
                        updateList(taskList);

                        // Check if we have less tasks than we can display in the list,
                        // if so, hide the shadow
                        taskList.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ((taskList.getAdapter().getCount() - 1) == taskList.getLastVisiblePosition())
                                {
                                    getView().findViewById(R.id.shadow).setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    else
                    {
                        getView().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onFail(R.string.error_no_data);
                            }
                        });
                    }
                }
            }, "tasks");
        }
        else
        {
            takingPic = false;
        }
    }

    private void updateList(final ListView listView)
    {
        // Configure the list adapter
        ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), jID, tasks);
        adapter.setImportantListener(new OnListItemButtonClickListener()
        {
            @Override
            public void onClick(int position)
            {
                // Toggles the flag for this job, queues a sync to push the change, then reloads so
                // the row and sort order reflect it.
                tasks.get(position).toggleImportant(getActivity(), jID);
                SyncService.queue_sync(getActivity());
                refresh();
            }
        });
        adapter.setCompleteListener(new OnListItemButtonClickListener()
        {
            @Override
            public void onClick(int position)
            {
                // Same pattern as the important toggle: a local change, a queued sync, then a full
                // reload, which can move the task under BY_COMPLETION order.
                tasks.get(position).toggleComplete(getActivity(), jID);
                SyncService.queue_sync(getActivity());
                refresh();
            }
        });
        adapter.setEditListener(new OnListItemButtonClickListener()
        {
            @Override
            public void onClick(int position)
            {
                launchEdit(tasks.get(position));
            }
        });

        adapter.setViewPicsListener(new OnListItemButtonClickListener()
        {
            @Override
            public void onClick(int position)
            {
                // tID is stored as well as passed, so the field still names the last task the user
                // acted on.
                tID = tasks.get(position).getId();
                launchFragment(new TaskPicsFragment(tID, jID));
            }
        });
        adapter.setAddPicsListener(new OnListItemButtonClickListener()
        {
            @Override
            public void onClick(int position)
            {
                // Get task ID to know which task we attach picture to
                tID = tasks.get(position).getId();

                // Request picture
                if (taskType == Task.TYPE.REGULAR)
                {
                    // Regular tasks skip the before/after chooser and always get the STANDARD tag.
                    // Other types first show a popup to choose BEFORE, AFTER or no tag.
                    addPicture(TaskPic.PIC_TYPE.STANDARD);
                }
                else
                {
                    // Load popup menu
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.dialog_pic_type, null);

                    // Configure popup
                    final PopupWindow popupDialog = new PopupWindow(getActivity());
                    popupDialog.setContentView(popupView);
                    popupDialog.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                    popupDialog.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
                    popupDialog.setFocusable(true);
                    popupDialog.setBackgroundDrawable(new BitmapDrawable());
                    popupDialog.setAnimationStyle(android.R.style.Animation_Dialog);
                    popupDialog.setOutsideTouchable(false);
                    // The popup fills the screen over the fragment's view, and outside touches do
                    // not dismiss it. The user has to pick one of the three options.
                    popupDialog.showAtLocation(getView(), Gravity.CENTER, 0, 0);

                    // Set up clicks
                    popupView.findViewById(R.id.tag_before).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Each option closes the popup first, then starts the picture chain
                            // with its own tag. tag_none maps to STANDARD, the same tag regular
                            // tasks get.
                            popupDialog.dismiss();
                            addPicture(TaskPic.PIC_TYPE.BEFORE);
                        }
                    });
                    popupView.findViewById(R.id.tag_after).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            popupDialog.dismiss();
                            addPicture(TaskPic.PIC_TYPE.AFTER);
                        }
                    });
                    popupView.findViewById(R.id.tag_none).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            popupDialog.dismiss();
                            addPicture(TaskPic.PIC_TYPE.STANDARD);
                        }
                    });
                }
            }
        });
        // Tapping a row toggles its button bar, and only one bar is open at a time. Tap A and A
        // opens. Tap B and A closes while B opens. Tap B again and B closes, and openSubMenu
        // becomes null.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Hide any open buttons
                if (openSubMenu != null)
                {
                    openSubMenu.setVisibility(View.GONE);
                }

                // Collapse or expand current task depending on what we've previously clicked
                View tappedSubMenu = view.findViewById(R.id.sub_menu);
                if (tappedSubMenu != openSubMenu)
                {
                    tappedSubMenu.setVisibility(View.VISIBLE);  // expand the button view
                    openSubMenu = tappedSubMenu;                // remember which button we've tapped
                }
                else
                {
                    openSubMenu = null;
                }
            }
        });
    }

    private void addPicture(TaskPic.PIC_TYPE type)
    {
        // The tag is kept in a field because the picture is only created later, in saveImage,
        // after the permission request and the activity result come back.
        tag = type;

        // Create a dialog that lets us either take a new picture or pick an existing one
        ArrayAdapter<String> pickerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item);
        pickerAdapter.add(getString(R.string.picture_new));
        pickerAdapter.add(getString(R.string.picture_existing));
        new AlertDialog.Builder(getActivity())
                .setAdapter(pickerAdapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // The index matches the order in which the two entries were added: 0 takes
                        // a new picture and 1 picks an existing one. Each choice asks for its own
                        // permission set, which comes back through onPermissionsGranted.
                        if (which == 0)
                        {
                            requestPermissionSet(PERM_SETS.NEW_PICTURE);
                        }
                        else // which == 1
                        {
                            requestPermissionSet(PERM_SETS.EXISTING_PICTURE);
                        }
                    }
                })
                .create()
                .show();
    }

    /*********************************************************************
     * Pictures
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    /**
     * These request codes let onActivityResult tell a camera result from a gallery result.
     */
    private static final int GALLERY_REQUEST_CODE = 2;
    private static final String LOG_TAG = "TASK_LIST";

    /**
     * Set once the camera or gallery activity is started, so the refresh that follows does not
     * rebuild the list under the pending save.
     */
    private boolean takingPic;
    private Uri imageUri;
    private TaskPic.PIC_TYPE tag;

    /**
     * Launches the camera to take a picture
     */
    private void takePicture()
    {
        // The target file is created before the camera starts. A null URI means no writable
        // location was available, and nothing is launched.
        imageUri = FileHelper.generate_new_image_uri(getActivity(), FileHelper.IMG_TYPE.TASK_PIC);
        if (imageUri == null)
        {
            displayMessage(R.string.error_no_external_write);
            return;
        }

        PackageManager packageManager = getActivity().getPackageManager();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checks that some app can handle the capture intent before starting it. Starting an
        // intent that no activity can handle throws ActivityNotFoundException.
        List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (cameraApps.size() > 0)
        {
            // With EXTRA_OUTPUT the camera writes straight into imageUri, and the write grant lets
            // it open that URI. The result intent is therefore not read on the camera path.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
            // Set only after a successful launch. If there is no camera app, the flag stays false
            // and the next refresh reloads as usual.
            takingPic = true;
        }
        else
        {
            displayMessage(R.string.error_no_camera);
        }
    }

    /**
     * Launches the gallery view to choose a picture
     */
    private void choosePicture()
    {
        // Unlike the camera path, no URI is prepared here. imageUri comes from the result intent's
        // data in onActivityResult.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE);
        takingPic = true;
    }

    /**
     * Perform the corresponding image-related action now that we have permission.
     */
    @Override protected void onPermissionsGranted(PERM_SETS permSet)
    {
        // Only the two picture sets lead anywhere. Any other granted set is ignored here.
        if (permSet == PERM_SETS.NEW_PICTURE)
        {
            takePicture();
        }
        else if (permSet == PERM_SETS.EXISTING_PICTURE)
        {
            choosePicture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The camera already wrote to imageUri. A result other than OK clears it, so saveImage
        // shows the failure message instead of saving an empty or partial file.
        if (requestCode == CAMERA_REQUEST_CODE)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                imageUri = null;
            }
            saveImage();
        }
        else if (requestCode == GALLERY_REQUEST_CODE)
        {
            // As on the camera path, a cancelled pick clears imageUri, so a URI left over from an
            // earlier capture or pick is not saved again.
            if (resultCode == Activity.RESULT_OK)
            {
                // The picked image's content URI is used directly as the copy source in saveImage.
                imageUri = intent.getData();
            }
            else
            {
                imageUri = null;
            }
            saveImage();
        }
        // Passed on after handling, so the base class still sees every result, including other
        // request codes.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Save the last image captured or picked. This will only work if either takePicture or choosePicture
     * has been called.
     */
    private void saveImage()
    {
        // When the capture or pick failed, an error is shown and refresh is called. While
        // takingPic is still set from the launch, that refresh only clears the flag and does not
        // reload.
        if (imageUri == null)
        {
            displayMessage(R.string.error_img_fail);
            this.refresh();
            return;
        }

        // Display progress to user
        showProgressBar();

        // create model for pic
        final TaskPic pic = new TaskPic(tID, jID, tag);

        // Copy image to file

        FileHelper.copy_uri_to_file(getActivity(), imageUri, FileHelper.get_task_pic_private_file(getActivity(), pic), (success, e) -> {
            // The copy writes to the task picture's private file. On failure the error is reported
            // and imgSaveFail deletes the new picture before resetting the UI.
            if (!success)
            {
                Cache.report_error(getActivity(), "Error saving task pic");
                imgSaveFail(pic);
            }
            else
            {
                // The preview is made from the private copy, not from imageUri, so it matches the
                // file that is kept.
                saveImagePreview(pic, FileHelper.get_task_pic_private_file(getActivity(), pic));
            }
        });
    }

    private void saveImagePreview(TaskPic pic, File src)
    {
        // Uses a new single-thread executor for each save to decode and compress the image off the
        // main thread. The handler posts the file and cache steps back to the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try
            {
                // Load image.
                Bitmap bmp = ImageHelper.load_image_ram_safe(getActivity(), src);

                // Scale to an appropriate size.
                float max = Math.max(bmp.getWidth(), bmp.getHeight());
                // Caps the longer side at 150 pixels. A 3000x2000 image gives max 3000 and a
                // factor of 150/3000 = 0.05, so it becomes 150x100. Images whose longer side is
                // 150 or less are kept as they are.
                if (max > 150)
                {
                    bmp = ImageHelper.scale_bitmap(bmp, 150 / max);
                }

                // Convert to bytes.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect here.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                final byte[] preview = stream.toByteArray();
                stream.flush();
                stream.close();

                // Save bytes.
                mainThreadHandler.post(() ->
                {
                    // Back on the main thread, the preview bytes are saved first, then rotated,
                    // then the picture is recorded. Each step runs only if the one before it
                    // succeeded.
                    FileHelper.save_task_pic_preview(getActivity(), pic, preview, (success, e) -> {
                        if (!success)
                        {
                            // An error occurred while saving the image. Cancel this and
                            // report the error.
                            Cache.report_error(getActivity(), "Error saving task pic preview");
                            imgSaveFail(pic);
                        }
                        else
                        {

                            // Rotate the preview as needed
                            final int rotation = ImageHelper.get_image_rotation(src.getAbsolutePath());

                            File previewFile = FileHelper.get_task_pic_preview_file(getActivity(), pic);
                            // Source and destination are the same preview file, so it is rotated
                            // in place by the amount read from the full-size copy.
                            ImageHelper.rotate_square_ram_safe(getActivity(), previewFile, previewFile, rotation, (success1, e1) -> {
                                if (!success1)
                                {
                                    // An error occurred while rotating the image. Cancel this and
                                    // report the error.
                                    Logger.getInstance(getActivity()).error(LOG_TAG, "Error rotating task pic", e1);
                                    // Any step that fails reports the error and calls imgSaveFail,
                                    // which deletes the picture so the files already written do
                                    // not stay behind.
                                    Cache.report_error(getActivity(), "Error rotating task pic");
                                    imgSaveFail(pic);
                                }
                                else
                                {
                                    // Save the task pic data to database
                                    if (!Cache.add_task_pic(getActivity(), pic))
                                    {
                                        // An error occurred while saving the picture data. Cancel
                                        // this and report the error.
                                        Cache.report_error(getActivity(), "Error saving task pic data to DB");
                                        // If the database record fails, the saved files are
                                        // dropped the same way through imgSaveFail.
                                        imgSaveFail(pic);
                                    }
                                    else
                                    {
                                        // Only after files and record are all in place is a sync
                                        // queued and the list reloaded to show the new picture.
                                        SyncService.queue_sync(getActivity());
                                        displayMessage(R.string.picture_saved);

                                        // Refresh the activity.
                                        refresh();
                                    }
                                }
                            });
                        }
                    });
                });
            }
            catch (IOException e)
            {
                // A failure while loading or compressing is sent back to the main thread. The
                // report passes the exception's cause, and the picture is cleaned up.
                mainThreadHandler.post(() ->
                {
                    Logger.getInstance(getActivity()).error(LOG_TAG, "Failed generating task pic preview", e);
                    Cache.report_error(getActivity(), "Failed generating task pic preview", e.getCause());
                    imgSaveFail(pic);
                });
            }
        });
        // The one task still runs; the worker thread ends after it.
        executor.shutdown();
    }

    /**
     * Cancels all progress for saving the image, then displays a message and refreshes the UI.
     */
    private void imgSaveFail(TaskPic pic)
    {
        // The null check lets callers that have no picture object yet still reset the UI.
        // Otherwise the picture's stored data is deleted before the message is shown.
        if (pic != null)
        {
            pic.delete(getActivity());
        }
        dismissProgressBar();
        displayMessage(R.string.error_img_fail);
        // The list is reloaded after the failure, which takes it out of the picture-saving state.
        refresh();
    }

    /*********************************************************************
     * Other
     */
    private int jID;
    /**
     * ID of the task the current picture belongs to, or the last one opened. It is set just before
     * TaskPicsFragment starts or before addPicture is called.
     */
    private int tID;

    private Task.TYPE taskType;
    /**
     * Working value for the launchEdit popup's important toggle. It is reset each time the popup
     * opens and read when the form is confirmed.
     */
    private boolean important;
    private List<Task> tasks;
    /**
     * Button bar of the row currently expanded, or null when none is open.
     */
    private View openSubMenu;

    /**
     * Launch a pane to edit a given item, or to create a new one.
     *
     * @param task Item to edit, or null to create a new one.
     */
    private void launchEdit(final Task task)
    {
        // Load popup menu
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup serves both creating and editing. task being null selects create mode for the
        // title, the default flag and the save action.
        View popupView = inflater.inflate(R.layout.dialog_edit_important_text, null);

        // Configure popup
        final PopupWindow popupDialog = new PopupWindow(getActivity());
        popupDialog.setContentView(popupView);
        popupDialog.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupDialog.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popupDialog.setFocusable(true);
        popupDialog.setBackgroundDrawable(new BitmapDrawable());
        popupDialog.setAnimationStyle(android.R.style.Animation_Dialog);
        popupDialog.setOutsideTouchable(false);
        popupDialog.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);

        // Setup view title
        TextView title = (TextView) popupView.findViewById(R.id.title);
        StringBuilder titleText = new StringBuilder();
        if (task == null)
        {
            titleText.append(getString(R.string.task_new));
        }
        else
        {
            titleText.append(getString(R.string.task_edit));
        }
        titleText.append(" ");
        // The title gets a type word for DEFICIENCY and EXTRA. For REGULAR nothing follows the
        // space after the action word.
        if (taskType == Task.TYPE.DEFICIENCY)
        {
            titleText.append(getString(R.string.deficiency));
        }
        else if (taskType == Task.TYPE.EXTRA)
        {
            titleText.append(getString(R.string.extra));
        }
        title.setText(titleText);

        // Configure "important" button
        this.important = (task != null) && task.isImportant(jID);
        final ImageButton imp = (ImageButton) popupView.findViewById(R.id.button_important);
        imp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each tap flips the working value and swaps the background between orange
                // (important) and black (not important).
                important = !important;
                if (important)
                {
                    // setBackground exists only from API 16, so older releases use
                    // setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT < 16)
                    {
                        imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_orange));
                    }
                    else
                    {
                        imp.setBackground(getResources().getDrawable(R.drawable.button_orange));
                    }
                }
                else
                {
                    if (Build.VERSION.SDK_INT < 16)
                    {
                        imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black));
                    }
                    else
                    {
                        imp.setBackground(getResources().getDrawable(R.drawable.button_black));
                    }
                }
            }
        });
        // The starting look is set from the task's current flag. Only the orange case is applied,
        // and a task that is not important keeps the layout's background.
        if (this.important)
        {
            if (Build.VERSION.SDK_INT < 16)
            {
                imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_orange));
            }
            else
            {
                imp.setBackground(getResources().getDrawable(R.drawable.button_orange));
            }
        }

        // Configure "edit text"
        final EditText field = (EditText) popupView.findViewById(R.id.text_field);
        // The text field is prefilled with the current name when editing and left empty when
        // creating.
        field.setHint(getString(R.string.create_task_hint));
        if (task != null)
        {
            field.setText(task.getName());
        }

        // Configure ok/cancel buttons
        popupView.findViewById(R.id.button_pos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String newName = field.getText().toString().trim();
                // A blank name after trimming closes the popup with a message and changes nothing.
                if (newName.equals(""))
                {
                    popupDialog.dismiss();
                    displayMessage(R.string.field_empty);
                }
                else
                {
                    // Create/edit the task
                    final SyncService.SyncCompleteHandler refresher;
                    // A new task refreshes once now and again when its sync finishes. An edited
                    // task refreshes only now and gets no handler.
                    if (task == null)
                    {
                        Cache.add_task(getActivity(), newName, taskType, jID, important);
                        refresher = new SyncService.SyncCompleteHandler()
                        {
                            @Override
                            public void onSyncComplete(NetworkHelper.NETWORK_ERROR nerr, int updated)
                            {
                                refresh();
                            }
                        };
                    }
                    else
                    {
                        task.edit(getActivity(), jID, newName, important);
                        refresher = null;
                    }
                    SyncService.queue_sync(getActivity(), refresher);

                    // Dismiss the popup
                    popupDialog.dismiss();
                    // Reloads at once so the local change shows before the sync has finished.
                    refresh();
                }
            }
        });
        popupView.findViewById(R.id.button_neg).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel only closes the popup. The next launchEdit resets important, so a toggle
                // made here does not carry over.
                popupDialog.dismiss();
            }
        });
    }

    /*********************************************************************
     * Activity Management
     */

    private void onFail(int messageID)
    {
        // Used when the task data can't be loaded. The progress display is cleared and the message
        // shown before leaving for the home screen.
        this.dismissProgressBar();
        this.displayMessage(messageID);
        goHome();
    }
}
