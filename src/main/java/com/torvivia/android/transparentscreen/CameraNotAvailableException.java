/*
 * Unchecked exception that CameraWrapper.openCamera throws when the camera cannot be opened.
 */
package com.torvivia.android.transparentscreen;

public class CameraNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = -4944062754609115716L;
}
