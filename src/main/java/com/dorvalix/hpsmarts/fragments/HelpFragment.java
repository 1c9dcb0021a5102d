/*
 * Shows the profile's help page in a WebView. Help JSON is read from the local DataSource, its
 * content and style link are extracted and passed through HTMLParser, and the result is loaded
 * with the portal as base URL. Link taps are intercepted: app article links open as a resource
 * fragment in the host NewsActivity, and every other URL goes to an external viewer.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvalix.hpsmarts.HTMLParser;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.NewsActivity;
import com.dorvalix.hpsmarts.data.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment
        extends HPFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_help, container, false);

        DataSource ds = new DataSource(getActivity());
        String htmlString = ds.getHelpItems(profile.getID());
        String content = getHelpContent(htmlString);
        String style = getStyleLink(htmlString);
        // The data source is closed once both strings are extracted; nothing after this point
        // reads from it.
        ds.close();

        WebView helpContentView = (WebView) v.findViewById(R.id.content_view);

        content = HTMLParser.parseHTML(content, style);

        Log.d("HERE", "BODY: " + content);

        // Text autosizing needs KitKat or newer; older versions fall back to the normal layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            helpContentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            helpContentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        helpContentView.getSettings().setJavaScriptEnabled(true);
        // The portal base URL lets relative links and assets in the help HTML resolve against the
        // site.
        helpContentView.loadDataWithBaseURL("https://www.portal.example", content, "text/html", "UTF-8", "https://www.portal.example");
        helpContentView.setWebChromeClient(new WebChromeClient());
        helpContentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains("com.dorvalix.hpsmarts://launch-article/")) {
                    ((NewsActivity)getActivity()).launchResourceFragment(Integer.valueOf(url.substring("com.dorvalix.hpsmarts://launch-article/".length())));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }

                return true;

            }
        });

        return v;

    }

    @Override
    public String getFragmentType() {
        return "help_fragment";
    }

    /**
     * Each array element overwrites content, so the result is the SingleHelp of the last element
     * read. An empty array or an early parse error returns an empty string.
     */
    private String getHelpContent(String htmlString) {

        String content = "";

        try {

            JSONArray json = new JSONObject(htmlString).getJSONArray("data");

            for (int i = 0; i < json.length(); i++) {

                JSONObject element = json.getJSONObject(i);

                content = element.getString("SingleHelp");

            }


        } catch (JSONException e) {

            e.printStackTrace();

        }

        return content;

    }
}
