/*
 * Runs a one-screen flashlight: a check box toggles the rear camera's flash in torch mode, using
 * the legacy Camera API below Lollipop and camera2 from Lollipop on. The camera field picks the
 * path everywhere: when it is null, toggles, back press and teardown go through the camera2 fields
 * instead. On camera2, opening is asynchronous: checkPermission posts a message, openCamera2 picks
 * a camera and builds an ImageReader, the device callback creates a request builder, and the
 * session callback lights the torch and stores the session that later toggles reuse. The activity
 * also keeps the screen and CPU awake, loads banner and interstitial ads, and offers a menu item
 * that mails device details.
 */
package com.elmefen.flashlightnew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class FlashActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Set only on the pre-Lollipop path; null means camera2 is in use, which every toggle and
	 * teardown branch checks.
	 */
	Camera camera;
	ImageView display;
	SurfaceHolder mSurfaceHolder;
	CheckBox onAndOffBtn;
	PowerManager.WakeLock wakeLock;

	private InterstitialAd iad;
	ImageView mMyBanner;

	CameraCaptureSession mCaptureSession;
	CameraDevice mCameraDevice;

	ImageReader mImageReader;
	/**
	 * Used as is when openCamera2 finds no camera that is not front-facing, or stops early, so the
	 * device with id "0" is opened then.
	 */
	String mCameraId = "0";

	/**
	 * Shared builder aimed at the ImageReader surface, created in onOpened; the on and off
	 * requests below are built from it once and cached, so later toggles resend the same request.
	 */
	private CaptureRequest.Builder mPreviewRequestBuilder;
	private CaptureRequest mPreviewRequestOn;
	private CaptureRequest mPreviewRequestOff;

	// 메세지를 받으면 카메라를 torch 모드로 설정
	Handler settingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (camera != null) {
				Camera.Parameters p = camera.getParameters();
				p.setFlashMode("torch");
				camera.setParameters(p);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	@SuppressLint({ "NewApi", "WrongConstant" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash_on_off_main);

		iad = new InterstitialAd(this);
		iad.setAdUnitId(getString(R.string.photokeyboardinterestial));
		iad.loadAd(new AdRequest.Builder().build());

		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());

		// Below Lollipop the legacy camera opens synchronously; otherwise the camera2 chain starts
		// and camera stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			camera = Camera.open();
		} else {

			try {
				// Called by reflection, so the target must stay public: getMethod finds only
				// public methods, and a renamed or hidden one throws NoSuchMethodException, which
				// is caught and only printed.
				Method method = getClass().getMethod("checkPermission");
				method.invoke(FlashActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		display = findViewById(R.id.displey);

		onAndOffBtn = findViewById(R.id.btn);

		onAndOffBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@SuppressLint("NewApi")
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) { // "켜기"에 체크하였을 때
							if (camera == null) {
								// 5.0 이상의 버전
								try {
									// Same reflective call as in onCreate; camera2On and
									// camera2Off must stay public for getMethod to find them.
									Method method = FlashActivity.this.getClass().getMethod(
											"camera2On");  //함수 명
									method.invoke(FlashActivity.this);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Camera.Parameters p = camera.getParameters();
								
								// flatten() joins every parameter into one string, so this only
								// checks whether "torch" appears anywhere in it, for example among
								// the supported flash modes.
								if(p.flatten().contains("torch")){
									p.setFlashMode("torch");
								}else{
									p.setFlashMode("on");    // torch 미지원 시 on 모드 사용
								}
								camera.setParameters(p);
								camera.startPreview();
							}

							display.setImageResource(R.drawable.light_start);
						} else { // "끄기"에 체크하였을때
							if (camera == null) {
								// 5.0 이상의 버전
								try {
									Method method = FlashActivity.this.getClass().getMethod(
											"camera2Off");  // 함수 명
									method.invoke(FlashActivity.this);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Camera.Parameters p = camera.getParameters();
								p.setFlashMode("off");
								camera.setParameters(p);
								display.setImageResource(R.drawable.light_stop);
								
								camera.stopPreview();
							}
							display.setImageResource(R.drawable.light_stop);
						}
					}
				});
		//화면 켜짐 유지
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//CPU 켜짐 유지
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); 
        // The wake lock is held with no timeout and is released in onBackPressed or onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "flashlight");
        wakeLock.acquire();
        
		// checkPermission has only posted its message, which runs after onCreate returns, so on
		// the camera2 path the builder is still null here and camera2On returns at once; the torch
		// is then lit by onConfigured. On the legacy path this call lights it directly, if it
		// changes the box's state.
		onAndOffBtn.setChecked(true);
	}

	///////////////////////////////// 안드로이드 6.0 버전 권한문제 때문에 ///////////////////////
	@SuppressLint({ "NewApi", "HandlerLeak" })
	public void checkPermission() {
		// Posting instead of calling directly defers the permission check and camera open until
		// the main looper handles the message, after onCreate has finished.
		Handler mHandler = new Handler() {  //핸들러를 사용하여 메세지를 보내고 메세지 큐에 쌓인 메세지를 순차적으로 실행.
			@SuppressLint("WrongConstant")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// Request code 100 is matched in onRequestPermissionsResult, which opens
						// the camera on grant, so returning here leaves opening to that callback.
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
						return;
					}
				}

				try {
					Method method = FlashActivity.this.getClass().getMethod("openCamera2");
					method.invoke(FlashActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		mHandler.sendEmptyMessage(0);

	}

	@SuppressLint("NewApi")
	public void camera2On() {
		// Nothing can be sent before onOpened has created the builder.
		if (mPreviewRequestBuilder == null)
			return;

		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// The session is checked when the message runs, not when it was posted, because
				// onConfigured may set it in between.
				if (mCaptureSession == null)
					return;

				try {
					// Normally already built in onConfigured; built here only if that has not
					// happened.
					if (mPreviewRequestOn == null) {
						mPreviewRequestBuilder.set(
								CaptureRequest.FLASH_MODE,
								CaptureRequest.FLASH_MODE_TORCH);
						mPreviewRequestOn = mPreviewRequestBuilder.build();

					}

					mCaptureSession.capture(mPreviewRequestOn, null, null);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}

			}
		};

		mHandler.sendEmptyMessage(0);

	}

	@SuppressLint("NewApi")
	public void camera2Off() {
		if (mPreviewRequestBuilder == null)
			return;

		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (mCaptureSession == null)
					return;
				try {
					// Setting the shared builder to OFF does not change the on request, which was
					// built and cached earlier.
					if (mPreviewRequestOff == null) {
						mPreviewRequestBuilder.set(
								CaptureRequest.FLASH_MODE,
								CaptureRequest.FLASH_MODE_OFF);
						mPreviewRequestOff = mPreviewRequestBuilder.build();

					}
					mCaptureSession.capture(mPreviewRequestOff, null, null);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}

			}
		};

		mHandler.sendEmptyMessage(0);

		System.gc();

	}

	CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback() {
		@SuppressLint("WrongConstant")
		@Override
		public void onOpened(CameraDevice cameraDevice) {
			// The builder targets the reader surface created in openCamera2, so mImageReader must
			// be set before openCamera is called.
			mCameraDevice = cameraDevice;
			
			try {
				mPreviewRequestBuilder = mCameraDevice
						.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
				createCameraPreviewSession();
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			// Both disconnect and error close the device and drop its reference; the session and
			// builder fields are left as they are.
			cameraDevice.close();
			mCameraDevice = null;
			Log.d("ASH", "onDisconnected camera");
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			cameraDevice.close();
			mCameraDevice = null;
		}
	};

	@SuppressLint({ "NewApi", "MissingPermission" })
	public void openCamera2() {
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			// Every camera that is not front-facing overwrites mCameraId and the reader, so the
			// last such id in the list is the one opened.
			for (String id : manager.getCameraIdList()) {
				Log.d("ASH", "1111111 : " + id);
				CameraCharacteristics characteristics = manager
						.getCameraCharacteristics(id);

				if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
					StreamConfigurationMap map = characteristics
							.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

					// 가장 폭이 작은 출력 크기를 고른다
					android.util.Size smallestSize = null;
					int cameraFormat = ImageFormat.JPEG;
					// Keeps the first size with the smallest width: for widths 640, 320 and 1920
					// the 320 entry wins, and a later entry also 320 wide does not replace it.
					for (android.util.Size size : map
							.getOutputSizes(cameraFormat)) {
						if (smallestSize == null) {
							smallestSize = size;
						} else if (smallestSize.getWidth() > size.getWidth()) {
							smallestSize = size;
						}
					}
					Log.d("ASH", "!!!!" + smallestSize.getWidth());
					// Closing the previous reader stops one reader staying open for each
					// qualifying camera in the loop.
					if (mImageReader != null) {
						mImageReader.close();
					}
					mImageReader = ImageReader.newInstance(smallestSize.getWidth(), smallestSize.getHeight(), cameraFormat, 2);

					mCameraId = id;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
		}
		// A null LENS_FACING, unboxed by the comparison, or a null map throws
		// NullPointerException, which ends the scan silently; the id chosen so far, or "0", is
		// still opened.
		try {
			manager.openCamera(mCameraId, mCameraCallback, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void createCameraPreviewSession() throws CameraAccessException {
		// The reader surface is the session's only output; onConfigured stores the session and
		// sends the torch request, finishing the chain that checkPermission began.
		mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface()),
				new CameraCaptureSession.StateCallback() {
					@Override
					public void onConfigured(CameraCaptureSession cameraCaptureSession) {
						// Skips a session that finishes configuring after the device has been
						// closed.
						if (null == mCameraDevice)
							return;
						
						mCaptureSession = cameraCaptureSession;
						try {
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
							mPreviewRequestOn = mPreviewRequestBuilder.build();
							mCaptureSession.capture(mPreviewRequestOn,null,null);
						} catch (CameraAccessException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

					}
				}, null);
	}

	@SuppressLint("NewApi")
	private void closeCamera2() {
		// Closes session, then device, then reader, nulling each field, so a second call, as from
		// onBackPressed followed by onDestroy, does nothing.
		if (null != mCaptureSession) {
			mCaptureSession.close();
			mCaptureSession = null;
		}

		if (null != mCameraDevice) {
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if (null != mImageReader) {
			mImageReader.close();
			mImageReader = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Shows the interstitial on each resume once it has finished loading.
		if (iad.isLoaded()) {
			iad.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Also reached without Back (rotation, system finish), so nothing may stay held.
		closeCamera2();
		if (camera != null) {
			camera.release();
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		camera = null;
		super.onDestroy();
	}

	// kr.com.jelly.board 패키지가 설치되어 있는지 확인한다.
	private boolean isMiniBanner() {
		// Returns true if any installed package name contains the string anywhere, not only as an
		// exact match.
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		int size = apps.size();

		for (int step = 0; step < size; step++) {
			String packageName = apps.get(step).packageName;

			if (packageName.indexOf("kr.com.jelly.board") != -1)
				return true;
		}

		return false;
	}

	// com.skt.skaf.A000Z00040 패키지가 설치되어 있는지 확인한다.
	private boolean isTstore() {
		// Same substring scan over installed packages as isMiniBanner, with a different package
		// name.
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		int size = apps.size();

		for (int step = 0; step < size; step++) {
			String packageName = apps.get(step).packageName;

			if (packageName.indexOf("com.skt.skaf.A000Z00040") != -1)
				return true;
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Send Reporting");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens a mail composer; on the camera2 path the body holds only the model,
		// since the parameter dump needs the legacy camera.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri
				.parse("mailto:support@mail.example"));
		i.putExtra(Intent.EXTRA_SUBJECT, Build.MODEL);
		String body = Build.MODEL + "\n";
		if (camera != null) {
			body += camera.getParameters().flatten();
		}
		i.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(i);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, so onDestroy follows and runs its teardown
		// again; nulling the wake lock below lets it skip a second release.
		super.onBackPressed();

		if (camera == null) {
			// 5.0 이상의 버전
			closeCamera2();
		} else {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode("off");
			camera.setParameters(p);
			camera.release();
		}
		
        //// wake lock 해제
		wakeLock.release();
		wakeLock=null;

		if (iad.isLoaded()) {
			iad.show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 100:
			// A denial takes the back path, which closes any camera2 state, releases the wake lock
			// and finishes the activity.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera2();
			} else {
				onBackPressed();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mSurfaceHolder = holder;
		// Attaches the legacy preview display only while the surface is first being created.
		if (holder.isCreating()) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
}
