package ca.solvaren.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import ca.solvaren.mobile.local.obj.Job;

import java.util.Locale;

/**
 * App-wide constants: the locale used for formatting, the image format of saved pictures and the
 * job map address.
 */
public final class Constants {

	/** Saved pictures are JPEG, matching their ".jpg" names. */
	public static final Bitmap.CompressFormat IMG_FORMAT = Bitmap.CompressFormat.JPEG;

	private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";
	/** Largest side the Static Maps service returns for a plain key. */
	private static final int MAX_MAP_SIZE = 640;


	private Constants() {
		// Prevent instantiation of this class
	}


	/**
	 * Locale for dates, times and number formats, whatever the device language.
	 */
	public static Locale get_default_locale() {
		return Locale.CANADA;
	}


	/**
	 * Builds the Google Static Maps address for a job's map preview. Like the job profile's maps
	 * link, it uses the job's coordinates when it has some and its address otherwise, with a marker
	 * there and zoom 16. The image is as wide as the screen (at most 640 points) and half as high;
	 * on dense screens it asks for double-scale pixels.
	 *
	 * @param context Current app context, for the screen size
	 * @param job The job to show
	 * @param api_key Static Maps key; left out of the address when empty
	 * @return String - The full GET address
	 */
	public static String get_job_map_uri(Context context, Job job, String api_key) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Density 2 or more asks for scale=2, and the width is then counted in points: a
		// 1080-pixel screen gives 540.
		int scale = dm.density >= 2 ? 2 : 1;
		// Capped at 640 and never below 1. For example, a 1440-pixel screen at density 3 gives
		// 720, which becomes 640.
		int width = Math.max(1, Math.min(MAX_MAP_SIZE, dm.widthPixels / scale));
		// Half the width, at least 1: a width of 540 gives 270.
		int height = Math.max(1, width / 2);

		String location;
		if (job.hasGpsCoords()) {
			// Latitude and longitude joined by a comma, the form the service reads as a point.
			location = job.getGpsLat() + "," + job.getGpsLong();
		} else {
			// The address is encoded because spaces or '&' in it would break the query.
			location = Uri.encode(job.getAddress());
		}

		StringBuilder uri = new StringBuilder(STATIC_MAP_URL);
		uri.append("?center=").append(location);
		uri.append("&zoom=16");
		uri.append("&size=").append(width).append("x").append(height);
		uri.append("&scale=").append(scale);
		uri.append("&markers=").append(location);
		// Null and empty both leave the key out.
		if (api_key != null && !api_key.equals("")) {
			uri.append("&key=").append(Uri.encode(api_key));
		}
		return uri.toString();
	}
}
