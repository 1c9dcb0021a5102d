/*
 * Forwards pause, resume and destroy to the WebView so playback stops and restarts with the
 * activity and the view is torn down at the end.
 */
package com.dorvalix.hpsmarts.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvalix.hpsmarts.R;

/**
 * Plays the YouTube embed (or the game page) of the "url" extra in a full screen WebView.
 */
public class VideoPlaybackActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_playback);

		String url = getIntent().getStringExtra("url");
		if (url == null) {
			finish();
			return;
		}

		webView = (WebView) findViewById(R.id.video_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets the page start media without a tap, which exists only from this API level.
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	protected void onPause() {
		// webView stays null when the activity finished early for lack of a url, hence the null
		// checks in each lifecycle method.
		if (webView != null) {
			webView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
