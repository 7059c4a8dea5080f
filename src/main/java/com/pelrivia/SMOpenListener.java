/*
 * Opens the given sliding menu whenever the view it is attached to is clicked.
 */
package com.pelrivia;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SMOpenListener implements android.view.View.OnClickListener {
	SlidingMenu sm;
	
	public SMOpenListener(SlidingMenu sm) {
		this.sm = sm;
	}

	@Override
	public void onClick(View view) {
		sm.showMenu();
	}
	
}
