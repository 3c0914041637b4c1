/*
 * Entry activity. onCreate initialises the application, and in PUSH mode it shows the notification
 * text and the home list; in every other mode it downloads the app definition. The definition is
 * then stored and checked, and a chain of jobs runs, each started from the previous one's
 * callback: app authentication, mailing list, promo popup, beacons, then the home list.
 * openCategory turns a path of list positions into a category and swaps the matching fragment into
 * content_frame. CategoriesFragment lists one level and adds the tapped position to the path to go
 * one level deeper.
 */
package com.cynotor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynotor.AppsBuilderApplication.ABMode;
import com.cynotor.AppsBuilderApplication.ABResult;
import com.cynotor.AppsBuilderApplication.DownloadData;
import com.cynotor.AppsBuilderApplication.OnABAuthListener;
import com.cynotor.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.cynotor.AppsBuilderApplication.OnJobCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: loads the app definition, runs the start jobs and shows the categories.
 */
public class AppsBuilderMain extends ActionBarActivity {

	/**
	 * Set in onCreate and used by every later callback and menu handler.
	 */
	private AppsBuilderApplication app;

	/**
	 * Lets the application's init report which mode the app starts in.
	 */
	public static interface OnABModeListener {
		public void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				// The push text comes from the launching intent, and the home list opens without
				// downloading the definition again.
				if(mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
					openCategory(new ArrayList<Integer>());
				} else {
					loadApp();
				}
			}
		});
	}

	/**
	 * Downloads the definition, keeping a copy in the cache file, and starts from it.
	 */
	private void loadApp() {
		// get_app is a format pattern that takes the app id, appended to the server base.
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId(this));
		// The true flag also writes the body to the cache file. The listener runs on the download
		// thread, so start is posted to the UI thread.
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(final DownloadData response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						start(response._result);
					}
				});
			}
		}, true);
	}

	/**
	 * Without a new definition the stored one is checked. The start jobs run one after the other.
	 */
	private void start(String definition) {
		// A failed download gives a null body, and that or malformed JSON lands in the catch, only
		// logged; the integrity check below then decides whether to go on.
		try {
			AppsBuilderApplication.setJsonApp(this, new JSONObject(definition));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On FAILED the chain stops after the message, and nothing retries.
		if(app.checkForIntegrity(this, AppsBuilderApplication.getJsonApp(this)) == ABResult.FAILED) {
			app.getAbMessageBar(this, false).show("The app could not be loaded. Check your internet connection.", "OK", -1, null);
			return;
		}
		
		// checkForAuth takes no callback. The chain waits only for checkAuthApp's listener, and
		// goes on whatever result it reports.
		app.checkForAuth(this);
		app.checkAuthApp(this, null, AppsBuilderApplication.getJsonApp(this), new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								// The promo may end on its download thread.
								AppsBuilderApplication.prepareRunnableMainThread(AppsBuilderMain.this, new Runnable() {
									@Override
									public void run() {
										app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
											@Override
											public void callback(ABResult result) {
												// All results in the chain are ignored; an empty
												// path opens the home list.
												openCategory(new ArrayList<Integer>());
											}
										});
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}

	/**
	 * Home and a category with children show a list; any other category its screen by type, on the
	 * back stack.
	 */
	public void openCategory(ArrayList<Integer> treeCategory) {
		// An empty path gives the top level; whether the category has "child" decides between a
		// list and a leaf screen.
		JSONObject category = AppsBuilderApplication.getABCategory(this, treeCategory);
		String type = category.optString("type");
		Fragment fragment;
		// Example: path [2] with children opens a list of the third entry's children, and path [2,
		// 0] to a leaf of type "map" opens the map screen. Leaves of any other type open nothing.
		if(treeCategory.isEmpty() || category.has("child")) {
			fragment = new CategoriesFragment();
		} else if(type.equals("gallery")) {
			fragment = new AppsBuilderFragmentGallerySlider();
		} else if(type.equals("map")) {
			fragment = new AppsBuilderFragmentMap();
		} else {
			return;
		}
		
		Bundle args = new Bundle();
		// Only leaf screens get a feed key, from setNextFeed. home is passed as false because
		// CategoriesFragment derives it from an empty path instead.
		if(!(fragment instanceof CategoriesFragment)) args.putString("feed", app.setNextFeed(this, category));
		args.putInt("index", 0);
		args.putIntegerArrayList("treeCategory", treeCategory);
		args.putBoolean("home", false);
		fragment.setArguments(args);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
		// The home list is not added to the back stack, so popping never goes below it.
		if(!treeCategory.isEmpty()) transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removing both items first keeps repeated preparations from adding duplicates; each comes
		// back only while its condition holds.
		menu.removeItem(AppsBuilderApplication.MENU_LOGOUT);
		menu.removeItem(AppsBuilderApplication.MENU_PROFILE);
		if(app.getButtonLogoutEnabled(this)) menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		if(app.enabledUserProfile(this)) menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			// Invalidating re-runs onPrepareOptionsMenu so the items match the state after logout.
			app.logout(this, null);
			invalidateOptionsMenu();
		} else if(item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
		} else if(item.getItemId() == android.R.id.home) {
			// The up arrow pops one category level; setLayoutActionBar hides it at home.
			getSupportFragmentManager().popBackStack();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/**
	 * The titles of one level of the category tree.
	 */
	public static class CategoriesFragment extends ListFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// home comes from the path, not the arguments: the top level reads "categories" and
			// deeper levels read "child".
			ArrayList<Integer> treeCategory = getArguments().getIntegerArrayList("treeCategory");
			boolean home = treeCategory.isEmpty();
			JSONObject category = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
			JSONArray categories = category.optJSONArray(home ? "categories" : "child");
			ArrayList<String> titles = new ArrayList<String>();
			// The category must hold that array; each entry's title, or an empty string when
			// absent, becomes one row.
			for(int i = 0; i < categories.length(); i++) {
				titles.add(categories.optJSONObject(i).optString("title"));
			}
			setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
			Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), home, category);
			Utilities.setIconTitleActionBar(getActivity(), home, category);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// The path is copied before appending so this fragment's own arguments stay as they
			// were for Back; e.g. [1] plus row 3 gives [1, 3].
			ArrayList<Integer> treeCategory = new ArrayList<Integer>(getArguments().getIntegerArrayList("treeCategory"));
			treeCategory.add(position);
			((AppsBuilderMain) getActivity()).openCategory(treeCategory);
		}
	}
}
