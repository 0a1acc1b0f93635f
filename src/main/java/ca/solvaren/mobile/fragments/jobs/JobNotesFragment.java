/*
 * Shows, adds, edits, marks important and deletes the notes of one job. The notes live in the
 * local cache, and each change is pushed by queuing a sync. The job id comes from the constructor
 * or, when that is zero, from the last job id saved in preferences; onActivityCreated resolves it
 * before refresh uses it. refresh loads "jnotes", keeps that job's notes, sorts them, rebuilds the
 * screen and calls updateList, which wires the adapter and its buttons. Every change writes to the
 * cache, queues a sync and calls refresh again, so the whole list is redrawn. The important field
 * is shared by the add and edit popups and holds the toggle state of whichever popup is open.
 */
package ca.solvaren.mobile.fragments.jobs;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.JobNote;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.OnListItemButtonClickListener;
import ca.solvaren.mobile.ui.adapters.JobNoteAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a way to view/edit job notes for a job.
 */
public class JobNotesFragment
        extends BaseFragment {

    /**
     * Zero means no job was given, and the last saved job id is used instead.
     */
    private int jID;
    private List<JobNote> notes;
    private ListView notesList;

    /**
     * Toggle state for the open popup. Both popups reset it when they open, so a value left over
     * from a closed popup is overwritten before use.
     */
    private boolean important;

    /**
     * Android recreates fragments through the no-argument constructor. Here that gives jID zero,
     * which falls back to the saved job id.
     */
    public JobNotesFragment() {
        this(0);
    }

    public JobNotesFragment(int jID) {
        this.jID = jID;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A nonzero id is saved so that a later instance created with zero can restore it. A zero
        // id is replaced by whatever was saved last.
        if (jID == 0) {
            jID = PreferenceUtils.get_last_job_id(getActivity());
        } else {
            PreferenceUtils.set_last_job_id(getActivity(), jID);
        }
    }

    @Override
    protected void refresh() {
        showProgressBar();
        Cache.get(getActivity(), new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject json) {
                // The screen may have been left before the cache answered.
                if (getView() == null) return;
                if (json == null || json.length() == 0) {
                    // Failures are posted to the view, so the progress bar, message and navigation
                    // run on the view's thread.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            onFail(R.string.error_no_data);
                        }
                    });
                } else {
                    try {
                        // Rebuilt on every refresh. Only notes whose job id equals jID are kept,
                        // and notes that fail to parse are dropped.
                        notes = new ArrayList<>();
                        JSONArray array = json.getJSONArray("jnotes");
                        for (int i = 0; i < array.length(); i++) {
                            JobNote note = JobNote.parse(array.getJSONObject(i));
                            if (note != null && note.getJobId() == jID)
                                notes.add(note);
                        }
                        Collections.sort(notes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                onFail(R.string.error_no_data);
                            }
                        });
                        // Returning here stops the screen from being built from a partly filled
                        // list.
                        return;
                    }
                    dismissProgressBar();
                    // The whole layout is replaced on each refresh, which is why the add button,
                    // list reference and adapter are set again below.
                    setContentView(R.layout.activity_job_notes);
                    // The empty-state view stays visible only when no notes matched this job.
                    if (notes.size() > 0) getView().findViewById(R.id.no_notes).setVisibility(View.GONE);
                    getView().findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddNoteClick();
                        }
                    });
                    notesList = (ListView) getView().findViewById(R.id.list_notes);
                    updateList();
                    // Posted so the check runs after the list has laid out its rows. When the last
                    // item is already visible (for example, 5 items with last visible position 4),
                    // there is nothing left to scroll to and the shadow is hidden.
                    notesList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (notesList.getAdapter().getCount() - 1 == notesList.getLastVisiblePosition())
                                getView().findViewById(R.id.shadow).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, "jnotes");
    }

    private void onAddNoteClick() {
        // this view is just being inflated to be used in a popup window
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the popup window becomes its container.
        final View dialog_view = inflater.inflate(R.layout.dialog_edit_important_text, null);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(dialog_view);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        ((TextView) dialog_view.findViewById(R.id.title)).setText(getString(R.string.new_note));
        final EditText field = (EditText) dialog_view.findViewById(R.id.text_field);
        field.setHint(getString(R.string.job_note_hint));

        // A new note starts as not important, and the button keeps its layout background until it
        // is toggled.
        important = false;
        final ImageButton imp = (ImageButton) dialog_view.findViewById(R.id.button_important);
        imp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                important = !important;
                if (important) {
                    // setBackground exists only from API level 16, so older versions use
                    // setBackgroundDrawable to get the same effect.
                    if (Build.VERSION.SDK_INT < 16)
                        imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_orange));
                    else imp.setBackground(getResources().getDrawable(R.drawable.button_orange));
                } else {
                    if (Build.VERSION.SDK_INT < 16)
                        imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black));
                    else imp.setBackground(getResources().getDrawable(R.drawable.button_black));
                }
            }
        });
        dialog_view.findViewById(R.id.button_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        dialog_view.findViewById(R.id.button_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = field.getText().toString().trim();
                // The text is trimmed, so input made only of whitespace is rejected and the popup
                // stays open.
                if (!text.equals("")) {
                    // The sync is queued and the success message shown only when the cache reports
                    // that the note was created. The popup closes and the list reloads either way.
                    if (Cache.create_job_note(getActivity(), jID, text, important)) {
                        SyncService.queue_sync(getActivity());
                        displayMessage(R.string.job_note_created);
                    }
                    popup.dismiss();
                    refresh();
                } else {
                    displayMessage(R.string.job_note_empty);
                }
            }
        });
    }

    private void updateList() {
        // The adapter reads the notes list built by the latest refresh. Its item ids are used as
        // note ids by the button handlers.
        final JobNoteAdapter adapter = new JobNoteAdapter(getActivity(), notes);
        // handlers for clicks on "important" icon and "trash" icon
        OnListItemButtonClickListener imp = new OnListItemButtonClickListener() {
            @Override
            public void onClick(int position) {
                showProgressBar();
                // The row's adapter item id is passed as the note id to toggle. refresh then
                // reloads the list from the cache to show the new state.
                Cache.toggle_job_note_important(getActivity(), (int) adapter.getItemId(position));
                SyncService.queue_sync(getActivity());
                // The bar is hidden right away because refresh shows it again while the cache
                // loads.
                dismissProgressBar();
                refresh();
            }
        };
        OnListItemButtonClickListener del = new OnListItemButtonClickListener() {
            @Override
            public void onClick(int position) {
                showProgressBar();
                // Deletes the note whose id the adapter reports for the row, queues a sync and
                // redraws.
                Cache.delete_job_note(getActivity(), (int) adapter.getItemId(position));
                SyncService.queue_sync(getActivity());
                dismissProgressBar();
                refresh();
            }
        };
        adapter.setImportantListener(imp);
        adapter.setDeleteListener(del);
        notesList.setAdapter(adapter);
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes notes directly, which relies on the adapter listing the
                // notes in the same order.
                final JobNote note = notes.get(position);
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                final View dialog_view = inflater.inflate(R.layout.dialog_edit_important_text, null);
                final PopupWindow popup = new PopupWindow(getActivity());
                popup.setContentView(dialog_view);
                popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(new BitmapDrawable());
                popup.setAnimationStyle(android.R.style.Animation_Dialog);
                popup.setOutsideTouchable(false);
                popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                // set title and default text
                ((TextView) dialog_view.findViewById(R.id.title)).setText(getString(R.string.edit_note));
                final EditText field = (EditText) dialog_view.findViewById(R.id.text_field);
                field.setHint(getString(R.string.job_note_hint));
                // The current text is prefilled, so saving without changes writes the same text
                // back.
                field.setText(note.getNote());
                // set default important state and handler for clicking on button
                important = note.isImportant();
                final ImageButton imp = (ImageButton) dialog_view.findViewById(R.id.button_important);
                imp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        important = !important;
                        if (important) {
                            if (Build.VERSION.SDK_INT < 16)
                                imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_orange));
                            else imp.setBackground(getResources().getDrawable(R.drawable.button_orange));
                        } else {
                            if (Build.VERSION.SDK_INT < 16)
                                imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_black));
                            else imp.setBackground(getResources().getDrawable(R.drawable.button_black));
                        }
                    }
                });
                // The button starts with its layout background, so only an important note needs
                // the orange background applied up front.
                if (important) {
                    if (Build.VERSION.SDK_INT < 16)
                        imp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_orange));
                    else imp.setBackground(getResources().getDrawable(R.drawable.button_orange));
                }
                // set handler for close button
                dialog_view.findViewById(R.id.button_neg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                // and submit button
                dialog_view.findViewById(R.id.button_pos).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = field.getText().toString().trim();
                        if (!text.equals("")) {
                            // Unlike adding, the result of the edit is not checked; the sync is
                            // queued and the list reloaded regardless.
                            Cache.edit_job_note(getActivity(), note.getId(), text, important);
                            SyncService.queue_sync(getActivity());
                            popup.dismiss();
                            refresh();
                        } else {
                            displayMessage(R.string.job_note_empty);
                        }
                    }
                });
            }
        });
    }

    /**
     * This runs directly, so every caller in refresh posts it to the view first.
     */
    private void onFail(final int err) {
        dismissProgressBar();
        displayMessage(err);
        goHome();
    }
}
