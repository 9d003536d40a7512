/*
 * Follows the overlay from the screen's toggle to the running service and back. It covers the
 * extras the start intent carries, the foreground notification and the system overlay window, and
 * camera frames decoded and shown rotated and faded. It also covers the ways the overlay stops:
 * the toggle, screen off, camera failure, a notification tap and the toggler entry. It reuses
 * FrontActivityTest's helpers and TestCamera, and adds JpegYuvImage so preview frames can become
 * pictures. No surface callback fires by itself here, so surfaceCreated is called by hand after
 * the service starts, and only then does the app open the camera.
 */
package com.torvivia.android.transparentscreen;

import static com.torvivia.android.transparentscreen.FrontActivityTest.app;
import static com.torvivia.android.transparentscreen.FrontActivityTest.idle;
import static com.torvivia.android.transparentscreen.FrontActivityTest.launch;
import static com.torvivia.android.transparentscreen.FrontActivityTest.offerPreviewSizes;
import static com.torvivia.android.transparentscreen.FrontActivityTest.settings;
import static com.torvivia.android.transparentscreen.FrontActivityTest.startService;
import static com.torvivia.android.transparentscreen.FrontActivityTest.text;
import static com.torvivia.android.transparentscreen.FrontActivityTest.turnOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrontActivityTest.TestCamera.class, OverlayTest.JpegYuvImage.class})
public class OverlayTest {
	/** The device's JPEG encoder, which Robolectric lacks: NV21 to RGB, then javax.imageio. */
	@Implements(YuvImage.class)
	public static class JpegYuvImage {
		/**
		 * The YuvImage this shadow belongs to; its NV21 data and size are read from it.
		 */
		@RealObject
		YuvImage real;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
			int width = real.getWidth(), height = real.getHeight();
			byte[] yuv = real.getYuvData();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// NV21 holds width×height luma bytes, then one V,U pair for each 2×2 block,
					// with each chroma row width bytes long. For 320x240, pixel (5, 3) reads luma
					// at 965, V at 76800 + 1·320 + 4 = 77124 and U at 77125.
					int luma = yuv[y * width + x] & 0xff, chroma = width * height + (y / 2) * width + (x & ~1);
					int v = (yuv[chroma] & 0xff) - 128, u = (yuv[chroma + 1] & 0xff) - 128;
					// Uses the JFIF YCbCr-to-RGB coefficients; chroma 128 gives u = v = 0, so R =
					// G = B = luma, a grey.
					image.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8
						| clamp(luma + 1.772 * u));
				}
			}
			// ImageIO returns false when it finds no JPEG writer, and compressToJpeg passes that
			// on as failure.
			return ImageIO.write(image, "jpg", stream);
		}

		/**
		 * Values outside 0..255 are cut: luma 255 with v 127 gives 433, which is kept as 255.
		 */
		private static int clamp(double value) {
			return (int) Math.max(0, Math.min(255, value));
		}
	}

	static OverlayView overlay() {
		// Robolectric's window manager records added views in order, so the overlay is the last
		// view added.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
		return (OverlayView) views.get(views.size() - 1);
	}

	/** The host creates the overlay's surface. */
	static void surfaceCreated(OverlayView overlay) {
		// The fake holder keeps the callbacks the app registered on the overlay's SurfaceView.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) overlay.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// The camera open waits for this call: cameraThatCannotOpenPanics sets failing after
			// turnOn and still sees the failure here.
			callback.surfaceCreated(holder);
		}
	}

	static int imageAlpha(OverlayView overlay) {
		return ((ImageView) overlay.findViewById(R.id.imageView)).getImageAlpha();
	}

	@After
	public void stopOverlay() {
		// Same reset as FrontActivityTest, since both classes use TestCamera and the service's
		// statics.
		new FrontActivityTest().stopOverlay();
	}

	@Test
	public void toggleStartsAndStopsOverlay() {
		offerPreviewSizes(640, 480, 320, 240);
		// The sizes sort to 320x240 and 640x480, so index 1 sends 640x480; rotation index 1 sends
		// 90.
		settings().edit().putInt("resolution_index", 1).putInt("rotation_index", 1).putInt("transparency_value", 40).commit();
		FrontActivity activity = launch();

		activity.findViewById(R.id.toggle_button).performClick();
		// peek leaves the intent queued for startService below.
		Intent start = shadowOf(app()).peekNextStartedService();
		assertEquals(640, start.getIntExtra("resolutionWidth", 0));
		assertEquals(480, start.getIntExtra("resolutionHeight", 0));
		// alphaValue carries the raw setting 40, not a processed alpha.
		assertEquals(40, start.getIntExtra("alphaValue", 0));
		assertEquals(90, start.getIntExtra("rotation", 0));
		assertEquals(activity.getString(R.string.turn_off), text(activity, R.id.toggle_button));
		OverlayService service = startService();
		// after its process is killed, the system starts the overlay again with this same intent
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, Service.START_FLAG_REDELIVERY, 2));
		// Creating the surface opens the camera, which is kept so the test can check it is
		// released on stop.
		surfaceCreated(overlay());
		Camera camera = CameraWrapper.getCamera();

		activity.findViewById(R.id.toggle_button).performClick();
		assertEquals(activity.getString(R.string.turn_on), text(activity, R.id.toggle_button));
		assertFalse(OverlayService.isRunning);
		// The service stops itself; it is not stopped from outside.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(CameraWrapper.getCamera());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void overlayShowsFramesRotatedAndFaded() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();
		OverlayService service = turnOn(activity);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(activity.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
		OverlayView overlay = overlay();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

		surfaceCreated(overlay);
		Camera camera = CameraWrapper.getCamera();
		// The camera previews at the chosen 320x240.
		assertEquals(320, camera.getParameters().getPreviewSize().width);
		assertEquals(240, camera.getParameters().getPreviewSize().height);
		assertTrue(shadowOf(camera).isPreviewing());

		// NV21: the left half of the frame dark, the right half bright, no colour
		byte[] frame = new byte[320 * 240 * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			// The first 320·240 = 76800 bytes are luma, split at column 160; the remaining 38400
			// bytes are chroma, all 128.
			frame[i] = (byte) (i >= 320 * 240 ? 128 : i % 320 < 160 ? 0 : 255);
		}
		// Delivers the frame to the app's preview callback, which turns it into the ImageView's
		// bitmap.
		shadowOf(camera).invokePreviewCallback(frame);

		Bitmap shown = ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// Turned a quarter, the 320x240 frame comes back 240 wide and 320 tall.
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
		// turned 90 degrees clockwise, the frame's left half is on top
		assertTrue(Color.red(shown.getPixel(120, 40)) < 64);
		assertTrue(Color.red(shown.getPixel(120, 280)) > 192);
		// The default transparency of 56 is processed to 128.
		assertEquals(Utils.getProcessedAlpha(56), imageAlpha(overlay));
	}

	@Test
	public void seekBarChangesRunningOverlayAlpha() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();
		turnOn(activity);

		((SeekBar) activity.findViewById(R.id.transparency_seekbar)).setProgress(20);

		// Moving the bar reaches the running overlay at once, with the processed value rather than
		// the raw one.
		assertEquals(Utils.getProcessedAlpha(20), imageAlpha(overlay()));
	}

	@Test
	public void screenOffStopsOverlayOnlyWithAutoTurnOff() {
		offerPreviewSizes(320, 240);
		// Turns auto turn-off off, though its default is on.
		settings().edit().putBoolean("settings_auto_turn_off", false).commit();
		FrontActivity activity = launch();
		turnOn(activity);

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// idle delivers the broadcast to the service's receiver.
		idle();
		assertTrue(OverlayService.isRunning);

		activity.findViewById(R.id.toggle_button).performClick();
		// stop unregistered the receiver
		assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

		// Turns auto turn-off back on before the next start.
		activity.findViewById(R.id.settings_auto_turn_off_checkbox).performClick();
		OverlayService service = turnOn(activity);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(OverlayService.isRunning);
		// With the setting on, screen off makes the service stop itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void cameraThatCannotOpenPanics() {
		offerPreviewSizes(320, 240);
		FrontActivity activity = launch();
		turnOn(activity);

		// Set after turnOn, so the screen and the service start normally and only the camera open
		// at surface creation fails.
		FrontActivityTest.TestCamera.failing = true;
		surfaceCreated(overlay());

		assertFalse(OverlayService.isRunning);
		// The failure also reaches the screen, which shows a toast and resets the button to turn
		// on.
		assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.turn_on), text(activity, R.id.toggle_button));

		// no back-facing camera: open gives null
		FrontActivityTest.TestCamera.failing = false;
		FrontActivityTest.TestCamera.missing = true;
		turnOn(activity);
		surfaceCreated(overlay());
		// A null camera also stops the service, and no camera is left held.
		assertFalse(OverlayService.isRunning);
		assertNull(CameraWrapper.getCamera());
	}

	@Test
	public void notificationTapStopsOverlayAndReopensScreen() {
		offerPreviewSizes(320, 240);
		// Auto turn-on makes the launch queue the service.
		settings().edit().putBoolean("settings_auto_turn_on", true).commit();
		launch();
		OverlayService service = startService();

		// The notification's content intent is a PendingIntent; its saved intent, which opens
		// HideActivity, is what a tap sends.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		HideActivity hide = Robolectric.buildActivity(HideActivity.class, tap).setup().get();

		assertFalse(OverlayService.isRunning);
		assertTrue(hide.isFinishing());
		Intent reopen = shadowOf(hide).getNextStartedActivity();
		assertEquals(FrontActivity.class.getName(), reopen.getComponent().getClassName());
		// did_turned_off marks the reopen, so the relaunch below starts no service even though
		// auto turn-on is set.
		assertTrue(reopen.getBooleanExtra("did_turned_off", false));
		launch(reopen);
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void togglerEntryTurnsOverlayOnAndOff() {
		offerPreviewSizes(640, 480, 320, 240);
		settings().edit().putInt("rotation_index", 2).commit();
		Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// Of the package's launcher entries, the loop keeps the last one resolved, which must be
		// TogglerActivity; the package launch intent goes to FrontActivity.
		for (ResolveInfo info : app().getPackageManager().queryIntentActivities(entry, 0)) {
			entry.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		assertEquals(TogglerActivity.class.getName(), entry.getComponent().getClassName());
		launch();

		// With no overlay running, the toggler queues a start from saved settings: resolution
		// index 0 is 320x240, rotation index 2 is 270 and transparency defaults to 56.
		TogglerActivity toggler = Robolectric.buildActivity(TogglerActivity.class, entry).setup().get();
		Intent start = shadowOf(app()).peekNextStartedService();
		assertEquals(320, start.getIntExtra("resolutionWidth", 0));
		assertEquals(270, start.getIntExtra("rotation", 0));
		assertEquals(56, start.getIntExtra("alphaValue", 0));
		// The toggler leaves no camera open after reading the sizes.
		assertNull(CameraWrapper.getCamera());
		assertTrue(shadowOf(toggler).getNextStartedActivity().getBooleanExtra("did_turned_off", false));
		assertTrue(toggler.isFinishing());
		startService();

		// On the second run, with the overlay running, the toggler turns it off.
		toggler = Robolectric.buildActivity(TogglerActivity.class, entry).setup().get();
		assertFalse(OverlayService.isRunning);
		assertTrue(shadowOf(toggler).getNextStartedActivity().getBooleanExtra("did_turned_off", false));
		assertTrue(toggler.isFinishing());

		// a stored resolution past the list
		settings().edit().putInt("resolution_index", 5).commit();
		toggler = Robolectric.buildActivity(TogglerActivity.class, entry).setup().get();
		// Index 5 of a two-entry list starts nothing, but the toggler still finishes.
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(toggler.isFinishing());
	}

	@Test
	public void rotationAngleFollowsDisplayRotation() {
		offerPreviewSizes(320, 240);
		turnOn(launch());
		OverlayView overlay = overlay();
		Display display = ((WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// the display at 0, 90, 180 and 270 degrees
		int[] expected = {90, 0, 270, 180};
		for (int rotation = 0; rotation < 4; rotation++) {
			// Values 0 to 3 are Surface.ROTATION_0 to ROTATION_270.
			shadowOf(display).setRotation(rotation);
			assertEquals(expected[rotation], overlay.getCalculatedRotationDegree(0));
		}
	}

	@Test
	public void cameraWrapperOpensOnceAndAlwaysReleases() {
		// Returns true only when this call opened the camera; a second call while it is open
		// returns false and keeps the same camera.
		assertTrue(CameraWrapper.openCamera());
		Camera camera = CameraWrapper.getCamera();
		assertFalse(CameraWrapper.openCamera());
		assertSame(camera, CameraWrapper.getCamera());
		CameraWrapper.releaseCamera();
		assertNull(CameraWrapper.getCamera());
		assertTrue(shadowOf(camera).isReleased());

		assertTrue(CameraWrapper.openCamera());
		FrontActivityTest.TestCamera.failing = true;
		// release throws here, yet the wrapper still drops its camera.
		CameraWrapper.releaseCamera();
		assertNull(CameraWrapper.getCamera());
		try {
			// With open throwing, openCamera reports CameraNotAvailableException.
			CameraWrapper.openCamera();
			fail("the camera cannot open");
		} catch (CameraNotAvailableException expected) {
		}
	}
}
