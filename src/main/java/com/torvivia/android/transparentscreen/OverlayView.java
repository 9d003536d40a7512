/*
 * Shows the camera preview as a full-screen, translucent system overlay window. Construction reads
 * the resolution, alpha and rotation from the OverlayService, inflates the layout and adds the
 * view to the WindowManager in one go. Once the SurfaceView's surface exists, the camera is opened
 * and a preview is started, and its frames arrive in onPreviewFrame. Each frame is converted from
 * NV21 into a Bitmap, rotated by mFinalRotation and shown in the shared ImageView, whose alpha can
 * also be set from outside through the static setter. The camera is released when the surface is
 * destroyed or when destory removes the view.
 */
package com.torvivia.android.transparentscreen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OverlayView extends RelativeLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	protected int layoutResId;
	protected int notificationId = 0;
	private int mResolutionHeight = 0;
	private int mResolutionWidth = 0;
	protected int mAlphaValue = 0; 
	/**
	 * Degrees each frame is turned before it is shown. It is derived from mRotation and the
	 * current display rotation, and recomputed on every configuration change.
	 */
	protected int mFinalRotation = 0;
	protected int mRotation = 0;
	private OverlayService mOverlayService;

	protected WindowManager.LayoutParams layoutParams;
	boolean initialized = false;
    /**
     * Static, so setImageViewAlpha can reach the most recently inflated view without an instance.
     * It stays null until onInflateView runs.
     */
    private static ImageView mImageView;
	
	public OverlayView(OverlayService context, int layoutId, int notificationId) {
		super(context);
		mOverlayService = context;
		
		layoutResId = layoutId;
		this.notificationId = notificationId;
		
		mResolutionWidth = context.getResolutionWidth();
		mResolutionHeight = context.getResolutionHeight();
		mAlphaValue = context.getAlphaValue();
		mRotation = context.getRotation();
		
		// The size serves both as the camera preview size and as the decoding size for every
		// frame, so a zero in either side is rejected before any view is created.
		if(mResolutionWidth == 0 || mResolutionHeight == 0) {
			throw new RuntimeException("Invalid resolution width/height");
		}
		
		mFinalRotation = getCalculatedRotationDegree(mRotation);
		load();
	}
	
	protected void addView() {
		setupLayoutParams();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
			.addView(this, layoutParams);
	}

	public void destory() {
		CameraWrapper.releaseCamera();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
			.removeView(this);
	}
	
	protected void load() {	
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))	
			.inflate(layoutResId, this);
	
		// Views are looked up and the surface callback is registered before the window is added,
		// so the callback is in place before the view is attached and its surface can be created.
		onInflateView();
		addView();
	}
	
	protected void onInflateView() {
		mImageView = (ImageView) findViewById(R.id.imageView);
		OverlayView.setImageViewAlpha(mAlphaValue);

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null){
            try {
                // A frame is converted by compressing it to JPEG at quality 100 and decoding that
                // JPEG back into a Bitmap. Any failure while handling a frame is printed, and that
                // frame is skipped.
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, mResolutionWidth, mResolutionHeight, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
                yuvImage.compressToJpeg(new Rect(0, 0, mResolutionWidth, mResolutionHeight), 100, baos);
                Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                
                if(mFinalRotation == 0) {
                	mImageView.setImageBitmap(bitmap);
                } else {
                	Matrix matrix = new Matrix();
                	matrix.postRotate(mFinalRotation);
                	// createBitmap applies the matrix to the whole source rectangle, so at 90 or
                	// 270 degrees the result has its width and height swapped.
                	mImageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, mResolutionWidth, mResolutionHeight, matrix, true));
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
	}

	protected void setupLayoutParams() {
		// A full-screen system overlay window with a translucent pixel format, so the alpha-scaled
		// preview image lies over whatever is underneath.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);
		
		layoutParams.setTitle("Transparent Screen");
		layoutParams.gravity= Gravity.RIGHT|Gravity.TOP;
		layoutParams.packageName = "com.torvivia.android.transparentscreen";
	}
	
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	try {
    		// The camera is opened only once the surface exists, because the preview needs this
    		// holder as its display.
    		CameraWrapper.openCamera();
		} catch (CameraNotAvailableException e) {
			mOverlayService.panic();
			return;
		}
    	
        try {
        	Camera.Parameters parameters = CameraWrapper.getCamera().getParameters();
        	// The preview size must match mResolutionWidth and mResolutionHeight, since
        	// onPreviewFrame decodes every buffer with exactly those dimensions.
        	parameters.setPreviewSize(mResolutionWidth, mResolutionHeight);
        	
        	CameraWrapper.getCamera().setParameters(parameters);
        	CameraWrapper.getCamera().setPreviewDisplay(holder);
        	CameraWrapper.getCamera().setPreviewCallback(this);
        	// Registering this view as the preview callback is what delivers frames to
        	// onPreviewFrame.
        	CameraWrapper.getCamera().startPreview();
        } catch (IllegalArgumentException e) {
        	mOverlayService.panic();
        } catch (IOException e) {
        	mOverlayService.panic();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// This pairs with the open in surfaceCreated, so the camera is freed whenever the surface
    	// goes away.
    	CameraWrapper.releaseCamera();
    }
	
	protected int getCalculatedRotationDegree(int rotation) {
		int currentDisplayRotation = 
				((WindowManager) OverlayView.this.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getRotation();
		
		int currentDisplayRotationDegree = 0;
		switch(currentDisplayRotation) {
		case Surface.ROTATION_0: 
			currentDisplayRotationDegree = 0;
			break;
		case Surface.ROTATION_90:
			currentDisplayRotationDegree = 90;
			break;
		case Surface.ROTATION_180:
			currentDisplayRotationDegree = 180;
			break;
		case Surface.ROTATION_270:
			currentDisplayRotationDegree = 270;
			break;
		}
		
		// Examples: display at 0 with rotation 0 gives 360 + 90 = 450, so 90; display at 90 with
		// rotation 0 gives 270 + 90 = 360, so 0; display at 0 with rotation 90 gives 450 + 90 =
		// 540, so 180. The modulo keeps the result below 360.
		int degreeToRotation = Math.abs(360 - currentDisplayRotationDegree + rotation);
		degreeToRotation += 90;
		degreeToRotation = degreeToRotation % 360;
		
		return degreeToRotation;
	}
	
    public static void setImageViewAlpha(int alpha) {
    	// Does nothing until a view has been inflated. The raw value is mapped through
    	// Utils.getProcessedAlpha before it is applied.
    	if(mImageView != null) {
    		mImageView.setAlpha(Utils.getProcessedAlpha(alpha));
    	}
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Only the rotation is refreshed here; the preview size stays as it was configured.
    	mFinalRotation = getCalculatedRotationDegree(mRotation);
    }
}
