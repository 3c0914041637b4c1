/*
 * Checks the map screen of category 1, its title, the placed markers and the map-type, traffic and
 * position menu items, and that a cancelled login leaves no map.
 */
package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends AppHarness {

	@Test
	public void theMapShowsThePlacesAndTheMenuChangesIt() {
		// Set before home(), the authentication timeout lets the category open straight onto the
		// map with no login, unlike the cancelled-login test below.
		app.setTimeoutAuthentication(app);
		home();
		open(1);
		waitFor(() -> map() != null);
		assertEquals("Places", activity.getTitle());
		assertEquals("Map: normal\nTraffic: off\nMy position: off\nHead office (45.4642, 9.19)\nWarehouse (45.4781, 9.2275)", map());
		
		// Each item pairs with the text expected after it; traffic and location come twice, first
		// turning on and then off.
		int[] items = {R.id.satellite, R.id.hibrid, R.id.terrain, R.id.normal, R.id.traffic, R.id.location, R.id.traffic, R.id.location};
		String[] shown = {"satellite", "hybrid", "terrain", "normal", "Traffic: on", "My position: on", "Traffic: off", "My position: off"};
		for(int i = 0; i < items.length; i++) {
			select(items[i]);
			assertTrue(map(), map().contains(shown[i]));
		}
	}

	@Test
	public void aCancelledLoginLeavesTheMapOut() {
		home();
		open(1);
		waitFor(() -> shown(R.id.cancel));
		click(R.id.cancel);
		// Choosing a map type when no map exists must not create one.
		select(R.id.satellite);
		assertNull(map());
	}
}
