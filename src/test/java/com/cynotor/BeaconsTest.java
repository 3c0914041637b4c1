/*
 * Checks how the beacons of the app definition are kept in the local beacon table across syncs,
 * reading the table back as text to compare.
 */
package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsTest extends AppHarness {

	/** _id: enabled message, of each row. */
	private String table() {
		// A fresh adapter per call, with cursor and database closed afterwards, yields one line
		// per row such as "1: 1 Welcome to the shop".
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		Cursor cursor = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while(cursor.moveToNext()) {
			rows.append(cursor.getInt(cursor.getColumnIndex("_id"))).append(": ").append(cursor.getInt(cursor.getColumnIndex("enabled")))
				.append(' ').append(cursor.getString(cursor.getColumnIndex("message"))).append('\n');
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void aSecondSyncUpdatesAddsAndDisablesTheDroppedBeacon() throws Exception {
		home();
		assertEquals("1: 1 Welcome to the shop\n2: 1 Visit the cafe\n", table());
		
		// Changing beacon 1's message and replacing beacon 2 with beacon 3 means the next start
		// must update row 1, keep row 2 with enabled 0 and add row 3, so dropped beacons are
		// disabled rather than deleted.
		server.definition.getJSONArray("beacons").getJSONObject(0).put("message", "Sale today");
		server.definition.getJSONArray("beacons").put(1, new JSONObject("{\"id\": 3, \"enabled\": true, \"message\": \"New door\"}"));
		start();
		list();
		assertEquals("1: 1 Sale today\n2: 0 Visit the cafe\n3: 1 New door\n", table());
	}

	@Test
	public void aDefinitionWithoutBeaconsGoesOnAtOnce() {
		// With no beacons, no promo and the mailing list already registered, start reaches the
		// list with no message bar and an empty table.
		server.definition.remove("beacons");
		server.definition.remove("promo");
		app.setMailingListRegistered(true);
		start();
		list();
		assertFalse(shown(R.id.mbContainer));
		assertEquals("", table());
	}
}
