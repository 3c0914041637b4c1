/*
 * Drives sign-in flows through the UI against DemoServer: username and password login into the
 * category at index 1 with its profile and logout menu items, the mailing-list prompt, the promo
 * popup, Facebook login and logout, and Facebook login without a network. Server state such as
 * signedIn, mailingList and definition is read or edited directly to check or shape each flow.
 */
package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.facebook.Session;

import org.junit.Test;

public class AuthTest extends AppHarness {

	@Test
	public void loginOpensTheCategoryThenProfileAndLogoutFromTheMenu() {
		home();
		open(1);
		waitFor(() -> shown(R.id.login));
		// OK with both fields empty gives the first validation message; a wrong password then
		// gives the second, keeps the login form and shows no map.
		click(R.id.ok);
		assertEquals("Please insert username and password.", message());
		answerMessage();
		type(R.id.email, "demo");
		type(R.id.password, "wrong");
		click(R.id.ok);
		assertEquals("Wrong username or password.", message());
		answerMessage();
		assertTrue(shown(R.id.login));
		assertNull(map());
		
		type(R.id.password, "secret");
		click(R.id.ok);
		waitFor(() -> map() != null);
		assertFalse(shown(R.id.login));
		// DemoServer keys signedIn by the posted id, so the entry under this app's id names the
		// signed-in user.
		assertEquals("demo", server.signedIn.get(AppsBuilderApplication.getAppsBuilderId(app)));
		select(AppsBuilderApplication.MENU_PROFILE);
		assertTrue(message().contains("Demo User"));
		answerMessage();
		
		select(AppsBuilderApplication.MENU_LOGOUT);
		waitFor(() -> server.signedIn.isEmpty());
		// Logging out resets the authentication timeout to -1 and removes both the logout and
		// profile menu items.
		assertEquals(-1, app.getTimeoutAuthentication(app));
		assertNull(menu().findItem(AppsBuilderApplication.MENU_LOGOUT));
		assertNull(menu().findItem(AppsBuilderApplication.MENU_PROFILE));
	}

	@Test
	public void mailingListAsksForAValidEmailAndPostsIt() {
		// With no promo and Bluetooth on, the mailing-list prompt is the only step before the
		// category list; StartTest shows the promo popup and the Bluetooth prompt when both are
		// left in place.
		server.definition.remove("promo");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		start();
		waitFor(() -> shown(R.id.login));
		type(R.id.email, "not-an-email");
		click(R.id.ok);
		assertEquals("Please insert a valid email.", message());
		answerMessage();
		type(R.id.email, "user@example.com");
		click(R.id.ok);
		// The thanks message appears before the POST is recorded, so the server's list is polled
		// only after it is checked.
		assertEquals("Thanks for joining!", message());
		waitFor(() -> server.mailingList.contains("user@example.com"));
		answerMessage();
		list();
	}

	@Test
	public void promoShowsTheServersMessageAndNothingWhenEmpty() throws Exception {
		// A registered mailing list skips that prompt, so the promo popup is the first screen.
		app.setMailingListRegistered(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		start();
		waitFor(() -> shown(R.id.promopopupContainer));
		// The promo text of the definition reaches the WebView through loadDataWithBaseURL.
		assertEquals(server.definition.getString("promo"), shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
		click(R.id.mbButton);
		list();
		
		// Going home a second time shows no promo popup.
		home();
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void facebookLoginRegistersTheTokenAndKeepsTheProfile() {
		home();
		open(1);
		waitFor(() -> shown(R.id.facebook));
		click(R.id.facebook);
		// DemoServer names each new token's profile "Facebook user N", N counting the tokens it
		// has seen, so the first login reads "Facebook user 1".
		waitFor(() -> map() != null && app.getUserProfile(app).contains("Facebook user 1"));
		assertTrue(app.getFacebookAuthenticate());
		assertNotNull(menu().findItem(AppsBuilderApplication.MENU_LOGOUT));
		select(AppsBuilderApplication.MENU_LOGOUT);
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void logoutAfterARestartFromAFacebookLoginSignsOut() {
		// Stored Facebook login state with no active Session is what a restart leaves; logout must
		// still reset the timeout to -1.
		app.setFacebookPreferences(true);
		app.setTimeoutAuthentication(app);
		app.setButtonLogout(app, true, true);
		Session.setActiveSession(null);
		home();
		select(AppsBuilderApplication.MENU_LOGOUT);
		assertEquals(-1, app.getTimeoutAuthentication(app));
	}

	@Test
	public void facebookLoginWithoutNetworkAsksToCheckIt() {
		home();
		open(1);
		waitFor(() -> shown(R.id.facebook));
		// Without an active network, the Facebook button shows the connection message and the
		// login form stays.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.facebook);
		assertEquals("Check your internet connection", message());
		assertTrue(shown(R.id.login));
	}
}
