/*
 * Tests, under Robolectric, the local data layer: a profile saved and read back both by id and by
 * an email hash, the timestamps that decide whether cached article, download and competition lists
 * are still valid, and the id filters on modules and journeys parsed from JSON. A new DataSource
 * is built and opened before each test and closed after it. The cache test also writes to the same
 * tables through a second MySQLiteHelper.
 */
package com.dorvalix.hpsmarts.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.fragments.HPFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
	private DataSource dataSource;

	@Before
	public void open() {
		dataSource = new DataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
	}

	@After
	public void close() {
		dataSource.close();
	}

	@Test
	public void profileRoundTripsAndLogsInFromCacheByMd5() {
		// The md5 of the email is stored with the profile and is the key for profileIsCached and
		// loginFromCache, so the hash of another email finds nothing.
		String md5 = Config.md5("alice@retail.example");
		// Arguments are positional; the asserts below read back some of them: "token" as auth, "PC
		// World" as store title, 350 points and 500 voucher-required points.
		assertTrue(dataSource.createProfileEntry(1001, "token", "Alice", "Archer", "alice@retail.example", 350, 300, 1,
				"HPS1001ALICE", "false", md5, "Retail", "true", "false", 11, 51.5, -0.12, "Retail", "PC World",
				"1 High St", "London", "W1", "GB", "United Kingdom", "PC World", 1, "voucher", "vouchers", 500, 25.0,
				"Shop", "https://shop.example", "terms", "https://terms.example", "printer laser", "true", "false",
				"false", "title", "success", "tip", true, "alice_hp", "2026-01-01", "2026-02-01", false, "p1", "p2",
				true, false));

		Profile profile = dataSource.getProfile(1001);
		assertEquals("token", profile.getAuth());
		assertEquals("PC World", profile.getStoreTitle());
		assertEquals(Integer.valueOf(350), profile.getPoints());
		assertTrue(profile.isInstructor());
		assertTrue(profile.canUsePoints());
		assertFalse(profile.canRedeem());
		assertTrue(profile.showChangePasswordPrompt());
		// getAllProfiles maps rows on its own path, so its store title and flags are checked
		// again; this relies on the new profile being first in the list.
		Profile listed = dataSource.getAllProfiles().get(0);
		assertEquals("PC World", listed.getStoreTitle());
		assertTrue(listed.canUsePoints() && listed.showChangePasswordPrompt());

		assertTrue(dataSource.profileIsCached(md5));
		assertFalse(dataSource.profileIsCached(Config.md5("bob@retail.example")));
		Profile cached = dataSource.loginFromCache(md5);
		assertEquals(1001, cached.getID());
		assertEquals("alice@retail.example", cached.getEmail());
		assertEquals(Integer.valueOf(500), cached.getVoucherRequiredPoints());
	}

	@Test
	public void cachedListsExpireAfterTenMinutes() {
		// Each pair is a table name and the column prefix, giving columns such as
		// article_timestamp.
		String[][] tables = {{"articles", "article"}, {"downloads", "download"}, {"competitions", "competition"}};
		dataSource.storeArticlesRaw(7, "{}");
		dataSource.storeDownloadsRaw(7, "{}");
		dataSource.storeCompetitionsRaw(7, "{}");
		// Straight after storing, all three lists for id 7 are valid, while id 8 has no stored row
		// and is not.
		assertTrue(dataSource.articleCacheValid(7) && dataSource.downloadCacheValid(7) && dataSource.competitionCacheValid(7));
		assertFalse(dataSource.articleCacheValid(8));

		// A second helper on the same database changes the rows that dataSource reads.
		MySQLiteHelper helper = new MySQLiteHelper(RuntimeEnvironment.getApplication());
		for (String[] table : tables) {
			ContentValues old = new ContentValues();
			// 11 × 60 × 1000 = 660000 ms in the past, beyond the ten-minute limit; the null where
			// clause ages every row of the table.
			old.put(table[1] + "_timestamp", System.currentTimeMillis() - 11 * 60 * 1000);
			helper.getWritableDatabase().update(table[0], old, null, null);
		}
		helper.close();
		assertFalse(dataSource.articleCacheValid(7));
		assertFalse(dataSource.downloadCacheValid(7));
		assertFalse(dataSource.competitionCacheValid(7));
	}

	@Test
	public void modulesAndJourneysMatchFiltersOnAnyOfTheirIds() throws Exception {
		// An anonymous HPFragment is built only for its jsonToModule and jsonToJourney parsers.
		HPFragment parser = new HPFragment() {
			@Override
			public String getFragmentType() {
				return null;
			}
		};
		// Shared fields give both objects categories [1, 2], range [3] and no products.
		String ids = "\"ID\":1,\"Title\":\"t\",\"CategoryIDs\":[1,2],\"RangeIDs\":[3],\"ProductIDs\":[]";
		Module module = parser.jsonToModule(new JSONObject("{" + ids + "}"));
		Journey journey = parser.jsonToJourney(new JSONObject("{" + ids + ",\"Modules\":[{\"ID\":5}]}"));

		// A filter matches when any id overlaps: 2 is among [1, 2]. [3] overlaps no category id,
		// and the empty product list matches nothing, even [1, 2, 3].
		assertTrue(module.matchesCategoryFilter(list(9, 2)) && journey.matchesCategoryFilter(list(9, 2)));
		assertFalse(module.matchesCategoryFilter(list(3)) || journey.matchesCategoryFilter(list(3)));
		assertTrue(module.matchesRangeFilter(list(3)) && journey.matchesRangeFilter(list(3)));
		assertFalse(module.matchesProductFilter(list(1, 2, 3)) || journey.matchesProductFilter(list(1, 2, 3)));
		// The journey also parses its nested Modules array, here one entry.
		assertEquals(1, journey.getModules().size());
	}

	/**
	 * Copies into a mutable ArrayList, the type the filter methods take.
	 */
	private static ArrayList<Integer> list(Integer... ids) {
		return new ArrayList<Integer>(Arrays.asList(ids));
	}
}
