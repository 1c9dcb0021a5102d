/*
 * Camera-preview activity that checks camera availability through the package manager's camera
 * feature flag. Menu creation uses the default, and preview frames arrive in an empty callback.
 */
package com.dorvalix.hpsmarts.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Menu;

import com.dorvalix.hpsmarts.ZBarConstants;

public class ZBarScannerActivity extends Activity 
implements Camera.PreviewCallback, ZBarConstants {

	public boolean isCameraAvailable() {
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	}

}
