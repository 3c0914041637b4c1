/*
 * Checks the first start through its prompts to the category list, a push notification shown over
 * the stored definition, and refusal of a definition without categories.
 */
package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

	@Test
	public void startRunsTheStartJobsThenListsTheCategories() {
		start();
		waitFor(() -> shown(R.id.login));
		assertEquals("Join our mailing list", text(R.id.message));
		// Cancelling the mailing-list prompt still records registration, as the last assertion
		// checks.
		click(R.id.cancel);
		waitFor(() -> shown(R.id.promopopupContainer));
		click(R.id.mbButton);
		assertEquals("Turn on Bluetooth to receive the messages of nearby places.", message());
		answerMessage();
		ListView list = list();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Gallery", list.getAdapter().getItem(0));
		assertEquals("Cynotor Demo", activity.getTitle());
		// The cached JSON must equal the served definition text exactly.
		assertEquals(server.definition.toString(), Utilities.getCacheJsonFile(app));
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void aPushShowsItsTextOverTheStoredDefinition() {
		home();
		// With the categories removed from the server, the new activity still lists three, so it
		// works from the stored definition, and it shows the push text as a message.
		server.definition.remove("categories");
		activity = Robolectric.buildActivity(AppsBuilderMain.class,
				new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today")).setup().get();
		assertEquals("Sale today", message());
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void aDefinitionWithoutCategoriesIsRefused() {
		server.definition.remove("categories");
		start();
		// A definition without categories gives the load error and no list.
		assertEquals("The app could not be loaded. Check your internet connection.", message());
		assertNull(activity.findViewById(android.R.id.list));
	}
}
