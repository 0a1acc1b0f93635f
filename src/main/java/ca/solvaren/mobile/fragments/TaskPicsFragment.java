package ca.solvaren.mobile.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.TaskPic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the pictures of one task and job as a grid of previews, PICS_PER_ROW to a row. Tapping a
 * preview opens the full image in an outside viewer.
 */
public class TaskPicsFragment extends BaseFragment {
	private int tID, jID;
	private List<TaskPic> pics;
	private static final int PICS_PER_ROW = 2;
	private LinearLayout container;
	private List<LinearLayout> rows;
	
	/**
	 * A fragment built this way has ids of zero, so onActivityCreated falls back to the last job
	 * and task saved in preferences.
	 */
	public TaskPicsFragment() {
		this(0, 0);
	}
	
	public TaskPicsFragment(int tID, int jID) {
		this.tID = tID;
		this.jID = jID;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//See if we need to fetch the last job_id
		if (jID == 0) {
			// A jID of zero means none was supplied, so both ids are restored together from the
			// last visit.
			this.jID = PreferenceUtils.get_last_job_id(getActivity());
			this.tID = PreferenceUtils.get_last_task_id(getActivity());
		} else {
			// Non-zero ids are remembered so a later no-argument instance can show the same task
			// again.
			PreferenceUtils.set_last_job_id(getActivity(), jID);
			PreferenceUtils.set_last_task_id(getActivity(), tID);
		}
		
		//Call super
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void refresh() {
		//Show the progress bar
		showProgressBar();
		
		//Load the task pictures from the cache
		Cache.get(this.getActivity(), new Cache.CacheJSONHandler() {
			@Override
			public void ready(JSONObject out) {
				//If we didn't get anything...
				if (out == null || out.length() == 0) {
					// The failure is posted to the view so that onFail runs on the UI thread,
					// whatever thread delivers the cache result.
					getView().post(new Runnable() {
						@Override
						public void run() {
							onFail(R.string.error_no_data);
						}
					});
					return;
				}
				
				//Go through all the pictures and keep the ones for this task and job
				try {
					//Prepare a place to store them
					pics = new ArrayList<>();
					
					//Get the JSON array
					JSONArray arr = out.getJSONArray("task_pics");
					
					//Add the matching pictures to the list
					for (int i = 0; i < arr.length(); i++) {
						TaskPic pic = TaskPic.parse(arr.getJSONObject(i));
						
						// A picture is kept only when both its task and its job match; a null
						// parse result is skipped.
						if (pic != null && pic.getTaskId() == tID && pic.getJobId() == jID) {
							pics.add(pic);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getView().post(new Runnable() {
						@Override
						public void run() {
							onFail(R.string.error_no_data);
						}
					});
					return;
				}
				
				//Update the UI
				setContentView(R.layout.activity_task_pics);
				
				// With no matching pictures the no_pics message stays visible and only the
				// progress bar is dismissed.
				if (pics.size() > 0) {
					//Order the images
					Collections.sort(pics);
					
					//Get a reference to the views
					View view = getView();
					View noPics = view.findViewById(R.id.no_pics);
					
					//Hide the no picture message
					noPics.setVisibility(View.GONE);
					
					//Start loading the images once the container is laid out
					container = (LinearLayout) view.findViewById(R.id.container);
					// Posting waits until the container has been laid out, because handlePic sizes
					// each cell from container.getWidth(), which is zero before layout.
					container.post(new Runnable() {
						@Override
						public void run() {
							startImageLoading();
						}
					});
				} else {
					dismissProgressBar();
				}
			}
		}, "task_pics");
	}
	
	//Prepares the first row and starts loading the previews
	private void startImageLoading() {
		//Prepare a row to add the pictures to
		LinearLayout next_row = new LinearLayout(getActivity());
		next_row.setOrientation(LinearLayout.HORIZONTAL);
		next_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		//Prepare a place to store our rows
		rows = new ArrayList<>();
		
		//Fire off the next task
		this.loadNext(next_row, 0);
	}
	
	/**
	 * Loads previews one at a time, in sorted order, each callback starting the next one, so the
	 * cells are added in the same order as pics.
	 */
	private void loadNext(final LinearLayout row, final int next_index) {
		//Make sure we need to do anything
		if (next_index >= pics.size()) {
			endImageLoading(row);
			return;
		}
		
		//Fetch the next image
		final TaskPic pic = pics.get(next_index);
		
		//Get the preview image
		pic.getPreviewBitmap(getActivity(), (bitmap, e) -> handlePic(row, next_index, bitmap));
	}
	
	/**
	 * Adds one cell for pics[index] to the row, either the preview or an error message when the
	 * bitmap is null, then starts the next picture.
	 */
	private void handlePic(LinearLayout row, int index, Bitmap bitmap) {
		//Prepare the picture
		TaskPic pic = pics.get(index);
		
		//Each cell takes an equal share of the container width
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			container.getWidth() / PICS_PER_ROW, 
			container.getWidth() / PICS_PER_ROW, 
			0
		);
		
		//Check to see if the bitmap is null
		if (bitmap == null) {
			//Construct the message
			TextView message = new TextView(getActivity());
			message.setLayoutParams(params);
			message.setText(getString(R.string.error_download_pic));
			message.setTextColor(getResources().getColor(R.color.black));
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			message.setGravity(Gravity.CENTER);
			
			//Add the message
			row.addView(message);
		} else {
			//Add the image to the row
			ImageView image = new ImageView(getActivity());
			image.setLayoutParams(params);
			image.setImageBitmap(bitmap);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgressBar();
					pic.getImageFile(getActivity(), (file, e) -> launchGallery(file));
				}
			});
			
			//Add the image to the row
			row.addView(image);
		}
		
		//Check to see if we've filled the row
		if (row.getChildCount() % PICS_PER_ROW == 0) {
			this.rows.add(row);
			
			row = new LinearLayout(getActivity());
			LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(row_params);
		}

		//Load the next image
		loadNext(row, index + 1);
	}
	
	/**
	 * Rows are added to the container only after every preview is loaded, so the grid shows up all
	 * at once.
	 */
	private void endImageLoading(final LinearLayout row) {
		//Add the last partial row
		if (row.getChildCount() > 0) {
			rows.add(row);
		}
		
		//Display the rows
		for (LinearLayout r : rows) {
			container.addView(r);
		}
		
		//Dismiss the progress bar
		dismissProgressBar();
	}
	
	private void launchGallery(File file) {
		//Hide the progress bar
		dismissProgressBar();
		
		//Make sure the file exists
		if (file == null || !file.exists()) {
			// A null or missing file reports the download error rather than launching an intent
			// with no data.
			displayMessage(R.string.error_download_pic);
		} else {
			//Prepare the intent
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(FileHelper.get_file_provider_uri(getActivity(), file), "image/*");
			// The viewer only reads the file through the content URI it was granted, so it needs
			// this read permission.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			//Show the image
			getActivity().startActivity(intent);
		}
	}
	
	private void onFail(int errorRes) {
		dismissProgressBar();
		displayMessage(errorRes);
		goHome();
	}
}
