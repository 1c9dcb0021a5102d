/*
 * Shows one news article read from local storage. The ArticleID argument selects the stored raw
 * JSON, whose "data" object fills the date, topics, title and teaser views. Its Content is turned
 * into an HTML page by HTMLParser, using a style link drawn from the same raw data. The page is
 * rendered in a WebView where link taps never navigate in place: in-app article links go to the
 * host NewsActivity by numeric ID, and every other URL opens through an ACTION_VIEW intent.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvalix.hpsmarts.HTMLParser;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.NewsActivity;
import com.dorvalix.hpsmarts.data.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends HPFragment
{
    private static final String TAG = "news_fragment";
    
    private WebView     webView;
    
    private TextView    dateTextView;
    private TextView    topicTextView;
    private TextView    titleTextView;
    private TextView    teaserTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_news, container, false);
        
        dateTextView    = (TextView) v.findViewById(R.id.article_story_date);
        topicTextView   = (TextView) v.findViewById(R.id.article_story_topic);
        titleTextView   = (TextView) v.findViewById(R.id.article_story_title);
        teaserTextView  = (TextView) v.findViewById(R.id.article_strapline);
        
        webView = (WebView) v.findViewById(R.id.content);
        
        DataSource dataSource = new DataSource(getActivity());
        dataSource.open();
        
        // A missing argument gives -1 as the ID passed to the lookup.
        int     articleID   = getArguments().getInt("ArticleID", -1);
        String  rawData     = dataSource.getArticleContentRaw(articleID);
        String  content     = "";
        
        String title    = "";
        String topics   = "";
        String date     = "";
        String teaser   = "";
        
        // Fields are read in the order title, content, date, teaser, topics. A failure part way
        // keeps what was read before it but always clears content, e.g. a missing Teaser leaves
        // the title and date shown and the body empty.
        try
        {
            JSONObject  json = new JSONObject(rawData);
            
            title       = json.getJSONObject("data").getString("Title");
            content     = json.getJSONObject("data").getString("Content");
            date        = json.getJSONObject("data").getString("DateStr");
            teaser      = json.getJSONObject("data").getString("Teaser");
    
            JSONArray    jsonTopics = json.getJSONObject("data").getJSONArray("Topics");
            for (int i = 0; i < jsonTopics.length(); i ++)
            {
                // Topic titles are joined with commas, e.g. ["Sales", "Training"] becomes "Sales,
                // Training".
                if (topics.length() > 0)
                {
                    topics += ", ";
                }
                topics += jsonTopics.getJSONObject(i).getString("Title");
            }
            
        } catch (Exception e)
        {
            content = "";
        }
        
        // An empty date or topic list hides its whole row rather than showing a blank label.
        if (date.length() > 0)
        {
            dateTextView.setText(date);
        }
        else
        {
            v.findViewById(R.id.date_view).setVisibility(View.GONE);
        }
        
        if (topics.length() > 0)
        {
            topicTextView.setText(topics);
        }
        else
        {
            v.findViewById(R.id.topics_view).setVisibility(View.GONE);
        }
        
        titleTextView.setText(title);
        teaserTextView.setText(teaser);
    
        String styleLink    = getStyleLink(rawData);
        content  = HTMLParser.parseHTML(content, styleLink);
        
        // TEXT_AUTOSIZING is only available from KitKat (API 19), so older devices use NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        else
        {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        
        webView.getSettings().setJavaScriptEnabled(true);
        // Relative URLs in the article resolve against the portal base address.
        webView.loadDataWithBaseURL("https://www.portal.example/", content, "text/html", "UTF-8", "https://www.portal.example");
        
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Article links carry the target ID after the prefix, e.g. ".../launch-article/42"
                // opens resource 42 through NewsActivity; a non-numeric ID makes Integer.valueOf
                // throw.
                if (url.contains("com.dorvalix.hpsmarts://launch-article/"))
                {
                    ((NewsActivity) getActivity()).launchResourceFragment(Integer.valueOf(url.substring("com.dorvalix.hpsmarts://launch-article/".length())));
                }
                else
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                
                // Returning true stops the WebView from loading any tapped link itself.
                return true;
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient());
    
        return v;
    }

    @Override
    public String getFragmentType()
    {
        return TAG;
    }
}
