/*
 * Small working replacement for SlidingMenu's SlidingFragmentActivity: a SherlockFragmentActivity
 * whose content view is put into a SlidingMenu's content slot; setBehindContentView sets the menu.
 * Back closes a shown menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}

	/** The content fills the slot whatever params say. */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		SlidingMenu menu = getSlidingMenu();
		menu.setContent(view);
		super.setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		// There is no check here that a menu was set, while the library's activity throws
		// IllegalStateException after onCreate when setBehindContentView was not called.
		getSlidingMenu().setMenu(view);
	}

	@Override
	public void onBackPressed() {
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		} else {
			super.onBackPressed();
		}
	}
}
