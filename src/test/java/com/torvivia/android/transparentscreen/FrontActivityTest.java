/*
 * Drives the app's main screen under Robolectric, starting from the launcher intent, and checks
 * three things: what the screen shows, what it saves to the settings preferences and which service
 * starts it asks for. OverlayTest shares these helpers. offerPreviewSizes primes the camera shadow
 * before a launch, launch builds the screen, and startService runs the service intent the screen
 * last queued, so tests call them in that order. TestCamera and OverlayService keep static state
 * that survives from one test to the next, and stopOverlay clears it after each test.
 */
package com.torvivia.android.transparentscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers TestCamera, so every Camera.open and release the app makes passes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontActivityTest.TestCamera.class)
public class FrontActivityTest {
	/**
	 * The device's camera; while failing is set it cannot be opened, and release throws. While
	 * missing is set there is no back-facing camera, and open gives null.
	 */
	@Implements(Camera.class)
	public static class TestCamera extends ShadowCamera {
		/**
		 * These flags are static, so a test sets them before the app opens the camera, and
		 * stopOverlay clears both after every test.
		 */
		static boolean failing, missing;

		@Implementation
		protected static Camera open() {
			if (failing) throw new RuntimeException("no camera");
			return missing ? null : ShadowCamera.open();
		}

		@Implementation
		@Override
		protected void release() {
			// The shadow marks the camera released before the throw, so a failing release still
			// shows as released through isReleased.
			super.release();
			if (failing) throw new RuntimeException("release failed");
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Values written here before a launch are what the screen reads as its saved settings.
	 */
	static SharedPreferences settings() {
		return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** The shadow camera offers these preview sizes, given as width, height pairs. */
	static void offerPreviewSizes(int... sizes) {
		// This open goes through TestCamera, so failing must be clear when it runs.
		Camera camera = Camera.open();
		ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
		// Starts a fresh size list, so sizes from an earlier call do not stay behind.
		parameters.initSupportedPreviewSizes();
		// Sizes come in pairs: 800, 600, 640, 480 adds 800x600 and then 640x480.
		for (int i = 0; i < sizes.length; i += 2) {
			parameters.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		// Releasing the camera lets the app open its own; the tests below then find the app
		// listing these sizes.
		camera.release();
	}

	static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	static FrontActivity launch(Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the screen is fully shown
		// when this returns.
		return Robolectric.buildActivity(FrontActivity.class, intent).setup().get();
	}

	/** Opens the screen as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
	static FrontActivity launch() {
		Intent launcher = launcherIntent();
		// Fails early if the manifest's launch entry no longer points at FrontActivity.
		assertEquals(FrontActivity.class.getName(), launcher.getComponent().getClassName());
		return launch(launcher);
	}

	/** Runs the service the app asked for, as the system does. */
	static OverlayService startService() {
		// getNextStartedService removes the intent it returns, so each call runs one queued start,
		// and later checks see only newer ones.
		Intent intent = shadowOf(app()).getNextStartedService();
		// create and then startCommand with flags 0 and start id 1 is an ordinary first start, in
		// the order the system uses.
		return Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1).get();
	}

	static OverlayService turnOn(Activity activity) {
		// The toggle only queues the service intent; startService then runs it.
		activity.findViewById(R.id.toggle_button).performClick();
		return startService();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs work posted to the main looper, such as dialog clicks and broadcasts, which
		// otherwise stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the screen's own options menu. */
	static void menu(Activity activity, int id) {
		// RoboMenu is Robolectric's in-memory menu; filling it through onCreateOptionsMenu lets
		// findItem return the screen's own items.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
		// Lets any dialog or activity start posted by the item's handler happen before the test
		// checks.
		idle();
	}

	@After
	public void stopOverlay() {
		// The flags are cleared first so that the camera release below cannot throw.
		TestCamera.failing = false;
		TestCamera.missing = false;
		// OverlayService keeps these in static fields that outlive each test's application;
		// clearing them makes the next test start with no overlay.
		OverlayService.isRunning = false;
		OverlayService.mInstance = null;
		// Frees any camera left open, so the next openCamera opens a fresh one instead of
		// returning false.
		CameraWrapper.releaseCamera();
	}

	@Test
	public void opensFromLauncherWithSavedSettings() {
		// 800x600 is dropped, because sizes of 750 or more are dropped as UtilsTest shows, which
		// leaves 320x240 and 640x480, so saved index 1 shows 640x480.
		offerPreviewSizes(800, 600, 640, 480, 320, 240);
		settings().edit().putInt("resolution_index", 1).putInt("rotation_index", 2).putInt("transparency_value", 40).commit();

		FrontActivity activity = launch();

		assertEquals("640x480", text(activity, R.id.top_panel_resolution_text));
		// Saved rotation index 2 shows as 270°.
		assertEquals("270°", text(activity, R.id.top_panel_rotation_text));
		// 35.94% is 92/256; in the same way, 50.00% and 89.45% match processed alphas 128 and 229
		// over 256.
		assertEquals("35.94%", text(activity, R.id.settings_transparency_value));
		assertEquals(activity.getString(R.string.turn_on), text(activity, R.id.toggle_button));
		Typeface font = ((TextView) activity.findViewById(R.id.toggle_button)).getTypeface();
		// The button uses a loaded typeface rather than the default one, and the checkbox shares
		// that same typeface.
		assertTrue(font != null && font != Typeface.DEFAULT);
		assertEquals(font, ((TextView) activity.findViewById(R.id.settings_auto_turn_on_checkbox)).getTypeface());
		// the camera was opened for the sizes only
		assertNull(CameraWrapper.getCamera());
	}

	@Test
	public void closesWithoutCamera() {
		// Makes open throw during launch, when the screen reads the sizes.
		TestCamera.failing = true;
		FrontActivity activity = launch();

		assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
		// Without a camera, the screen shows the camera error toast and finishes instead of
		// showing its settings.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resolutionPickSavesShowsNoticeOnceAndStopsOverlay() {
		offerPreviewSizes(800, 480, 640, 480, 320, 240, 176, 144);
		FrontActivity activity = launch();
		turnOn(activity);

		activity.findViewById(R.id.top_panel_resolution).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// 800x480 is dropped and the rest sort in ascending order, so item 2 is 640x480.
		assertEquals("176x144 320x240 640x480", String.join(" ", dialog.getItems()));
		dialog.clickOnItem(2);
		idle();

		assertEquals("640x480", text(activity, R.id.top_panel_resolution_text));
		assertEquals(2, settings().getInt("resolution_index", -1));
		// Picking 640x480 opens the high-resolution notice and also stops the running overlay.
		assertEquals(activity.getString(R.string.dialog_title_high_resolution),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(OverlayService.isRunning);

		activity.findViewById(R.id.top_panel_resolution).performClick();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is 320x240.
		shadowOf(second).clickOnItem(1);
		idle();
		// the notice is shown once only
		assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("320x240", text(activity, R.id.top_panel_resolution_text));
	}

	@Test
	public void rotationPickSavesAndReachesService() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();

		activity.findViewById(R.id.top_panel_rotation).performClick();
		// Item 3 of the rotation list is 180°.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();

		assertEquals("180°", text(activity, R.id.top_panel_rotation_text));
		assertEquals(3, settings().getInt("rotation_index", -1));
		activity.findViewById(R.id.toggle_button).performClick();
		// The queued intent already carries the picked angle as rotation; it is the first intent
		// since launch, because auto turn-on is off by default.
		assertEquals(180, shadowOf(app()).getNextStartedService().getIntExtra("rotation", -1));
	}

	@Test
	public void transparencySavedAndShown() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();
		// The default transparency of 56 shows as 50.00%.
		assertEquals("50.00%", text(activity, R.id.settings_transparency_value));

		((SeekBar) activity.findViewById(R.id.transparency_seekbar)).setProgress(100);

		// setProgress reaches the screen's listener, which saves the raw progress rather than the
		// processed alpha.
		assertEquals(100, settings().getInt("transparency_value", -1));
		assertEquals("89.45%", text(activity, R.id.settings_transparency_value));
	}

	@Test
	public void autoTurnOffSavedAndStopsOverlay() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();
		turnOn(activity);

		activity.findViewById(R.id.settings_auto_turn_off_checkbox).performClick();

		// The read passes true as its default, so false proves the click saved the setting; the
		// box starts checked.
		assertFalse(settings().getBoolean("settings_auto_turn_off", true));
		assertFalse(OverlayService.isRunning);
		assertEquals(activity.getString(R.string.turn_on), text(activity, R.id.toggle_button));
	}

	@Test
	public void autoTurnOnStartsNextLaunchButNotReopen() {
		offerPreviewSizes(320, 240);
		// Checking the box saves the setting but does not start anything yet.
		launch().findViewById(R.id.settings_auto_turn_on_checkbox).performClick();
		assertTrue(settings().getBoolean("settings_auto_turn_on", false));
		assertNull(shadowOf(app()).getNextStartedService());

		// With did_turned_off set, the launch does not auto-start the service.
		launch(launcherIntent().putExtra("did_turned_off", true));
		assertNull(shadowOf(app()).getNextStartedService());

		// A plain launch with auto turn-on set queues the start; once startService runs it, the
		// button reads turn off.
		FrontActivity activity = launch();
		startService();
		assertEquals(activity.getString(R.string.turn_off), text(activity, R.id.toggle_button));
	}

	@Test
	public void shareOpensChooser() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();

		menu(activity, R.id.menu_share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share item starts a chooser wrapping an ACTION_SEND that carries the share message.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.message_share), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void resetSettingsSavesDefaultsAndStopsOverlay() {
		offerPreviewSizes(640, 480, 320, 240);
		// Every value differs from its default so that each reset shows; auto turn-on makes the
		// launch queue the service, and startService runs it.
		settings().edit().putInt("resolution_index", 1).putInt("rotation_index", 1).putInt("transparency_value", 10)
			.putBoolean("settings_auto_turn_off", false).putBoolean("settings_auto_turn_on", true).commit();
		FrontActivity activity = launch();
		startService();

		menu(activity, R.id.menu_reset_settings);

		// The defaults are rotation 0, resolution 0, transparency 56, auto turn-off on and auto
		// turn-on off.
		assertEquals(0, settings().getInt("rotation_index", -1));
		assertEquals(0, settings().getInt("resolution_index", -1));
		assertEquals(56, settings().getInt("transparency_value", -1));
		assertTrue(settings().getBoolean("settings_auto_turn_off", false));
		assertFalse(settings().getBoolean("settings_auto_turn_on", true));
		// Index 0 of the list 320x240, 640x480.
		assertEquals("320x240", text(activity, R.id.top_panel_resolution_text));
		assertFalse(OverlayService.isRunning);
	}

	@Test
	public void aboutShowsVersionAndOpensMarket() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();

		menu(activity, R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about dialog's custom view shows the version name.
		assertEquals("1.0", ((TextView) shadowOf(about).getView().findViewById(R.id.version)).getText().toString());
		// The neutral button opens the market details page of the free package; the negative
		// button opens a market search.
		about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("market://details?id=com.torvivia.android.transparentscreen.free",
			shadowOf(activity).getNextStartedActivity().getDataString());

		menu(activity, R.id.menu_about);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q="));
	}

	@Test
	public void goProOpensMarketOrToastsWithoutOne() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();

		activity.findViewById(R.id.top_panel_gopro).performClick();
		assertEquals("market://details?id=com.torvivia.android.transparentscreen.pro",
			shadowOf(activity).getNextStartedActivity().getDataString());

		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity resolves, as on a device with no market app; the screen catches it and shows
		// a toast.
		shadowOf(app()).checkActivities(true);
		activity.findViewById(R.id.top_panel_gopro).performClick();
		assertEquals(activity.getString(R.string.message_market_not_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingThroughAdTurnsOverlayOff() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();
		turnOn(activity);

		// The ad view's tap calls the listener's onLeaveApplication, and the screen answers it by
		// turning the overlay off.
		activity.findViewById(R.id.adView).performClick();

		assertFalse(OverlayService.isRunning);
	}
}
