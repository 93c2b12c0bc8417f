/*
 * Robolectric tests that run FlashActivity through its lifecycle against fake cameras and check
 * its state directly through its fields: the camera2 device, image reader and session, the legacy
 * camera, the toggle button and the shown image. The camera2 path gets cameras registered on the
 * CameraManager shadow before the activity is built. The legacy path is taken by forcing SDK_INT
 * to 19 while the activity is created. Flash modes are read from the requests that
 * HostShadows.Session records, and interstitial shows are counted from the log lines the stub
 * InterstitialAd writes. Camera permission is granted before every test, so tests that need it
 * missing deny it before starting the activity.
 */
package com.elmefen.flashlightnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Size;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {
	/**
	 * Shared by every helper and test; grantCamera runs before each test, so a test that denies
	 * the permission overrides this grant.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void grantCamera() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * Must run before the activity is built, since the activity picks its camera during setup.
	 * Every size is added under the same output format, and the camera is registered under the
	 * given id.
	 */
	private void addCamera(String id, int facing, Size... sizes) {
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing);
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
		for (Size size : sizes)
			map.addOutputSize(0x21, size);
		shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, cc);
	}

	/**
	 * A single back camera with id "0" and one 640x480 size.
	 */
	private FlashActivity startWithBackCamera() {
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480));
		return Robolectric.buildActivity(FlashActivity.class).setup().get();
	}

	/**
	 * SDK_INT is 19 only while setup runs and is restored in finally. Later calls on the returned
	 * activity, such as toggles, back or destroy, therefore run with the real level.
	 */
	private FlashActivity startLegacy() {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			return Robolectric.buildActivity(FlashActivity.class).setup().get();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/**
	 * Returns, in call order, the FLASH_MODE of every request passed to capture() on the
	 * activity's current session shadow.
	 */
	private static List<Integer> flashModesSent(FlashActivity activity) {
		List<Integer> modes = new ArrayList<>();
		for (CaptureRequest r : ((HostShadows.Session) Shadow.extract(activity.mCaptureSession)).captured)
			modes.add(r.get(CaptureRequest.FLASH_MODE));
		return modes;
	}

	private static int shownImage(FlashActivity activity) {
		// Gives the resource id the display's drawable was created from, so it only identifies
		// drawables that were set from a resource.
		return shadowOf(activity.display.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Each stub show() logs one "show <id>" line under this tag, so the size of this list is the
	 * number of shows so far.
	 */
	private static List<String> interstitialShows() {
		List<String> shows = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd"))
			shows.add(item.msg);
		return shows;
	}

	/**
	 * Looks only at the most recently created wake lock, so where two activities are started it
	 * checks the second one.
	 */
	private static boolean wakeLockHeld() {
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void startOpensLastBackCameraWithNarrowestJpegAndTurnsTorchOn() {
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480));
		addCamera("1", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720), new Size(320, 240));
		addCamera("2", CameraCharacteristics.LENS_FACING_FRONT, new Size(160, 120));
		FlashActivity activity = Robolectric.buildActivity(FlashActivity.class).setup().get();

		assertEquals("1", activity.mCameraDevice.getId());
		assertEquals(320, activity.mImageReader.getWidth());
		assertEquals(240, activity.mImageReader.getHeight());
		assertEquals(ImageFormat.JPEG, activity.mImageReader.getImageFormat());
		// Exactly one request is sent at start, and it turns the torch on.
		assertEquals(List.of(CaptureRequest.FLASH_MODE_TORCH), flashModesSent(activity));
		assertTrue(activity.onAndOffBtn.isChecked());
		assertEquals(R.drawable.light_start, shownImage(activity));
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(wakeLockHeld());
	}

	@Test
	public void withoutPermissionRequestsCameraAndOpensItOnGrant() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		FlashActivity activity = startWithBackCamera();

		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(activity.mCameraDevice);
		// Before the camera is ready a toggle only changes the image.
		activity.onAndOffBtn.setChecked(false);
		assertEquals(R.drawable.light_stop, shownImage(activity));

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Lets the camera open and session callbacks posted to the main looper run before the
		// requests are read.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(List.of(CaptureRequest.FLASH_MODE_TORCH), flashModesSent(activity));
	}

	@Test
	public void permissionDenialFinishesAndReleasesWakeLock() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		FlashActivity activity = startWithBackCamera();

		activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(activity.mCameraDevice);
		assertTrue(activity.isFinishing());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void toggleSendsFlashOffThenTorch() {
		FlashActivity activity = startWithBackCamera();

		activity.onAndOffBtn.setChecked(false);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(R.drawable.light_stop, shownImage(activity));
		activity.onAndOffBtn.setChecked(true);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(R.drawable.light_start, shownImage(activity));
		assertEquals(List.of(CaptureRequest.FLASH_MODE_TORCH, CaptureRequest.FLASH_MODE_OFF,
				CaptureRequest.FLASH_MODE_TORCH), flashModesSent(activity));
	}

	@Test
	public void legacyToggleUsesTorchWhereOfferedElseOnAndStopsPreview() {
		FlashActivity activity = startLegacy();
		ShadowCamera camera = shadowOf(activity.camera);
		assertEquals("on", activity.camera.getParameters().getFlashMode());
		assertTrue(camera.isPreviewing());

		activity.onAndOffBtn.setChecked(false);
		assertEquals("off", activity.camera.getParameters().getFlashMode());
		assertFalse(camera.isPreviewing());
		assertEquals(R.drawable.light_stop, shownImage(activity));

		Camera.Parameters p = activity.camera.getParameters();
		// Adds "torch" to the supported modes and writes the parameters back, so the next turn-on
		// picks "torch" over "on".
		shadowOf(p).setSupportedFlashModes("off", "torch");
		activity.camera.setParameters(p);
		activity.onAndOffBtn.setChecked(true);
		assertEquals("torch", activity.camera.getParameters().getFlashMode());
		assertTrue(camera.isPreviewing());
		assertEquals(R.drawable.light_start, shownImage(activity));
	}

	@Test
	public void sendReportingMailsModelAndLegacyParameters() {
		FlashActivity activity = startWithBackCamera();
		shadowOf(activity).clickMenuItem(1);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals(Build.MODEL, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Build.MODEL + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));

		FlashActivity legacy = startLegacy();
		shadowOf(legacy).clickMenuItem(1);
		assertEquals(Build.MODEL + "\n" + legacy.camera.getParameters().flatten(),
				shadowOf(legacy).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backClosesCameraReleasesWakeLockShowsInterstitialAndFinishes() {
		FlashActivity activity = startWithBackCamera();
		// Shows are counted before back so the show made at startup is excluded; back must add
		// exactly one more.
		int shows = interstitialShows().size();
		activity.onBackPressed();
		assertNull(activity.mCaptureSession);
		assertNull(activity.mCameraDevice);
		assertNull(activity.mImageReader);
		assertFalse(wakeLockHeld());
		assertEquals(shows + 1, interstitialShows().size());
		assertTrue(activity.isFinishing());

		FlashActivity legacy = startLegacy();
		Camera camera = legacy.camera;
		legacy.onBackPressed();
		// The legacy camera must have its flash set to "off" before it is released.
		assertEquals("off", camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(legacy.isFinishing());
	}

	@Test
	public void destroyWithoutBackClosesCameraAndReleasesWakeLock() {
		FlashActivity activity = startWithBackCamera();
		activity.onDestroy();
		assertNull(activity.mCaptureSession);
		assertNull(activity.mCameraDevice);
		assertNull(activity.mImageReader);
		assertFalse(wakeLockHeld());

		FlashActivity legacy = startLegacy();
		Camera camera = legacy.camera;
		legacy.onDestroy();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void interstitialIsLoadedAtStartAndShownOnEveryResume() {
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480));
		// Setup runs create, start and resume, which gives one show. A pause and resume gives a
		// second, so the ad is shown on every resume, not only once.
		ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class).setup();
		assertEquals(List.of("show ca-app-pub-0000000000000000/0000000000"), interstitialShows());
		controller.pause().resume();
		assertEquals(2, interstitialShows().size());
	}
}
