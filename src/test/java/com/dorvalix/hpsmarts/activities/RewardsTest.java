package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.TrainingTest.drawer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.profile;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.PointsHistory;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class RewardsTest extends AppTestBase {

	@Test
	public void historyNewestFirstVoucherClaimedAndVoucherEmailChanged() throws IOException {
		ActivityController<HomeActivity> home = loginKeepingHome("carol@retail.example", "carol123");
		drawer(home.get(), "REWARDS");
		RewardsActivity rewards = next(RewardsActivity.class);
		// Page 0 shows the redeemable total of 600.
		assertEquals("600", text(page(rewards, 0), R.id.current_points_total));
		ListView history = (ListView) page(rewards, 1).findViewById(R.id.points_history_list_view);
		assertEquals(5, history.getAdapter().getCount());
		// History is newest first: the certification is item 0 and the welcome bonus, the oldest,
		// is item 4.
		assertEquals("Specialist certification", ((PointsHistory) history.getAdapter().getItem(0)).getReason());
		assertEquals("20 Nov 2025", text(history.getAdapter().getView(0, null, history), R.id.date));
		assertEquals("Welcome bonus", ((PointsHistory) history.getAdapter().getItem(4)).getReason());

		// 600 redeemable points: one voucher of 500, sent to the account's email
		View redeem = page(rewards, 2);
		assertEquals(View.VISIBLE, redeem.findViewById(R.id.rewards_avaliable_section).getVisibility());
		redeem.findViewById(R.id.redeem_button).performClick();
		assertEquals("carol@retail.example", text(redeem, R.id.current_email_address));
		redeem.findViewById(R.id.send_voucher_button).performClick();
		waitFor(() -> server.posted("reward").size() == 1);
		// 600 points cover one 500 voucher, so the claim is granted.
		assertTrue(server.posted("reward").get(0).get("Granted").getAsBoolean());

		redeem.findViewById(R.id.update_email_button).performClick();
		// Lets the email change screen show before its field is typed into.
		shadowOf(Looper.getMainLooper()).idle();
		type(rewards, R.id.new_email_edit_text, "carol.clarke@retail.example");
		click(rewards, R.id.save_email_change);
		waitFor(() -> server.user("carol.clarke@retail.example") != null);
		// back to the tabs: the same three, the page shown in the pager
		rewards.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rewards.getActionBar().getTabCount());
		// After back, the same three tabs remain and the chosen page is attached again.
		assertTrue(page(rewards, 2).isAttachedToWindow());

		// back on the home screen the profile is refreshed: the voucher's points are spent
		rewards.finish();
		// Home's resume refreshes the profile. Waiting for the new email shows the refresh has
		// landed before points are checked.
		home.pause().resume();
		waitFor(() -> "carol.clarke@retail.example".equals(profile().getEmail()));
		drawer(home.get(), "REWARDS");
		rewards = next(RewardsActivity.class);
		assertEquals("100", text(page(rewards, 0), R.id.current_points_total));
		redeem = page(rewards, 2);
		assertEquals(View.VISIBLE, redeem.findViewById(R.id.points_required_section).getVisibility());
		// 600 minus 500 leaves 100, so another 400 are needed for the next 500 voucher.
		assertEquals(string(R.string.you_need_another) + " 400 " + string(R.string.points_to_get_voucher), text(redeem, R.id.points_required));

		// the terms link opens the overlay on the app's bundled terms page; a tap closes it
		redeem.findViewById(R.id.terms_and_conditions).performClick();
		View terms = redeem.findViewById(R.id.terms_layout);
		assertEquals(View.VISIBLE, terms.getVisibility());
		String url = shadowOf((WebView) redeem.findViewById(R.id.webview)).getLastLoadedUrl();
		try (InputStream in = rewards.getAssets().open(url.replace("file:///android_asset/", ""))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("redeemable points"));
		}
		terms.performClick();
		assertEquals(View.GONE, terms.getVisibility());
	}

	/** The view of the pager's tab, once shown. */
	static View page(HPActivity activity, int position) {
		((ViewPager) activity.findViewById(R.id.account_pager)).setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager ID and position.
		return pageFragment(activity.getSupportFragmentManager(), "android:switcher:" + R.id.account_pager + ":" + position).getView();
	}

	/** The fragment with the tag: the activity's, or one of its fragments' own (a pager's pages). */
	private static Fragment pageFragment(FragmentManager fm, String tag) {
		Fragment found = fm.findFragmentByTag(tag);
		for (Fragment f : fm.getFragments()) {
			// Stops descending once the tag is found, and skips null entries in the list.
			if (found == null && f != null) {
				found = pageFragment(f.getChildFragmentManager(), tag);
			}
		}
		return found;
	}

	/** Logs in like login() but keeps the home screen's controller, to bring it back to the front later. */
	static ActivityController<HomeActivity> loginKeepingHome(String email, String password) {
		LoginActivity login = start();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		click(login, R.id.login_button);
		// Unlike login(), returns the controller so home can be paused and resumed later.
		return nextController(HomeActivity.class);
	}
}
