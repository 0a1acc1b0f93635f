/*
 * Represents an expense receipt linked to job, task and supply ids, with an optional image copied
 * into a private receipts folder and named by the receipt's time. setImage records the target file
 * at once and clears it again if the copy callback reports failure. deleteImage removes one image
 * and delete_private_images removes the whole folder. The JSON form carries the ids and the
 * amount, with claim as 1 or 0, and leaves out the image.
 */
package ca.solvaren.mobile.local.obj;

import android.content.Context;
import android.net.Uri;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.local.FileHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt extends Model {
	/**
	 * Not final, unlike the other fields, so setId can change it after construction.
	 */
	private int id;
	final private int time, jobId, taskId, supplyId;
	final private double amount;
	final private boolean claim;
	private File img;

	public Receipt(int id, int time, int jobId, int taskId, int supplyId, double amount, boolean claim) {
		this.id = id;
		this.time = time;
		img = null;
		this.jobId = jobId;
		this.taskId = taskId;
		this.supplyId = supplyId;
		this.amount = amount;
		this.claim = claim;
	}

	public void setImage(Context context, Uri img) {
		File image = getPrivateImageFile(context);
		// The field is set before the copy starts; the callback resets it to null only when result
		// is false.
		this.img = image;
		FileHelper.copy_uri_to_file(context, img, image, (result, error) -> {
			if(!result) {
				Logger.getInstance(context).error("RECEIPT", "Error copying image to cache", error);
				this.img = null;
			}
		});
	}

	public File getPrivateImageFile(Context context) {
		File dir = get_private_receipt_dir(context);
		// The file name comes from time alone, so time 1234 gives receipts/1234.jpg, and two
		// receipts with the same time share one image file.
		return new File(dir, time+".jpg");
	}

	public void deleteImage(Context context) {
		File image = getPrivateImageFile(context);
		if(image.exists())
			if(!image.delete())
				Logger.getInstance(context).error("RECEIPT", "Failed to delete receipt image");
	}

	public static boolean delete_private_images(Context context) {
		File dir = get_private_receipt_dir(context);
		return FileHelper.delete_folder(dir);
	}

	private static File get_private_receipt_dir(Context context) {
		File dir = new File(FileHelper.get_private_dir(context), "receipts");
		// Creates the folder on first use; a failed mkdirs is only logged, and the File is still
		// returned.
		if(!dir.exists()) {
			if(!dir.mkdirs())
				Logger.getInstance(context).error("RECEIPT", "mkdirs returned false");
		}
		return dir;
	}

	public int getJobId() {
		return jobId;
	}

	public int getTaskId() {
		return taskId;
	}

	public int getSupplyId() {
		return supplyId;
	}

	public int getTime() {
		return time;
	}

	public double getAmount() {
		return amount;
	}

	public boolean isClaimed() {
		return claim;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("time", time);
			json.put("j_id", jobId);
			json.put("t_id", taskId);
			json.put("s_id", supplyId);
			json.put("amount", amount);
			// claim is written as 1 or 0, and parse maps only 1 back to true.
			json.put("claim", (claim ? 1 : 0));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}

	public static Receipt parse(JSONObject json) {
		try {
			if(json == null) throw new JSONException("No Object");
			int id = json.getInt("id");
			int time = json.getInt("time");
			int jobId = json.getInt("j_id");
			int taskId = json.getInt("t_id");
			int supplyId = json.getInt("s_id");
			double amount = json.getDouble("amount");
			boolean claim = (json.getInt("claim") == 1);
			return new Receipt(id, time, jobId, taskId, supplyId, amount, claim);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
