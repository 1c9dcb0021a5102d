/*
 * The camera is opened in onResume and released in onPause; each preview frame reaches
 * onPreviewFrame, which tries a ZXing QR decode and finishes the activity with the text on the
 * first success. The surface callbacks track whether the SurfaceView exists, so startPreview
 * attaches the display only once it does, and surfaceCreated restarts the preview when the surface
 * arrives after the camera.
 */
package com.dorvalix.hpsmarts.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera and returns its text as SCAN_RESULT.
 */
public class SimpleScannerActivity extends ZBarScannerActivity implements SurfaceHolder.Callback {

	private static final String TAG = "SimpleScannerActivity";

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean surfaceReady = false;
	/**
	 * Set on the first decode so frames still delivered before finish takes effect produce no
	 * second result.
	 */
	private boolean scanned = false;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_scanner);
		surfaceHolder = ((SurfaceView) findViewById(R.id.scanner_preview)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera is busy or not permitted; both cases end in cancel.
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			cancel();
			return;
		}
		// Rotates only the on-screen preview; the frame bytes keep the camera's own orientation.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public Camera getCamera() {
		return camera;
	}

	private void cancel() {
		Toast.makeText(this, getResources().getString(R.string.requires_camera), Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	private void startPreview() {
		try {
			if (surfaceReady) {
				camera.setPreviewDisplay(surfaceHolder);
			}
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (scanned || data == null) {
			return;
		}
		Camera source = cam != null ? cam : camera;
		if (source == null) {
			return;
		}
		Camera.Size size = source.getParameters().getPreviewSize();
		try {
			// Uses the whole frame from the top-left corner, reading the leading width*height
			// luminance bytes of the YUV data; a frame shorter than that throws and is logged
			// below.
			PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(luminance)));
			scanned = true;
			Intent intent = new Intent();
			intent.putExtra(SCAN_RESULT, result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// No QR code in this frame
		} catch (RuntimeException e) {
			Log.d(TAG, "Frame does not match the preview size", e);
		} finally {
			// Runs after every attempt, hit or miss, so reader state from one frame does not carry
			// into the next.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
