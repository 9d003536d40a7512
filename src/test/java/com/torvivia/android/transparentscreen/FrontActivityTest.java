package com.torvivia.android.transparentscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {
	/** A device without a camera. */
	@Implements(Camera.class)
	public static class NoCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("no camera");
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The shadow camera offers these preview sizes, given as width, height pairs. */
	static void offerPreviewSizes(int... sizes) {
		Camera camera = Camera.open();
		ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
		parameters.initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2) {
			parameters.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		camera.release();
	}

	/** Opens the screen as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
	static FrontActivity launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(FrontActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(FrontActivity.class, launcher).setup().get();
	}

	@After
	public void stopOverlay() {
		OverlayService.isRunning = false;
		OverlayService.mInstance = null;
		CameraWrapper.releaseCamera();
	}

	@Test
	public void opensFromLauncherWithSavedSettings() {
		offerPreviewSizes(800, 600, 640, 480, 320, 240);
		app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
			.putInt("resolution_index", 1).putInt("rotation_index", 2).putInt("transparency_value", 40).commit();

		FrontActivity activity = launch();

		assertEquals("640x480", ((TextView) activity.findViewById(R.id.top_panel_resolution_text)).getText().toString());
		assertEquals("270°", ((TextView) activity.findViewById(R.id.top_panel_rotation_text)).getText().toString());
		assertEquals("35.94%", ((TextView) activity.findViewById(R.id.settings_transparency_value)).getText().toString());
		assertEquals(activity.getString(R.string.turn_on), ((TextView) activity.findViewById(R.id.toggle_button)).getText().toString());
		Typeface font = ((TextView) activity.findViewById(R.id.toggle_button)).getTypeface();
		assertTrue(font != null && font != Typeface.DEFAULT);
		assertEquals(font, ((TextView) activity.findViewById(R.id.settings_auto_turn_on_checkbox)).getTypeface());
		// the camera was opened for the sizes only
		assertNull(CameraWrapper.getCamera());
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void closesWithoutCamera() {
		FrontActivity activity = launch();

		assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
