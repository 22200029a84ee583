/*
 * Drives GameActivity under Robolectric against ShadowGameLib, whose static calls list records
 * every {messageId, w, x, y} the activity sends to GameLib.call, and whose endRequest, adsRequest
 * and storeRequest fields set what its polls return. Each test resets that shared state first. It
 * then launches with launch(), which cancels the real timer and drops the launch calls, and steps
 * the game loop one tick at a time, so each assertion sees exactly what that tick sent. sent and
 * ids search the recorded calls, and disconnect takes the device offline for connectivity reports
 * and ad loads.
 */
package com.brivobex.onezero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * True when any recorded call equals the four given ints exactly, wherever it sits in the list
	 * and however often it repeats.
	 */
	static boolean sent(int... call) {
		for (int[] c : ShadowGameLib.calls) if (Arrays.equals(c, call)) return true;
		return false;
	}

	/**
	 * Keeps only the message ids in the order sent, so a test can look for an id or a run of ids
	 * whatever their arguments.
	 */
	static List<Integer> ids() {
		List<Integer> ids = new ArrayList<>();
		for (int[] c : ShadowGameLib.calls) ids.add(c[0]);
		return ids;
	}

	@Before
	public void clearEngine() {
		// The recorded calls and poll answers are static and outlive a test, so without this each
		// test would see the previous test's calls and pending requests.
		ShadowGameLib.reset();
	}

	/** Launches the activity and stops its real timer, so that the test alone drives the ticks. */
	static ActivityController<GameActivity> launch() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		controller.get().timer.cancel();
		// Idling first runs whatever the launch posted to the main looper, so none of it lands in
		// the list after it is cleared.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowGameLib.calls.clear();
		return controller;
	}

	/** One tick of the activity's own timer task; the test runs on the UI thread, so it runs at once. */
	static void tick(GameActivity activity) {
		activity.timerTask.run();
		// Idling afterwards runs work the tick posted to the main looper, such as the ad load
		// answers that InterstitialAd.load posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void disconnect() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, an ad load fails and the connectivity report carries 0.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void missingLibraryShowsToastFinishesAndCallsNothing() {
		// With the flag off, the activity must stop before any engine call; the finally restores
		// the static flag so later tests in the same JVM still see the library.
		GameLib.libraryOk = false;
		try {
			ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
			assertEquals("Please re-install this app. An installation error occurred.", ShadowToast.getTextOfLatestToast());
			assertTrue(controller.get().isFinishing());
			// Back and the full teardown also run after the failed start, to check that none of
			// them reaches the engine either.
			controller.get().onBackPressed();
			controller.pause().stop().destroy();
			assertTrue(ShadowGameLib.calls.isEmpty());
		} finally {
			GameLib.libraryOk = true;
		}
	}

	@Test
	public void launchSendsCountryAndDpiShowsViewAndPolls() throws Exception {
		// An xdpi of 159.6 is expected to reach the engine as 160, so it is rounded, not
		// truncated.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(159.6f);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		// The first call is message 0, with w holding the value for the default locale's country
		// and x the dpi.
		assertArrayEquals(new int[] {0, 21333, 160, 0}, ShadowGameLib.calls.get(0));
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GameView);
		// Sleeping lets the real timer fire before the looper runs its posted work. The check then
		// reads the four ids from the first 7 onward: the 7 poll, the 11 report, then two 9 polls,
		// which ShadowGameLib answers by w.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> ids = ids();
		assertEquals(Arrays.asList(7, 11, 9, 9), ids.subList(ids.indexOf(7), ids.indexOf(7) + 4));
		assertTrue(sent(9, 3, 0, 0));
		controller.pause().stop().destroy();

		// A language-only locale has no country, which is expected to arrive as 0.
		RuntimeEnvironment.setQualifiers("en");
		ShadowGameLib.calls.clear();
		Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy();
		assertEquals(0, ShadowGameLib.calls.get(0)[1]);
	}

	@Test
	public void backIsForwardedAndEndRequestFinishes() {
		GameActivity activity = launch().get();
		activity.onBackPressed();
		// Back goes out as message 8 and does not finish by itself; only a nonzero answer to the
		// next tick's 7 poll ends the activity.
		assertTrue(sent(8, 0, 0, 0));
		assertFalse(activity.isFinishing());
		ShadowGameLib.endRequest = 1;
		tick(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectivityIsReportedEverySixtyTicks() {
		GameActivity activity = launch().get();
		// A zero counter makes the next tick report at once, and Robolectric's default network is
		// connected, so it sends 1.
		activity.connectivityServiceTimer = 0;
		tick(activity);
		assertTrue(sent(11, 1, 0, 0));
		disconnect();
		ShadowGameLib.calls.clear();
		// After a report, 59 ticks send no 11 and the 60th does, now with 0 because disconnect
		// removed the network.
		for (int i = 0; i < 59; i++) tick(activity);
		assertFalse(ids().contains(11));
		tick(activity);
		assertTrue(sent(11, 0, 0, 0));
	}

	@Test
	public void pauseStopsPollingResumeRestartsDestroyCancelsTimer() {
		ActivityController<GameActivity> controller = launch();
		GameActivity activity = controller.get();
		controller.pause();
		// Pausing sends message 2, and a tick while paused must send nothing, not even the 7 poll.
		assertTrue(sent(2, 0, 0, 0));
		ShadowGameLib.calls.clear();
		tick(activity);
		assertTrue(ShadowGameLib.calls.isEmpty());
		controller.resume();
		tick(activity);
		assertTrue(sent(7, 0, 0, 0));
		controller.pause().stop().destroy();
		// A false result shows that after destroy the task has no pending run left to cancel.
		assertFalse(activity.timerTask.cancel());
	}

	@Test
	public void windowFocusTurnsOnImmersiveMode() {
		GameActivity activity = launch().get();
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		// Losing focus leaves the flags alone; gaining it must set exactly these six flags and no
		// others.
		activity.onWindowFocusChanged(false);
		assertEquals(0, decor.getSystemUiVisibility());
		activity.onWindowFocusChanged(true);
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		assertEquals(flags, decor.getSystemUiVisibility());
	}

	/**
	 * Fills in only the source size and uses one limit for both width and height.
	 */
	static int sampleSize(int width, int height, int max) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return GameActivity.calculateInSampleSize(options, max, max);
	}

	@Test
	public void calculateInSampleSizeHalvesUntilItFitsOrHitsTheFloor() {
		// 4000x3000 into 1024 gives 4, and 1000x100 into 200 gives 2, so the wider side alone can
		// force halving; 800x600 already fits 1024 and keeps 1.
		assertEquals(4, sampleSize(4000, 3000, 1024));
		assertEquals(2, sampleSize(1000, 100, 200));
		assertEquals(1, sampleSize(800, 600, 1024));
	}

	@Test
	public void adsRequestsInitializeLoadShowAndAreAcknowledged() {
		GameActivity activity = launch().get();
		// An ads answer of 4 is passed back as message 9 with w 4 and acknowledged with 20, w 0,
		// and ShadowGameLib clears adsRequest on that acknowledgement.
		ShadowGameLib.adsRequest = 4;
		tick(activity);
		assertTrue(sent(9, 4, 0, 0));
		assertTrue(sent(20, 0, 0, 0));
		ShadowGameLib.adsRequest = 1;
		// Answer 1 loads an ad; while connected the load succeeds on the looper and sends 21.
		tick(activity);
		assertTrue(sent(21, 0, 0, 0));
		ShadowGameLib.calls.clear();
		ShadowGameLib.adsRequest = 2;
		// Answer 2 shows the loaded ad, which closes at once, sending 23 and dropping the ad
		// reference.
		tick(activity);
		assertTrue(sent(23, 0, 0, 0));
		assertNull(activity.interstitialAd);
		ShadowGameLib.calls.clear();
		ShadowGameLib.adsRequest = 2;
		// A second 2 with no ad loaded shows nothing and sends no 23, yet is still acknowledged.
		tick(activity);
		assertFalse(ids().contains(23));
		assertTrue(sent(20, 0, 0, 0));
		disconnect();
		// Offline, the load fails, sending 22 and leaving no ad.
		ShadowGameLib.adsRequest = 1;
		tick(activity);
		assertTrue(sent(22, 0, 0, 0));
		assertNull(activity.interstitialAd);
	}

	@Test
	public void storeRequestsOpenTheirPagesAndAreAcknowledged() {
		GameActivity activity = launch().get();
		// Requests 1 to 4 each open one store URL, 5 opens none, and every request is acknowledged
		// with 20, w 3.
		String[] pages = {"market://details?id=com.brivobex.onezero", "market://search?q=pub:Example Studio",
				"market://details?id=com.brivobex.onezero", "market://details?id=com.brivobex.zeroeight"};
		for (int request = 1; request <= 5; request++) {
			ShadowGameLib.calls.clear();
			ShadowGameLib.storeRequest = request;
			tick(activity);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (request <= 4) assertEquals(pages[request - 1], intent.getDataString());
			else assertNull(intent);
			assertTrue(sent(20, 3, 0, 0));
		}
		// From here startActivity throws when no activity can handle the intent, and the activity
		// must survive that instead of finishing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowGameLib.storeRequest = 1;
		tick(activity);
		assertFalse(activity.isFinishing());
	}
}
