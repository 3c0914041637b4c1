/*
 * Checks application-level services of AppsBuilderApplication: where the app definition is read
 * from, server and first-start settings, a one-time feed hand-over, Volley image loading, the
 * message bar, the location client and the media player. Every test but the media-player one first
 * brings up the home screen with home(); that one needs only the application object.
 */
package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cynotor.Other.MessageBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppJobsTest extends AppHarness {

	@Test
	public void definitionComesFromMemoryThenPreferenceThenCacheFile() throws Exception {
		home();
		// Clearing the static jsonApp field through reflection and then removing the stored "json"
		// preference leaves getJsonApp with neither source, yet it must still return the
		// definition titled Cynotor Demo.
		Field memory = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		memory.setAccessible(true);
		memory.set(null, null);
		app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove("json").commit();
		assertEquals("Cynotor Demo", AppsBuilderApplication.getJsonApp(activity).getString("title"));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));
		
		// Adds a child under the category at index 2, so the path [2, 0] reaches that new first
		// child and getABCategory must see the edited tree.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(2)), new JSONArray("[{\"title\":\"News\"}]"));
		assertEquals("News", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(2, 0))).getString("title"));
	}

	@Test
	public void settingsAreKeptAndReleaseAlwaysUsesTheBaseUrl() {
		home();
		// The id arrives asynchronously, so the test polls for it; DemoServer numbers devices from
		// 1 in the order they first register.
		waitFor(() -> AppsBuilderApplication.getAppsBuilderId(app).equals("1"));
		// Although setServer is given another URL, getServer still returns the base url resource.
		app.setServer(activity, "http://elsewhere");
		assertEquals(app.getString(R.string.baseurl), app.getServer());
		// The first isFirstStart call answers true and records the start, so the second call
		// answers false.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		app.setUserProfile(app, "{}");
		assertFalse(app.enabledUserProfile(app));
	}

	@Test
	public void aFeedIsHandedOnOnce() throws Exception {
		home();
		// The returned key names the stored feed; reading it once through getFeed removes the
		// preference under that key.
		String key = app.setNextFeed(activity, new JSONObject("{\"items\":[1]}"));
		assertEquals(1, app.getFeed(activity, key).getJSONArray("items").length());
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains(key));
	}

	@Test
	public void imagesLoadFromTheServer() {
		home();
		// A one-element array lets the anonymous listener hand the bitmap out, since captured
		// locals must be effectively final.
		final Bitmap[] image = new Bitmap[1];
		AppsBuilderApplication.getImageLoader(activity).get(app.getServer() + "/images/lake.png", new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				image[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {}
		});
		waitFor(() -> image[0] != null);
		assertEquals(320, image[0].getWidth());
	}

	@Test
	public void messageBarCallsItsListenerAndClosesByItself() {
		home();
		final boolean[] clicked = new boolean[1];
		// With false the bar stays until answered; answering runs the listener and hides the
		// container. With true, below, the bar hides without any answer.
		app.getAbMessageBar(activity, false).show("Hello", "GO", -1, new MessageBar.OnMessageClickListener() {
			@Override
			public void onMessageClick() {
				clicked[0] = true;
			}
		});
		assertEquals("Hello", message());
		answerMessage();
		assertTrue(clicked[0]);
		assertFalse(shown(R.id.mbContainer));
		
		app.getAbMessageBar(activity, true).show("Bye", "OK", -1, null);
		assertEquals("Bye", message());
		waitFor(() -> !shown(R.id.mbContainer));
	}

	@Test
	public void locationClientIsConnected() {
		home();
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
	}

	@Test
	public void mediaPlayerIsShared() {
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
	}
}
