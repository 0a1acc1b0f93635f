/*
 * Renders job notes, each row with its text, an importance button and a delete button. The adapter
 * holds the list it was given, and button clicks are reported as the row's position to whichever
 * listeners are set at click time, leaving the caller to look the note up and change it.
 */
package ca.solvaren.mobile.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.obj.JobNote;
import ca.solvaren.mobile.ui.OnListItemButtonClickListener;

import java.util.List;

@SuppressWarnings("deprecation")
public class JobNoteAdapter extends BaseAdapter {
	private Context c;
	private OnListItemButtonClickListener important,delete;
	private List<JobNote> notes;
	
	public JobNoteAdapter(Context c, List<JobNote> notes){
		this.c = c;
		// The caller's list object is kept, so changes made to it show after notifyDataSetChanged.
		this.notes = notes;
		important = null;
		delete = null;
	}
	
	public void setImportantListener(OnListItemButtonClickListener listener) {
		this.important = listener;
	}
	
	public void setDeleteListener(OnListItemButtonClickListener listener) {
		this.delete = listener;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The note's own ID is returned rather than its position.
		return notes.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final JobNote jobNote = (JobNote)getItem(position);
		View v = li.inflate(R.layout.job_note_list_item, parent,false);
		
		TextView name = (TextView) v.findViewById(R.id.note_name);
		ImageButton b_important = (ImageButton) v.findViewById(R.id.button_important);
		ImageButton b_del = (ImageButton) v.findViewById(R.id.button_del);
		
		name.setText(jobNote.getNote());
		
		// Important notes get an orange button background, others black.
		if(jobNote.isImportant()){
			// setBackground exists only from API 16 (Jelly Bean), so earlier versions use
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				b_important.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.button_orange));	
			}
			else{
				b_important.setBackground(c.getResources().getDrawable(R.drawable.button_orange));
			}
		}
		else{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				b_important.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.button_black));	
			}
			else{
				b_important.setBackground(c.getResources().getDrawable(R.drawable.button_black));
			}
		}
		b_important.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Listeners are read when the button is pressed, so they can be set after rows are
				// built; with none set the click does nothing.
				if (important != null) {
					important.onClick(position);
				}
			}
		});
		
		b_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (delete != null) {
					delete.onClick(position);
				}
			}
		});
		
		return v;
	}

}
