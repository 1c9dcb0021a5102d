/*
 * Shows either the progress toward the next gift voucher or the vouchers the user can claim now,
 * and sends the claim request. setupUI works out the remaining points after taking off what
 * pending rewards reserve. It then shows one of two sections and binds only that section's views
 * and listeners; refreshView runs it again. onClick routes the send, update-email, terms and
 * redeem buttons, and sendVoucher posts a confirmation to the claim URL behind a progress dialog.
 * allowBackPressed lets the back key close the terms overlay.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.RewardsActivity;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsRedeemFragment extends HPFragment implements
		View.OnClickListener {

	private TextView congratulationsTextView;
	private TextView currentEmailAddress;
	private TextView giftVouchersTextView;
	private TextView termsAndConditions;
	private TextView totalPointsRequired;
	private TextView pointsRequiredTextView;
	private TextView voucherEmailedTextView;
	private Button redeemButton;
	private Button updateEmailButton;
	private Button sendVoucherButton;
	private SpinnerDialogFragment spinnerDialog;
	private ProgressBar progressBar;
	private LinearLayout pointsRequiredSection;
	private LinearLayout rewardsAvailableSection;
	private LinearLayout sendVoucherSection;
	private LinearLayout termsLayout;
	/**
	 * Root view kept from onCreateView; setupUI and the terms handler look up their views in it.
	 */
	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_rewards_redeem,
				container, false);

		setupUI();

		return v;
	}

	public void setupUI() {

		pointsRequiredSection = (LinearLayout) v
				.findViewById(R.id.points_required_section);

		rewardsAvailableSection = (LinearLayout) v
				.findViewById(R.id.rewards_avaliable_section);

		// find redeemable points
		Integer remainingPoints;

		// Each pending reward reserves one voucher's worth of points. With 1000 redeemable, 400
		// per voucher and 1 pending, 1000 - 400 * 1 = 600 remain. A null or zero pending count
		// leaves the redeemable total unchanged.
		if (profile.getPendingRewards() != null
				&& profile.getPendingRewards() > 0) {
			remainingPoints = profile.getRedeemablePoints()
					- (profile.getVoucherRequiredPoints() * profile
							.getPendingRewards());

		} else {
			remainingPoints = profile.getRedeemablePoints();
		}

		// if user doesnt have enough points, set up pointsRequiredSection
		if (remainingPoints < profile.getVoucherRequiredPoints()) {
			pointsRequiredSection.setVisibility(View.VISIBLE);
			rewardsAvailableSection.setVisibility(View.GONE);

			// initiate views from xml
			voucherEmailedTextView = (TextView) v
					.findViewById(R.id.voucher_emailed_text_view);
			pointsRequiredTextView = (TextView) v
					.findViewById(R.id.points_required);
			progressBar = (ProgressBar) v.findViewById(R.id.rewards_progress);
			totalPointsRequired = (TextView) v
					.findViewById(R.id.total_points_required);
			termsAndConditions = (TextView) v
					.findViewById(R.id.terms_and_conditions);

			// A positive pending count reveals the voucher-emailed note above the progress.
			if (profile.getPendingRewards() != null
					&& profile.getPendingRewards() > 0) {
				voucherEmailedTextView.setVisibility(View.VISIBLE);
			}

			// The shortfall is the voucher cost minus the remaining points, so 400 - 300 gives
			// "100".
			pointsRequiredTextView.setText(getActivity().getResources()
					.getText(R.string.you_need_another)
					+ " "
					+ (profile.getVoucherRequiredPoints() - remainingPoints)
					+ " "
					+ getActivity().getResources().getText(
							R.string.points_to_get_voucher));
			// The bar runs from 0 to one voucher's cost, so 300 of 400 fills it three quarters.
			progressBar.setMax(profile.getVoucherRequiredPoints());
			progressBar.setProgress(remainingPoints);
			totalPointsRequired
					.setText(String.valueOf(profile.getVoucherRequiredPoints()));
			
			// The terms link is bound only in this branch, so termsAndConditions is set only when
			// the points-required section has been shown.
			termsAndConditions.setOnClickListener(this);

		}
		// else setup rewardsAvailableSection!
		else {
			rewardsAvailableSection.setVisibility(View.VISIBLE);
			pointsRequiredSection.setVisibility(View.GONE);

			// initiate views from xml
			congratulationsTextView = (TextView) v
					.findViewById(R.id.congratulations_text_view);
			giftVouchersTextView = (TextView) v
					.findViewById(R.id.gift_vouchers_text_view);
			redeemButton = (Button) v.findViewById(R.id.redeem_button);
			sendVoucherSection = (LinearLayout) v
					.findViewById(R.id.send_voucher_section);
			currentEmailAddress = (TextView) v
					.findViewById(R.id.current_email_address);
			updateEmailButton = (Button) v
					.findViewById(R.id.update_email_button);
			sendVoucherButton = (Button) v
					.findViewById(R.id.send_voucher_button);

			redeemButton.setOnClickListener(this);

			if (profile.getPendingRewards() != null
					&& profile.getPendingRewards() > 0) {
				congratulationsTextView.setVisibility(View.VISIBLE);
			}

			// Integer division rounds down, so 600 remaining at 400 each gives 1 voucher, and 799
			// would still give 1.
			Integer avaliableVouchers = remainingPoints
					/ profile.getVoucherRequiredPoints();
			// intValue drops any fraction of the voucher value, so a value of 10.5 is shown as 10.
			giftVouchersTextView.setText(avaliableVouchers
					+ " "
					+ getActivity().getResources().getString(R.string.x)
					+ " " + "€" + profile.getVoucherValue().intValue() + " "
					+ getActivity().getResources().getString(R.string.gift_vouchers));
			currentEmailAddress.setText(profile.getEmail());
			updateEmailButton.setOnClickListener(this);

			sendVoucherButton.setOnClickListener(this);
		}
		
		// initialise pop up terms and conditions layout
		termsLayout = (LinearLayout) v.findViewById(R.id.terms_layout);
	}

	public void refreshView() {
		// setupUI finds its views again in the same root view, so the section choice and numbers
		// follow the current profile values.
		setupUI();
	}

	@Override
	public String getFragmentType() {
		return "rewards_redeem_fragment";
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by object identity against the stored views; a button from the
		// section that was never bound is still null and matches nothing.
		if (v == sendVoucherButton) {
			sendVoucher();

		} else if (v == updateEmailButton) {
			((RewardsActivity) getActivity()).launchChangeEmailFragment();

		} else if(v == termsAndConditions){
			termsLayout.setVisibility(View.VISIBLE);
			// Tapping anywhere on the overlay hides it again; the back key does the same through
			// allowBackPressed.
			termsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					termsLayout.setVisibility(View.GONE);
				}
			});
			
			// load terms and condition
			WebView wv = (WebView) this.v.findViewById(R.id.webview);
			// The terms page is chosen from the lang string resource; a value other than the six
			// codes listed loads nothing into the WebView.
			String language = getResources().getString(R.string.lang);
			
			if (language.equals("en")){
				wv.loadUrl("file:///android_asset/terms-en.html");			
			} else if (language.equals("es")){
				wv.loadUrl("file:///android_asset/terms-es.html");			
			} else if (language.equals("fr")){
				wv.loadUrl("file:///android_asset/terms-fr.html");			
			} else if (language.equals("de")){
				wv.loadUrl("file:///android_asset/terms-de.html");			
			} else if (language.equals("it")){
				wv.loadUrl("file:///android_asset/terms-it.html");			
			} else if (language.equals("ru")){
				wv.loadUrl("file:///android_asset/terms-ru.html");			
			}		

		} else if (v == redeemButton) {
			// The redeem button toggles the send-voucher section between shown and gone.
			if (sendVoucherSection.getVisibility() == View.GONE) {
				sendVoucherSection.setVisibility(View.VISIBLE);

			} else {
				sendVoucherSection.setVisibility(View.GONE);
			}
		}
	}

	public void sendVoucher() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The request carries only the flag EmailConfirmed set to true, sent for the email shown
		// on screen.
		data.put("EmailConfirmed", true);

		PostTask sendVoucherTask = new PostTask(data);
		sendVoucherTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {

					@Override
					public void dataDownloadedSuccessfully(JSONObject data) {
						// Any response that reaches this callback marks the profile tainted before
						// the dialog is dismissed.
						profile.setTainted(true);

						spinnerDialog.dismiss();

						try {
							data.getBoolean("Success");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void dataDownloadFailed(String reason) {
						// The reason passed in is not shown; the user always gets the fixed
						// voucher error text.
						spinnerDialog.dismiss();
						// alert user to connection problem
						Bundle args = new Bundle();
						args.putString(
								"title",
								getActivity().getResources().getString(
										R.string.error_connecting));
						args.putString(
								"message",
								getActivity().getResources().getString(
										R.string.error_retrieving_voucher));

						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(),
								"hp_fragment");
					}
				});

		// The spinner is shown before execute, so the callbacks find the field set when they
		// dismiss it.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getActivity().getResources().getString(
				R.string.requesting_voucher));
		spinnerDialog.show(fm, "hp_fragment");
		sendVoucherTask.execute(Config.getClaimRewardURL(profile.getID()),
				profile.getAuth());
	}
	
	/**
	 * Returns false after hiding a visible terms overlay, so the first back press only closes it;
	 * when the overlay is not visible it returns true. It needs setupUI to have run, because
	 * termsLayout is assigned there.
	 */
	public boolean allowBackPressed(){
		boolean allow = true;
		
		if (termsLayout.getVisibility() == View.VISIBLE){
			termsLayout.setVisibility(View.GONE);
			allow = false;
		} 
		
		return allow;
	}
}
