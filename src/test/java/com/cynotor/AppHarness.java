package com.cynotor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import demoserver.DemoServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * The server replacement around each test, and the app started as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected DemoServer server;
	protected AppsBuilderApplication app;
	protected AppsBuilderMain activity;

	@Before
	public void startServer() throws Exception {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// Each test gets a fresh server on the app's baseurl, and stopServer stops it after the
		// test.
		server = new DemoServer(app.getString(R.string.baseurl));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper in steps until the condition holds, for 20 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		// Downloads run on real threads. Sleeping lets them finish, and idling the looper delivers
		// what they post to the main thread.
		for(long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected AppsBuilderMain start() {
		// setup runs create, start and resume, so the definition download starts here.
		activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		return activity;
	}

	/** Starts with the mailing list answered before, no promo and Bluetooth on, up to the home list. */
	protected ListView home() {
		// Changes to the served definition must come before start, which fetches it.
		server.definition.remove("promo");
		app.setMailingListRegistered(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		start();
		return list();
	}

	protected ListView list() {
		// The list appears only at the end of the asynchronous start chain, and its adapter is set
		// in onActivityCreated.
		waitFor(() -> activity.findViewById(android.R.id.list) != null && ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
		return (ListView) activity.findViewById(android.R.id.list);
	}

	protected boolean shown(int id) {
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/** The message bar's text, once it shows. */
	protected String message() {
		waitFor(() -> shown(R.id.mbContainer));
		return text(R.id.mbMessage);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the message bar's button. */
	protected void answerMessage() {
		activity.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps a row of the category list shown. */
	protected void open(int position) {
		// The position is passed as the id too, since ArrayAdapter ids equal positions.
		list().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** The options menu of the activity and its fragments, as the action bar shows it. */
	protected Menu menu() {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is created, then prepared, as the framework does, so the Logout and Profile
		// items from onPrepareOptionsMenu are included.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected void select(int id) {
		// Goes through onMenuItemSelected so that fragments get the selection too.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** The text of the map stand-in (in the frame that a support fragment's view gets), or null while no map is shown. */
	protected String map() {
		ViewGroup map = (ViewGroup) activity.findViewById(R.id.map);
		// No child in the frame means no map yet. The first child wraps the fragment's view, and
		// that view's first child holds the text.
		return map == null || map.getChildCount() == 0 ? null : ((TextView) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).getText().toString();
	}
}
