package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.HPSmarts;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {
	@Test
	public void seededUserLogsInToHome() {
		HomeActivity home = login("alice@retail.example", "alice123");
		assertNotNull(home.getProfile());
		assertEquals("Alice", ((HPSmarts) RuntimeEnvironment.getApplication()).getProfile().getFirstName());
	}
}
