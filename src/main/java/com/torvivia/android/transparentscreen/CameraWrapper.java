/*
 * Holds one shared Camera in a static field. openCamera opens it only when none is held, and
 * releaseCamera stops the preview, frees it and clears the field so a later open starts again.
 * Other code reaches the same handle through getCamera.
 */
package com.torvivia.android.transparentscreen;

import android.hardware.Camera;
import android.util.Log;

public class CameraWrapper {
	private static Camera mCamera = null;
	
	public static Camera getCamera() {
		return mCamera;
	}
	
	/**
	 * Returns true only when this call opened the camera, and false when an existing handle is
	 * reused. Any failure, including a null result, is rethrown as CameraNotAvailableException and
	 * leaves mCamera null.
	 */
	public static boolean openCamera() throws CameraNotAvailableException {
		boolean doOpenCamera = false;
		
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				// Without a back-facing camera open gives null.
				if (mCamera == null) throw new CameraNotAvailableException();
				doOpenCamera = true;
				Log.d("Camera", "Open Camera (new)");
			} catch (Exception e) {
				throw new CameraNotAvailableException();
			}
		} else {
			Log.d("Camera", "Open Camera (ignore)");
		}
		
		return doOpenCamera;
	}
	
	public static void releaseCamera() {
	   	if (mCamera != null) {
    		try {
    			try {
        			mCamera.setPreviewCallback(null);
        			mCamera.stopPreview();
    			} finally {
    				// Released even when stopping the preview throws, so the camera isn't left locked.
    				mCamera.release();
    			}
            	Log.d("Camera", "Release Camera (hit)");
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			// Cleared even when release throws, so the next openCamera calls Camera.open again
    			// instead of reusing a dead handle.
    			mCamera = null;
    		}
    	} else {
        	Log.d("Camera", "Release Camera (miss)");
    	}
	}
}
