/*
 * Checks the news screens against the four seeded articles. It covers the topic and year filters
 * and how they combine, the New badge, opening an article in the news fragment, and the
 * launch-article deep link, both from an intent and from a link in the help page. It also checks
 * that an article's HTML keeps its image, paragraphs and box link, and that the specialist page
 * loads. assertIds compares the list's article IDs in order, and assertArticle reads the title and
 * the web view's loaded HTML.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Article;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends AppTestBase {

	@Test
	public void articlesFilterOpenDeepLinkHelpLinkAndSpecialist() {
		HomeActivity home = login("alice@retail.example", "alice123");
		home.selectItem(drawerItem(home, "NEWS"));
		NewsActivity news = next(NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.news_articles_list);
		assertEquals(4, list.getAdapter().getCount());

		// topic filter "Product news" keeps the two product articles
		click(news, R.id.news_topic_button);
		choose("Product news");
		// 303 and 304 are the two product articles, in this order.
		assertIds(list, 303, 304);
		// 303's New badge runs to 2030, 304's ended on 31 Oct 2026
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.news_item_new_label).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.news_item_new_label).getVisibility());

		// Tapping row 0 opens article 303 in the news_fragment, which appears asynchronously,
		// hence the wait.
		list.performItemClick(null, 0, 0);
		waitFor(() -> news.getSupportFragmentManager().findFragmentByTag("news_fragment") != null);
		assertArticle(news, "New LaserJet Pro range", "The LaserJet Pro M404 is here.");

		// the deep link opens its article
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.dorvalix.hpsmarts://launch-article/304"));
		// A new NewsActivity started by the deep link opens article 304 without passing through
		// the list.
		NewsActivity linked = Robolectric.buildActivity(NewsActivity.class, link).setup().get();
		waitFor(() -> linked.getSupportFragmentManager().findFragmentByTag("news_fragment") != null);
		assertArticle(linked, "EliteBook roadshow dates", "Join the EliteBook roadshow");

		// a link in the help page opens its article
		linked.selectItem(drawerItem(linked, "HELP"));
		HelpActivity help = next(HelpActivity.class);
		WebView helpView = (WebView) help.findViewById(R.id.content_view);
		String html = shadowOf(helpView).getLastLoadDataWithBaseURL().data;
		// The link is cut from the help HTML starting nine characters after the first '<a href="',
		// which is that prefix's length, and ending at the quote before the link text.
		String url = html.substring(html.indexOf("<a href=\"") + 9, html.indexOf("\">How to earn"));
		assertEquals("com.dorvalix.hpsmarts://launch-article/302", url);
		// Calling the client's shouldOverrideUrlLoading does what a tap on the link triggers; the
		// help activity must then open article 302 itself.
		shadowOf(helpView).getWebViewClient().shouldOverrideUrlLoading(helpView, url);
		waitFor(() -> help.getSupportFragmentManager().findFragmentByTag("news_fragment") != null);
		assertArticle(help, "How to earn points", "Save 500 redeemable points");

		help.selectItem(drawerItem(help, "SPECIALIST"));
		SpecialistActivity specialist = next(SpecialistActivity.class);
		assertEquals("HP Print Specialist", ((TextView) specialist.findViewById(R.id.specialist_title)).getText().toString());
		WebView specialistView = (WebView) specialist.findViewById(R.id.specialist_content);
		assertTrue(shadowOf(specialistView).getLastLoadDataWithBaseURL().data.contains("Become an HP Print Specialist"));
	}

	@Test
	public void articleKeepsItsImageTextAndBoxLink() {
		login("alice@retail.example", "alice123");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.dorvalix.hpsmarts://launch-article/301"));
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, link).setup().get();
		waitFor(() -> news.getSupportFragmentManager().findFragmentByTag("news_fragment") != null);
		View v = news.getSupportFragmentManager().findFragmentByTag("news_fragment").getView();
		String html = shadowOf((WebView) v.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<img src=\"https://www.partnerportal.example/assets/welcome.png\""));
		// The space inside "<p >" is expected as written, since the produced markup is matched
		// character for character.
		assertTrue(html, html.contains("<p >Learn</p><p>then</p><p >earn</p>"));
		assertTrue(html, html.contains("<a class=\"box-link\" href=\"https://app.box.com/s/smarts-guide\">starter guide</a>"));
	}

	@Test
	public void drawerTopicAndYearFiltersCombine() {
		HomeActivity home = login("alice@retail.example", "alice123");
		// The NEWS_TOPIC drawer entry starts the list already filtered by its topic.
		home.selectItem(drawerItem(home, "NEWS_TOPIC")); // "Product news"
		NewsActivity news = next(NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.news_articles_list);
		assertIds(list, 303, 304);

		click(news, R.id.news_year_button);
		choose("2025");
		// No product article falls in the chosen year, so the list is empty and the no-results
		// text shows.
		assertIds(list);
		assertEquals(View.VISIBLE, news.findViewById(R.id.news_no_results_text_view).getVisibility());

		// Clearing resets both filters, so all four articles return in ID order, and the year
		// filter alone then keeps 301 and 302.
		click(news, R.id.news_clear_all_view);
		assertIds(list, 301, 302, 303, 304);
		click(news, R.id.news_year_button);
		choose("2025");
		assertIds(list, 301, 302);
	}

	private static void assertIds(ListView list, int... ids) {
		int[] shown = new int[list.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++) {
			// Each adapter item is cast to Article; an item of another type would fail with
			// ClassCastException.
			shown[i] = ((Article) list.getAdapter().getItem(i)).getID();
		}
		// The shown IDs must match the expected ones in order, and calling with no IDs asserts an
		// empty list.
		assertArrayEquals(ids, shown);
	}

	private static void assertArticle(HPActivity activity, String title, String content) {
		View v = activity.getSupportFragmentManager().findFragmentByTag("news_fragment").getView();
		assertEquals(title, ((TextView) v.findViewById(R.id.article_story_title)).getText().toString());
		assertTrue(shadowOf((WebView) v.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains(content));
	}
}
