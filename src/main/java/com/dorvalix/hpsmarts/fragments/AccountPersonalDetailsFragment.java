/*
 * Edits the user's first name, surname, email, Twitter handle and profile photo. onCreateView
 * fills the fields from profile and, when the launching intent carries a true "twitter" extra,
 * scrolls to the bottom after a short delay. Saving runs local checks, optionally asks the server
 * to validate the Twitter handle with a PostTask, and then saveDetails uploads any pending photo
 * and sends the details with a PutTask. For photos, tapping the image opens a chooser of camera
 * apps and the gallery once camera permission is held. onResume shows whatever image sits at
 * hpSmarts/<md5>.jpg in external storage, and onDestroy deletes that file.
 */
package com.dorvalix.hpsmarts.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.threads.PostTask;
import com.dorvalix.hpsmarts.threads.PutTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPersonalDetailsFragment extends HPFragment implements View.OnClickListener{

	private Button saveChangesButton, changePasswordButton;
	private EditText firstNameEditText, lastNameEditText, emailEditText, twitterHandleEditText;
	private TextView accountUserName, accountStoreName;
	private AccountActivity activity;
	private SpinnerDialogFragment spinnerDialog;
	private boolean newProfileImageSet = false;
	private ImageView profileImageView;
	private CheckBox noTwitter;
	/**
	 * Null until onCreateView sets it to the profile's md5 plus ".jpg"; the temporary photo is
	 * stored under this name.
	 */
	private String fileName;
	/**
	 * The hpSmarts folder at the root of external storage holds the temporary profile photo.
	 */
	private String fileDirectory = Environment.getExternalStorageDirectory().toString() + "/hpSmarts";
	private String fileCompletePath = fileDirectory + "/"+fileName;
	private static final String TAG = "personal_details_fragment";

	@Override
	public String getFragmentType() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_personal_details, container, false);
		boolean scrollToTwitter = getActivity().getIntent().getBooleanExtra("twitter", false);

		if (scrollToTwitter) {
			final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
			// Used purely as a 500 ms delay: ticks every 20 ms do nothing, and only onFinish acts.
			new CountDownTimer(500, 20) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					// Animates scrollY to the scroll view's bottom edge over 1000 ms.
					ObjectAnimator.ofInt(scrollView, "scrollY",  scrollView.getBottom()).setDuration(1000).start();
				}
			}.start();
		}

		activity = (AccountActivity) getActivity();

		fileName = profile.getMd5() + ".jpg";

		accountUserName = (TextView) v.findViewById(R.id.pd__username);
		accountStoreName = (TextView) v.findViewById(R.id.pd_store_name);
		firstNameEditText = (EditText) v.findViewById(R.id.pd_first_name_edit_text);
		lastNameEditText = (EditText) v.findViewById(R.id.pd_last_name_edit_text);
		emailEditText = (EditText) v.findViewById(R.id.pd_email_edit_text);
		twitterHandleEditText = (EditText) v.findViewById(R.id.twitter_handle_edit_text);
		noTwitter = (CheckBox) v.findViewById(R.id.no_twitter);
		profileImageView = (ImageView) v.findViewById(R.id.pd_profile_image_view);
		saveChangesButton = (Button) v.findViewById(R.id.save_changes);
		changePasswordButton = (Button) v.findViewById(R.id.change_password);

		accountUserName.setText(profile.getFirstName() + " " + profile.getLastName());
		accountStoreName.setText(profile.getStoreTitle());

		TextView twitterIntroText = (TextView) v.findViewById(R.id.twitter_into);
		twitterIntroText.setText(profile.getTwitterPrompt1());

		// When offline, both buttons are greyed and never get a listener, so taps do nothing; the
		// photo stays clickable.
		if (profile.isOffline()) {
			saveChangesButton.setBackgroundColor(getResources().getColor(R.color.gray_20));
			changePasswordButton.setBackgroundColor(getResources().getColor(R.color.gray_20));
		} else {
			saveChangesButton.setOnClickListener(this);
			changePasswordButton.setOnClickListener(this);

		}
		profileImageView.setOnClickListener(this);

		firstNameEditText.setText(profile.getFirstName());
		lastNameEditText.setText(profile.getLastName());
		emailEditText.setText(profile.getEmail());
		noTwitter.setChecked(profile.isNoTwitter());
		// The handle is filled before the watcher is attached, so this initial text does not
		// untick the no-Twitter box.
		twitterHandleEditText.setText(profile.getTwitterUsername());
		// Any edit to the handle unticks "no Twitter", so a typed handle is the one that gets
		// validated and sent.
		twitterHandleEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (noTwitter.isChecked()) {
					noTwitter.setChecked(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The string "false" from the profile is treated the same as no image URL.
		if (profile.getProfileImageUrl() != null && !profile.getProfileImageUrl().equals("false")) {
			Glide.with(activity).load(profile.getProfileImageUrl()).into(profileImageView);
		} else {
			profileImageView.setImageResource(R.drawable.no_profile_image);
		}

		// The specialist logo shows only when the feature is enabled and the user is a specialist.
		if (profile.isSpecialistEnabled()) {
			if (profile.isSpecialist()) {
				v.findViewById(R.id.specialist_logo).setVisibility(View.VISIBLE);
			}
		}

		fileName = profile.getMd5()+".jpg";

		return v;
	}



	@Override
	public void onClick(View v) {
		// The checks run in order: first name, last name, empty email, email pattern, then
		// Twitter. The first failure shows a toast and nothing is sent.
		if (v == saveChangesButton) {
			String email = emailEditText.getText().toString();
			if (firstNameEditText.getText().toString().length() < 1) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_first_name), Toast.LENGTH_SHORT).show();
			} else if (lastNameEditText.getText().toString().length() < 1) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_last_name), Toast.LENGTH_SHORT).show();
			} else if (email.length() < 1) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
			} else if (!noTwitter.isChecked() && twitterHandleEditText.getText().toString().trim().length() > 0) {
				validateTwitterHandle();
			} else {
				saveDetails(false);
			}
		}
		if (v == changePasswordButton) {
			activity.launchFragment("new_password_fragment");
		}
		if (v == profileImageView) {

			// Without camera permission this tap only requests it; the chooser opens on a later
			// tap once permission is granted.
			if (checkPermission()) {
				final List<Intent> cameraIntents = new ArrayList<Intent>();
				final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				final PackageManager packageManager = getActivity().getPackageManager();
				final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
				// One explicit intent is built for each activity that can capture an image. These
				// are offered next to the gallery picker in the chooser.
				for(final ResolveInfo res : listCam) {
					final String packageName = res.activityInfo.packageName;
					final Intent intent = new Intent(captureIntent);
					intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					intent.setPackage(packageName);
					cameraIntents.add(intent);

				}

				final Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

				final Intent chooserIntent = Intent.createChooser(galleryIntent, getActivity().getResources().getString(R.string.select_source));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

				// Started through the activity with request code 0, so the result is delivered to
				// the activity, not this fragment.
				getActivity().startActivityForResult(chooserIntent, 0);
			} else {
				requestPermission();
			}
		}
	}

	/**
	 * Posts the trimmed handle as "Username". A response with "Valid" true continues to
	 * saveDetails(true). Otherwise the server's "Error" text is shown, and a failed request shows
	 * a connection error dialog.
	 */
	public void validateTwitterHandle() {

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Username", twitterHandleEditText.getText().toString().trim());

		PostTask validateTwitterHandle = new PostTask(data);
		validateTwitterHandle.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				spinnerDialog.dismiss();
				try {
					if (data.getBoolean("Valid")) {
						saveDetails(true);
					} else {
						spinnerDialog.dismiss();
						Toast.makeText(getActivity(), data.getString("Error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void dataDownloadFailed(String reason) {
				spinnerDialog.dismiss();
				Log.d("FAILED", "REASON: " + reason);
				Bundle args = new Bundle();
				args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
				args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), TAG);
			}
		});
		validateTwitterHandle.execute(Config.VALIDATE_TWITTER_URL);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_details));
		spinnerDialog.setMessage(getActivity().getResources().getString(R.string.updating_details));
		spinnerDialog.show(fm, TAG);
	}

	@Override
	public void onResume() {
		super.onResume();

		Bitmap image = getTempImage();
		if (image != null) {
			profileImageView.setImageBitmap(image);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		File file = new File(fileDirectory, fileName);
		if (file.exists()){
			file.delete();
		}
	}


	/**
	 * Returns null when the file is missing, because FileNotFoundException is an IOException, or
	 * when BitmapFactory cannot decode it.
	 */
	private Bitmap getTempImage() {
		Bitmap bitmap = null;
		File directory = new File(fileDirectory);
		File file = new File(directory, fileName);
		try {
			FileInputStream streamIn = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(streamIn);
			streamIn.close();
		}
		catch (IOException e) {
			// no temporary image available
		}
		return bitmap;
	}

	/**
	 * The photo upload, when a decodable temp image exists, is a separate request started before
	 * the details PUT. Its outcome does not affect the details result. hasTwitterHandle is true
	 * only on the path through validateTwitterHandle.
	 */
	public void saveDetails(boolean hasTwitterHandle) {

		Bitmap image = getTempImage();
		if (image != null) {
			updateProfileImage(fileDirectory + "/" + fileName);
		}

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("FirstName", firstNameEditText.getText().toString());
		data.put("Surname", lastNameEditText.getText().toString());
		data.put("Email", emailEditText.getText().toString());

		if (hasTwitterHandle) {
			data.put("TwitterUsername", twitterHandleEditText.getText().toString());
		} else {
			// Without a validated handle, no username is sent; the account is marked as having no
			// Twitter.
			data.put("NoTwitterAccount", true);
		}

		PutTask postDetails = new PutTask(data, null);
		postDetails.setDownloadListener(new PutTask.PutTaskDownloadListener() {

			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				spinnerDialog.dismiss();
				// The profile is marked tainted once the server accepts the change.
				profile.setTainted(true);
				activity.launchFragment("details_changed_fragment");
			}

			@Override
			public void dataDownloadFailed() {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
				args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), TAG);
			}
		});
		FragmentManager fm = getActivity().getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_details));
		spinnerDialog.setMessage(getActivity().getResources().getString(R.string.updating_details));
		spinnerDialog.show(fm, TAG);
		postDetails.execute(Config.getProfileInfoUrl(profile.getID()), profile.getAuth());
	}

	/**
	 * The parameter shadows the field and is the full path of the file to upload. A PutTask with
	 * no data map and this file is sent to the profile image URL with "?type=jpg" appended. The
	 * progress dialog is dismissed by either callback.
	 */
	public void updateProfileImage(final String fileName) {

		final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "Sending your photo...", true);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				PutTask putTask = new PutTask(null, fileName);
				putTask.setDownloadListener(new PutTask.PutTaskDownloadListener() {
					@Override
					public void dataDownloadedSuccessfully(JSONObject data) {
						pd.dismiss();
					}

					@Override
					public void dataDownloadFailed() {
						pd.dismiss();
					}
				});
				putTask.execute(Config.getNewProfileImageURL(profile.getID()) + "?type=jpg", profile.getAuth());
				return null;
			}
		}.execute("");
	}

	/**
	 * Only the camera permission is checked; the gallery path needs nothing here.
	 */
	private boolean checkPermission() {
		return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}

	private void requestPermission() {
		// The request is made through the activity, so its result goes to the activity's callback.
		// The method below runs only if that result is passed on to this fragment.
		ActivityCompat.requestPermissions(getActivity(),
				new String[]{Manifest.permission.CAMERA},
				PERMISSION_REQUEST_CODE);
	}

	/**
	 * The value 200 ties requestPermissions to the case matched below.
	 */
	private static final int PERMISSION_REQUEST_CODE = 200;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// An empty grantResults array, as when the request is interrupted, counts as
				// denied.
				boolean cameraAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (cameraAccepted) {
					Log.d(getTag(), "Permission Granted");
				}
				else {
					// On API 23 and above, the toast appears only if the permission is still not
					// held when the result arrives.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(getActivity(), getString(R.string.requires_camera), Toast.LENGTH_SHORT).show();
						}
					}
				}
		}
	}
}
