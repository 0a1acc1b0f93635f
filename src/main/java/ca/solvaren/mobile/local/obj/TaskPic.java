/*
 * Describes one picture attached to a task within a job, with a kind (standard, before or after),
 * a time in seconds and a file name. The file name is generated from id and time when none is
 * given, and a preview file name is derived from it. Image and preview lookups check local files
 * through FileHelper first. When the file is missing they download it with NetworkHelper and
 * report through a ResultCallback, passing null when the picture cannot be obtained.
 */
package ca.solvaren.mobile.local.obj;

import android.content.Context;
import android.graphics.Bitmap;

import ca.solvaren.mobile.lib.ResultCallback;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.net.NetworkHelper;

import java.io.File;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPic extends Model implements Comparable<TaskPic> {

    public static final int PREVIEW_SIZE = 150;

    /**
     * ID is the value stored in JSON; SORT sets display order, so BEFORE (0) sorts ahead of
     * STANDARD (1) and AFTER (2).
     */
    public static enum PIC_TYPE {
        STANDARD    (0, 1),
        BEFORE      (1, 0),
        AFTER       (2, 2);

        private final int ID;
        private final int SORT;

        PIC_TYPE(int id, int sort) {
            this.ID = id;
            this.SORT = sort;
        }
        public int getID() {return ID;}

        private int getSort() {
            return SORT;
        }

        /**
         * An unknown id falls back to STANDARD.
         */
        static PIC_TYPE parseInt(int type) {
            int i = 0;
            while (i < PIC_TYPE.values().length) {
                if (PIC_TYPE.values()[i].getID() == type) {
                    return PIC_TYPE.values()[i];
                }

                i++;
            }

            return STANDARD;
        }
    }

    /**
     * Orders by kind through SORT and then by time ascending, so all before pictures come first,
     * oldest first.
     */
    public static final Comparator<TaskPic> BY_TYPE = new Comparator<TaskPic>() {
        @Override
        public int compare(TaskPic a, TaskPic b) {
            int c = a.type.getSort() - b.type.getSort();
            if (c == 0) {
                c = a.time - b.time;
            }

            return c;
        }
    };

    public static final Comparator<TaskPic> DEFAULT = BY_TYPE;

    private final int     id;
    private final int     t_id;
    private final int     j_id;
    private final String  url;
    private final String  preview;
    private final int     time;
    private final PIC_TYPE type;

    // Local use only
    private boolean loopBreaker;

    public TaskPic(int t_id, int j_id, PIC_TYPE type) {
        // A new local picture gets id 0 and the current time in seconds.
        this(0, t_id, j_id, null, (int) (System.currentTimeMillis() / 1000), type.getID());
    }

    public TaskPic(int id, int t_id, int j_id, int time, int type) {
        this(id, t_id, j_id, null, time, type);
    }


    public TaskPic(int id, int t_id, int j_id, String url, int time, int type) {
        // id and time are assigned before url because generateFileName reads them, and url before
        // preview because generatePreviewName reads url.
        this.id = id;
        this.t_id = t_id;
        this.j_id = j_id;
        this.time = time;
        this.type = PIC_TYPE.parseInt(type);

        // A null or blank url becomes id_time.jpg; for example id 0 and time 1700 give
        // "0_1700.jpg".
        this.url = url == null || url.trim().equals("")? generateFileName() : url;
        preview = generatePreviewName();
    }

    public int getId() {
        return id;
    }

    public int getTaskId() {
        return t_id;
    }

    public int getJobId() {
        return j_id;
    }

    public String getFileName() {
        return url;
    }

    public String getPreviewName() {
        return preview;
    }

    public int getTime() {return time;}
    
    public int getType() {
        return type.getID();
    }

    private String generateFileName() {
        return id + "_" + time + ".jpg";
    }

    private String generatePreviewName() {
        // Replaces the last extension with _150.jpg; "0_1700.jpg" becomes "0_1700_150.jpg".
        return url.substring(0, url.lastIndexOf('.')) + "_" + PREVIEW_SIZE + ".jpg";
    }

    public void getImageFile(final Context c, final ResultCallback<File> callback) {
        // Disk
        if (isImageOnDisk(c)) {
            callback.run(FileHelper.get_task_pic_private_file(c, this), null);
        }
        // Internet -> Disk
        else {
            // Any error code other than NO_ERROR, or a null file, is reported as a null result.
            NetworkHelper.getInstance(c).download_task_pic(this, (error, image) -> {
                if (error == NetworkHelper.NETWORK_ERROR.NO_ERROR && image != null) {
                    callback.run(image, null);
                }
                else {
                    callback.run(null, null);
                }
            });
        }
    }

    public void getPreviewBitmap(final Context c, final ResultCallback<Bitmap> callback) {
        // Disk
        if (isPreviewOnDisk(c)) {
            loopBreaker = false;
            callback.run(FileHelper.get_task_pic_preview(c, this), null);
        }
        // Internet -> Disk -> Bitmap
        else if (!loopBreaker) {
            // After a successful download the method calls itself. If the preview is now on disk,
            // the first branch resets loopBreaker and returns the bitmap. If not, the last branch
            // resets it and returns null, so at most one download is tried per request.
            NetworkHelper.getInstance(c).download_task_pic_preview(this, (error, result) -> {
                // A failed preview download calls back with null.
                if (result) {
                    loopBreaker = true;
                    getPreviewBitmap(c, callback);
                }
                else {
                    callback.run(null, null);
                }
            });
        }
        // Loop Breaker
        else {
            loopBreaker = false;
            callback.run(null, null);
        }
    }

    private boolean isImageOnDisk(final Context c) {
        File f = FileHelper.get_task_pic_private_file(c, this);
        return f != null && f.exists();
    }

    private boolean isPreviewOnDisk(final Context c) {
        return FileHelper.get_task_pic_preview_file(c, this).exists();
    }

    // ===========
    // JSON Methods
    // ===========

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("t_id", t_id);
            json.put("j_id", j_id);
            json.put("url", url);
            json.put("time", time);
            json.put("type", type.getID());

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static TaskPic parse(JSONObject json) {

        try {
            if (json == null) {
                throw new JSONException("No Object");
            }

            int id = json.getInt("id");
            int t_id = json.getInt("t_id");
            int j_id = json.getInt("j_id");
            // url is optional and may be absent; the constructor then generates the file name. The
            // other keys are required, and a missing one makes parse return null.
            String url = json.optString("url", null);
            int type = json.getInt("type");
            int time = json.getInt("time");

            return new TaskPic(id, t_id, j_id, url, time, type);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int compareTo(TaskPic another) {
        return DEFAULT.compare(this, another);
    }

    public boolean delete(final Context c) {
        return FileHelper.delete_task_pic(c, this);
    }
}
