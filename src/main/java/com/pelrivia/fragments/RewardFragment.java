/*
 * Shows one reward of a place and lets the user like it, comment on it and spend points on it. The
 * reward and place come in as fragment arguments; their points fill a progress bar and decide
 * whether the use button reacts. Comments are loaded 20 at a time by server offset into mComments,
 * kept sorted newest first and redrawn in full on each change; scrolling near the bottom pulls
 * older pages until the offset reaches 0. Using the reward needs a location (or testing mode), a
 * confirmation dialog and a server call. Its success updates the points, shows a congratulation
 * dialog leading to ShareRewardFragment and reloads the activity's cached place lists.
 */
package com.pelrivia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;
import com.pelrivia.json.Comment;
import com.pelrivia.json.Place;
import com.pelrivia.json.Profile;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.RoundedTransformation;
import com.pelrivia.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Needs REWARD_KEY and PLACE_KEY arguments and a host activity that is a BaseActivity containing
 * R.id.main_layout.
 */
public class RewardFragment extends BaseFragment {

    public static final String TAG = "RewardFragment";

    /**
     * Argument keys: REWARD_KEY must map to a Place.Reward and PLACE_KEY to a Place; both are read
     * with a plain cast in onViewCreated.
     */
    public final static String REWARD_KEY = "reward_key";
    public final static String PLACE_KEY = "place_key";

    private RelativeLayout mMainLayout;
    /**
     * Kept so onDestroyView can remove the same listener from the activity's layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private LinearLayout usersListLayout;
    private ImageView myPicView;
    private ImageView placeLogoView;

    private TextView rewardTitleView;
    private TextView placeTitleView;
    private TextView peopleNumberView;
    private TextView rewardLikesNumberView;
    private TextView rewardConditionView;
    private TextView pointsView;
    private TextView availableNeededView;
    private FrameLayout useButton;
    private ProgressBar rewardStatusProgressBar;
    private EditText commentTextView;
    private FrameLayout addCommentButton;
    private LinearLayout commentContainer;

    private ImageSwitcher likesSwitcher;
    private View likesBlock;

    private Place.Reward mReward;
    private Place mPlace;

    private Activity mActivity;
    /**
     * Starts as the place's user points and is replaced by the server's user_points after a
     * successful use.
     */
    private int userPoints;
    private String placeId;
    private String placeLogo;
    private String placeTitle;
    /**
     * Cache of loaded comments, sorted newest first; it survives view recreation, so a returning
     * view redraws it without a network call.
     */
    private List<Comment> mComments = new ArrayList<Comment>();
    /**
     * Server offset of the oldest page loaded so far; set to commentsNumber - 20 (at least 0) by
     * fetchRewardComments and lowered by 20 per scroll page.
     */
    private int mOffset = 0;
    /**
     * True once no older page is left to request, which stops scroll paging.
     */
    private boolean mDataLoaded = false;
    /**
     * True while a scroll page request is running, so repeated touches do not send duplicates.
     */
    private boolean mDataLoading = false;
    private View mView;

    /**
     * HTTP 201 Created, the result postRewardComment must deliver for the post to count as stored.
     */
    private static final int STATUS_CREATED = 201;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.reward_page, container, false);
        mActivity = getActivity();
        // Looked up in the activity rather than in this fragment's view, because its height
        // changes are used to spot the soft keyboard.
        mMainLayout = (RelativeLayout) mActivity.findViewById(R.id.main_layout);
        return mView;
    }

    @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        usersListLayout = (LinearLayout) view.findViewById(R.id.fb_friend_list);
        placeLogoView = (ImageView) view.findViewById(R.id.r_logo);
        myPicView = (ImageView) view.findViewById(R.id.r_my_comment_pic);
        rewardTitleView = (TextView) view.findViewById(R.id.r_reward_title);
        placeTitleView = (TextView) view.findViewById(R.id.r_place_title);
        peopleNumberView = (TextView) view.findViewById(R.id.r_people_number);
        rewardLikesNumberView = (TextView) view.findViewById(R.id.reward_likes_count);
        likesSwitcher = (ImageSwitcher) view.findViewById(R.id.reward_likes_IS);
        rewardConditionView = (TextView) view.findViewById(R.id.r_condition_text);
        pointsView = (TextView) view.findViewById(R.id.r_blue_points_number);
        availableNeededView = (TextView) view.findViewById(R.id.reward_points_AN);
        likesBlock = view.findViewById(R.id.likes_block);

        rewardStatusProgressBar = (ProgressBar) view.findViewById(R.id.reward_status_progressbar);

        // Both arguments are required: a missing place makes mPlace.getUserPoints() throw a
        // NullPointerException.
        mReward = (Place.Reward) getArguments().get(REWARD_KEY);
        mPlace = (Place) getArguments().get(PLACE_KEY);
        userPoints = mPlace.getUserPoints();
        placeId = mPlace.getId();
        placeLogo = mPlace.getLogoUrl();
        placeTitle = mPlace.getTitle();

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.reward_scrollview);

        // Loads older comments once the scroll view is close to its bottom
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!mDataLoaded && !mDataLoading) {
                    // Fires when the content below the visible area is under 215 pixels: with
                    // content 2000, view 800 and scrollY 1000, 200 - 200 = 0 < 15, so a page
                    // loads.
                    if (((scrollView.getChildAt(0).getHeight()
                            - scrollView.getHeight()
                            - scrollView.getScrollY())
                            - 200) < 15) {
                        // Each page steps the offset back by 20, never below 0. With 45 comments
                        // the first load uses offset 25, and scrolling then requests 5 and then 0.
                        // Only the first (previous offset - new offset) comments of a page are
                        // older than those shown: with 25, the page at 0 adds 5.
                        final int olderCount = Math.min(mOffset, 20);
                        mOffset = (mOffset - 20) < 0 ? 0 : mOffset - 20;
                        mDataLoading = true;
                        Utils.setLoading(mActivity, true);
                        // The offset was lowered just above, so this asks for the next older page.
                        NetworkManager.fetchRewardComments(mActivity, mReward.id, mOffset, new NetworkManager.DeliverResultRunnable<List<Comment>>() {
                            @Override
                            public void deliver(List<Comment> pResult) {
                                // The reply may come after the fragment has been detached; then
                                // nothing is touched.
                                if (isAdded()) {
                                    if (pResult != null) {
                                        Utils.setLoading(mActivity, false);
                                        // An empty page marks the end; mDataLoading stays true
                                        // too, so no further page is requested.
                                        if (pResult.size() == 0) {
                                            mDataLoaded = true;
                                        } else {
                                            mDataLoading = false;
                                            // The list is rebuilt from the sorted cache rather
                                            // than appended to, so the order stays newest first.
                                            commentContainer.removeAllViews();
                                            for (Comment comment : pResult.subList(0, Math.min(olderCount, pResult.size()))) {
                                                mComments.add(comment);
                                            }
                                            Collections.sort(mComments, mCommentComparator);
                                            for (Comment comment : mComments) {
                                                addComment(commentContainer, comment);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int pErroCode) {
                                // Clears both flags so a later touch can send a request again.
                                mDataLoaded = false;
                                mDataLoading = false;
                                Utils.setLoading(mActivity, false);
                            }
                        });

                        // Set right after sending rather than in the reply: the page at offset 0
                        // is the last, so later touches stop asking even before it arrives.
                        if (mOffset == 0)
                            mDataLoaded = true;

                    }
                }
                // Returning false leaves the touch to the ScrollView, so scrolling itself still
                // works.
                return false;
            }
        });

        rewardStatusProgressBar.setProgress(0);
        // Progress is measured in points: with 30 user points and a 50-point reward the bar shows
        // 30 of 50 and the button stays inactive with no listener; with 60 the bar is full.
        rewardStatusProgressBar.setMax(mReward.points);
        useButton = (FrameLayout) view.findViewById(R.id.r_use_btn);
        if (userPoints < mReward.points) {
            rewardStatusProgressBar.setProgress(userPoints);
            useButton.setBackgroundResource(R.drawable.r_use_btn_inactive);
        } else {
            rewardStatusProgressBar.setProgress(mReward.points);
            // The old drawable's bounds are copied onto the replacement so it draws over the same
            // area.
            Rect bounds = rewardStatusProgressBar.getProgressDrawable().getBounds();
            rewardStatusProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.reward_status_bar_enough));
            rewardStatusProgressBar.getProgressDrawable().setBounds(bounds);

            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BaseActivity.location is shared static state; in testing mode a missing
                    // location does not block the use dialog.
                    LbsInfo lbsInfo = BaseActivity.location;
                    if (lbsInfo == null && !BaseActivity.IS_TESTING) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.no_location)
                                .setNeutralButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                )
                                .show();
                    } else {
                        showUseRewardDialog(mReward);
                    }
                }
            });
        }

        addCommentButton = (FrameLayout) view.findViewById(R.id.r_add_comment_btn);
        commentTextView = (EditText) view.findViewById(R.id.r_leave_comment_text);
        commentContainer = (LinearLayout) view.findViewById(R.id.r_comments_section);

        // Applies the fancy typeface to the headings, the reward title and the points number.
        for (View v : Utils.findViews(view
                , R.id.conditions_inscr
                , R.id.r_comments_inscr
                , R.id.r_use_btn_inscr
                , R.id.r_add_comment_inscr
                , R.id.r_reward_title
                , R.id.r_blue_points_number)) {
            Utils.setFancyTypeface((TextView) v);
        }

        // Restores the hint that the keyboard listener below clears while the keyboard is open.
        commentTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    commentTextView.setHint(R.string.leave_comment_hint);
                }
            }
        });
        // Height changes of the main layout signal the soft keyboard opening or closing
        mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last seen height of the main layout; 0 means no layout has been measured yet.
            private int prevHeight = 0;

            @Override
            public void onGlobalLayout() {
                // The first layout only records a baseline, so neither branch below runs for it.
                if (prevHeight == 0) {
                    prevHeight = mMainLayout.getHeight();
                }
                // A shrinking layout is taken as the keyboard opening and hides the hint; a
                // growing one as it closing, and clearing focus there brings the hint back through
                // the focus listener.
                if (mMainLayout.getHeight() < prevHeight) {
                    commentTextView.setHint("");
                } else if (mMainLayout.getHeight() > prevHeight) {
                    commentTextView.clearFocus();
                }
                prevHeight = mMainLayout.getHeight();
            }
        });

        // Comment loading starts before the fields are filled; its reply arrives asynchronously
        // unless the cache is reused.
        fetchRewardComments(mReward.id, false);
        fillFragment(mReward);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the activity-wide loading indicator, since a pending request would otherwise leave
        // it showing while the fragment is paused.
        Utils.setLoading(mActivity, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard listener sits on the activity's layout, which outlives this view.
        mMainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the comment cache and releases the view's drawables when the fragment itself is
        // destroyed, not just its view.
        mComments.clear();
        Utils.unbindDrawables(mView);
        System.gc();
    }

    private void fillFragment(final Place.Reward reward) {
        // Runs once from onViewCreated and again after every like, so everything it sets must
        // tolerate being set again.
        int logoSize = getResources().getDimensionPixelSize(R.dimen.r_logo_size);

        Profile lProfile;
        // SOCIAL_TYPE 0 takes the profile from getFbProfile, any other value from getVkProfile;
        // its picture is shown next to the comment box.
        if (BaseActivity.SOCIAL_TYPE == 0) {
            lProfile = AWApplication.getInstance().getFbProfile(true);
        } else {
            lProfile = AWApplication.getInstance().getVkProfile(true);
        }

        String userPictureUrl = lProfile.getLogoUrl();
        Picasso.with(mActivity).load(userPictureUrl).resize(logoSize, logoSize).into(myPicView);

        Picasso.with(mActivity).load(placeLogo).resize(logoSize, logoSize).into(placeLogoView);
        rewardTitleView.setText(reward.title);
        placeTitleView.setText(placeTitle);
        // The layout text holds a "#" placeholder that is replaced by the number of friends in the
        // reward.
        String finalText = peopleNumberView.getText().toString().replace("#", "" + reward.friends.size());
        peopleNumberView.setText(finalText);
        rewardLikesNumberView.setText(String.valueOf(reward.likesNumber));
        if (reward.isLiked) {
            likesSwitcher.showNext();
        }
        // The like request is sent without waiting for a reply; the count changes locally by one,
        // the flag flips and the whole fill runs again.
        likesBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkManager.likeReward(mActivity, reward.id);
                if (reward.isLiked) {
                    reward.likesNumber = reward.likesNumber - 1;
                    likesSwitcher.showNext();
                } else {
                    reward.likesNumber = reward.likesNumber + 1;
                }
                reward.isLiked = !reward.isLiked;
                fillFragment(reward);
            }
        });
        rewardConditionView.setText(reward.conditions);
        pointsView.setText(String.valueOf(userPoints));
        Utils.setANPoints(availableNeededView, userPoints, reward.points);

        // Tile count, tile size and the margin between tiles come from resources and are passed to
        // Utils.fillFriendList.
        int friendNumber = getResources().getInteger(R.integer.r_friend_tiles_number);
        int friendSize = getResources().getDimensionPixelOffset(R.dimen.r_friend_pic_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.r_between_fb_tile_margin);
        // A like re-runs this fill: the tiles are replaced, not added again.
        usersListLayout.removeAllViews();
        if (!reward.friends.isEmpty()) {
            Utils.fillFriendList(mActivity, usersListLayout, reward.friends, friendNumber, friendSize, margin);
        }

        // The button and the keyboard's Done action both post the current text; Done also hides
        // the keyboard and reports the action as handled.
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentTextView.getText().toString();
                postComment(comment, reward.id);
            }
        });

        commentTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String comment = commentTextView.getText().toString();
                    postComment(comment, reward.id);
                    Utils.hideKeyboard(mActivity);
                    handled = true;
                }
                return handled;
            }
        });

    }

    private void postComment(String comment, final String pRewardId) {
        // Empty text sends nothing and only shows a toast.
        if (!TextUtils.isEmpty(comment)) {
            Utils.setLoading(mActivity, true);
            NetworkManager.postRewardComment(mActivity, pRewardId, comment, new NetworkManager.DeliverResultRunnable<Integer>() {
                @Override
                public void deliver(Integer pResult) {
                    if (isAdded() && getView() != null) {
                        if (pResult != null) {
                            // Only a 201 clears the input, raises the local comment count and
                            // reloads with pFromPost set, which skips the cache so the new comment
                            // shows.
                            if (pResult == STATUS_CREATED) {
                                commentTextView.setText("");
                                mReward.commentsNumber++;
                                fetchRewardComments(pRewardId, true);
                            }
                            Utils.setLoading(mActivity, false);
                        }
                    }
                }

                @Override
                public void onError(int pErroCode) {
                    Utils.setLoading(mActivity, false);
                }
            });
        } else {
            Toast.makeText(mActivity, getString(R.string.reward_cant_post_empty_comment), Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchRewardComments(String pRewardId, boolean pFromPost) {
        commentContainer.removeAllViews();
        // The first page is the newest 20: with 45 comments the offset is 25, with 12 it is 0.
        mOffset = (mReward.commentsNumber - 20) < 0 ? 0 : mReward.commentsNumber - 20;
        // A filled cache is redrawn without a request, except after a post, which must load the
        // new comment.
        if (!mComments.isEmpty() && !pFromPost) {
            for (Comment comment : mComments) {
                addComment(commentContainer, comment);
            }
        } else {
            Utils.setLoading(mActivity, true);
            NetworkManager.fetchRewardComments(mActivity, pRewardId, mOffset, new NetworkManager.DeliverResultRunnable<List<Comment>>() {
                @Override
                public void deliver(List<Comment> pResult) {
                    if (isAdded()) {
                        if (pResult != null) {
                            // The fetched page replaces the cache instead of adding to it.
                            mComments.clear();
                            for (Comment comment : pResult) {
                                mComments.add(comment);
                            }
                            Collections.sort(mComments, mCommentComparator);
                            for (Comment comment : mComments) {
                                addComment(commentContainer, comment);
                            }
                            // The delivered list is emptied once its items are copied into the
                            // cache.
                            pResult.clear();
                            Utils.setLoading(mActivity, false);
                        }
                    }
                }

                @Override
                public void onError(int pErrorCode) {
                    Utils.setLoading(mActivity, false);
                }
            });
        }
        // Offset 0 means the first page already covers every comment, so scroll paging is off from
        // the start; otherwise it is on again, also after a post that follows paging to the oldest.
        mDataLoaded = mOffset == 0;
    }

    @SuppressLint("NewApi")
    private void addComment(LinearLayout commentList, final Comment comment) {
        // Builds one comment row and appends it; callers clear the container first and call this
        // in sorted order.
        View commentView = LayoutInflater.from(mActivity).inflate(R.layout.comment, null);
        Time now = new Time();
        now.setToNow();
        // Whole days between now and the comment's time: 36 hours gives 1 and the "days ago" text,
        // under 24 hours gives 0 and the "recently" text.
        long daysAgo = TimeUnit.MILLISECONDS.toDays(now.toMillis(true) - comment.createdAt.toMillis(true));
        TextView timeView = (TextView) commentView.findViewById(R.id.r_comment_age);
        if (daysAgo > 0)
            timeView.setText(getString(R.string.reward_X_days_ago).replace("#", String.valueOf(daysAgo)));
        else timeView.setText(getString(R.string.reward_used_recently));
        ((TextView) commentView.findViewById(R.id.r_comment_text)).setText(comment.msg);
        // Each space in the full name becomes a line break, so the name wraps one word per line.
        String userName = comment.fullName.replace(" ", "\n");
        ((TextView) commentView.findViewById(R.id.r_comment_username)).setText(userName);
        ImageView userPhoto = (ImageView) commentView.findViewById(R.id.r_comment_pic);
        int userPicSize = getResources().getDimensionPixelSize(R.dimen.r_friend_pic_size);
        int userPicRadius = getResources().getDimensionPixelSize(R.dimen.r_friend_pic_radius);
        Picasso.with(mActivity)
                .load(comment.userPictureUrl)
                .resize(userPicSize, userPicSize)
                .transform(new RoundedTransformation(userPicRadius))
                .into(userPhoto);

        // Tapping the author's photo opens ProfileFragment for that comment's user id.
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString(ProfileFragment.PROFILE_ID_KEY, comment.userId);
                ((BaseActivity) mActivity).setExternalFragment(ProfileFragment.class, b, true);
            }
        });

        ImageView socialTypeIc = (ImageView) commentView.findViewById(R.id.r_social_type_ic);
        // The value "fb" shows the fb_black icon; any other social type shows vk_black.
        if (comment.socialType.equals("fb")) {
            socialTypeIc.setImageDrawable(getResources().getDrawable(R.drawable.fb_black));
        } else {
            socialTypeIc.setImageDrawable(getResources().getDrawable(R.drawable.vk_black));
        }

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 20-pixel gap is put above each row.
        layoutParams.topMargin = 20;
        commentList.addView(commentView, layoutParams);
    }

    private void showUseRewardDialog(final Place.Reward reward) {
        // Content is set after show(), and the views are looked up only once the content view
        // exists.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setContentView(R.layout.dialog_2_buttons);

        ((TextView) dialog.findViewById(R.id.dialog_2_btns_title)).setText(R.string.reward_use_dialog);
        ((TextView) dialog.findViewById(R.id.dialog_2_btns_text)).setText(R.string.reward_use_dialog_message);

        FrameLayout btnOkLayout = (FrameLayout) dialog.findViewById(R.id.dialog_2_btns_ok);
        ((TextView) dialog.findViewById(R.id.dialog_2_btns_ok_text)).setText(android.R.string.ok);
        btnOkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation closes before the request starts, so its own progress dialog
                // takes over.
                dialog.dismiss();
                useReward(reward);
            }
        });
        FrameLayout btnCancelLayout = (FrameLayout) dialog.findViewById(R.id.dialog_2_btns_cancel);
        ((TextView) dialog.findViewById(R.id.dialog_2_btns_cancel_text)).setText(R.string.reward_use_dialog_cancel);
        btnCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    private void useReward(final Place.Reward reward) {
        // The progress dialog cannot be cancelled and is dismissed in both callbacks before the
        // isAdded check, so it closes even when the fragment is gone.
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.loading_progressbar);
        LbsInfo lbsInfo = BaseActivity.location;
        double lat, lng;
        // Testing mode sends fixed coordinates of 30, 30; otherwise the location is required,
        // which the use button checks before opening the dialog.
        if (BaseActivity.IS_TESTING) {
            lat = 30;
            lng = 30;
        } else {
            lat = Double.valueOf(lbsInfo.lbsLatitude);
            lng = Double.valueOf(lbsInfo.lbsLongitude);
        }
        NetworkManager.useReward(mActivity, reward.id, lat, lng, new NetworkManager.DeliverResultRunnable<Map<String, Object>>() {
            @Override
            public void deliver(Map<String, Object> pResult) {
                progressDialog.dismiss();
                if (isAdded() && getView() != null) {
                    if (pResult != null) {
                        parseUseRewardResponse(pResult, reward);
                    }
                }
            }

            @Override
            public void onError(int pErrorCode) {
                progressDialog.dismiss();
                if (isAdded() && getView() != null) {
                    // Only a 400 error gets a message, the not-enough-points dialog; other errors
                    // just close the progress dialog.
                    if (pErrorCode == 400) {
                        final Dialog dialog = new Dialog(mActivity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                        dialog.setContentView(R.layout.dialog_neutral);
                        ((TextView) dialog.findViewById(R.id.dialog_neutral_text)).setText(R.string.reward_not_enough_points);

                        FrameLayout btnOkLayout = (FrameLayout) dialog.findViewById(R.id.dialog_ok);
                        ((TextView) dialog.findViewById(R.id.dialog_ok_text)).setText(android.R.string.ok);
                        btnOkLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    private void parseUseRewardResponse(Map<String, Object> pResult, final Place.Reward pReward) {
        // String.valueOf turns a missing status into the text "null", which is not empty, so only
        // an empty status skips the block.
        String status = String.valueOf(pResult.get("status"));

        if (!TextUtils.isEmpty(status)) {
            if (pResult.containsKey("success")) {
                // The success value is compared as text, so a Boolean true and the string "true"
                // both pass.
                if (String.valueOf(pResult.get("success")).equals("true")) {
                    // user_points must arrive as an Integer for this cast; the place object is
                    // updated too so its points match.
                    userPoints = (Integer) pResult.get("user_points");
                    mPlace.setUserPoints(userPoints);
                    // Shown as available over needed, for example 20/50 after spending down to 20
                    // of a 50-point reward.
                    availableNeededView.setText(userPoints + "/" + pReward.points);
                    pointsView.setText(String.valueOf(userPoints));
                    rewardStatusProgressBar.setProgress(0);
                    // If the remaining points no longer cover the reward, the button turns
                    // inactive and its listener is removed so it cannot be used again.
                    if (userPoints < pReward.points) {
                        rewardStatusProgressBar.setProgress(userPoints);
                        useButton.setBackgroundResource(R.drawable.r_use_btn_inactive);
                        useButton.setOnClickListener(null);
                    } else {
                        rewardStatusProgressBar.setProgress(pReward.points);
                        Rect bounds = rewardStatusProgressBar.getProgressDrawable().getBounds();
                        rewardStatusProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.reward_status_bar_enough));
                        rewardStatusProgressBar.getProgressDrawable().setBounds(bounds);
                    }

                    final Dialog dialog = new Dialog(mActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                    dialog.setContentView(R.layout.dialog_neutral_with_title);
                    ((TextView) dialog.findViewById(R.id.dialog_neutral_title)).setText(R.string.reward_congrats);
                    TextView text = (TextView) dialog.findViewById(R.id.dialog_neutral_with_title_text);

                    String placeTitle = checkIfPlaceTypeInTitle();

                    // The message template's placeholders #reward#, #n# and #place# take the
                    // reward title, its points and the shortened place title.
                    text.setText(getString(R.string.reward_succes_message).replace("#reward#", pReward.title)
                            .replace("#n#", String.valueOf(pReward.points))
                            .replace("#place#", placeTitle));
                    FrameLayout btnOkLayout = (FrameLayout) dialog.findViewById(R.id.dialog_with_title_ok);
                    ((TextView) dialog.findViewById(R.id.dialog_with_title_ok_text)).setText(R.string.reward_succes_ok);
                    // Confirming opens ShareRewardFragment with the place id, place logo and
                    // reward id.
                    btnOkLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Bundle b = new Bundle();
                            b.putString(ShareRewardFragment.COMPANY_ID_KEY, placeId);
                            b.putString(ShareRewardFragment.COMPANY_LOGO_KEY, placeLogo);
                            b.putString(ShareRewardFragment.REWARD_ID_KEY, pReward.id);
                            BaseActivity parentActivity = (BaseActivity) mActivity;
                            parentActivity.setExternalFragment(ShareRewardFragment.class, b, true);
                        }
                    });

                    // Cached place lists are stale after spending points, reload them
                    AWApplication.getInstance().places.clear();
                    // The counters and the loading flag are reset together with the lists before
                    // the activity reloads them.
                    AWApplication.getInstance().placesCount = -1;
                    AWApplication.getInstance().placesVisited.clear();
                    AWApplication.getInstance().placesVisitedCount = 0;
                    AWApplication.getInstance().loadingPlaces = true;
                    ((BaseActivity) mActivity).loadPlacesLists();

                }
            }

            // The response map is emptied once it has been read.
            pResult.clear();
        }
    }

    /**
     * Removes the place's type word and the space after it from the place title. With type "Cafes"
     * and title "Cafe Luna", "Cafes" is not found, "Cafe" is, and the result is "Luna"; without a
     * match the full title is returned.
     */
    private String checkIfPlaceTypeInTitle() {
        String title = mPlace.getTitle();
        String type = mPlace.getType();
        // Also tries the type minus its last character, so a singular form in the title is matched
        // as well.
        String typeWithoutLastLetter = type.substring(0, type.length() - 1);
        String placeTitle;
        if (title.contains(type)) {
            placeTitle = mPlace.getTitle()
                    .replace(type + " ", "");
        } else if (title.contains(typeWithoutLastLetter)) {
            placeTitle = mPlace.getTitle()
                    .replace(typeWithoutLastLetter + " ", "");
        } else {
            placeTitle = mPlace.getTitle();
        }
        return placeTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raises this fragment's view above its siblings in the container each time it resumes.
        getView().bringToFront();
    }

    // Newest comments first
    private Comparator<Comment> mCommentComparator = new Comparator<Comment>() {
        @Override
        public int compare(Comment lhs, Comment rhs) {
            // A later createdAt gives -1 and sorts first; equal times give 0; an earlier one gives
            // 1.
            return lhs.createdAt.toMillis(true) >= rhs.createdAt.toMillis(true) ?
                    (lhs.createdAt.toMillis(true) > rhs.createdAt.toMillis(true) ? -1 : 0)
                    : 1;
        }
    };
}
