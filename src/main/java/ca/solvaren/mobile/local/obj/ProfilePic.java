package ca.solvaren.mobile.local.obj;

import android.content.Context;
import android.graphics.Bitmap;

import ca.solvaren.mobile.lib.ResultCallback;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.net.NetworkHelper;

/**
 * Loads a cached profile image, downloading it once when the local copy is missing or unreadable.
 */
public class ProfilePic {
	final private int profileId;
	final private TYPE type;
	private boolean loopBreaker;

	public ProfilePic(int profileId, TYPE type) {
		this.profileId = profileId;
		this.type = type;
	}

	public int getProfileId() {
		return profileId;
	}

	public String getFilename() {
		return type.getFilename(profileId);
	}

	public void getImage(Context context, final ResultCallback<Bitmap> completionCallback) {
		// check locally first
		FileHelper.load_profile_pic(context, this, new ResultCallback<Bitmap>() {
			@Override
			public void run(Bitmap result, Exception error) {
				if(result == null) {
					// loopBreaker stops a second download right after a fresh one still fails to
					// load, so a bad file cannot cause endless retries; that call ends with null.
					if(!loopBreaker)
						updateCache(context, completionCallback); // can potentially loop if .jpg is corrupted
					else {
						loopBreaker = false;
						completionCallback.run(null, null);
					}
				}
				else {
					// Reset so a later miss may download again.
					loopBreaker = false;
					completionCallback.run(result, null);
				}
			}
		});
	}

	public void updateCache(Context context, final ResultCallback<Bitmap> completionCallback) {
		NetworkHelper.getInstance(context).download_profile_pic(this, (error, success) -> {
			// On failure the callback gets null.
			if(success) {
				loopBreaker = true;
				getImage(context, completionCallback); // attempt to return it immediately
			}
			else
				completionCallback.run(null, null);
		});
	}

	public void clearCache(Context context) {
		FileHelper.delete_profile_pic(context, this);
	}

	public static final int MAX_SIZE = 500;

	public enum TYPE {
		EQUIPMENT("e"),
		USER("u");
		final String fileIdPrefix;
		private TYPE(String prefix) {
			fileIdPrefix = prefix;
		}
		public String getFilename(int profileId) {
			// For example, USER with id 42 gives "u42.jpg".
			return fileIdPrefix + profileId + ".jpg";
		}
	}

	public int getId() {
		return profileId;
	}
}
