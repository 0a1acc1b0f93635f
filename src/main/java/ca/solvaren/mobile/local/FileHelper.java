/*
 * Static file helpers for the app's cache folders (job maps, profile pics, task pics, documents,
 * downloads), shared MediaStore image URIs and asynchronous reads and writes. Each folder getter
 * builds a path under getCacheDir() and creates the folder on first use; most return null when
 * creation fails. The async helpers do their disk work on a new single-thread executor and post
 * the outcome to the main looper through a ResultCallback, so callbacks run on the UI thread.
 * clear_file_cache deletes every cache folder, and later getter calls create them again.
 */
package ca.solvaren.mobile.local;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.lib.DateTimeUtils;
import ca.solvaren.mobile.lib.ResultCallback;
import ca.solvaren.mobile.local.obj.Document;
import ca.solvaren.mobile.local.obj.ProfilePic;
import ca.solvaren.mobile.local.obj.Receipt;
import ca.solvaren.mobile.local.obj.TaskPic;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileHelper {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private FileHelper() {
        // Prevent instantiation of this class
    }

    /**
     * Get the app's private cache dir
     */
    public static File get_private_dir(Context context) {
        // Every private folder below sits under this cache dir, which Android may clear on its own
        // when storage runs low.
        return context.getCacheDir();
    }

    public static boolean can_write_external_storage(Context context) {
        // Both the runtime write permission and a mounted external volume are needed; either one
        // missing gives false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static File get_external_dir() {
        // Creates the site2site folder at the external storage root on first use; returns null if
        // mkdirs fails, so callers must check.
        File dir = new File(Environment.getExternalStorageDirectory(), "site2site");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dir = null;
            }
        }
        return dir;
    }

    public static Uri get_file_provider_uri(Context context, File file) {
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared with that authority; getUriForFile throws IllegalArgumentException for a file
        // outside the provider's configured paths.
        return FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider",
                file
        );
    }

    /**
     * Get the folder containing the cached job map imgs
     */
    private static File get_job_map_dir(Context context) {
        // Creates the folder if missing and returns null when mkdirs fails.
        String folder_name = "jobs";
        File dir = new File(get_private_dir(context), folder_name);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Get the file for this job
     */
    public static File get_job_map_file(Context context, int job_id) {
        // The file is named by job id, e.g. job 42 maps to jobs/42.jpg; whether it exists is not
        // checked here.
        return new File(get_job_map_dir(context), job_id + ".jpg");
    }

    public static void load_job_map(Context context, int job_id, ResultCallback<Bitmap> callback) {
        File img_file = get_job_map_file(context, job_id);
        load_bitmap_from_file(img_file, callback);
    }

    static boolean delete_job_map(Context context, int job_id) {
        File file = get_job_map_file(context, job_id);
        // True when there was nothing to delete or the delete worked; false only when an existing
        // file could not be removed.
        return !file.exists() || file.delete();
    }

    /**
     * Delete all cached job map images
     */
    private static boolean clear_job_map_cache(Context context) {
        // Removes the folder itself as well; the next get_job_map_dir call creates it again.
        return delete_folder(get_job_map_dir(context));
    }

    /**
     * Get the folder containing the cached profile pics
     */
    private static File get_profile_private_dir(Context context) {
        String folder_name = "profile";
        File dir = new File(get_private_dir(context), folder_name);
        if (!dir.exists()) {
            // The mkdirs result is not checked here, so this getter never returns null, even if
            // the folder could not be made.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Get profile pic file
     */
    public static File get_profile_pic_file(Context context, ProfilePic profile_pic) {
        return new File(get_profile_private_dir(context), profile_pic.getFilename());
    }

    /**
     * Load profile pic at its filename and pass the bitmap to the callback
     */
    public static void load_profile_pic(Context context, ProfilePic profile_pic, ResultCallback<Bitmap> callback) {
        File img_file = get_profile_pic_file(context, profile_pic);
        load_bitmap_from_file(img_file, callback);
    }

    public static boolean delete_profile_pic(Context context, ProfilePic pp) {
        File file = get_profile_pic_file(context, pp);
        // Same rule as delete_job_map: an absent file counts as deleted.
        return !file.exists() || file.delete();
    }

    private static boolean clear_profile_pic_cache(Context context) {
        return delete_folder(get_profile_private_dir(context));
    }

    /**
     * Get the private folder containing all local task imgs
     */
    private static File get_task_pic_private_dir(Context context) {
        String folder_name = "task-pics";
        File dir = new File(get_private_dir(context), folder_name);
        if (!dir.exists()) {
            // mkdir creates only the last path level, not missing parents; null is returned when
            // it fails.
            if (!dir.mkdir()) {
                dir = null;
            }
        }
        return dir;
    }

    public static File get_task_pic_private_file(Context context, TaskPic task_pic) {
        return new File(get_task_pic_private_dir(context), task_pic.getFileName());
    }

    public static boolean delete_task_pic(Context context, TaskPic task_pic) {
        File full_file = get_task_pic_private_file(context, task_pic);
        File preview_file = get_task_pic_preview_file(context, task_pic);
        // Both the full image and its preview are tried; the result is false if either existing
        // file could not be deleted, and missing files count as success.
        boolean successful = true;
        if (full_file.exists()) {
            successful = full_file.delete();
        }
        if (preview_file.exists()) {
            if (!preview_file.delete()) successful = false;
        }
        return successful;
    }

    private static boolean clear_task_pic_cache(Context context) {
        return delete_folder(get_task_pic_private_dir(context));
    }

    public static File get_task_pic_preview_file(Context context, TaskPic task_pic) {
        // The preview shares the task-pics folder with the full image and differs only by
        // getPreviewName().
        return new File(get_task_pic_private_dir(context), task_pic.getPreviewName());
    }

    public static Bitmap get_task_pic_preview(Context context, TaskPic task_pic) {
        File file = get_task_pic_preview_file(context, task_pic);
        // Decodes synchronously on the calling thread, unlike load_bitmap_from_file; null when no
        // preview has been saved.
        if (!file.exists()) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void save_task_pic_preview(
        Context context,
        TaskPic task_pic,
        byte[] bytes,
        ResultCallback<Boolean> callback
    ) {
        File preview_file = get_task_pic_preview_file(context, task_pic);
        // Writes in the background and reports on the main thread through the callback.
        save_byte_array_to_file(context, bytes, preview_file, callback);
    }

    /**
     * Get the folder containing all temp stored documents
     */
    public static File get_document_dir(Context context) {
        // This folder is not created here; save_byte_array_to_file creates missing parents when it
        // writes into it.
        return new File(get_private_dir(context), "documents");
    }

    static void delete_document_file(Context context, Document document) {
        File file = new File(get_document_dir(context), document.getFileName());
        // Failure is only logged, so callers get no result to check.
        if (file.exists()) {
            if (!file.delete()) {
                Logger.getInstance(context).error("DOCUMENT", "Failed to delete document file");
            }
        }
    }

    /**
     * Get the folder containing global downloaded files
     */
    private static File get_downloads_dir(Context context) {
        String folder_name = "downloads";
        File dir = new File(get_private_dir(context), folder_name);
        // Returns null when the folder is missing and cannot be made.
        if (!dir.exists() && !dir.mkdirs()) return null;
        return dir;
    }

    public static File get_download_file(Context context, String filename) {
        // If the downloads folder cannot be made, the parent is null and File then treats filename
        // as a path on its own.
        return new File(get_downloads_dir(context), filename);
    }

    /* ---------------------
     *     Image Uri
     * ---------------------
     */

    // MediaStore.Images.Media.RELATIVE_PATH is only available in API 29+
    public enum IMG_TYPE {
        PROFILE("profile"),
        RECEIPT("receipts"),
        TASK_PIC("task-pics")
        ;

        /**
         * Subfolder name placed under Pictures/site2site in shared storage.
         */
        final String relativeDir;

        IMG_TYPE(String dir) {
            relativeDir = dir;
        }

        private static String get_public_image_path() {
            // Environment.DIRECTORY_PICTURES is the standard Pictures folder, so getPath gives
            // values such as Pictures/site2site/receipts.
            return Environment.DIRECTORY_PICTURES + File.separator + "site2site";
        }

        String getPath() {
            return get_public_image_path() + File.separator + relativeDir;
        }

    }

    public static Uri generate_new_image_uri(Context context, IMG_TYPE img_type) {
        ContentResolver resolver = context.getContentResolver();

        String filename = DateTimeUtils.get_current_timestamp() + ".jpg";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android Q there is no RELATIVE_PATH, so the subfolder is folded into the name
            // instead: Pictures/site2site/profile drops the text up to the first separator and
            // becomes site2site_profile, giving site2site_profile_<timestamp>.jpg.
            int ind = img_type.getPath().indexOf(File.separator);
            String type_filename = img_type.getPath().substring(ind + 1).replace(File.separator, "_");
            filename = type_filename + "_" + filename;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        // Add support for the new storage API for Android Q+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above the image is filed under its own folder path and keeps the plain
            // timestamp name.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, img_type.getPath());
        }

        // The returned URI points at the new MediaStore row, which the camera or a writer can then
        // fill.
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static boolean delete_image_uri(Context context, Uri uri) {
        int affected = context.getContentResolver().delete(uri, null, null);
        // True only when exactly one row was removed; zero rows gives false.
        return affected == 1;
    }

    /* ---------------------
     *      Helpers
     * ---------------------
     */

    private static void load_bitmap_from_file(File img_file, ResultCallback<Bitmap> callback) {
        // A missing file is reported right away on the caller's thread, with a null bitmap and a
        // null error.
        if (!img_file.exists()) {
            callback.run(null, null);
            return;
        }

        // Makes a new single-thread executor on every call, shut down once its decode is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The handler sends the result back to the main thread so that callbacks can touch views.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bitmap thumb = BitmapFactory.decodeFile(img_file.getAbsolutePath());
            // If decoding fails, decodeFile gives null, and the callback still receives a null
            // error.
            uiHandler.post(() -> callback.run(thumb, null));
        });
        // shutdown stops new tasks but lets the queued decode finish, so the thread ends after one
        // use.
        executor.shutdown();
    }

    public static boolean delete_folder(File folder) {
        // A null folder is rejected, while a folder that does not exist counts as already deleted.
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null");
        }

        if (!folder.exists()) {
            return true;
        }

        if (!folder.isDirectory()) {
            // This facilitates recursion when deleting sub folders
            throw new IllegalArgumentException("Folder must be a directory");
        }

        // Delete all files
        boolean completed = true;
        // listFiles returns null on an I/O error; the loop is then skipped and the final
        // folder.delete() decides the result.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!delete_folder(file)) {
                        completed = false;
                    }
                } else if (!file.delete()) {
                    completed = false;
                }
            }
        }

        // The folder is deleted only if every entry inside it was removed; one failed file leaves
        // the folder in place and returns false.
        return completed && folder.delete();
    }

    /**
     * CAUTION! Removes all cached images and documents from app file cache
     */
    static boolean clear_file_cache(Context context) {
        // Each cache is cleared even when an earlier one fails; the result is false if any did.
        return clear_job_map_cache(context)
            & clear_profile_pic_cache(context)
            & clear_task_pic_cache(context)
            & Receipt.delete_private_images(context)
            & delete_folder(get_document_dir(context));
    }

    /**
     * Return whether child is contained inside parent dir.
     *
     * @param child File to compare
     * @param parent Possible parent folder
     * @return boolean - Whether child dir is inside parent
     * @throws IOException If a canonical path can't be resolved
     */
    private static boolean is_file_contained_in(File child, File parent) throws IOException {
        // Canonical paths resolve ".." parts and symlinks before the comparison.
        String parent_path = parent.getCanonicalPath();
        String child_path = child.getCanonicalPath();
        // The check is a string prefix match, so /a/b/c.jpg is inside /a/b.
        return child_path.startsWith(parent_path);
    }

    /**
     * Copies a file from a given URI to destination path
     */
    public static void copy_uri_to_file(
        Context context,
        Uri uri,
        File destination,
        ResultCallback<Boolean> callback
    ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream( destination)) {
                byte[] buffer = new byte[2048];
                int read;
                // Copies in 2048-byte chunks until read returns -1 at end of stream.
                while((read = in.read(buffer)) > 0){
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                // Success is posted only after every byte is written.
                uiHandler.post(() -> callback.run(true, null));
            } catch (IOException e) {
                // Only IOException is caught and passed to the callback together with false.
                uiHandler.post(() -> callback.run(false, e));
            }
        });
        executor.shutdown();
    }

    private static void save_byte_array_to_file(
        Context context,
        byte[] bytes,
        File destination,
        ResultCallback<Boolean> callback
    ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String err = null;
            // A new file needs its parent folder to exist; an existing file is deleted first, so
            // the write always starts from an empty file.
            if (!destination.exists()) {
                // Ensure directory exists
                if (destination.getParentFile() == null
                        || (!destination.getParentFile().exists() && !destination.getParentFile().mkdirs())) {
                    // The absolute file always has a parent folder to name, even when
                    // getParentFile() returned null.
                    err = "mkdirs returned false: " + destination.getAbsoluteFile().getParent();
                }
            } else if (!destination.delete()) {
                // The old file could not be removed, so the write is abandoned rather than mixing
                // with the old content.
                err = "Failed to delete existing file at destination";
            }

            if (err != null) {
                String finalErr = err;
                // Logging and the false callback both run on the main thread; the callback gets no
                // exception, only the log holds the reason.
                uiHandler.post(() -> {
                    Logger.getInstance(context).error("FILE", finalErr);
                    callback.run(false, null);
                });
                return;
            }

            try (FileOutputStream out = new FileOutputStream(destination)) {
                // Wraps the in-memory bytes in a stream so they can be copied with the same
                // buffered loop as copy_uri_to_file.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                byte[] buffer = new byte[2048];
                int read;
                // For example, 5000 bytes are written as 2048, 2048 and then 904; an empty array
                // ends at once and leaves an empty file.
                while((read = in.read(buffer)) > 0){
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                uiHandler.post(() -> callback.run(true, null));
            } catch (Exception e) {
                uiHandler.post(() -> {
                    // Any exception, not only IOException, is reported through Cache before the
                    // callback gets false and the error.
                    Cache.report_error(context, "Failed writing file to disk", e);
                    callback.run(false, e);
                });
            }
        });
        executor.shutdown();
    }

}
