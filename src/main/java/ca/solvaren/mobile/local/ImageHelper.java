/*
 * Rotates image files and loads bitmaps within a share of the device's available memory. The
 * public rotate and auto-rotate methods hand off to private workers. Each worker decodes the file
 * on a new single-thread executor, through the memory-capped loader when a Context is given and
 * plainly otherwise. It then turns the pixels, compresses the result into the target file and
 * posts the outcome to the main looper. Auto-rotation reads its angle from the EXIF orientation
 * tag.
 */
package ca.solvaren.mobile.local;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.Logger;
import ca.solvaren.mobile.lib.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageHelper {
    /**
     * Default fraction of available memory that a capped load may use; passed by both workers and
     * the two-argument loader.
     */
    private static final float MAX_RAM_USAGE = 0.95f;

    /**
     * Maps the EXIF orientation tag to an angle for the bitmap rotator. A missing tag, an
     * IOException or any mirrored orientation leaves 0, so no turn is applied.
     */
    public static int get_image_rotation(String path) {
        int rot = 0;
        try {
            ExifInterface exif = new ExifInterface(new File(path).getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rot = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rot = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rot = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rot;
    }

    /**
     * Passing the Context makes the worker decode through load_image_ram_safe instead of at full
     * size.
     */
    public static void rotate_square_ram_safe(  Context context,
                                                final File file,
                                                final File saveTo,
                                                final int degrees,
                                                final ResultCallback<Boolean> callback) {
        ImageHelper.rotate_square(context, file, saveTo, degrees, callback);
    }

    /**
     * The null Context makes the worker decode the whole file at full size.
     */
    public static void rotate_square(   final File file,
                                        final File saveTo,
                                        final int degrees,
                                        final ResultCallback<Boolean> callback) {
        ImageHelper.rotate_square(null, file, saveTo, degrees, callback);
    }

    /**
     * Returns at once. The callback is posted to the main looper with (true, null) after a
     * successful write, or with (false, exception) when the try block fails.
     */
    private static void rotate_square(  final Context context,
                                        final File file,
                                        final File saveTo,
                                        final int degrees,
                                        final ResultCallback<Boolean> callback) {

        // Uses a new executor for each call; shutdown below still lets the queued task run to the
        // end.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Handler mHandler = new Handler(Looper.getMainLooper());

        exec.execute(() -> {

            // A null decode result passes through the rotator unchanged, then makes compress throw
            // inside the try, which reports failure.
            Bitmap bmap = ImageHelper.rotate_square(
                        context == null
                            ? BitmapFactory.decodeFile(file.getAbsolutePath())
                            : load_image_ram_safe(context, file, MAX_RAM_USAGE),
                        degrees
            );
            boolean passed=false;

            try (FileOutputStream fOut = new FileOutputStream(saveTo)) {
                bmap.compress(Constants.IMG_FORMAT, 100, fOut);
                fOut.close();
                bmap.recycle();
                passed=true;
            } catch (Exception e) {
                mHandler.post(() -> {
                    Logger.getInstance(context).log("IMG", "Failed rotating image");
                    callback.run(false, e);
                });
            }

            // The stream is closed when the try block exits, so success is posted only after the
            // file is complete.
            if (passed) {
                mHandler.post(() -> callback.run(true, null));
            }

        });
        exec.shutdown();

    }

    public static void auto_rotate( final File file,
                                    final File saveTo,
                                    final ResultCallback<Boolean> callback) {
        ImageHelper.auto_rotate(null, file, saveTo, callback);
    }

    /**
     * Rotates pixel by pixel into a new bitmap and recycles the input. Any angle other than 90,
     * 180 or 270, or a null bitmap, returns the input unchanged and unrecycled. For 90 or 270
     * width and height swap, so a 400x300 image becomes 300x400.
     */
    private static Bitmap rotate_square(final Bitmap bImg, int degrees) {
        if (bImg != null && (degrees == 90 || degrees == 180 || degrees == 270)) {
            int width = bImg.getWidth();
            int height = bImg.getHeight();

            int dstWidth = width;
            int dstHeight = height;
            if (degrees == 90 || degrees == 270) {
                dstWidth = height;
                dstHeight = width;
            }

            Bitmap rotatedBitmap = Bitmap.createBitmap(dstWidth, dstHeight, bImg.getConfig());

            // Each source pixel (x, y) is written once. For 90 on a 4x3 image, source (0,0) lands
            // at (2,0), the top-right corner, so 90 turns clockwise and 270 counter-clockwise.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    switch (degrees) {
                        case 90:
                            rotatedBitmap.setPixel(dstWidth - 1 - y, x, bImg.getPixel(x, y));
                            break;
                        case 180:
                            rotatedBitmap.setPixel(dstWidth - 1 - x, dstHeight - 1 - y, bImg.getPixel(x, y));
                            break;
                        case 270:
                            rotatedBitmap.setPixel(y, dstHeight - 1 - x, bImg.getPixel(x, y));
                            break;
                    }
                }
            }
            bImg.recycle();
            return rotatedBitmap;
        }
        return bImg;
    }

    /**
     * Same flow as the rotate worker, but the angle is read from EXIF on the background thread. An
     * angle of 0 still decodes and re-encodes the file unrotated.
     */
    private static void auto_rotate(final Context context,
                                    final File file,
                                    final File saveTo,
                                    final ResultCallback<Boolean> callback) {

        ExecutorService exec = Executors.newSingleThreadExecutor();
        Handler mHandler = new Handler(Looper.getMainLooper());

        exec.execute(() -> {
            int rot = ImageHelper.get_image_rotation(file.getAbsolutePath());
            Bitmap bmap = ImageHelper.rotate_square(
                    context == null
                    ? BitmapFactory.decodeFile(file.getAbsolutePath())
                    : load_image_ram_safe(context, file, MAX_RAM_USAGE),
                    rot
            );
            boolean passed=false;

            try (FileOutputStream fOut = new FileOutputStream(saveTo)) {
                bmap.compress(Constants.IMG_FORMAT, 100, fOut);
                fOut.close();
                bmap.recycle();
                passed=true;
            } catch (Exception e) {
                mHandler.post(() -> {
                    Logger.getInstance(context).log("IMG", "Failed rotating image");
                    callback.run(false, e);
                });
            }

            if (passed) {
                mHandler.post(() -> callback.run(true, null));
            }
        });
        exec.shutdown();
    }

    /**
     * The Context makes the worker use the memory-capped decode.
     */
    public static void auto_rotate_ram_safe(final Context context,
                                            final File file,
                                            final File saveTo,
                                            final ResultCallback<Boolean> callback) {
        ImageHelper.auto_rotate(context, file, saveTo, callback);
    }

    /**
     * A scale of exactly 1 returns the same instance. Any other scale builds a new, unfiltered
     * bitmap scaled on both axes, so 400x300 at 0.5 gives 200x150. The input is not recycled.
     */
    public static Bitmap scale_bitmap(Bitmap bitmap, float scale) {
        if (scale == 1) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    public static Bitmap load_image_ram_safe(final Context ctx, final File imgFile) {
        return load_image_ram_safe(ctx, imgFile, MAX_RAM_USAGE);
    }

    /**
     * Returns null for a missing file or a non-positive usage, and clamps usage above 1 to 1.
     * Example: 100 MB available at 0.95 gives a 95 MB budget. A 60 MB file, doubled to 120 MB, is
     * then subsampled against 47.5 MB, while a 40 MB file decodes at full size.
     */
    public static Bitmap load_image_ram_safe(final Context ctx, final File imgFile, float usage) {

        if (!imgFile.exists() || usage <= 0) {
            return null;
        }

        if (usage > 1) {
            usage = 1;
        }

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);


        float MEM_LIMIT = usage * memInfo.availMem;
        long fSize = imgFile.length();

        if (fSize * 2 > MEM_LIMIT) {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight. The flag is cleared afterwards, or the
            // second decode would also return no bitmap.
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmpFactoryOptions);

            bmpFactoryOptions.inJustDecodeBounds = false;
            bmpFactoryOptions.inSampleSize = calculateSampleSize(bmpFactoryOptions, fSize, (long) MEM_LIMIT / 2);
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmpFactoryOptions);
        } else {
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

    }

    /**
     * Starts at 2 and doubles while the subsampled pixel count times the estimated bytes per pixel
     * exceeds the limit. Example: 4000x3000 from a 6,000,000-byte file gives 0.5 bytes per pixel.
     * With a 1,000,000 limit, 2 yields 1,500,000, which is too big, and 4 yields 375,000, so 4 is
     * returned.
     */
    private static int calculateSampleSize(BitmapFactory.Options bitmapOptions, long fSize, long memLimit) {

        if (memLimit <= 0) {
            return 1;
        }

        long width = bitmapOptions.outWidth;
        long height = bitmapOptions.outHeight;

        /*
            Sample rate is a power of two (it will try to sample as high as it can) where
                SQRT( (W*H*bpp)/(smplRate^2) ) <= SQRT(memLimit)

            This calculates bytes-per-pixel assuming the file size is all pixel data
         */

        float bpp = (float) fSize/(width*height); // bytes per pixel

        // bpp is a float division, so zero or negative bounds give Infinity or NaN rather than
        // throwing; this guard then returns 1.
        if (width <= 0 || height <= 0 || bpp <= 0) {
            return 1;
        }

        int sampleRate = 2;

        // Integer division shrinks each side, and once a side reaches 0 the product is 0, so with
        // a positive limit the loop ends.
        while( width/sampleRate * (height/sampleRate) * bpp > memLimit ) {
            sampleRate *= 2;
        }

        return sampleRate;
    }
}
