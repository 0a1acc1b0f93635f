/*
 * Runs the app's data sync and the alarm-driven service that triggers it while the app is not
 * doing so itself. A sync pushes local changes through NetworkHelper, then on a background task
 * uploads the pending pictures and receipts listed by Cache, then polls the server. `finish`
 * reports one result code and error count to every waiting handler. All of this shares static
 * state: the two handler queues, the syncing and enqueued flags, the error count and the last
 * start time. `queue_sync` throttles starts to one per MIN_SYNC_DELAY seconds, and only one sync
 * runs at a time.
 */
package ca.solvaren.mobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.ProfilePic;
import ca.solvaren.mobile.local.obj.Receipt;
import ca.solvaren.mobile.local.obj.TaskPic;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.net.NetworkHelper.NETWORK_ERROR;
import ca.solvaren.mobile.net.NetworkHelper.NetworkResponseHandler;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends BaseService
{
	/**
	 * The string resource id is used only as the request code of the alarm's PendingIntent.
	 */
	private static final int INTENT_ID = R.string.service_sync;

	private static AlarmManager alarm_manager             = null;
	private static PendingIntent fallback_sync_service_intent = null;

	/**
	 * Set by run_sync_service and cleared by cancel_sync_service; onStartCommand reads it to
	 * decide whether an alarm start should sync or stop at once.
	 */
	private static boolean fallback_sync_service_enabled = false;

	/**
	 * Used both as the delay before the first alarm and as the repeat interval.
	 */
	public static final long POLL_INTERVAL = 600000L; // 10 minutes

	/**
	 * Handlers wait here until a sync starts. A handler added while a sync is running stays here,
	 * so it receives the next sync's result rather than the current one.
	 */
	private static List<SyncCompleteHandler> response_queue = new LinkedList<>();
	/**
	 * Handlers attached to the sync now running; finish empties this queue.
	 */
	private static List<SyncCompleteHandler> progress_queue = new LinkedList<>();
	public interface SyncCompleteHandler
	{
		void onSyncComplete(NETWORK_ERROR error, int error_count);
	}

	/**
	 * Reset when a sync starts, then increased by the server's block errors and by failed uploads;
	 * passed to every handler by finish.
	 */
	private static int error_count = 0;
	private static boolean sync_in_progress = false;
	private static boolean sync_enqueued = false;
	/**
	 * Start time of the latest sync in whole seconds since the epoch; stays 0 until the first
	 * sync.
	 */
	private static int last_sync = 0;
	/**
	 * Seconds.
	 */
	private static final int MIN_SYNC_DELAY = 30;

	private static final boolean SYNC_DEBUG = false;

	/**
	 * A null handler is ignored, so queue_sync(c) only requests a sync.
	 */
	private static synchronized void queue_sync_handler(@NonNull Context context, SyncCompleteHandler handler)
	{
		if(handler == null)
		{
			return;
		}

		response_queue.add(handler);
		print_sync_debug(context);
	}

	private static synchronized void process_sync_queue(@NonNull Context context)
	{
		// The size is read once because each remove(0) shrinks the list; handlers keep their
		// first-in, first-out order.
		int queue_size = response_queue.size();
		for(int i = 0; i < queue_size; i++)
		{
			progress_queue.add(response_queue.remove(0));
		}
	}

	/**
	 * Each handler is removed before it is called, so it is called once. The calls run on the
	 * caller's thread while the class lock is held.
	 */
	private static synchronized void respond_to_sync_queue(@NonNull Context context, NETWORK_ERROR error, int error_count)
	{
		int queue_size = progress_queue.size();
		for(int i = 0; i < queue_size; i++)
		{
			progress_queue.remove(0).onSyncComplete(error, error_count);
		}
	}

	private static synchronized boolean is_sync_enqueued()
	{
		return sync_enqueued;
	}

	private static synchronized void set_sync_enqueued(boolean enqueued)
	{
		sync_enqueued = enqueued;
	}

	private static synchronized boolean is_syncing()
	{
		return sync_in_progress;
	}

	private static synchronized void set_syncing(boolean syncing)
	{
		sync_in_progress = syncing;
	}

	private static synchronized void print_sync_debug(@NonNull Context context)
	{
	}

	/**
	 * The service does work only when started with an intent while the fallback alarm is enabled.
	 * In that case it stops itself once the queued sync reports; otherwise it stops at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.getInstance(getApplicationContext()).log("SYNC", "Fallback sync service started");
		print_sync_debug(getApplicationContext());
		int return_val = super.onStartCommand(intent, flags, startId);

		if(intent != null && fallback_sync_service_enabled)
		{
			SyncService.queue_sync(getApplicationContext(), new SyncCompleteHandler()
			{
				@Override
				public void onSyncComplete(NETWORK_ERROR error, int error_count)
				{
					SyncService.this.stopSelf();
				}
			});
		}
		else
		{
			stopSelf();
		}
		return return_val;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.getInstance(getApplicationContext()).log("SYNC", "Fallback sync service stopped");
		print_sync_debug(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	/**
	 * Looked up once and reused afterwards.
	 */
	private static AlarmManager get_alarm_manager(@NonNull Context context)
	{
		if(alarm_manager == null)
		{
			alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		return alarm_manager;
	}

	/**
	 * Cached so that cancel_sync_service passes the same PendingIntent that was scheduled.
	 * FLAG_IMMUTABLE is only added from API 23, where it exists.
	 */
	private static PendingIntent get_sync_service_intent(@NonNull Context context)
	{
		if (fallback_sync_service_intent == null)
		{
			fallback_sync_service_intent = PendingIntent.getService(
				context,
				SyncService.INTENT_ID,
				new Intent(context, SyncService.class),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT
			);
		}
		return fallback_sync_service_intent;
	}

	/**
	 * RTC_WAKEUP wakes the device. The first start comes one POLL_INTERVAL after this call and
	 * repeats every interval after that.
	 */
	public static void run_sync_service(@NonNull Context context)
	{
		fallback_sync_service_enabled = true;
		get_alarm_manager(context).setRepeating(
			AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + SyncService.POLL_INTERVAL,
			SyncService.POLL_INTERVAL,
			get_sync_service_intent(context)
		);
		Logger.getInstance(context).log("SYNC", "Fallback sync service enabled");
		print_sync_debug(context);
	}

	public static void cancel_sync_service(@NonNull Context context)
	{
		fallback_sync_service_enabled = false;
		get_alarm_manager(context).cancel(get_sync_service_intent(context));
		Logger.getInstance(context).log("SYNC", "Fallback sync service disabled");
		print_sync_debug(context);
	}

	public static void queue_sync(@NonNull Context c)
	{
		queue_sync(c, null);
	}

	/**
	 * Requests a sync without running two at once or starting sooner than MIN_SYNC_DELAY after the
	 * last start. Example: the last sync started 20 s ago and none is running, so time_remaining
	 * is 30 - 20 = 10 and the sync is scheduled in 10 s. If a sync is running, the full 30 s is
	 * used. When last_sync is 0 the difference is large, time_remaining is negative, and the sync
	 * runs at once.
	 */
	public static void queue_sync(@NonNull final Context c, SyncCompleteHandler handler)
	{
		Logger.getInstance(c).log("SYNC", "Queuing sync...");
		print_sync_debug(c);
		final Runnable sync_runnable = new Runnable()
		{
			public void run()
			{
				print_sync_debug(c);
				// The flag is cleared first, so a sync still running when this fires queues this
				// one again instead of dropping it.
				set_sync_enqueued(false);
				sync(c);
			}
		};

		//when we started the sync request
		int time_now         = (int) (System.currentTimeMillis() / 1000L);
		int time_remaining   = SyncService.MIN_SYNC_DELAY;
		int time_since_stamp = is_syncing() ? 0 : time_now - last_sync;

		time_remaining -= time_since_stamp;

		// The handler is queued before the enqueued check, so a caller that finds a sync already
		// pending still receives that sync's result.
		queue_sync_handler(c, handler);

		if(is_sync_enqueued())
		{
			Logger.getInstance(c).log("SYNC", "Sync already queued (" + time_remaining + "s)");
			print_sync_debug(c);
			return;
		}


		if(time_remaining > 0)
		{
			Logger.getInstance(c).log("SYNC", "Synced recently. Syncing again in " + time_remaining + "s");
			// A new single-thread executor is created for each delayed sync.
			ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor();
			s.schedule(sync_runnable, time_remaining, TimeUnit.SECONDS);
			// The scheduled sync still runs; its thread then ends.
			s.shutdown();
			set_sync_enqueued(true);
			print_sync_debug(c);
		}
		else
		{
			// Starts the sync on the calling thread.
			sync_runnable.run();
		}
	}

	/**
	 * Skips the throttle. If a sync is already running, the handler at once gets NETWORK_BUSY with
	 * 0 errors instead of waiting for that sync.
	 */
	public static void sync_now(@NonNull Context c, SyncCompleteHandler handler)
	{
		if(SyncService.is_syncing())
		{
			if(handler != null)
			{
				handler.onSyncComplete(NETWORK_ERROR.NETWORK_BUSY, 0);
			}
			return;
		}
		queue_sync_handler(c, handler);
		sync(c);
	}

	/**
	 * If a sync is already running, a follow-up is queued unless one is already pending. Otherwise
	 * the start time is stamped, the error count reset and the syncing flag set before any network
	 * call is made.
	 */
	private static void sync(final Context c)
	{
		Logger.getInstance(c).log("SYNC", "Starting sync...");
		if(is_syncing())
		{
			Logger.getInstance(c).log("SYNC", "Sync already in progress!");
			if(!is_sync_enqueued())
			{
				queue_sync(c);
			}
			return;
		}
		else
		{
			last_sync = (int) (System.currentTimeMillis() / 1000L);
			error_count = 0;
			set_syncing(true);
		}

		// Every handler queued up to this point will receive this sync's result.
		process_sync_queue(c);
		print_sync_debug(c);

		NetworkResponseHandler<JSONObject> push_sync_handler = new NetworkResponseHandler<JSONObject>()
		{
			public void handleResponse(NETWORK_ERROR code, JSONObject block_errors)
			{
				// A failed push ends the sync with that code; no uploads or poll are attempted.
				if(code != NETWORK_ERROR.NO_ERROR)
				{
					finish(c, code);
					return;
				}

				if(block_errors != null)
				{
					// A missing "errors" field counts as zero.
					error_count += block_errors.optInt("errors", 0);
				}

				//Upload pending media, then poll; the accumulated error count decides the final result.

				AsyncTask<Void, Void, Void> proc = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						JSONObject synced_media = Cache.getNewPics(c);
						// Each media group that is missing or empty is skipped.
						JSONObject profiles = synced_media.optJSONObject("profiles");

						if(profiles != null && profiles.length() > 0)
						{
							JSONArray user_profiles = profiles.optJSONArray("user");
							if(user_profiles != null && user_profiles.length() > 0)
							{
								SyncService.upload_user_pics(c, user_profiles);
							}

							JSONArray equip_profiles = profiles.optJSONArray("equip");
							if(equip_profiles != null && equip_profiles.length() > 0)
							{
								SyncService.upload_equip_pics(c, equip_profiles);
							}
						}

						JSONArray receipts = synced_media.optJSONArray("receipts");
						if(receipts != null && receipts.length() > 0)
						{
							SyncService.upload_receipts(c, receipts);
						}

						JSONArray task_pics = synced_media.optJSONArray("task_pics");
						if(task_pics != null && task_pics.length() > 0)
						{
							SyncService.upload_task_pics(c, task_pics);
						}

						NetworkResponseHandler<JSONObject> poll_sync_handler = new NetworkResponseHandler<JSONObject>()
						{
							public void handleResponse(NETWORK_ERROR code, JSONObject parsed_response)
							{
								if(code != NETWORK_ERROR.NO_ERROR)
								{
									finish(c, code);
									return;
								}

								// The poll succeeded, so any error counted during push or uploads
								// turns the result into ACTION_FAILED. NO_ERROR is reported only
								// when the count is 0.
								if(error_count == 0)
								{
									finish(c, NETWORK_ERROR.NO_ERROR);
									return;
								}
								else
								{
									finish(c, NETWORK_ERROR.ACTION_FAILED);
									return;
								}
							}
						};
						NetworkHelper.getInstance(c).poll_sync(poll_sync_handler);
						return null;
					}
				};
				proc.execute();
			}
		};
		NetworkHelper.getInstance(c).push_sync(push_sync_handler);
	}


	/**
	 * Each entry's "profile" value locates the image file and its "id" value marks the cache row.
	 * Only a failed upload increases error_count; a missing file or bad JSON is just logged. The
	 * loop then goes on to the next entry.
	 */
	private static void upload_user_pics(final Context c, final JSONArray profiles)
	{
		Logger.getInstance(c).log("SYNC", "Uploading user profile pics...");

		for(int i = 0; i < profiles.length(); i++)
		{
			Logger.getInstance(c).log("SYNC", "Uploading " + (i + 1) + "/" + profiles.length() + "...");

			try
			{
				JSONObject user_profile = profiles.getJSONObject(i);
				int user_id = user_profile.getInt("profile");
				ProfilePic pic = new ProfilePic(user_id, ProfilePic.TYPE.USER);

				File img = FileHelper.get_profile_pic_file(c, pic);
				if(img.exists())
				{
					if(!NetworkHelper.getInstance(c).upload_user_profile(img))
					{
						error_count++;
						Logger.getInstance(c).log("UPLOAD ERROR", "Profile pic couldn't be uploaded: \"" + img.getAbsolutePath() + "\"");
						throw new Exception("Could not upload image");
					}
					Cache.mark_user_profile_uploaded(c, user_profile.getInt("id"));
				}
				else
				{
					throw new Exception("Image file not found");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Logger.getInstance(c).log("SYNC", "Upload Failed!");
			}
		}
		Logger.getInstance(c).log("SYNC", "User profile pics uploaded.");
	}

	/**
	 * Works like upload_user_pics, except that the cache id is also sent with the upload.
	 */
	private static void upload_equip_pics(final Context c, final JSONArray profiles)
	{
		Logger.getInstance(c).log("SYNC", "Uploading equipment profile pics...");

		for(int i = 0; i < profiles.length(); i++)
		{
			Logger.getInstance(c).log("SYNC", "Uploading " + (i + 1) + "/" + profiles.length() + "...");

			try
			{
				JSONObject equip_profile = profiles.getJSONObject(i);
				int equip_id = equip_profile.getInt("profile");
				ProfilePic pic = new ProfilePic(equip_id, ProfilePic.TYPE.EQUIPMENT);

				File img = FileHelper.get_profile_pic_file(c, pic);
				if(img.exists())
				{
					int cache_id = equip_profile.getInt("id");
					if(!NetworkHelper.getInstance(c).upload_equip_profile(img, cache_id))
					{
						error_count++;
						Logger.getInstance(c).log("UPLOAD ERROR", "Profile pic couldn't be uploaded: \"" + img.getAbsolutePath() + "\"");
						throw new Exception("Could not upload image");
					}
					Cache.mark_equip_profile_uploaded(c, equip_profile.getInt("id"));
				}
				else
				{
					throw new Exception("Image file not found");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Logger.getInstance(c).log("SYNC", "Upload Failed!");
			}
		}
		Logger.getInstance(c).log("SYNC", "Equipment profile pics uploaded.");

	}

	/**
	 * A receipt that uploads successfully is deleted from the cache rather than marked. A missing
	 * image is logged but not counted in error_count.
	 */
	private static void upload_receipts(final Context c, final JSONArray caches)
	{
		Logger.getInstance(c).log("SYNC", "Uploading receipts...");

		for(int i = 0; i < caches.length(); i++)
		{
			Logger.getInstance(c).log("SYNC", "Uploading " + (i + 1) + "/" + caches.length() + "...");

			try
			{
				JSONObject cache_block = caches.getJSONObject(i);
				Receipt receipt = Receipt.parse(cache_block);
				File img = receipt.getPrivateImageFile(c);

				if(img.exists())
				{
					if(!NetworkHelper.getInstance(c).upload_receipt(img, receipt.getTime(), receipt.getJobId(), receipt.getTaskId(), receipt.getSupplyId(), receipt.getAmount(), receipt.isClaimed()))
					{
						error_count++;
						Logger.getInstance(c).log("UPLOAD ERROR", "Receipt couldn't be uploaded: \"" + img.getAbsolutePath() + "\"");
						throw new Exception("Could not upload image");
					}
					Cache.delete_receipt(c, receipt.getId());
				}
				else
				{
					throw new Exception("Image file not found");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Logger.getInstance(c).log("SYNC", "Upload Failed! " + e.getMessage());
			}
		}
		Logger.getInstance(c).log("SYNC", "Done uploading receipts.");

	}

	private static void upload_task_pics(final Context c, final JSONArray task_pics)
	{
		Logger.getInstance(c).log("SYNC", "Uploading task pics...");
		upload_task_pic(c, task_pics, 0);
	}

	/**
	 * Walks the array by recursion. The next index is started from inside the current picture's
	 * getImageFile callback, so the uploads run one after another.
	 */
	private static void upload_task_pic(final Context c, final JSONArray task_pics, final int index)
	{
		if(index < task_pics.length())
		{
			Logger.getInstance(c).log("SYNC", "Uploading " + (index + 1) + "/" + task_pics.length() + "...");
			try
			{
				TaskPic pic = TaskPic.parse(task_pics.getJSONObject(index));
				if(pic == null)
				{
					throw new Exception("Task pic does not exist!");
				}

				// Each upload continues with the next picture once its image file is available
				pic.getImageFile(c, (img, error) ->
				{
					try
					{
						if(img.exists())
						{
							if(!NetworkHelper.getInstance(c).upload_task_pic(img, pic.getTaskId(), pic.getJobId(), pic.getTime(), pic.getType()))
							{
								error_count++;
								Logger.getInstance(c).log("UPLOAD ERROR", "Task pic couldn't be uploaded: \"" + img.getAbsolutePath() + "\"");
								throw new Exception("Could not upload image");
							}
							Cache.task_pic_uploaded(c, pic.getId(), img);
						}
						else
						{
							throw new Exception("Image does not exist!");
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Logger.getInstance(c).log("SYNC", "Upload failed!");
					}
					// Moves on to the next picture whether this upload succeeded or not.
					upload_task_pic(c, task_pics, index + 1);
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.getInstance(c).log("SYNC", "Upload failed!");
			}
		}
		else
		{
			Logger.getInstance(c).log("SYNC", "Task pics uploaded");
		}
	}

	/**
	 * Handlers are called before the syncing flag is cleared. A handler that calls sync_now
	 * therefore gets NETWORK_BUSY, and one that calls queue_sync waits the full 30 s.
	 */
	private static void finish(Context c, NETWORK_ERROR code)
	{
		if(code != NETWORK_ERROR.NO_ERROR)
		{
			Logger.getInstance(c).log("SYNC", String.format(Constants.get_default_locale(), "Sync failed with %d errors! [%s]", error_count, code.toString()));
		}
		else
		{
			Logger.getInstance(c).log("SYNC", "Sync completed successfully!");
		}
		respond_to_sync_queue(c, code, error_count);
		set_syncing(false);
		print_sync_debug(c);
	}

	/**
	 * Checks in this order: success; otherwise a nonzero error count (ACTION_FAILED with 3 errors
	 * gives sync_complete formatted with 3); then NETWORK_BUSY; then the generic failure.
	 * sync_now's busy reply passes 0 errors, so it gets the busy message.
	 */
	@NonNull
	public static String get_standard_error_message(@NonNull Context c, NETWORK_ERROR error, int errors)
	{
		String error_msg;
		if(error == NETWORK_ERROR.NO_ERROR)
		{
			error_msg = c.getString(R.string.sync_success);
		}
		else
		{
			if(errors != 0)
			{
				error_msg = c.getString(R.string.sync_complete, errors);
			}
			else
			{
				if(error == NETWORK_ERROR.NETWORK_BUSY)
				{
					error_msg = c.getString(R.string.error_network_busy);
				}
				else
				{
					error_msg = c.getString(R.string.sync_fail);
				}
			}
		}
		return error_msg;
	}
}
