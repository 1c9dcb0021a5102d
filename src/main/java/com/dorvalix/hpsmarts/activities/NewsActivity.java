/*
 * Chooses what the news screen opens with and opens single articles on demand. On a fresh start,
 * addStartingFragment adds either one article or the article list, and a deep link can then push
 * an article over the list through launchResourceFragment. That method shows cached content at
 * once, or downloads it with GetTask behind a spinner, stores it through dataSource and only then
 * shows it; each failure ends in an error dialog. The spinnerDialog field is shared between the
 * code that shows the spinner and the download callbacks that dismiss it.
 */
package com.dorvalix.hpsmarts.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.fragments.AlertDialogFragment;
import com.dorvalix.hpsmarts.fragments.NewsFragment;
import com.dorvalix.hpsmarts.fragments.NewsSearchArticlesFragment;
import com.dorvalix.hpsmarts.fragments.SpinnerDialogFragment;
import com.dorvalix.hpsmarts.threads.GetTask;

public class NewsActivity extends HPActivity {

	protected String TAG = "news_activity";
	private SpinnerDialogFragment spinnerDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a profile no fragment is added, since launchResourceFragment would read
		// profile.isOffline and profile.getAuth.
		if (profile == null) {
			return;
		}
		// On recreation the fragment manager restores the earlier fragments itself, so adding them
		// again would stack duplicates in the container.
		if (savedInstanceState == null) {
			addStartingFragment();
		}
	}

	/**
	 * Shows the article of the "ArticleID" extra or of an article deep link,
	 * otherwise the list of articles (filtered by the "topicID" extra).
	 */
	protected void addStartingFragment() {
		// -1 marks a missing extra, so an article with ID -1 cannot be opened through this extra.
		int articleID = getIntent().getIntExtra("ArticleID", -1);
		if (articleID != -1) {
			Bundle args = new Bundle();
			args.putInt("ArticleID", articleID);
			NewsFragment frag = new NewsFragment();
			frag.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container_news, frag, "news_fragment")
					.commit();
			return;
		}

		NewsSearchArticlesFragment listFrag = new NewsSearchArticlesFragment();
		Bundle args = new Bundle();
		// A missing topicID is passed on to the list as -1.
		args.putInt("topicID", getIntent().getIntExtra("topicID", -1));
		listFrag.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container_news, listFrag, "news_search_articles_fragment")
				.commit();

		Uri link = getIntent().getData();
		// Example: a link ending in launch-article/42/ keeps the text after the marker, "42/",
		// drops the slash and opens article 42 over the list; text that is not a number throws
		// NumberFormatException, which is caught so only the list stays shown.
		if (link != null && link.toString().contains("com.dorvalix.hpsmarts://launch-article/")) {
			try {
				launchResourceFragment(Integer.valueOf(link.toString().substring(link.toString().indexOf("launch-article/") + "launch-article/".length()).replace("/", "")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens an article, downloading its content first if it is not cached.
	 */
	public void launchResourceFragment(final int articleID) {
		// Cached content is shown even when offline; only uncached content needs the network.
		if (dataSource.getArticleContentRaw(articleID) != null) {
			showArticle(articleID);
		} else if (profile.isOffline()) {
			showError(getResources().getString(R.string.need_online_content));
		} else {
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.downloading_content));
			spinnerDialog.show(getSupportFragmentManager(), TAG);

			GetTask getArticleContentTask = new GetTask(this, null);
			getArticleContentTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					// Dismissed with state loss allowed because the callback can arrive after the
					// activity has saved its state.
					spinnerDialog.dismissAllowingStateLoss();
					// Empty data and a failed store both count as failure, so showArticle runs
					// only after the content has been stored.
					if (data != null && data.length() > 0 && dataSource.storeArticleContentRaw(articleID, data)) {
						showArticle(articleID);
					} else {
						showError(getResources().getString(R.string.error_downloading_module_content));
					}
				}

				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismissAllowingStateLoss();
					showError(getResources().getString(R.string.error_downloading_module_content));
				}
			});
			getArticleContentTask.makeRequest(Config.getNewsContentURL(articleID), profile.getAuth());
		}
	}

	private void showArticle(int articleID) {
		Bundle args = new Bundle();
		args.putInt("ArticleID", articleID);
		NewsFragment frag = new NewsFragment();
		frag.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replacing the current fragment and putting the change on the back stack lets Back return
		// to the list; commitAllowingStateLoss keeps this from throwing when it runs from a
		// download callback after state was saved.
		ft.replace(getFragmentContainerId(), frag, "news_fragment");
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	private void showError(String message) {
		Bundle args = new Bundle();
		args.putString("title", getResources().getString(R.string.error_retrieving_module_content));
		args.putString("message", message);
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setArguments(args);
		frag.show(getSupportFragmentManager(), TAG);
	}

	/**
	 * The fragment container of the current layout (activity_news, or activity_training for HelpActivity).
	 */
	protected int getFragmentContainerId() {
		// findViewById returns null when the current layout has no news container, which selects
		// the training container instead.
		if (findViewById(R.id.fragment_container_news) != null) {
			return R.id.fragment_container_news;
		}
		return R.id.fragment_container_training;
	}

	/**
	 * A successful profile refresh changes nothing on this screen.
	 */
	@Override
	void onProfileRefreshedSuccessfully() {
	}
}
