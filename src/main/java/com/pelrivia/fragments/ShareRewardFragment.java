/*
 * Lets the user share a reward, with an optional comment, on the network chosen by
 * BaseActivity.SOCIAL_TYPE. The reward id, company id and logo URL all come from the arguments. OK
 * sends the share through NetworkManager.shareReward and leaves through the activity's back
 * handling; Skip leaves without sending. A global layout listener on the activity's main_layout
 * tracks the on-screen keyboard. It is added in onCreateView and removed in onDestroyView, so
 * those two calls must stay paired.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.squareup.picasso.Picasso;

public class ShareRewardFragment extends BaseFragment {

	public static final String REWARD_ID_KEY = "reward_id_key";
	public static final String COMPANY_ID_KEY = "company_id_key";
	public static final String COMPANY_LOGO_KEY = "company_logo_key";

	private View mView;
	private Activity mActivity;
	/**
	 * Kept so that onDestroyView can remove exactly the listener instance that was added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.share_reward_fragment, container,
				false);
		mActivity = getActivity();

		TextView titleText = (TextView) mView
				.findViewById(R.id.sr_share_with_friends);
		TextView msgText = (TextView) mView.findViewById(R.id.sr_message);
		titleText.setTypeface(AWApplication.getInstance().awFontBold);
		msgText.setTypeface(AWApplication.getInstance().awFontBold);

		FrameLayout skipBtn = (FrameLayout) mView.findViewById(R.id.sr_skip_btn);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = getSherlockActivity()
						.getSupportFragmentManager().beginTransaction();
				mActivity.onBackPressed();
				transaction.commitAllowingStateLoss();
			}
		});

		TextView hintTextView = (TextView) mView
				.findViewById(R.id.sr_hint_view);
		// 0 means Facebook, otherwise VKontakte
		if (BaseActivity.SOCIAL_TYPE == 0) {
			// The #social# placeholder in sr_hint is replaced with the network name, and the
			// matching icon is placed at the right of the text.
			hintTextView.setText(getString(R.string.sr_hint).replace(
					"#social#", "Facebook"));
			hintTextView.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(R.drawable.fb_black),
					null);
		} else {
			hintTextView.setText(getString(R.string.sr_hint).replace("#social#",
					"VKontakte"));
			hintTextView.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(R.drawable.vk_black),
					null);
		}

		final String rewardId = getArguments().getString(REWARD_ID_KEY);
		final String companyId = getArguments().getString(COMPANY_ID_KEY);

		final String hintText = getString(R.string.sr_comment);
		final EditText commentEditText = (EditText) mView
				.findViewById(R.id.sr_comment);
		commentEditText.setHint(hintText);
		// Restores the hint when focus leaves, because the layout listener blanks it while the
		// keyboard is open.
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					commentEditText.setHint(R.string.sr_comment);
				}
			}
		});

		// Hide the hint while the keyboard shrinks the layout, drop focus when it closes
		final RelativeLayout mainLayout = (RelativeLayout) getActivity()
				.findViewById(R.id.main_layout);
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					// A value of 0 means no height has been recorded yet; the first call only
					// stores the height and detects no change.
					private int prevHeight = 0;

					@Override
					public void onGlobalLayout() {
						if (prevHeight == 0) {
							prevHeight = mainLayout.getHeight();
						}
						// If the layout shrinks, for example from 1200 to 700 px, the keyboard has
						// opened and the hint is blanked. If it grows back, focus is cleared,
						// which makes the focus listener restore the hint.
						if (mainLayout.getHeight() < prevHeight) {
							commentEditText.setHint("");
						} else if (mainLayout.getHeight() > prevHeight) {
							commentEditText.clearFocus();
						}
						prevHeight = mainLayout.getHeight();
					}
				});

		FrameLayout okBtn = (FrameLayout) mView.findViewById(R.id.sr_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment is trimmed, so a comment of only whitespace counts as empty.
				String comment = commentEditText.getText().toString().trim();
				if (TextUtils.isEmpty(comment)) {
					// Without VKontakte, an empty comment is passed as null and the share still
					// goes ahead.
					comment = null;
					// VKontakte requires a comment
					if (BaseActivity.SOCIAL_TYPE == 1) {
						final Dialog dialog = new Dialog(mActivity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.show();
						dialog.setContentView(R.layout.dialog_neutral);
						((TextView) dialog.findViewById(R.id.dialog_neutral_text))
								.setText(R.string.no_comment);
						FrameLayout btnOkLayout = (FrameLayout) dialog
								.findViewById(R.id.dialog_ok);
						((TextView) dialog.findViewById(R.id.dialog_ok_text))
								.setText(android.R.string.ok);
						btnOkLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						// Returning here keeps the screen open and sends nothing until the user
						// enters a comment.
						return;
					}
				}
				// Sends the share and then closes this screen the same way Skip does.
				NetworkManager.shareReward(mActivity, rewardId, companyId,
						comment);
				FragmentTransaction transaction = getSherlockActivity()
						.getSupportFragmentManager().beginTransaction();
				mActivity.onBackPressed();
				transaction.commitAllowingStateLoss();
			}
		});

		ImageView logoImage = (ImageView) mView.findViewById(R.id.sr_logo);
		// The logo is loaded from the argument URL and resized to a square of sr_logo_size pixels.
		int picSize = getResources().getDimensionPixelSize(R.dimen.sr_logo_size);
		String logo = getArguments().getString(COMPANY_LOGO_KEY);
		Picasso.with(mActivity).load(logo).resize(picSize, picSize)
				.into(logoImage);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getView().bringToFront();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The keyboard listener sits on the activity's layout, which outlives this view.
		mActivity.findViewById(R.id.main_layout).getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(mView);
		System.gc();
	}
}
