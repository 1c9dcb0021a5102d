/*
 * Shows the current profile's specialist page from content cached in dataSource: a title in a
 * TextView and HTML content in a WebView. The cached JSON's "data" object supplies Title, Content
 * and an optional Style, which HTMLParser combines into the page; with no cached row or unparsable
 * JSON, title and content stay empty.
 */
package com.dorvalix.hpsmarts.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvalix.hpsmarts.HTMLParser;
import com.dorvalix.hpsmarts.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistActivity extends HPActivity {

	protected String TAG = "specialist_activity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (profile == null) {
			return;
		}

		ViewGroup container = (ViewGroup) findViewById(R.id.fragment_container_training);
		View v = getLayoutInflater().inflate(R.layout.activity_specialist_content, container, false);
		container.addView(v);

		String title = "";
		String content = "";
		String style = null;
		if (dataSource.specialistContentIsInDatabase(profile.getID())) {
			try {
				JSONObject data = new JSONObject(dataSource.getSpecialistContent(profile.getID())).getJSONObject("data");
				title = data.optString("Title");
				content = data.optString("Content");
				style = data.optString("Style");
				// optString returns "" for a missing key, so an absent, empty or "false" Style all
				// mean no style is passed to HTMLParser.
				if (style.length() == 0 || style.equals("false")) {
					style = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		((TextView) v.findViewById(R.id.specialist_title)).setText(title);

		WebView contentView = (WebView) v.findViewById(R.id.specialist_content);
		// TEXT_AUTOSIZING exists from KitKat on; older versions fall back to NORMAL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
		contentView.getSettings().setJavaScriptEnabled(true);
		// The base URL lets relative links and resources inside the content resolve against the
		// portal site.
		contentView.loadDataWithBaseURL("https://www.portal.example", HTMLParser.parseHTML(content, style), "text/html", "UTF-8", "https://www.portal.example");
		contentView.setWebChromeClient(new WebChromeClient());
		contentView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
	}

	@Override
	void onProfileRefreshedSuccessfully() {
	}
}
