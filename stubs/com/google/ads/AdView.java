// Stand-in for the ads SDK, which no registry serves. Ads are not rebuilt: this view fetches
// nothing and shows a plain placeholder; a tap reports onLeaveApplication to the listener, as a
// tapped ad does.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener mAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Requests no ad, unlike the SDK's AdView, and only shows this fixed text.
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdListener != null) {
					mAdListener.onLeaveApplication(AdView.this);
				}
			}
		});
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}
}
