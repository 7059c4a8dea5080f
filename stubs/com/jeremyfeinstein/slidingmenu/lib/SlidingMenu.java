/*
 * Small working replacement for SlidingMenu: a FrameLayout holding the menu view behind the
 * content. Shown, the menu takes the width but a 60dp strip (the behind offset) and the content
 * is moved right by that width; hidden, the menu is invisible. A swipe to the right opens it
 * (anywhere with TOUCHMODE_FULLSCREEN, near the left edge with TOUCHMODE_MARGIN, never with
 * TOUCHMODE_NONE); a swipe to the left or a tap on the moved content closes it. No animation,
 * no shadow, no fade.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private final int marginWidth;
	private final int behindOffset;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean showing;
	private boolean tracking;
	private float downX, downY;

	public SlidingMenu(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (48 * density);
		behindOffset = (int) (60 * density);
		behind = new FrameLayout(context);
		behind.setPadding(0, 0, behindOffset, 0);
		behind.setVisibility(View.INVISIBLE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		if (!showing) {
			showing = true;
			behind.setVisibility(View.VISIBLE);
			above.setTranslationX(menuWidth());
		}
	}

	public void showContent() {
		if (showing) {
			showing = false;
			above.setTranslationX(0);
			behind.setVisibility(View.INVISIBLE);
		}
	}

	public void toggle() {
		if (showing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void setTouchModeAbove(int mode) {
		// Any int is stored here, while the library throws IllegalStateException for a mode other
		// than the three constants; an unknown mode here only means a swipe never opens the menu.
		touchModeAbove = mode;
	}

	private int menuWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - behindOffset);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (showing) {
			above.setTranslationX(menuWidth());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe(ev) || tracking;
	}

	/** True when the gesture is the menu's: a swipe that opens or closes it, or a tap on the moved content. */
	private boolean swipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			if (showing) {
				tracking = downX >= menuWidth();
			} else {
				tracking = touchModeAbove == TOUCHMODE_FULLSCREEN
						|| (touchModeAbove == TOUCHMODE_MARGIN && downX < marginWidth);
			}
			return showing && tracking;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// The menu switches at once when a move passes the touch slop and goes more across
			// than down, while the library drags the content with the finger and settles it on
			// release.
			if (tracking && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				tracking = false;
				if (dx > 0) {
					showMenu();
				} else {
					showContent();
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (showing && tracking) {
				tracking = false;
				showContent();
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
