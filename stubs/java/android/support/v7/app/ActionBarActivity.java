/*
 * Stand-in for appcompat's ActionBarActivity, which no registry serves: a FragmentActivity whose
 * support action bar is the platform action bar of its theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		// A new wrapper is made on each call, unlike appcompat, which returns the one it keeps.
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}
}
