/*
 * Checks Utils against a primed camera: which preview sizes it lists and how it maps the
 * transparency setting to an alpha.
 */
package com.torvivia.android.transparentscreen;

import static com.torvivia.android.transparentscreen.FrontActivityTest.offerPreviewSizes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void resolutionsBelow750SortedByWidthThenHeight() {
		// Only sizes with both sides below 750 are kept, so 750x480 and 640x750 are dropped and
		// 749x749 stays; sizes with the same width of 640 sort by height, 360 before 480.
		offerPreviewSizes(749, 749, 750, 480, 640, 750, 640, 480, 352, 288, 640, 360);
		CameraWrapper.openCamera();

		ArrayList<String> sizes = new ArrayList<String>();
		for (int[] size : Utils.getSupportedResolutions()) {
			sizes.add(size[0] + "x" + size[1]);
		}
		assertEquals("[352x288, 640x360, 640x480, 749x749]", sizes.toString());

		CameraWrapper.releaseCamera();
		try {
			// The sizes are read from CameraWrapper's open camera, so with no camera open this
			// throws.
			Utils.getSupportedResolutions();
			fail("no camera is open");
		} catch (CameraNotAvailableException expected) {
		}
	}

	@Test
	public void processedAlphaNeverFullyOpaque() {
		// 0 maps to 0, 56 to 128 and 100 to 229, so the top of the range stays below 255.
		assertEquals(0, Utils.getProcessedAlpha(0));
		assertEquals(128, Utils.getProcessedAlpha(56));
		assertEquals(229, Utils.getProcessedAlpha(100));
	}
}
