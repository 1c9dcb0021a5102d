/*
 * Application object that sets up shared services once in onCreate and holds app-wide state.
 * onCreate starts Joda-Time, creates the analytics reporter, stores itself for getInstance, and
 * configures Universal Image Loader with memory and disc caching. The Volley queue is created
 * later, on first request.
 */
package com.dorvalix.hpsmarts;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvalix.hpsmarts.data.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.danlew.android.joda.JodaTimeAndroid;

/** \class HPSmarts
    This class is the application object. It contains useful global properties and methods.
 */
public class HPSmarts extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static HPSmarts smarts;

	private AnalyticsReporter reporter;
	/**
	 * Null until setProfile is called.
	 */
	private Profile profile;
	private boolean leavingQuiz = false;
	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
	    super.onCreate();

        // initialize Joda Time library
        JodaTimeAndroid.init(this);

	    reporter = new AnalyticsReporter(this);

	    smarts = this;

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
        // Universal Image Loader must be initialised before any display call, which is why this
        // happens at application start.
        ImageLoader.getInstance().init(config); // Do it on Application start

    }

	public static HPSmarts getInstance() {
		return smarts;
	}

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public AnalyticsReporter getReporter() {
        return this.reporter;
    }

    /** The one request queue of the app's GET requests, started on first use. */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public boolean isLeavingQuiz() {
        return leavingQuiz;
    }

    public void setLeavingQuiz(boolean leavingQuiz) {
        this.leavingQuiz = leavingQuiz;
    }
}
