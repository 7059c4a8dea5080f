package com.pelrivia.fragments;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The base of the main screen's fragments.
 */
public class BaseFragment extends SherlockFragment {
}
