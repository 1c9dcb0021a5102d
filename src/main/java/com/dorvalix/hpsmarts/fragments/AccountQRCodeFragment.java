/*
 * Shows the signed-in user's QR code as an image together with its text. onCreateView reads the
 * code from the profile inherited from HPFragment, makes sure the encoded text starts with the
 * expected prefix, renders a 250 dp bitmap through createQRCode and shows the code without its
 * prefix beneath the image. If there is no profile, no code, or rendering fails, the image is
 * hidden and a message says the code is missing.
 */
package com.dorvalix.hpsmarts.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the user's QR code, which instructors scan to add the user to a training event.
 */
public class AccountQRCodeFragment extends HPFragment {

	private static final String TAG = "account_qr_code_fragment";
	// EventActivity only accepts scans that start with this prefix
	private static final String QR_PREFIX = "HpUser:";

	public AccountQRCodeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_qr_code, container, false);

		ImageView qrImageView = (ImageView) v.findViewById(R.id.account_qr_code_image);
		TextView qrTextView = (TextView) v.findViewById(R.id.account_qr_code_text);

		// The profile can be null when neither the activity nor the application supplied one, so
		// it is checked before the code is read.
		String qrCode = (profile == null) ? null : profile.getQrCode();
		Bitmap bitmap = null;
		if (qrCode != null && qrCode.length() > 0) {
			// The prefix is added only once; for example "ABC123" becomes "HpUser:ABC123", while
			// "HpUser:ABC123" is used unchanged.
			String payload = qrCode.startsWith(QR_PREFIX) ? qrCode : QR_PREFIX + qrCode;
			// The size is converted from dp to pixels, so at a density of 2.0 the bitmap is 500 by
			// 500 pixels.
			bitmap = createQRCode(payload, dpToPixels(250));
		}

		if (bitmap != null) {
			qrImageView.setImageBitmap(bitmap);
			// Strips the prefix for display, so the user sees "ABC123" in both of the cases above.
			qrTextView.setText(qrCode.startsWith(QR_PREFIX) ? qrCode.substring(QR_PREFIX.length()) : qrCode);
		} else {
			qrImageView.setVisibility(View.GONE);
			qrTextView.setText(R.string.qr_code_missing);
		}

		return v;
	}

	/**
	 * Returns null instead of throwing when encoding fails, which the caller treats the same way
	 * as a missing code.
	 */
	public static Bitmap createQRCode(String contents, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are stored row by row, so with a width of 500 the module at x 3, y 2
					// goes to index 2 * 500 + 3 = 1003.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Stride equals width because the array holds exactly one row after another with no
			// padding.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getFragmentType() {
		return TAG;
	}
}
