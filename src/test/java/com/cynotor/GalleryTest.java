/*
 * Exercises the gallery screen, reached from home by opening categories in turn: the caption per
 * page, the info, save, share and play menu items, tap toggling of the action bar and caption,
 * stopping the slideshow, sharing a link in category 2, and share hidden when not allowed. The
 * pager field holds the ViewPager that gallery() finds, and each test uses it afterwards.
 */
package com.cynotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;

import demoserver.DemoServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import uk.co.senab.photoview.PhotoView;

public class GalleryTest extends AppHarness {

	private ViewPager pager;

	/**
	 * Each position opens that index on the screen current at the time, so gallery(2, 0) opens
	 * category 2 and then its first entry.
	 */
	private void gallery(int... positions) {
		home();
		for(int position : positions) open(position);
		waitFor(() -> activity.findViewById(R.id.view_pager_gallery) != null);
		pager = (ViewPager) activity.findViewById(R.id.view_pager_gallery);
	}

	private Intent shared() {
		select(R.id.share);
		// The share item starts a chooser, and the intent actually shared is the chooser's
		// EXTRA_INTENT.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void captionFollowsThePageAndTheMenuShowsSavesSharesAndPlays() {
		gallery(0);
		assertEquals("Gallery", activity.getTitle());
		assertEquals("Lake\nBlue water", text(R.id.view_info_details));
		pager.setCurrentItem(1);
		assertEquals("Forest\nGreen trees", text(R.id.view_info_details));
		
		select(R.id.image_info);
		assertEquals("TITLE: Forest\n\nDESCRIPTION:Green trees", message());
		answerMessage();
		ShadowContentResolver media = shadowOf(app.getContentResolver());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The media-store insert for id 1 writes into saved, so its size can be compared with the
		// image file DemoServer serves.
		media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
		select(R.id.save);
		assertEquals("Image Forest has been saved in Gallery", message());
		assertEquals("Forest", media.getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.TITLE));
		assertEquals(new File(DemoServer.DATA, "images/forest.png").length(), saved.size());
		// A stream for id 2 is registered before sharing, for the next insert.
		media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), new ByteArrayOutputStream());
		Intent share = shared();
		assertEquals("image/png", share.getType());
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
		
		select(R.id.play_gallery);
		// Playing advances the pager on its own until it reaches page 2.
		waitFor(() -> pager.getCurrentItem() == 2);
	}

	@Test
	public void aTapHidesAndShowsTheActionBarAndCaption() {
		gallery(0);
		waitFor(() -> pager.getChildCount() > 0);
		ActionBar actionBar = activity.getActionBar();
		PhotoView photo = (PhotoView) pager.getChildAt(0);
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		// Each tap's change shows only after the main looper runs one second of posted work.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(actionBar.isShowing());
		assertEquals(View.GONE, activity.findViewById(R.id.view_info_details).getVisibility());
		
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(actionBar.isShowing());
		assertTrue(shown(R.id.view_info_details));
		// Two more seconds later, the shown action bar hides again by itself.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(actionBar.isShowing());
	}

	@Test
	public void theSlideshowStopsOnATapAndWhenTheScreenIsLeft() {
		gallery(0);
		select(R.id.play_gallery);
		select(R.id.play_gallery);
		waitFor(() -> pager.getChildCount() > 0);
		PhotoView photo = (PhotoView) pager.getChildAt(0);
		// After a tap, four wall-clock seconds pass with no page change.
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		ShadowLooper.idleMainLooper();
		int page = pager.getCurrentItem();
		pause(4000);
		assertEquals(page, pager.getCurrentItem());
		
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions from any thread while the slideshow plays and the screen is left
		// through openCategory; the previous handler is restored in finally so later tests keep
		// it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			select(R.id.play_gallery);
			activity.openCategory(new ArrayList<Integer>(Arrays.asList(2)));
			pause(4000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash[0]);
	}

	private void pause(long millis) {
		// Waits on wall-clock time through waitFor, so work timed in real time gets the full span.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void aPdfCategorySharesTheLinkAndOneItemHidesPlay() {
		gallery(2, 0);
		assertEquals(app.getServer() + "/images/forest.png", shared().getStringExtra(Intent.EXTRA_TEXT));
		// With a single item the play entry is hidden.
		assertFalse(menu().findItem(R.id.play_gallery).isVisible());
	}

	@Test
	public void noSharingHidesShare() throws Exception {
		// Setting allow_sharing to false in the first category's option hides the share item.
		server.definition.getJSONArray("categories").getJSONObject(0).getJSONObject("option").put("allow_sharing", false);
		gallery(0);
		assertFalse(menu().findItem(R.id.share).isVisible());
	}
}
