/*
 * Toggles the overlay each time it is launched, then finishes without showing any UI. If
 * OverlayService is running, it is stopped. Otherwise the saved settings are read, the camera is
 * opened briefly to list its supported preview sizes, and OverlayService is started with the
 * chosen size, transparency and rotation as extras. In both cases a FrontActivity that is
 * currently active is brought forward with a flag saying the state was switched.
 */
package com.torvivia.android.transparentscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

public class TogglerActivity extends Activity
{
	/**
	 * Filled by turnOnTransparency. The saved resolution index points into this sorted list.
	 */
	private static ArrayList<int[]> mSupportedResolutionList;
	private static int mCurrentResolutionIndex = 0;
	private static int mCurrentRotationIndex = 0;
	private static int mCurrentTransparencyValue = 40;
	private static SharedPreferences mSharedPreference;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            if(OverlayService.isRunning) {
            	OverlayService.stop();
                if(FrontActivity.getIsActive()) {
                	Intent intent = new Intent(this, FrontActivity.class);
                	intent.putExtra(Utils.EXTRA_KEY_DID_TURNED_ON_OFF, true);
                	startActivity(intent);
                }
                finish();
            } else {
            	turnOnTransparency();
                if(FrontActivity.getIsActive()) {
                	Intent intent = new Intent(this, FrontActivity.class);
                	intent.putExtra(Utils.EXTRA_KEY_DID_TURNED_ON_OFF, true);
                	startActivity(intent);
                }
            	finish();
            }
        } catch (Exception e) {
            // Any failure, such as a saved resolution index beyond the end of the current list,
            // just ends the activity.
            finish();
        }
    }

	private void turnOnTransparency() {
		mSharedPreference = getSharedPreferences(Utils.PREF_NAME_SETTINGS, Context.MODE_PRIVATE);	
        mCurrentResolutionIndex = mSharedPreference.getInt(Utils.PREF_KEY_RESOLUTION_INDEX, 0);
        mCurrentRotationIndex = mSharedPreference.getInt(Utils.PREF_KEY_ROTATION_INDEX, 0);
        mCurrentTransparencyValue = mSharedPreference.getInt(Utils.PREF_KEY_TRANSPARENCY_VALUE, Utils.DEFAULT_TRANSPARENCY_VALUE);
        
        try {
        	// The camera must be open for Utils.getSupportedResolutions to read its preview sizes.
        	// It is released right afterward so the overlay can open it again.
        	CameraWrapper.openCamera();
		} catch (CameraNotAvailableException e) {
			Toast.makeText(this, R.string.camera_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

        mSupportedResolutionList = Utils.getSupportedResolutions();

        CameraWrapper.releaseCamera();

		if(!OverlayService.isRunning) {
			int[] resolution = getCurrentResolution();
			
			Intent i = new Intent(this, OverlayService.class);
			i.putExtra("resolutionWidth", resolution[0]);
			i.putExtra("resolutionHeight", resolution[1]);
			i.putExtra("alphaValue", mCurrentTransparencyValue);
			i.putExtra("rotation", getCurrentRotationDegree());
			startService(i);
		} 
	}
	
    private int[] getCurrentResolution() {
    	return mSupportedResolutionList.get(mCurrentResolutionIndex);
    }
    
    /**
     * Maps the saved rotation index to degrees: 0 gives 0, 1 gives 90, 2 gives 270 and 3 gives
     * 180. Any other index gives 0.
     */
    private int getCurrentRotationDegree() {
    	int currentRotationDegree = 0;
		switch(mCurrentRotationIndex) {
		case 0: 
			currentRotationDegree = 0;
			break;
		case 1:
			currentRotationDegree = 90;
			break;
		case 2:
			currentRotationDegree = 270;
			break;
		case 3:
			currentRotationDegree = 180;
			break;
		}    	

		return currentRotationDegree;
    }
}
