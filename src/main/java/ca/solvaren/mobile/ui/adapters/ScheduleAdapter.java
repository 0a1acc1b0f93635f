package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.ui.OnListItemButtonClickListener;

import java.util.List;

/**
 * The tasks of one job. Each row shows the task's complete and important flags for that job, and
 * holds a hidden R.id.sub_menu with the edit and picture buttons, which the list expands on tap.
 */
@SuppressWarnings("deprecation")
public class ScheduleAdapter extends BaseAdapter {
	private Context c;
	/**
	 * Complete and important are kept per job, so each task is asked about this job only.
	 */
	private int jobId;
	private List<Task> tasks;
	private OnListItemButtonClickListener important, complete, edit, viewPics, addPics;

	/**
	 * The list is held as given, not copied; edits to it show after notifyDataSetChanged.
	 */
	public ScheduleAdapter(Context c, int jobId, List<Task> tasks) {
		this.c = c;
		this.jobId = jobId;
		this.tasks = tasks;
	}

	public void setImportantListener(OnListItemButtonClickListener listener) {
		this.important = listener;
	}

	public void setCompleteListener(OnListItemButtonClickListener listener) {
		this.complete = listener;
	}

	public void setEditListener(OnListItemButtonClickListener listener) {
		this.edit = listener;
	}

	public void setViewPicsListener(OnListItemButtonClickListener listener) {
		this.viewPics = listener;
	}

	public void setAddPicsListener(OnListItemButtonClickListener listener) {
		this.addPics = listener;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are task ids, so a click handler can tell which task was hit by id as well as by
		// position.
		return tasks.get(position).getId();
	}

	/**
	 * A fresh row is inflated every time, so a sub menu expanded on one row never shows on a
	 * recycled row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Task task = (Task) getItem(position);
		View v = li.inflate(R.layout.list_item_schedule, parent, false);

		TextView name = (TextView) v.findViewById(R.id.task_name);
		ImageButton b_complete = (ImageButton) v.findViewById(R.id.button_complete);
		ImageButton b_important = (ImageButton) v.findViewById(R.id.button_important);

		name.setText(task.getName());

		// A completed task is struck through and shows a checked box.
		if(task.isComplete(jobId)) {
			// OR and AND-NOT change only the strike-through bit and keep the TextView's other
			// paint flags.
			name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			b_complete.setImageResource(android.R.drawable.checkbox_on_background);
		} else {
			name.setPaintFlags(name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			b_complete.setImageResource(android.R.drawable.checkbox_off_background);
		}

		int importantBg = task.isImportant(jobId) ? R.drawable.button_orange : R.drawable.button_black;
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// getDrawable(int) and setBackgroundDrawable are deprecated, which is why the class
			// suppresses deprecation warnings.
			b_important.setBackgroundDrawable(c.getResources().getDrawable(importantBg));
		} else {
			b_important.setBackground(c.getResources().getDrawable(importantBg));
		}

		// Listeners are read at click time, so one set after the row was drawn still applies, and
		// a null listener ignores the click. The position reported is the one captured when the
		// row was built.
		setButtonListener(b_important, position, () -> important);
		setButtonListener(b_complete, position, () -> complete);
		setButtonListener(v.findViewById(R.id.button_edit), position, () -> edit);
		setButtonListener(v.findViewById(R.id.button_view_pics), position, () -> viewPics);
		setButtonListener(v.findViewById(R.id.button_add_pic), position, () -> addPics);

		return v;
	}

	/**
	 * Gives the current value of one of the listener fields.
	 */
	private interface ListenerSource {
		/**
		 * A single method, so each button can be given a lambda that reads its own field.
		 */
		OnListItemButtonClickListener get();
	}

	private void setButtonListener(View button, final int position, final ListenerSource source) {
		// setOnClickListener replaces any earlier listener, so every fresh row gets exactly one
		// per button.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnListItemButtonClickListener listener = source.get();
				if(listener != null) {
					listener.onClick(position);
				}
			}
		});
	}

}
