/*
 * Target of the overlay notification: it stops a running OverlayService and, in the free package
 * or while the front screen is active, reopens FrontActivity flagged so that it skips auto
 * turn-on, then closes.
 */
package com.torvivia.android.transparentscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A package name ending in pro counts as the paid build; any other counts as free.
		boolean isFreePackage = (!this.getPackageName().endsWith("pro"));
		
		try {
			if ( OverlayService.isRunning ) {
				OverlayService.stop();
				if (isFreePackage || FrontActivity.getIsActive()) {
					Intent intent = new Intent(this, FrontActivity.class);
					intent.putExtra(Utils.EXTRA_KEY_DID_TURNED_ON_OFF, true);
					startActivity(intent);
				}
			}
			finish();
		} catch (Exception e) {
			finish();
			return;
		}
	}
}
