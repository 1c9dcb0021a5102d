/*
 * Walks the registration flow from the login screen: choosing a pathway and a country, typing
 * details, then picking or requesting a store, and checks the server record that results. Further
 * tests cover a used email, a malformed handle, a new-store request, rotation keeping one
 * registration screen, and leaving the agency sponsor step. The details and register helpers carry
 * the shared opening steps, and storeList waits until the store list is shown.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.TrainingTest.profile;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	@Test
	public void newRetailUserRegistersInASeededStoreAndLogsIn() {
		LoginActivity login = start();
		// details leaves the form filled with the names and password used later, so the final
		// login uses that same password.
		RegisterActivity register = details(login, "dana@retail.example");
		type(register, R.id.twitter_handle_edit_text, "dana_hp");
		click(register, R.id.register_details_next);

		// no Play services here: the country's stores are listed, narrowed to the chosen town
		ListView stores = storeList(register);
		// Three stores are seeded for the chosen country; choosing London narrows them to one.
		assertEquals(3, stores.getAdapter().getCount());
		choose((AutoCompleteTextView) register.findViewById(R.id.city_auto_text), "London");
		assertEquals(1, stores.getAdapter().getCount());
		assertEquals("PC World Oxford Street", text(stores.getAdapter().getView(0, null, stores), android.R.id.text1));
		stores.performItemClick(null, 0, 0);
		// Idling the main looper lets the confirmation dialog raised by the tap show before its
		// positive button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> register.findViewById(R.id.registered_login_button) != null);
		JsonObject user = server.user("dana@retail.example");
		// The server record holds the store picked from the list, and the handle stored with a
		// leading @.
		assertEquals(11, user.get("StoreID").getAsInt());
		assertEquals("@dana_hp", user.get("TwitterUsername").getAsString());
		click(register, R.id.registered_login_button);
		// The register screen finishes itself, returning to the login screen where the email is
		// still typed, so only the password is entered.
		assertTrue(register.isFinishing());

		type(login, R.id.login_password, "dana123");
		click(login, R.id.login_button);
		next(HomeActivity.class);
		assertEquals("Dana", profile().getFirstName());
	}

	@Test
	public void rotationKeepsOneRegistrationScreen() {
		click(start(), R.id.login_register_button);
		RegisterActivity register = nextController(RegisterActivity.class).recreate().get();
		// After recreate, the fragment container must count exactly one shown screen.
		assertEquals(1, shown(register, R.id.register_fragment_container));
	}

	@Test
	public void usedEmailAndBadTwitterHandleAreRefusedAndANewStoreIsRequested() {
		RegisterActivity register = details(start(), "alice@retail.example");
		click(register, R.id.register_details_next);
		// The used-email refusal arrives from the server, so the test waits for its dialog
		// message.
		waitFor(() -> string(R.string.use_different_address).equals(dialogMessage()));
		ShadowDialog.getLatestDialog().dismiss();

		type(register, R.id.register_email, "erin@retail.example");
		type(register, R.id.twitter_handle_edit_text, "erin hp!");
		click(register, R.id.register_details_next);
		// The space and the ! break the handle rule shown in the toast, and no account exists for
		// the email afterwards.
		waitFor(() -> "Twitter handles are 1 to 15 letters, digits or underscores".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, server.user("erin@retail.example"));

		type(register, R.id.twitter_handle_edit_text, "");
		((CheckBox) register.findViewById(R.id.no_twitter)).setChecked(true);
		click(register, R.id.register_details_next);
		storeList(register);
		click(register, R.id.register_new_store_link_1);
		waitFor(() -> register.findViewById(R.id.register_new_country_submit) != null);
		type(register, R.id.store_name_edit_text, "Harvey Norman Blanchardstown");
		type(register, R.id.address_edit_text, "Blanchardstown Retail Park");
		type(register, R.id.town_city_edit_text, "Dublin");
		type(register, R.id.postcode_edit_text, "D15 AK52");
		click(register, R.id.register_new_country_submit); // no country chosen yet: nothing is sent
		choose((AutoCompleteTextView) register.findViewById(R.id.country_auto_text), "Ireland");
		click(register, R.id.register_new_country_submit);
		waitFor(() -> server.posted("storeRequest").size() == 1);
		JsonObject request = server.posted("storeRequest").get(0);
		// Choosing the country from the list sends its two-letter code, not its name.
		assertEquals("IE", request.get("Country").getAsString());
		assertEquals("erin@retail.example", request.get("RequestedByEmail").getAsString());
		waitFor(() -> register.findViewById(R.id.registered_content) != null);
		assertEquals(string(R.string.new_store_confirmation), text(register.getWindow().getDecorView(), R.id.registered_content));
	}

	@Test
	public void agencySponsorStepCanBeLeftAndTheDetailsStepIsRebuilt() {
		ActivityController<RegisterActivity> controller = register(start(), "greg@agency.example");
		RegisterActivity register = controller.get();
		details(register, R.id.submit_agency_button, "greg@agency.example");
		((CheckBox) register.findViewById(R.id.no_twitter)).setChecked(true);
		click(register, R.id.register_details_next);
		waitFor(() -> register.findViewById(R.id.sponsors_email) != null);
		type(register, R.id.sponsors_email, "nobody@agency.example");
		register.findViewById(R.id.submit_sponsor_email_button).performClick();
		// Back is pressed while the sponsor check is pending; answered() then lets that response
		// arrive, and no account may exist afterwards.
		register.onBackPressed(); // before the sponsor is checked
		answered();
		assertEquals(null, server.user("greg@agency.example"));
		// the device turns on the details step: the system builds it again, without the activity's user
		controller.recreate();
		// The rebuilt details step must still show its email field, even though the activity's
		// user is gone.
		assertNotNull(controller.get().findViewById(R.id.register_email));
	}

	/** From the login screen's register action: the Retail pathway, the United Kingdom, then the details typed in. */
	private static RegisterActivity details(LoginActivity login, String email) {
		RegisterActivity register = register(login, email).get();
		details(register, R.id.submit_retail_button, email);
		return register;
	}

	/** The register screen the login screen's register action opens, kept to rebuild it. */
	private static ActivityController<RegisterActivity> register(LoginActivity login, String email) {
		type(login, R.id.login_email, email);
		click(login, R.id.login_register_button);
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The started intent is replayed into a controller built here, so callers can recreate the
		// activity later.
		return Robolectric.buildActivity(RegisterActivity.class, started[0]).setup();
	}

	/** The pathway, the United Kingdom (chosen from the list: a name typed in is not taken), then the details typed in. */
	private static void details(RegisterActivity register, int pathway, String email) {
		click(register, pathway);
		waitFor(() -> register.findViewById(R.id.register_country_next) != null);
		type(register, R.id.country_auto_text, "United");
		click(register, R.id.register_country_next);
		// Typing "United" without choosing a suggestion must not advance, so the details form is
		// still absent.
		assertEquals(null, register.findViewById(R.id.register_email));
		choose((AutoCompleteTextView) register.findViewById(R.id.country_auto_text), "United Kingdom");
		click(register, R.id.register_country_next);
		assertEquals(email, text(register.getWindow().getDecorView(), R.id.register_email));
		type(register, R.id.register_first_name, "Dana");
		type(register, R.id.register_last_name, "Dawson");
		type(register, R.id.register_password, "dana123");
	}

	static ListView storeList(android.app.Activity register) {
		// The list must be visible, not just present in the layout, before it is used.
		waitFor(() -> register.findViewById(R.id.register_store_list) != null
				&& register.findViewById(R.id.register_store_list).getVisibility() == View.VISIBLE);
		return (ListView) register.findViewById(R.id.register_store_list);
	}

}
