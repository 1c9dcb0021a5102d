/*
 * Tests the account screen, opened from home after a login, with its three pages: details at 0,
 * store at 1 and the QR code at 2. The first test checks the town and the decoded QR text. It then
 * replaces the picture through a camera result and a uCrop result, saves a new name and handle,
 * and checks the server's record, the upload and home's refreshed profile. It ends by moving the
 * user to another store through the country, city and store screens. The other tests cover handle
 * and password validation, a login with the old password, and a camera answer with no intent
 * followed by recreation.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.RegisterTest.storeList;
import static com.dorvalix.hpsmarts.activities.RewardsTest.loginKeepingHome;
import static com.dorvalix.hpsmarts.activities.RewardsTest.page;
import static com.dorvalix.hpsmarts.activities.TrainingTest.profile;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AccountTest extends AppTestBase {

	@Test
	public void detailsAndPictureAreStoredAndTheQrCodeIsTheUsers() throws Exception {
		ActivityController<HomeActivity> home = loginKeepingHome("alice@retail.example", "alice123");
		// Home's first refresh of the profile has come: none older replaces the one the changes taint
		waitFor(() -> home.get().getSharedPreferences("hp_activity", Context.MODE_PRIVATE).getLong("profile_refresh_time", 0) > 0);
		// Opens AccountActivity from home, so the helpers borrowed from the other tests can reach
		// its pages.
		AccountActivity account = openAccount(home.get());
		assertEquals("London", text(page(account, 1), R.id.sd_town));
		// Page 2's image is decoded as a scanner would, and the decoded text must equal this
		// user's code.
		assertEquals("HpUser:HPS1001ALICE", decode((ImageView) page(account, 2).findViewById(R.id.account_qr_code_image)));

		// a new picture: taken with the camera, cropped by uCrop
		View details = page(account, 0);
		// Camera permission is granted before the tap, so the tap is expected to start an activity
		// for result, which the next line takes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		details.findViewById(R.id.pd_profile_image_view).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(account).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// The answer carries a 40 by 40 ARGB bitmap as the "data" extra, the form of a camera
		// thumbnail.
		shadowOf(account).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent("inline-data").putExtra("data", photo));
		// Taking up the photo leads the app to start a uCrop request, whose intent names an input
		// URI and an output URI.
		ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
		Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		// No crop runs in the test, so the input file is copied over the output path. The
		// "cropped" picture is then the same image.
		Files.copy(new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath()).toPath(),
				new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The output URI is handed back as uCrop returns it on success.
		shadowOf(account).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

		((EditText) details.findViewById(R.id.pd_first_name_edit_text)).setText("Alicia");
		((EditText) details.findViewById(R.id.twitter_handle_edit_text)).setText("alicia_hp");
		details.findViewById(R.id.save_changes).performClick();
		// The upload and the changed name are awaited one after the other. The handle is read only
		// once the name has reached the server.
		waitFor(() -> server.image("alice@retail.example") != null);
		waitFor(() -> "Alicia".equals(server.user("alice@retail.example").get("FirstName").getAsString()));
		// The handle was typed without "@", and the server holds it with the "@" prefix.
		assertEquals("@alicia_hp", server.user("alice@retail.example").get("TwitterUsername").getAsString());
		byte[] jpeg = server.image("alice@retail.example");
		// The first two bytes 0xFF 0xD8 mark the start of a JPEG. Masking with 0xff turns the
		// signed bytes -1 and -40 into 255 and 216 before they are compared.
		assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

		// the confirmation closes the account; back home the profile is refreshed
		waitFor(() -> account.findViewById(R.id.password_changed_confirm) != null);
		// Tapping the confirmation must finish the account screen.
		click(account, R.id.password_changed_confirm);
		assertTrue(account.isFinishing());
		// Pausing and resuming home is what starts the refresh that the next wait depends on.
		home.pause().resume();
		// profile is the helper from TrainingTest. The new account screen opened next must show
		// the values saved above.
		waitFor(() -> "Alicia".equals(profile().getFirstName()));
		AccountActivity again = openAccount(home.get());
		View shown = page(again, 0);
		assertEquals("Alicia", text(shown, R.id.pd_first_name_edit_text));
		assertEquals("@alicia_hp", text(shown, R.id.twitter_handle_edit_text));

		// another store: the country, then the store picked from the list (no Play services here)
		page(again, 1).findViewById(R.id.change_store_button).performClick();
		waitFor(() -> again.findViewById(R.id.register_country_next) != null);
		choose((AutoCompleteTextView) again.findViewById(R.id.country_auto_text), "United Kingdom");
		click(again, R.id.register_country_next);
		// storeList from RegisterTest returns the store list once it can be used. The city filter
		// below narrows it before the first row is tapped.
		ListView stores = storeList(again);
		choose((AutoCompleteTextView) again.findViewById(R.id.city_auto_text), "Manchester");
		stores.performItemClick(null, 0, 0);
		// Idling the main looper lets the confirmation dialog appear before its positive button is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The move is complete once the server holds store 12 for the user and the screen with the
		// login button has appeared.
		waitFor(() -> server.user("alice@retail.example").get("StoreID").getAsInt() == 12);
		waitFor(() -> again.findViewById(R.id.registered_login_button) != null);
	}

	@Test
	public void twitterHandleAndNewPasswordRules() {
		// Runs as a second user. The details are saved unchanged first, so the confirmation screen
		// and the way back from it are tested before any validation.
		AccountActivity account = openAccount(login("bob@retail.example", "bob123"));
		// details saved as they are, then back from the confirmation: the same three tabs, the page shown in the pager
		page(account, 0).findViewById(R.id.save_changes).performClick();
		waitFor(() -> account.findViewById(R.id.details_changed_intro) != null);
		account.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// After going back, the action bar must still have exactly three tabs, and page 0 must be
		// attached to the window again.
		assertEquals(3, account.getActionBar().getTabCount());
		View details = page(account, 0);
		assertTrue(details.isAttachedToWindow());
		((EditText) details.findViewById(R.id.twitter_handle_edit_text)).setText("not a handle!");
		details.findViewById(R.id.save_changes).performClick();
		waitFor(() -> "Twitter handles are 1 to 15 letters, digits or underscores".equals(ShadowToast.getTextOfLatestToast()));

		details.findViewById(R.id.change_password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// "bob1" has four characters and fails the length check. "secret1" and "secret2" pass the
		// length check but differ. Each attempt is judged by its own toast.
		setPasswords(account, "bob1", "bob1");
		assertEquals(string(R.string.password_length), ShadowToast.getTextOfLatestToast());
		setPasswords(account, "secret1", "secret2");
		assertEquals(string(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
		setPasswords(account, "secret1", "secret1");
		// The server's record must hold the new password before the confirmation screen is
		// checked.
		waitFor(() -> "secret1".equals(server.user("bob@retail.example").get("Password").getAsString()));
		waitFor(() -> account.findViewById(R.id.password_changed_confirm) != null);
		assertEquals(string(R.string.password_changed), text(account.findViewById(android.R.id.content), R.id.details_changed_intro));

		// the next login needs the new password
		LoginActivity old = start();
		type(old, R.id.login_email, "bob@retail.example");
		type(old, R.id.login_password, "bob123");
		click(old, R.id.login_button);
		assertEquals(string(R.string.login_issue_authentication), dialogMessage());
		login("bob@retail.example", "secret1");
	}

	@Test
	public void pictureResultWithoutDataIsIgnoredAndARotationKeepsOneScreen() {
		click(login("bob@retail.example", "bob123"), R.id.account_button);
		// The controller is kept so the same activity can be recreated, as a rotation would.
		ActivityController<AccountActivity> controller = nextController(AccountActivity.class);
		AccountActivity account = controller.get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		page(account, 0).findViewById(R.id.pd_profile_image_view).performClick();
		// a camera app may answer with no intent at all: there is no picture to take up
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// After recreation, exactly one shown view may carry the fragmentToSwap id. A second
		// screen stacked on the first would fail this count.
		assertEquals(1, shown(controller.recreate().get(), R.id.fragmentToSwap));
	}

	/**
	 * Taps the account button on the given home screen and returns the AccountActivity it starts.
	 */
	private static AccountActivity openAccount(HomeActivity home) {
		click(home, R.id.account_button);
		return next(AccountActivity.class);
	}

	/**
	 * Fills the new password and its confirmation, then taps save. Each call leaves a toast or
	 * sends a request, which the caller checks.
	 */
	private static void setPasswords(AccountActivity account, String password, String confirm) {
		type(account, R.id.new_password_edit_text, password);
		type(account, R.id.confirm_password_edit_text, confirm);
		click(account, R.id.save_password_change);
	}

	/** Reads the QR code shown by the image view, as a scanner would. */
	private static String decode(ImageView image) throws Exception {
		// The drawable must be a BitmapDrawable, or the cast throws.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The array is sized width times height, for example 40,000 ints for a 200 by 200 image.
		// getPixels fills it row by row, with the width as the stride.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The pixels go through RGBLuminanceSource, HybridBinarizer, BinaryBitmap and then
		// QRCodeReader. If no code is found, zxing throws and the test fails.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}
}
