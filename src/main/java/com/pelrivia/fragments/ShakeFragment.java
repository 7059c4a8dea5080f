/*
 * Shows a shake prompt for the Place passed in the arguments, then switches to a success screen
 * once the accelerometer reports a shake. onCreateView builds the views and starts the looping
 * prompt animations. onResume registers the sensor listener and hides the activity's bottom
 * controls, and onPause undoes both, so sensing only runs while the screen is in front.
 * onSensorChanged calls setStateShaked, which is guarded by mShaked so the switch happens once per
 * resume. On the success screen, the details button replaces this screen with AboutPlaceFragment
 * for the same place.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.pelrivia.util.Utils;

public class ShakeFragment extends BaseFragment implements
		SensorEventListener {
	public static final String PLACE_KEY = "place_key";

	/**
	 * A sample counts as strong when its computed speed exceeds FORCE_THRESHOLD. Samples less than
	 * TIME_THRESHOLD ms apart are skipped. The strong-sample count resets after SHAKE_TIMEOUT ms
	 * without a strong sample. SHAKE_COUNT strong samples make a shake, and accepted shakes must
	 * be more than SHAKE_DURATION ms apart.
	 */
	private static final int FORCE_THRESHOLD = 350;
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 700;
	private static final int SHAKE_COUNT = 2;

	private Drawable mSuccessfulBack;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	private TextView mMainText, mHintText, mPointsText;
	private ImageView mShakeImage, mBubbleImage;
	private View mView;
	private Place mPlace;
	private Animation mAnimFadeInOut;
	private Animation mAnimMoveLeftRight;
	private Activity mActivity;

	/**
	 * These start at -1, so the first sample is compared against an axis sum of -3. Because
	 * mLastTime starts at 0, the first elapsed time is huge and the first speed comes out near
	 * zero.
	 */
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
	private long mLastTime;
	private int mShakeCount = 0;
	private long mLastShake;
	private long mLastForce;
	/**
	 * Set once the success state is shown; it stops the bubble animation loop and blocks repeated
	 * switches, and onResume clears it.
	 */
	private boolean mShaked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.shake_fragment, container, false);
		mActivity = getActivity();

		// The place must be stored under PLACE_KEY; its point values fill the success screen and
		// it is handed on to the details screen.
		mPlace = (Place) getArguments().getSerializable(PLACE_KEY);
		mMainText = (TextView) mView.findViewById(R.id.s_main_text);
		mHintText = (TextView) mView.findViewById(R.id.s_hint_text);
		mPointsText = (TextView) mView.findViewById(R.id.s_points);
		mMainText.setTypeface(AWApplication.getInstance().awFontBold);
		mHintText.setTypeface(AWApplication.getInstance().awFontBold);
		mPointsText.setTypeface(AWApplication.getInstance().awFont);

		mSuccessfulBack = getResources().getDrawable(R.drawable.s_step2_bg);

		mShakeImage = (ImageView) mView.findViewById(R.id.s_shake);
		mBubbleImage = (ImageView) mView.findViewById(R.id.s_bubble);

		mAnimFadeInOut = AnimationUtils.loadAnimation(mActivity,
				R.anim.fade_in_out);

		mAnimMoveLeftRight = AnimationUtils.loadAnimation(mActivity,
				R.anim.move_left_right);
		// The move animation restarts itself on the bubble each time it ends, so it loops until
		// mShaked is set; a restart that begins after success is cleared at once.
		mAnimMoveLeftRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!mShaked) {
					mBubbleImage.startAnimation(mAnimMoveLeftRight);
				}
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (mShaked) {
					mBubbleImage.clearAnimation();
					mAnimMoveLeftRight.cancel();
					mPointsText.clearAnimation();
				}
			}
		});

		mShakeImage.startAnimation(mAnimFadeInOut);
		mBubbleImage.startAnimation(mAnimMoveLeftRight);
		mPointsText.startAnimation(mAnimMoveLeftRight);

		mSensorManager = (SensorManager) mActivity
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared so that a fragment returning to the front can detect a new shake.
		mShaked = false;
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		// Hides the activity-level controls while this screen is in front; onPause makes them
		// visible again.
		changeViewsVisibility(View.GONE, R.id.bottom_bar, R.id.scan_btn,
				R.id.all_places_btn, R.id.people_btn, R.id.scan_btn_inscr);

		getView().bringToFront();
	}

	@Override
	public void onPause() {
		super.onPause();
		changeViewsVisibility(View.VISIBLE, R.id.bottom_bar, R.id.scan_btn,
				R.id.all_places_btn, R.id.people_btn, R.id.scan_btn_inscr);
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(mView);
		System.gc();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();

		// A strong sample older than SHAKE_TIMEOUT drops the count, so the required strong samples
		// must each follow the previous one within 500 ms.
		if ((now - mLastForce) > SHAKE_TIMEOUT) {
			mShakeCount = 0;
		}

		// Samples arriving within 100 ms of the last accepted one are ignored entirely and do not
		// update the stored axis values.
		if ((now - mLastTime) > TIME_THRESHOLD) {
			long diff = now - mLastTime;
			// Speed is the change in the summed axis values, divided by the elapsed ms, times
			// 10000. For example, a change of 4 over 110 ms gives about 363.6, which exceeds 350
			// and counts as strong.
			float speed = Math.abs(event.values[0] + event.values[1]
					+ event.values[2] - mLastX - mLastY - mLastZ)
					/ diff * 10000;
			if (speed > FORCE_THRESHOLD) {
				// The increment always runs, even when the SHAKE_DURATION check then fails. For
				// example, strong samples at 1000 ms and 1150 ms bring the count to 2 and trigger,
				// provided the last accepted shake was more than 700 ms earlier.
				if ((++mShakeCount >= SHAKE_COUNT)
						&& (now - mLastShake > SHAKE_DURATION)) {
					mLastShake = now;
					mShakeCount = 0;
					if (!mShaked) {
						setStateShaked();
					}
				}
				// Every strong sample refreshes mLastForce, which keeps the count from timing out.
				mLastForce = now;
			}
			mLastTime = now;
			mLastX = event.values[0];
			mLastY = event.values[1];
			mLastZ = event.values[2];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Vibrates for 300 ms and hides the prompt views with their animations. It then swaps the
	 * layout background and reveals the success texts and the details button, filled from the
	 * place's points.
	 */
	private void setStateShaked() {
		mShaked = true;
		((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE))
				.vibrate(300);

		mBubbleImage.clearAnimation();
		mBubbleImage.setVisibility(View.GONE);
		// Cancelling the shared animation, with mShaked already true, keeps the end listener from
		// restarting it.
		mAnimMoveLeftRight.cancel();
		mShakeImage.clearAnimation();
		mShakeImage.setVisibility(View.GONE);
		mPointsText.clearAnimation();
		mPointsText.setVisibility(View.GONE);
		mMainText.setVisibility(View.GONE);
		mHintText.setVisibility(View.GONE);
		// Detaches the old background from the view before it is replaced.
		mView.findViewById(R.id.s_layout).getBackground().setCallback(null);

		// setBackground exists only from API 16, so older devices use setBackgroundDrawable
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mView.findViewById(R.id.s_layout).setBackground(mSuccessfulBack);
		} else {
			mView.findViewById(R.id.s_layout).setBackgroundDrawable(
					mSuccessfulBack);
		}

		TextView mainText = (TextView) mView.findViewById(R.id.s_main2_text);
		mainText.setVisibility(View.VISIBLE);
		mainText.setTypeface(AWApplication.getInstance().awFontBold);
		TextView hintText = (TextView) mView.findViewById(R.id.s_hint2_text);
		hintText.setVisibility(View.VISIBLE);
		hintText.setTypeface(AWApplication.getInstance().awFontBold);
		TextView pointsGotValueText = (TextView) mView
				.findViewById(R.id.s_points_got_value);
		pointsGotValueText.setVisibility(View.VISIBLE);
		pointsGotValueText.setTypeface(AWApplication.getInstance().awFont);
		TextView pointsGotText = (TextView) mView
				.findViewById(R.id.s_points_got);
		pointsGotText.setVisibility(View.VISIBLE);
		pointsGotText.setTypeface(AWApplication.getInstance().awFont);
		FrameLayout detailsBtn = (FrameLayout) mView
				.findViewById(R.id.s_details_btn);
		detailsBtn.setVisibility(View.VISIBLE);
		TextView detailsBtnText = (TextView) mView
				.findViewById(R.id.s_details_btn_inscr);
		detailsBtnText.setTypeface(AWApplication.getInstance().awFontBold);

		pointsGotValueText.setText(String.valueOf(mPlace.getVisitPoints()));
		// R.array.points must hold at least three entries. Utils.getCase receives the count
		// together with these three forms and returns the label that is shown.
		String[] pointNames = getResources().getStringArray(R.array.points);
		pointsGotText.setText(Utils.getCase(mPlace.getVisitPoints(),
				pointNames[0], pointNames[1], pointNames[2]));
		// Builds the summary by joining the s_total_points text, the user's total, its label and
		// the s_here text with spaces.
		String totalPointsText = mActivity.getString(R.string.s_total_points)
				+ " "
				+ mPlace.getUserPoints()
				+ " "
				+ Utils.getCase(mPlace.getUserPoints(), pointNames[0],
						pointNames[1], pointNames[2]) + " " + getString(R.string.s_here);
		hintText.setText(totalPointsText);

		// Pops the top back-stack entry synchronously before opening AboutPlaceFragment with the
		// same place, so the details screen does not stack on top of this one.
		detailsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentActivity) mActivity).getSupportFragmentManager()
						.popBackStackImmediate();

				Bundle b = new Bundle();
				b.putSerializable(PLACE_KEY, mPlace);
				((BaseActivity) mActivity).setExternalFragment(
						AboutPlaceFragment.class, b, true);
			}
		});
	}

	/**
	 * Looks up each id in the activity's layout rather than this fragment's view, so every id
	 * passed must exist there.
	 */
	private void changeViewsVisibility(int visibility, int... views) {
		for (int view : views) {
			mActivity.findViewById(view).setVisibility(visibility);
		}
	}
}
