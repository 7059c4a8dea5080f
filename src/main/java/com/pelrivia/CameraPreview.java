/*
 * Draws a camera's preview on this surface and restarts it after every surface change, attaching
 * the preview and autofocus callbacks each time the preview starts. The camera and both callbacks
 * are fixed at construction.
 */
package com.pelrivia;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the scan fragments' camera and feeds its frames to their preview callback. The fragments
 * own the camera: they stop and release it, so surfaceDestroyed does nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	private final Camera mCamera;
	private final Camera.PreviewCallback mPreviewCallback;
	private final Camera.AutoFocusCallback mAutoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
			Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;
		// Registers for surface events; the preview starts only once surfaceCreated runs, not
		// here.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A size or format change needs the running preview stopped before startPreview sets the
		// display again.
		try {
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			// not previewing yet
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			// The display must be set and the frame callback attached before startPreview, so that
			// the very first frames reach the fragments.
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			// The fragments keep focusing from the callback once the first focus has completed.
			if (mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				mCamera.autoFocus(mAutoFocusCallback);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error setting camera preview: " + e.getMessage());
		} catch (RuntimeException e) {
			// e.g. the camera was released by the fragment meanwhile
			Log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}
}
