package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

/**
 * Stand-in for the app's customised barcode scanner (zxing's CaptureActivity), which cannot be
 * had from the registries here. There is no camera: the frame is read from the image file
 * FRAME_PATH in the app's external files folder, i.e.
 * new File(getExternalFilesDir(null), "scanner/frame.png"), and the QR code in it is decoded
 * with zxing:core. The text comes back with RESULT_OK under "extra_scanned_data"; no file or no
 * code in the frame gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	private static final String FRAME_PATH = "scanner/frame.png";
	private static final String EXTRA_SCANNED_DATA = "extra_scanned_data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(new File(getExternalFilesDir(null), FRAME_PATH));
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCANNED_DATA, text));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * The QR code's text, or null when the file is missing or unreadable or holds no code.
	 */
	private static String decode(File frame) {
		// Checked first: Robolectric's default graphics hands back a blank bitmap for a missing file.
		if (!frame.isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
