package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppHarness {

	@Test
	public void startRunsTheStartJobsThenListsTheCategories() {
		start();
		waitFor(() -> shown(R.id.login));
		assertEquals("Join our mailing list", text(R.id.message));
		click(R.id.cancel);
		waitFor(() -> shown(R.id.promopopupContainer));
		click(R.id.mbButton);
		assertEquals("Turn on Bluetooth to receive the messages of nearby places.", message());
		answerMessage();
		ListView list = list();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Gallery", list.getAdapter().getItem(0));
		assertEquals("Cynotor Demo", activity.getTitle());
		assertEquals(server.definition.toString(), Utilities.getCacheJsonFile(app));
		assertTrue(app.getMailingListRegistered());
	}
}
