/*
 * Robolectric shadow subclasses let FlashActivity's camera2 capture path run on the host. The
 * device shadow makes sure a session always gets a handler. The session shadow keeps each request
 * passed to capture(), which FlashActivityTest reads by extracting the shadow of the activity's
 * session.
 */
package com.elmefen.flashlightnew;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.ArrayList;
import java.util.List;

// Host-side mends for Robolectric's camera2 shadows, given to every test by robolectric.properties.
public class HostShadows {
	// A device takes a null handler as the calling thread's looper; Robolectric's shadow throws.
	@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
	public static class Device extends ShadowCameraDeviceImpl {
		@Implementation
		@Override
		protected void createCaptureSession(List<Surface> outputs,
				CameraCaptureSession.StateCallback callback, Handler handler)
				throws CameraAccessException {
			// Looper.myLooper() is the calling thread's looper. On the test thread that is the
			// main looper, so the session callbacks run when a test idles it.
			super.createCaptureSession(outputs, callback,
					handler != null ? handler : new Handler(Looper.myLooper()));
		}
	}

	// Records the requests that capture() is given, which Robolectric's shadow drops.
	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		/**
		 * The list only grows and is never cleared, so it holds every request for the life of that
		 * session, in order. It is package-visible for the tests.
		 */
		final List<CaptureRequest> captured = new ArrayList<>();

		@Implementation
		@Override
		protected int capture(CaptureRequest request,
				CameraCaptureSession.CaptureCallback callback, Handler handler)
				throws CameraAccessException {
			// The request is recorded before delegating, so it is kept even if the parent call
			// throws.
			captured.add(request);
			return super.capture(request, callback, handler);
		}
	}
}
