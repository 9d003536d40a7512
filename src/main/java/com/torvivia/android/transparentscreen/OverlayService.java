/*
 * Foreground service that shows the overlay. onCreate posts an ongoing notification whose tap
 * opens HideActivity, registers a screen-off receiver and sets the static isRunning flag.
 * onStartCommand reads the overlay settings from the starting intent and builds an OverlayView.
 * The static stop clears the flag, unregisters the receiver, stops the service and releases the
 * shared camera; activities, the receiver and panic all call it.
 */
package com.torvivia.android.transparentscreen;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

public class OverlayService extends Service {
	/**
	 * Read by the activities; true from the end of onCreate until stop or onDestroy.
	 */
	public static boolean isRunning = false;
	
	private OverlayView mOverlayView;
	
	/**
	 * Set in onCreate and not cleared here, so stop reaches the last service created.
	 */
	public static OverlayService mInstance;
	
	private int mResolutionWidth;
	private int mResolutionHeight;
	private int mAlphaValue;
	private int mRotation;
	
	private boolean mAutoTurnOff;
	
	private SharedPreferences mSharedPreference;
	
	private PendingIntent notificationIntent() {
		Intent notificationIntent = new Intent(OverlayService.this, HideActivity.class);
		
		// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and updates it instead
		// of creating another.
		return PendingIntent.getActivity(OverlayService.this, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void stop() {
		// Cleared first, so a screen-off broadcast that arrives during stop does not call stop
		// again.
		isRunning = false;
		if (mInstance != null) {
			mInstance.unregisterReceiver(screenOffBroadcastReciever);
			mInstance.stopSelf();
		}
		// Runs even when no instance exists, so the camera is freed either way.
		CameraWrapper.releaseCamera();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
		mSharedPreference = this.getSharedPreferences(Utils.PREF_NAME_SETTINGS, Context.MODE_PRIVATE);

		mAutoTurnOff = mSharedPreference.getBoolean(Utils.PREF_KEY_SETTINGS_AUTO_TURN_OFF, Utils.DEFAULT_SETTINGS_AUTO_TURN_OFF);
		
		Notification notif = new Notification.Builder(OverlayService.this).setSmallIcon(R.drawable.ic_stat_notify)
				.setTicker(getString(R.string.notification_title)).setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.notification_title))
				.setContentText(getString(R.string.notification_text)).setContentIntent(notificationIntent()).build();
		// Ongoing, so the user cannot swipe it away, and it alerts only once when updated.
		notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
		
		// Notification id 1; a foreground service is less likely to be killed while the overlay is
		// shown.
		super.startForeground(1, notif);
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffBroadcastReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Acts only if auto turn-off was on when the service was created, because
				// mAutoTurnOff is read once in onCreate.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && mAutoTurnOff && isRunning) {
					stop();
				}
			}
		};
		
		registerReceiver(screenOffBroadcastReciever, intentFilter);
		
		isRunning = true;
		// A screen that refreshed its label while the service was starting shows the new state.
		FrontActivity.updateToggleButton();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mOverlayView != null) {
			mOverlayView.destory();
			mOverlayView = null;
		}
		
		// Also clears the flag when the system stops the service without going through stop.
		isRunning = false;
		
		CameraWrapper.releaseCamera();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	{
		// Keys must match those put by FrontActivity.turnOnTransparency; a missing key reads as 0.
		mResolutionWidth = intent.getExtras().getInt("resolutionWidth");
		mResolutionHeight = intent.getExtras().getInt("resolutionHeight");
		mAlphaValue = intent.getExtras().getInt("alphaValue");
		mRotation = intent.getExtras().getInt("rotation");
		// A new OverlayView is built on every start command.
		mOverlayView = new OverlayView(this, R.layout.overlay, 1);
		// A killed process is restarted with this same intent, never a null one.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Static so the static stop can unregister it; each onCreate replaces it.
	 */
	private static BroadcastReceiver screenOffBroadcastReciever;
	
	public int getResolutionHeight() {
		return mResolutionHeight;
	}
	
	public int getResolutionWidth() {
		return mResolutionWidth;
	}
	
	public int getAlphaValue() {
		return mAlphaValue;
	}
	
	public int getRotation() {
		return mRotation;
	}
	
	/**
	 * Stops the service, tells the user the camera failed and relabels the front screen's button.
	 */
	public void panic() {
		stop();
		Toast.makeText(this, R.string.camera_error, Toast.LENGTH_LONG).show();
		FrontActivity.updateToggleButton();
	}
}
