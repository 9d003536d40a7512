/*
 * Shared constants and helpers: preference names and defaults, the list of camera preview sizes
 * the overlay may use, the alpha scaling, and small wrappers for opening the market and reading
 * the app version. getSupportedResolutions needs CameraWrapper to hold an open camera, so callers
 * open the camera first and release it afterward.
 */
package com.torvivia.android.transparentscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {

	public static final String PREF_NAME_SETTINGS = "settings";
	public static final String PREF_KEY_RESOLUTION_INDEX = "resolution_index";
	public static final String PREF_KEY_ROTATION_INDEX = "rotation_index";
	public static final String PREF_KEY_TRANSPARENCY_VALUE = "transparency_value";
	public static final String PREF_KEY_SETTINGS_AUTO_TURN_ON = "settings_auto_turn_on";
	public static final String PREF_KEY_RES_NOTICE_SHOWN = "res_notice_shown";
	public static final String PREF_KEY_SETTINGS_AUTO_TURN_OFF = "settings_auto_turn_off";
	public static final String PREF_KEY_SETTINGS_SHOW_ICON_NOTIF = "settings_show_icon_notif";
	
	public static final int DEFAULT_TRANSPARENCY_VALUE = 56;
	public static final boolean DEFAULT_SETTINGS_AUTO_TURN_ON = false;
	public static final boolean DEFAULT_SETTINGS_AUTO_TURN_OFF = true;
	public static final boolean DEFAULT_SETTINGS_SHOW_ICON_NOTIF = true;
	
	/**
	 * A preview size is kept only when both of its sides are strictly below these limits.
	 */
	public static final int MAX_RESOLUTION_WIDTH = 750;
	public static final int MAX_RESOLUTION_HEIGHT = 750;
	
	public static final String PACKAGE_NAME_PRO_VERSION = "com.torvivia.android.transparentscreen.pro";
	
	public static final String EXTRA_KEY_DID_TURNED_ON_OFF = "did_turned_off";

	public static ArrayList<int[]> getSupportedResolutions() {
		// Throws CameraNotAvailableException when no camera is currently open.
		if(CameraWrapper.getCamera() == null) {
			throw new CameraNotAvailableException();
		}
		
		List<Camera.Size> tempSizes = CameraWrapper.getCamera().getParameters().getSupportedPreviewSizes();
		
		// Sorts ascending by width, then by height, and the saved resolution index refers to this
		// order. The list returned by getParameters is sorted in place.
		Collections.sort(tempSizes, new Comparator<Camera.Size>() {
			
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				int lhsWidth = lhs.width;
				int rhsWidth = rhs.width;
				int lhsHeight = lhs.height;
				int rhsHeight = rhs.height;
				int toReturn = -1;
				
				if (lhsWidth != rhsWidth) {
					toReturn = (lhsWidth >= rhsWidth) ? 1 : -1;
				} else {
					toReturn = (lhsHeight == rhsHeight) ? 0 : (lhsHeight >= rhsHeight) ? 1 : -1;
				}
				
				return toReturn;	
				
			}
		});
		
		// Example: the sizes 800x600, 640x480, 320x240 and 640x360 become [320x240, 640x360,
		// 640x480]. 800x600 is dropped because its width reaches 750.
		ArrayList<int[]> resolutionItems = new ArrayList<int[]>();
		
    	for (Camera.Size size : tempSizes) 
    	{           		
    		if(size.height > 0 && size.width > 0) {
    			if(size.height < MAX_RESOLUTION_HEIGHT && size.width < MAX_RESOLUTION_WIDTH) {
    				resolutionItems.add(new int[]{size.width, size.height});
    			}	
	    	}
    	}
	
    	return resolutionItems;
	}
	
	public static int getProcessedAlpha(int raw) {
		// Scales a 0 to 100 percentage onto 0 to 229. For example, raw 56 gives 229 * 0.56 =
		// 128.24, which rounds to 128, and raw 100 gives 229. Math.floor has no effect on an int
		// argument.
		return (int) Math.round(0xE5 * (Math.floor(raw) / 100));
	}
	
	public static void startMarket(Context context, String appId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + appId));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		// If no activity handles the market URI, or starting it fails in any other way, a short
		// toast is shown instead.
		try {
			context.startActivity(intent);
		}
		catch (Exception e) {
			Toast.makeText(context, R.string.message_market_not_installed, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static String getVersionName(Context context, Class cls) {
		String v = "";
		try {
			// ComponentName takes its package from the context, so this reads the version of the
			// context's own package. A package that cannot be found leaves the empty string.
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			v = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		return v;
	}	
}
