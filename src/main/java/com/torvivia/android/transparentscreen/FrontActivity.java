/*
 * Main settings screen: the user picks an overlay resolution, rotation and transparency, each
 * choice is saved in shared preferences, and OverlayService is started or stopped to show or hide
 * the overlay. All state sits in static fields, so the static updateToggleButton can relabel the
 * button when the service calls it. Unless the service already runs, onCreate opens the camera
 * through CameraWrapper just long enough to read the supported resolutions, then wires the
 * listeners. Changing resolution, rotation or either auto setting stops a running overlay so the
 * next start uses the new values, while the transparency slider updates a running overlay live.
 */
package com.torvivia.android.transparentscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.zemariamm.appirater.AppiraterBase;

import java.util.ArrayList;

public class FrontActivity extends AppiraterBase {
	/**
	 * Set in onCreate and onStart and cleared in onStop; HideActivity reads it through getIsActive
	 * to decide whether to reopen this screen.
	 */
	private static boolean isActive = false;	
	
	/**
	 * Index into mSupportedResolutionList, saved as the resolution preference and set to 0 by a
	 * reset.
	 */
	private static int mCurrentResolutionIndex = 0;
	/**
	 * Index into the rotation string array, which getCurrentRotationDegree maps to degrees.
	 */
	private static int mCurrentRotationIndex = 0;
	/**
	 * Raw slider progress; Utils.getProcessedAlpha turns it into the value shown as a percentage.
	 */
	private static int mCurrentTransparencyValue = 40;
	private static boolean mAutoTurnOff;
	private static boolean mAutoTurnOn;
	/**
	 * True when HideActivity opened this screen just after stopping the overlay, which keeps auto
	 * turn-on from restarting it at once.
	 */
	private static boolean mDidTurnedOnOff;
	
	/**
	 * Each entry is a {width, height} pair, used by the resolution dialog and
	 * getCurrentResolution.
	 */
	private static ArrayList<int[]> mSupportedResolutionList;
	
	private static TextView mTopPanelGoProText;	
	private static TextView mTopPanelResolutionText;
	private static TextView mTopPanelRotationText;	
	private static TextView mTransparencyValueText;
	
	private static View mTopPanelGoPro;
	private static View mTopPanelResolution;
	private static View mTopPanelRotation;	
	
	/**
	 * Static so updateToggleButton can relabel it; it stays null until onCreate reaches the view
	 * lookups.
	 */
	private static Button mToggleButton;
	
	private static SeekBar mTransparencyValueSeekBar;
	private static CheckBox mSettingsAutoTurnOffCheckbox;
	private static CheckBox mSettingsAutoTurnOnCheckbox;
	
	private static SharedPreferences mSharedPreference;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.front);
		
		Log.d("isActive", "onCreate -> true");
		isActive = true;
		
		View adview = findViewById(R.id.adView);
		
		if (adview != null && adview instanceof AdView) {
			AdView adviewEx = (AdView) adview;
			
			// Only leaving the app through an ad has an effect: it stops the overlay.
			adviewEx.setAdListener(new AdListener() {
				
				@Override
				public void onReceiveAd(Ad ad) {}
				
				@Override
				public void onPresentScreen(Ad ad) {}

				@Override
				public void onLeaveApplication(Ad ad) {
					FrontActivity.this.turnOffTransparency();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {}

				@Override
				public void onDismissScreen(Ad ad) {}
			});
		}
		
		mSharedPreference = this.getSharedPreferences(Utils.PREF_NAME_SETTINGS, Context.MODE_PRIVATE);
		
		// Missing preferences fall back to index 0 for resolution and rotation and to the Utils
		// defaults for the rest.
		mCurrentResolutionIndex = mSharedPreference.getInt(Utils.PREF_KEY_RESOLUTION_INDEX, 0);
		mCurrentRotationIndex = mSharedPreference.getInt(Utils.PREF_KEY_ROTATION_INDEX, 0);
		mCurrentTransparencyValue = mSharedPreference.getInt(Utils.PREF_KEY_TRANSPARENCY_VALUE, Utils.DEFAULT_TRANSPARENCY_VALUE);
		mAutoTurnOff = mSharedPreference.getBoolean(Utils.PREF_KEY_SETTINGS_AUTO_TURN_OFF, Utils.DEFAULT_SETTINGS_AUTO_TURN_OFF);
		mAutoTurnOn = mSharedPreference.getBoolean(Utils.PREF_KEY_SETTINGS_AUTO_TURN_ON, Utils.DEFAULT_SETTINGS_AUTO_TURN_ON);
		
		try {
			// While the service runs, resolutions are read without opening or releasing, which
			// leaves the shared handle to the service; otherwise the camera is opened only for the
			// query and released again.
			if (OverlayService.isRunning) {
				mSupportedResolutionList = Utils.getSupportedResolutions();
			} else {
				CameraWrapper.openCamera();
				
				mSupportedResolutionList = Utils.getSupportedResolutions();
				
				CameraWrapper.releaseCamera();
			}
		} catch (CameraNotAvailableException e) {
			Toast.makeText(this, R.string.camera_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Must be read before the auto turn-on check at the end of this method.
		mDidTurnedOnOff = getIntent().getBooleanExtra(Utils.EXTRA_KEY_DID_TURNED_ON_OFF, false);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "CustomFont.otf");
		
		mToggleButton = (Button) findViewById(R.id.toggle_button);
		mTopPanelResolutionText = (TextView) findViewById(R.id.top_panel_resolution_text);
		mTopPanelRotationText = (TextView) findViewById(R.id.top_panel_rotation_text);
		mTopPanelGoProText = (TextView) findViewById(R.id.top_panel_gopro_text);
		
		mTopPanelResolution = findViewById(R.id.top_panel_resolution);
		mTopPanelRotation = findViewById(R.id.top_panel_rotation);
		mTopPanelGoPro = findViewById(R.id.top_panel_gopro);
		
		mTransparencyValueText = (TextView) findViewById(R.id.settings_transparency_value);
		
		mTransparencyValueSeekBar = (SeekBar) findViewById(R.id.transparency_seekbar);
		mSettingsAutoTurnOffCheckbox = (CheckBox) findViewById(R.id.settings_auto_turn_off_checkbox);
		mSettingsAutoTurnOnCheckbox = (CheckBox) findViewById(R.id.settings_auto_turn_on_checkbox);
		
		// Every id in mCustomFontTextViewIds must resolve to a TextView in the front layout
		// (Button and CheckBox qualify as subclasses), or the cast or setTypeface fails.
		for (int i = 0; i < mCustomFontTextViewIds.length; i ++) {
			TextView tv = (TextView) findViewById(mCustomFontTextViewIds[i]);
			tv.setTypeface(tf);
		}
		
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service flag, not the button label, decides whether this click starts or
				// stops the overlay.
				if (OverlayService.isRunning) {
					turnOffTransparency();
				} else {
					turnOnTransparency();
				}
			}
		});
		
		mTopPanelResolution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetResolution();
			}
		});
		
		mTopPanelRotation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetRotation();
			}
		});
		
		mTopPanelGoPro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSetGoPro();
			}
		});
		
		// Progress is set before the listener is attached, so restoring the saved value neither
		// writes it back nor touches the overlay.
		mTransparencyValueSeekBar.setProgress(mCurrentTransparencyValue);
		mTransparencyValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mCurrentTransparencyValue = progress;
				updateTransparencyTextView();
				// Saved on every change, including each step of a drag, and applied to a running
				// overlay without restarting it.
				mSharedPreference.edit().putInt(Utils.PREF_KEY_TRANSPARENCY_VALUE, mCurrentTransparencyValue).commit();
				if (OverlayService.isRunning) {
					OverlayView.setImageViewAlpha(mCurrentTransparencyValue);
				}
			}
		});
		// Set before the listeners are attached, so restoring saved state does not stop a running
		// overlay.
		mSettingsAutoTurnOffCheckbox.setChecked(mAutoTurnOff);
		mSettingsAutoTurnOnCheckbox.setChecked(mAutoTurnOn);
		
		mSettingsAutoTurnOffCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAutoTurnOff = isChecked;
				mSharedPreference.edit().putBoolean(Utils.PREF_KEY_SETTINGS_AUTO_TURN_OFF, mAutoTurnOff).commit();
				// Stops a running overlay; the service reads auto turn-off only in its onCreate,
				// so the new value takes effect on the next start.
				if (OverlayService.isRunning) turnOffTransparency();
			}
		});
		
		mSettingsAutoTurnOnCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAutoTurnOn = isChecked;
				mSharedPreference.edit().putBoolean(Utils.PREF_KEY_SETTINGS_AUTO_TURN_ON, mAutoTurnOn).commit();
				// Stops a running overlay, as the other settings changes do.
				if (OverlayService.isRunning) turnOffTransparency();
			}
		});
		
		updateResolutionTextView();
		updateRotationTextView();
		updateTransparencyTextView();
		
		// Auto turn-on fires only when the overlay is off and HideActivity did not open this
		// screen right after stopping it; otherwise hiding the overlay would restart it at once.
		if (mAutoTurnOn && !OverlayService.isRunning && !mDidTurnedOnOff) {
			turnOnTransparency();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the label in case the service started or stopped while this screen was hidden.
		updateToggleButton();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.front, menu);		
		return true;		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == R.id.menu_share) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");			
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.message_share));
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.menu_share)));
		} else if (itemId == R.id.menu_reset_settings) {
			// Reset restores rotation and resolution index 0, the default transparency and the
			// default auto settings, and saves each one.
			mCurrentRotationIndex = 0;
			updateRotationTextView();
			mSharedPreference.edit().putInt(Utils.PREF_KEY_ROTATION_INDEX, mCurrentRotationIndex).commit();
			
			mCurrentResolutionIndex = 0;
			updateResolutionTextView();
			mSharedPreference.edit().putInt(Utils.PREF_KEY_RESOLUTION_INDEX, mCurrentResolutionIndex).commit();
			
			// With the listener attached, this also saves the default and updates a running overlay. The
			// setChecked calls below fire their listeners only when the state changes.
			mTransparencyValueSeekBar.setProgress(Utils.DEFAULT_TRANSPARENCY_VALUE);
			
			mSettingsAutoTurnOffCheckbox.setChecked(Utils.DEFAULT_SETTINGS_AUTO_TURN_OFF);
			mSettingsAutoTurnOnCheckbox.setChecked(Utils.DEFAULT_SETTINGS_AUTO_TURN_ON);
			
			// A running overlay is stopped so that a later start picks up the reset values.
			if (OverlayService.isRunning) {
				turnOffTransparency();
			}
			
		} else if (itemId == R.id.menu_about){
			LayoutInflater factory = LayoutInflater.from(this);
			View dialog_view = factory.inflate(R.layout.about, null);
			
			TextView version_name = (TextView) dialog_view.findViewById(R.id.version);
			version_name.setText(Utils.getVersionName(getApplication(), getClass()));
		
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getResources().getString(R.string.app_name))
				.setView(dialog_view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.setNeutralButton(R.string.caption_rate, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Utils.startMarket(FrontActivity.this, "details?id=" + getPackageName());
					}
				})
				.setNegativeButton(R.string.caption_more_apps, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.startMarket(FrontActivity.this, "search?q=Sample Developer");
					}
				})
				.show();
		}
		
		// Reports every item as handled, including ids that match no branch.
		return true;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Refreshes the label when a new intent arrives, such as the one HideActivity sends after
		// stopping the overlay.
		updateToggleButton();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the camera only when the service is not running, because the service uses the
		// same static handle.
		if (!OverlayService.isRunning) CameraWrapper.releaseCamera();
	}
	
	/**
	 * Passes width, height, raw slider value and rotation in degrees to OverlayService as extras,
	 * under the keys its onStartCommand reads. The label changes to turn-off at once, before the
	 * service marks itself running and calls updateToggleButton.
	 */
	private void turnOnTransparency() {
		if (!OverlayService.isRunning) {
			// get resolution (int)
			int[] currentResolution = getCurrentResolution();
			
			// prepare intent to start service
			Intent intent = new Intent(this, OverlayService.class);
			
			intent.putExtra("resolutionWidth", currentResolution[0]);
			intent.putExtra("resolutionHeight", currentResolution[1]);
			intent.putExtra("alphaValue", mCurrentTransparencyValue);
			intent.putExtra("rotation", getCurrentRotationDegree());
			startService(intent);
			mToggleButton.setText(R.string.turn_off);
		}
	}
	
	/**
	 * Stops the service through its static stop, which also releases the camera, then relabels the
	 * button; does nothing when the service is not marked running.
	 */
	private void turnOffTransparency() {
		if (OverlayService.isRunning) {
			OverlayService.stop();
			mToggleButton.setText(R.string.turn_on);
		}
	}
	
	/**
	 * Lists the supported resolutions as WxH strings; picking one saves its index and stops a
	 * running overlay so the new size applies on the next start.
	 */
	protected void onSetResolution() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_set_resolution)
			.setItems(getSupportedResolutionStringArray(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCurrentResolutionIndex = which;
							
							// A notice appears the first time any entry other than index 0 is
							// chosen, and the flag is saved before the notice is shown, so it
							// never appears twice.
							boolean resNoticeShown = mSharedPreference.getBoolean(Utils.PREF_KEY_RES_NOTICE_SHOWN, false);
							
							if( mCurrentResolutionIndex > 0 && !resNoticeShown ) {
								mSharedPreference.edit().putBoolean(Utils.PREF_KEY_RES_NOTICE_SHOWN, true).commit();
								new AlertDialog.Builder(FrontActivity.this)
									.setTitle(R.string.dialog_title_high_resolution)
									.setMessage(R.string.message_high_resolution)
									.setPositiveButton(android.R.string.ok, null)
									.show();
							}
							
							updateResolutionTextView();
							mSharedPreference.edit().putInt(Utils.PREF_KEY_RESOLUTION_INDEX, mCurrentResolutionIndex).commit();
							
							if (OverlayService.isRunning) turnOffTransparency();
						}
					})
			.show();
	}
	
	/**
	 * Dialog positions follow the rotation string array, and getCurrentRotationDegree maps those
	 * positions to degrees.
	 */
	protected void onSetRotation() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_set_rotation)
			.setItems(R.array.rotation,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCurrentRotationIndex = which;
							updateRotationTextView();
							mSharedPreference.edit().putInt(Utils.PREF_KEY_ROTATION_INDEX, mCurrentRotationIndex).commit();
							if (OverlayService.isRunning) turnOffTransparency();
						}
					})
			.show();
	}
	
	protected void onSetGoPro() {
		Utils.startMarket(this, "details?id=" + Utils.PACKAGE_NAME_PRO_VERSION);
	}
	
	/**
	 * Shows the current resolution as width x height; for example, {1280, 720} gives 1280x720.
	 */
	private void updateResolutionTextView() {
		int[] currentResolution = getCurrentResolution();
		mTopPanelResolutionText.setText(currentResolution[0] + "x" + currentResolution[1]);
	}

	private void updateRotationTextView() {
		String[] rotationList = getResources().getStringArray(R.array.rotation);
		// mCurrentRotationIndex must be a valid index into this array; it comes from the saved
		// preference or from the dialog.
		mTopPanelRotationText.setText(rotationList[mCurrentRotationIndex]);
	}
	
	private void updateTransparencyTextView() {
		// Dividing by 2.56 gives a percent of a 0 to 256 range; for example, a processed value of
		// 128 shows as 50.00%. The decimal separator follows the default locale.
		double realAlpha = Utils.getProcessedAlpha(mCurrentTransparencyValue)/2.56;
		mTransparencyValueText.setText(String.format("%.2f", realAlpha)+"%");
	}

	/**
	 * Views whose text onCreate sets in the custom font.
	 */
	private static int[] mCustomFontTextViewIds = {
		R.id.toggle_button,
		R.id.top_panel_gopro_text, R.id.top_panel_resolution_text, R.id.top_panel_rotation_text,
		R.id.settings_transparency_level, R.id.settings_transparency_value,
		R.id.settings_auto_turn_on_checkbox, R.id.settings_auto_turn_off_checkbox
	};
	
	//////////////////////////////////////////////////
	// static members for remote update
	public static void updateToggleButton() {
		// Static so OverlayService can call it; the null check covers calls made before onCreate
		// has set the button. The label follows the service flag.
		if (mToggleButton != null) {
			if (OverlayService.isRunning) {
				mToggleButton.setText(R.string.turn_off);
			} else {
				mToggleButton.setText(R.string.turn_on);
			}
		}
	}
	
	private String[] getSupportedResolutionStringArray() {
		// One string per supported resolution, in list order, so a position chosen in the dialog
		// equals the list index.
		String[] resultArray = new String[mSupportedResolutionList.size()];
		
		for (int i = 0; i < mSupportedResolutionList.size(); i ++) {
			int[] resolution = mSupportedResolutionList.get(i);
			resultArray[i] = resolution[0] + "x" + resolution[1];
		}
		
		return resultArray;
	}
	
	private int[] getCurrentResolution() {
		// The saved index must lie within the list, or get throws.
		return mSupportedResolutionList.get(mCurrentResolutionIndex);
	}
	
	private int getCurrentRotationDegree() {
		int degree = 0;
		// Index 1 maps to 90 and 2 to 270, so the array order is not numeric order; an index
		// outside 0 to 3 gives 0.
		switch(mCurrentRotationIndex) {
		case 0:
			degree = 0;
			break;
		case 1:
			degree = 90;
			break;
		case 2:
			degree = 270;
			break;
		case 3:
			degree = 180;
			break;
		}
		
		return degree;
	}
	
	public static boolean getIsActive() {
		// Read by HideActivity.
		return isActive;
	}

}
