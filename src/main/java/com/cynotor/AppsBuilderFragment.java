/*
 * Base fragment for content screens. onCreate looks up the category at the treeCategory path and
 * sets the action bar from it. onActivityCreated then passes that category and the subclass's view
 * to the application's authentication check and forwards the result to contentPrepared.
 * onCreateView returns view unchanged, so a subclass must assign view before that call. It must
 * also set contentPrepared before the activity is created, or the result is lost.
 */
package com.cynotor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base of the content screens: subclasses set view and contentPrepared, and the category's content
 * job (its authentication) reports its result to contentPrepared.
 */
public class AppsBuilderFragment extends Fragment {

	protected View view;
	protected AppsBuilderApplication.OnJobCompleteListener contentPrepared;
	private JSONObject json;
	private boolean home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must hold treeCategory; "home" defaults to false when absent.
		ArrayList<Integer> treeCategory = getArguments().getIntegerArrayList("treeCategory");
		json = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
		home = getArguments().getBoolean("home", false);
		Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), home, json);
		Utilities.setIconTitleActionBar(getActivity(), home, json);
		
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		app.checkAuthApp(getActivity(), view, json, new AppsBuilderApplication.OnABAuthListener() {
			@Override
			public void onAuthListener(AppsBuilderApplication.ABResult result) {
				// With no contentPrepared set, the authentication result is dropped.
				if(contentPrepared != null) contentPrepared.callback(result);
			}
		}, home);
	}
}
