/*
 * Runs the home screen of a Bluetooth LE device client. It binds a BLE service, listens for that
 * service's broadcasts, and switches the screen between a scanning animation and a ready-to-test
 * panel. Each broadcast (scan result, services discovered, data, disconnect, adapter state) ends
 * in updateConnectionState, which scans, connects to a chosen address or, once connected, starts a
 * timed request sequence. mAppStatus and mStandRunnable form a small state machine: each status
 * either posts a delayed read or write, or re-arms it when a reply arrives in updateBluetoothData.
 * The two most recently connected addresses are kept in preferences, so those devices connect
 * without the PIN dialog.
 */
package com.dalverio.afm.United.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.component.GpsUtils;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.afm.United.view.AfmPinDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicLoadingDialog;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is also its own click listener, for the start-test button and for the serial-number
 * label.
 */
public class MainActivity extends BaseActivity implements OnClickListener {

	/**
	 * m_exitFlag is set on the first back press and cleared when this handler receives message 0,
	 * three seconds later. A second press inside that window exits.
	 */
	private Handler m_exitHandler;
	private boolean m_exitFlag = false;

	/**
	 * Used as the first stand-by delay after a pairing request and as the connect timeout for an
	 * address that was not remembered.
	 */
	public static final int SCAN_DEVICE_CONNECTION_TIME = 5000;
	/**
	 * How long a remembered device may take to connect before the reconnect dialog appears.
	 */
	public static final int PRECONNECT_DEVICE_SCAN_TIME = 7000;

	private FrameLayout mLayoutScanning;
	private FrameLayout mLayoutStartTest;
	private BasicTextView mTextTestNumber;

	private BasicTextView mTextCalibrationReminder;

	private ImageView mImageOuterCircle;
	private ImageView mImageInnerCircle01;
	private ImageView mImageInnerCircle02;
	private ImageView mImageInnerCircle03;
	private ImageView mImageInnerCircle04;
	private BasicTextView mTextState;

	private ImageView mImageStartTestGage;

	private BasicButton mBtnStartTest;

	private LinearLayout mLayoutScanningMessage;
	private BasicTextView mTextMessgaeContents;

	/**
	 * Filled in order with three bar images. updateDisplay shows the first mBattery of them.
	 */
	private ArrayList<ImageView> mArrImageBattery;

	private int mBattery;
	private int mTestCount;

	private Handler mConnectHandler;
	private Runnable mConnectRunnable;
	/**
	 * The two most recently connected addresses, most recent first. Scan results matching either
	 * one connect directly.
	 */
	private String mRecentDeviceAddress0;
	private String mRecentDeviceAddress1;
	/**
	 * An empty value means no target is chosen yet, so updateConnectionState scans instead of
	 * connecting.
	 */
	private String mDeviceAddress;
	/**
	 * True while waiting for a remembered device. While it is set, unknown scan results do not
	 * open the PIN dialog, and timeouts show the reconnect dialog instead of rescanning.
	 */
	private boolean mIsPreconnectDevice = false;

	private AfmAlertDialog mAlertReconnect;
	private AfmPinDialog mAlertPin;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set only after real pairing data has arrived. It keeps the calibration reminder from
	 * blinking on the zero placeholder.
	 */
	private boolean mIsUpdateCalibrationDday = false;
	private int mCalibrationDday;
	private AfmAlertDialog mAlertMustCalibration;
	private String mDeviceSerialId = "";

	private TextView mTextSerialId;
	/**
	 * The last requested or received protocol status. It chooses what mStandRunnable retries when
	 * its timer fires.
	 */
	int mAppStatus = 0;
	/**
	 * mTotalSingleData is the record count taken from the first single-data reply.
	 * mOffsetSingleData counts the records saved so far and is the paging offset sent back to the
	 * device.
	 */
	int mTotalSingleData = 0;
	int mOffsetSingleData = 0;

	Handler mStandHandler = new Handler();
	/**
	 * Timeout step posted by StandByBluetoothData. When no reply has moved mAppStatus on before
	 * the delay ends, it issues the request that belongs to the current status.
	 */
	Runnable mStandRunnable = new Runnable() {
		@Override
		public void run() {
			switch (mAppStatus) {
				case Consts.BLE_STATUS_REQUEST_PAIRING_START: {

					if(mBluetoothLeService!=null)
					{
						// Reached when no pairing reply came within SCAN_DEVICE_CONNECTION_TIME
						// after the request, so characteristic 01 is read directly.
						mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_01_UUID);
					}

					break;
				}
				case Consts.BLE_STATUS_PAIRING_START: {

					// Pairing data arrived and the 1-second stand-by expired. The service flag
					// makes the single-test download start only once while it stays true.
					if(mBluetoothLeService != null && mBluetoothLeService.mSingleDataSynced == false)
					{
						requestBluetoothData(Consts.BLE_STATUS_REQUEST_SINGLE_TEST_DATA);
						mBluetoothLeService.mSingleDataSynced = true;
					}
					break;

				}
				case Consts.BLE_STATUS_REQUEST_SINGLE_TEST_DATA: {
					if(mBluetoothLeService!=null)
					{
						mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_04_UUID);
					}
					break;
				}
				case Consts.BLE_STATUS_SINGLE_TEST_DATA: {
					if(mBluetoothLeService!=null)
					{
						// Repeats the page request for the current offset when no reply came
						// within a second. The request is two bytes [0x00, offset], and the cast
						// keeps only the low 8 bits, so an offset of 300 is sent as 44.
						byte[] value = new byte[2];
						value[0] = 0x00;
						value[1] = (byte)mOffsetSingleData;
						mBluetoothLeService.writeCharacteristic(Consts.BLE_CHAR_04_UUID, value);
					}
					break;
				}
			}
		}
	};


	private ValueAnimator mScanningAnim;
	/**
	 * Drives the four inner circles from mScanningAnim's integer values 1 to 9. It acts only when
	 * the value changes, because several frames can report the same integer.
	 */
	private final ValueAnimator.AnimatorUpdateListener mScanningUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		// preValue starts at 0, so the very first frame with value 1 counts as a change.
		int preValue = 0;
		boolean fadeIn = true;
		final float alphaStart = 1.0f, alphaEnd = 0.2f;

		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			int value = (int) animator.getAnimatedValue();
			if (preValue != value) {
				switch (value) {
					// fadeIn flips each time a pass reaches 1. It starts true, so the first pass
					// runs with false and fades circles out, the next fades them in, and so on.
					case 1:
						if (fadeIn)
							fadeIn = false;
						else
							fadeIn = true;
						break;
				}

				switch (value) {
					case 1:
						break;
					// Even values step through the circles and odd values do nothing. A fade-out
					// pass dims 04, 03, 02 and then 01 at values 2, 4, 6 and 8; a fade-in pass
					// brightens 01, 02, 03 and then 04.
					case 2:
						if (fadeIn) {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle01, "alpha", alphaEnd, alphaStart);
							oa.setDuration(600);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						} else {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle04, "alpha", alphaStart, alphaEnd);
							oa.setDuration(600);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						}
						break;
					case 3:
						break;
					case 4:
						if (fadeIn) {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle02, "alpha", alphaEnd, alphaStart);
							oa.setDuration(600);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						} else {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle03, "alpha", alphaStart, alphaEnd);
							oa.setDuration(600);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						}
						break;
					case 5:
						break;
					case 6:
						if (fadeIn) {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle03, "alpha", alphaEnd, alphaStart);
							oa.setDuration(600);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						} else {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle02, "alpha", alphaStart, alphaEnd);
							oa.setDuration(600);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						}
						break;
					case 7:
						break;
					case 8:
						if (fadeIn) {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle04, "alpha", alphaEnd, alphaStart);
							// The last step uses 400 ms instead of 600, so it ends before the 1600
							// ms pass restarts at 1.
							oa.setDuration(400);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						} else {
							ObjectAnimator oa = ObjectAnimator.ofFloat(mImageInnerCircle01, "alpha", alphaStart, alphaEnd);
							oa.setDuration(400);
							oa.setInterpolator(new AccelerateInterpolator());
							oa.start();
						}
						break;
				}
			}

			preValue = value;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsMain = true;
		super.onCreate(savedInstanceState);
		// The service connection callback is delivered later on the main thread, so the views and
		// data set up here exist before onServiceConnected calls updateConnectionState and
		// updateDisplay.
		setContentView(R.layout.activity_main);

		m_exitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					m_exitFlag = false;
			}
		};

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// mBluetoothLeService stays null until onServiceConnected, which is why most methods below
		// check it first.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		initializeUI();
		initializeData();
	}



	@Override
	protected void onResume() {
		super.onResume();
		Log.d("sunLog", "================================");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android 13 and above take an export flag here. RECEIVER_NOT_EXPORTED limits the receiver
		// to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // for android 13 and above
			this.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}

		turnOnBluetooth();

		// The service published by the App is reused after returning from another screen. If it is
		// no longer connected, the chosen address is cleared, remembered-device mode is restored,
		// and scanning restarts. On the first resume it is normally still null, and
		// onServiceConnected starts things instead.
		BluetoothLeService service = App.getInstance().getBLEService();
		if (service != null && !service.mDeviceConnected) {
			mDeviceAddress = "";
			mIsPreconnectDevice = !mRecentDeviceAddress0.isEmpty();
			service.mBluetoothDeviceAddress = "";
			updateConnectionState();
		}

		Log.d("sunLog", "[MainActivity_onResume]" + "task count : " + App.getInstance().getTaskManager().mArrActivityList.size());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any pending connect timeout, so no dialog or rescan fires while the screen is
		// hidden. The receiver registered in onResume is released here.
		mConnectHandler.removeCallbacks(mConnectRunnable);
		if (mGattUpdateReceiver != null) {
			this.unregisterReceiver(this.mGattUpdateReceiver);
		}

		// mIsIntentionalLeaving is set before moving to the test screen and before showing the PIN
		// dialog. In those cases the GATT link is kept open; on any other pause it is dropped.
		if (!mIsIntentionalLeaving) {
			BluetoothLeService service = App.getInstance().getBLEService();
			if (service != null && !service.isNullBLEGatt())
				service.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mLoadingBar != null && mLoadingBar.isShowing())
			mLoadingBar.dismiss();
		mLoadingBar = null;
		// Cancels the stand-by timer, so mStandRunnable cannot reach the service after it is
		// unbound on the next line.
		StandByBluetoothData(false, 0);
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the first back press moveBack only shows the toast, and the key is not passed on.
		// onBackPressed is empty, so the default finish never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !moveBack())
			return false;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * Returns true only for a second press within three seconds of the first. That press clears
	 * the whole task stack through the task manager.
	 */
	private boolean moveBack() {
		if (!m_exitFlag) {
			Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_exit_app), Toast.LENGTH_SHORT).show();
			m_exitFlag = true;
			m_exitHandler.sendEmptyMessageDelayed(0, 3000);
			return false;
		} else {
			App.getInstance().getTaskManager().clearTaskStack(true);
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_main_start_test:
				mIsIntentionalLeaving = true;
				moveToSelectUserActivity();
				break;

			case R.id.text_device_serial_id:
				// Copies the serial number under the label "serial_id". The label is enabled only
				// while a serial number is known.
				ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("serial_id", mDeviceSerialId);
				clipBoard.setPrimaryClip(clip);
				break;
		}
	}

	@Override
	protected void initializeUI() {
		// Binds the views. The order of the three battery images sets which bars count as the
		// first, second and third.
		super.initializeUI();

		ImageButton menu = (ImageButton) findViewById(R.id.btn_bottom_menu_home);
		if (menu != null)
			menu.setSelected(true);

		mArrImageBattery = new ArrayList<ImageView>();
		mArrImageBattery.add((ImageView) findViewById(R.id.image_main_battery_01));
		mArrImageBattery.add((ImageView) findViewById(R.id.image_main_battery_02));
		mArrImageBattery.add((ImageView) findViewById(R.id.image_main_battery_03));

		mTextTestNumber = (BasicTextView) findViewById(R.id.text_main_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_main_calibration_reminder);

		mTextSerialId = (TextView) findViewById(R.id.text_device_serial_id);
		mTextSerialId.setOnClickListener(this);
		// Starts disabled and empty until a serial number arrives from the device.
		mTextSerialId.setEnabled(false);
		mTextSerialId.setText("");
		mTextSerialId.setVisibility(View.VISIBLE);

		mLayoutScanning = (FrameLayout) findViewById(R.id.layout_main_scanning);
		mImageOuterCircle = (ImageView) findViewById(R.id.image_main_scanning_outer_circle);
		mImageInnerCircle01 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle01);
		mImageInnerCircle02 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle02);
		mImageInnerCircle03 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle03);
		mImageInnerCircle04 = (ImageView) findViewById(R.id.image_main_scanning_inner_circle04);
		mTextState = (BasicTextView) findViewById(R.id.text_main_scannig_state);

		mLayoutStartTest = (FrameLayout) findViewById(R.id.layout_main_start_test);
		mImageStartTestGage = (ImageView) findViewById(R.id.image_main_start_test_gage);
		mBtnStartTest = (BasicButton) findViewById(R.id.btn_main_start_test);
		mBtnStartTest.setOnClickListener(this);

		mLayoutScanningMessage = (LinearLayout) findViewById(R.id.layout_main_message);
		mTextMessgaeContents = (BasicTextView) findViewById(R.id.text_main_message_contents);
	}

	/**
	 * Reloads visible strings after a language change. Both alerts are dismissed and set to null,
	 * so they are rebuilt with the new text the next time they are shown.
	 */
	public void changeLanguage() {

		mTextState.setText(getString(R.string.main_scanning));
		mBtnStartTest.setText(getString(R.string.main_button_start_test));
		if (mBluetoothLeService != null && mBluetoothLeService.isConnectionState())
			mTextMessgaeContents.setText(getString(R.string.main_start_test_msg_contents));
		else
			mTextMessgaeContents.setText(getString(R.string.main_scanning_msg_contents));

		updateDisplay();

		if (mAlertMustCalibration != null && mAlertMustCalibration.isShowing())
			mAlertMustCalibration.dismiss();
		mAlertMustCalibration = null;

		if (mAlertReconnect != null && mAlertReconnect.isShowing())
			mAlertReconnect.dismiss();
		mAlertReconnect = null;
	}

	private void initializeData() {
		// Created before any scan or connect, because both post their timeouts on this handler.
		mConnectHandler = new Handler();

		mBattery = 0;
		mTestCount = 0;
		mCalibrationDday = 0;
		mIsUpdateCalibrationDday = false;

		Preference preference = PreferenceManager.getInstance(mActivity).getSetting();
		mRecentDeviceAddress0 = preference.recentAddress0;
		mRecentDeviceAddress1 = preference.recentAddress1;

		mDeviceAddress = "";
		// A stored most-recent address means start in remembered-device mode. Without one, the
		// first unknown scan result prompts for a PIN.
		mIsPreconnectDevice = !mRecentDeviceAddress0.isEmpty();

		// One pass covers the integers 1 to 9 in 1.6 seconds and repeats until ended. The listener
		// above turns these integers into circle fades.
		mScanningAnim = ValueAnimator.ofInt(1, 9);
		mScanningAnim.setDuration(1600);
		mScanningAnim.setRepeatCount(ObjectAnimator.INFINITE);
		mScanningAnim.addUpdateListener(mScanningUpdateListener);
	}

	private void updateDisplay() {
		// With mBattery = 2, bars 0 and 1 are visible and bar 2 is hidden. A value of 3 or more
		// shows all of them, and 0 or less shows none.
		for (int i = 0; i < mArrImageBattery.size(); i++) {
			if (i < mBattery)
				mArrImageBattery.get(i).setVisibility(View.VISIBLE);
			else
				mArrImageBattery.get(i).setVisibility(View.INVISIBLE);
		}

		mTextTestNumber.setText(String.format(getString(R.string.main_test_number), mTestCount));
		// The same formatted strings are copied into static fields on BluetoothLeService.
		BluetoothLeService.mTestNumber = String.format(getString(R.string.main_test_number), mTestCount);

		String text = "";
		// The sign is added by hand, so a negative day count keeps its own minus. -3 gives
		// "...-3", 0 gives "...-0", and 5 gives "...+5".
		if (mCalibrationDday < 0)
			text = getString(R.string.main_calibration_reminder) + mCalibrationDday;
		else if (mCalibrationDday == 0)
			text = getString(R.string.main_calibration_reminder) + "-" + mCalibrationDday;
		else
			text = getString(R.string.main_calibration_reminder) + "+" + mCalibrationDday;

		mTextCalibrationReminder.setText(text);
		BluetoothLeService.mCalibrationDday = text;
		// Connected state: hide scanning, show the start panel, spin the gauge once a second, and
		// stop both scanning animations.
		if (mBluetoothLeService != null && mBluetoothLeService.isConnectionState()) {

			if (mAlertReconnect != null && mAlertReconnect.isShowing())
				mAlertReconnect.dismiss();

			mLayoutScanning.setVisibility(View.GONE);
			mLayoutStartTest.setVisibility(View.VISIBLE);

			if (!mDeviceSerialId.isEmpty()) {
				mTextSerialId.setText(String.format("S/N: %s", mDeviceSerialId));
				mTextSerialId.setEnabled(true);
			} else {
				mTextSerialId.setEnabled(false);
				mTextSerialId.setText("");
			}

			mBtnStartTest.setEnabled(true);
			mBtnStartTest.setTextColor(getResources().getColor(R.color.main_color_white));
			enabledGameButton(true);

			mTextMessgaeContents.setText(getString(R.string.main_start_test_msg_contents));

			RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnim.setDuration(1000);
			rotateAnim.setInterpolator(new LinearInterpolator());
			rotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
			mImageStartTestGage.setAnimation(rotateAnim);

			mImageOuterCircle.clearAnimation();
			mScanningAnim.end();

			// The test count blinks once it reaches the warning threshold. The calibration
			// reminder blinks only after real pairing data and at or past its threshold.
			if (mTestCount >= Consts.WARNING_TEST_NUMBER_COUNT) {
				Animation testCountAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
				mTextTestNumber.startAnimation(testCountAnim);
			} else
				mTextTestNumber.clearAnimation();

			if (mIsUpdateCalibrationDday && mCalibrationDday >= Consts.WARNING_CALIBRATION_DAY) {
				Animation calibrationAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
				mTextCalibrationReminder.startAnimation(calibrationAnim);
			} else
				mTextCalibrationReminder.clearAnimation();
		} else {

			// Scanning state. The outer-circle rotation is attached only when none is present, so
			// repeated calls do not restart it.
			mLayoutScanning.setVisibility(View.VISIBLE);
			mLayoutStartTest.setVisibility(View.GONE);
			mTextSerialId.setEnabled(false);
			mTextSerialId.setText("");

			mTextMessgaeContents.setText(getString(R.string.main_scanning_msg_contents));

			mScanningAnim.start();

			if (mImageOuterCircle.getAnimation() == null) {
				mImageOuterCircle.clearAnimation();

				RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnim.setDuration(1500);
				rotateAnim.setInterpolator(new LinearInterpolator());
				rotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
				mImageOuterCircle.setAnimation(rotateAnim);
			}
			mImageStartTestGage.clearAnimation();
			mTextTestNumber.clearAnimation();
			mTextCalibrationReminder.clearAnimation();

			if (mAlertMustCalibration != null && mAlertMustCalibration.isShowing())
				mAlertMustCalibration.dismiss();

			enabledGameButton(false);
		}
	}

	/**
	 * Central dispatcher. When connected it asks for pairing data. Otherwise it resets the device
	 * figures and, with the adapter on, scans when no address is chosen or connects to the chosen
	 * one. Both paths refresh the display.
	 */
	private void updateConnectionState() {
		if (mBluetoothLeService == null)
			return;

		if (mBluetoothLeService.isConnectionState()) {
			// 바로 읽지 않고 1초 후 읽는다
			requestBluetoothData(Consts.BLE_STATUS_REQUEST_PAIRING_START);
		} else {
			mBattery = 0;
			mTestCount = 0;
			mCalibrationDday = 0;
			mIsUpdateCalibrationDday = false;
			if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
				if (mDeviceAddress.isEmpty())
					scanDevice();
				else
					connectDevice();
			}

			if (mLoadingBar != null && mLoadingBar.isShowing())
				mLoadingBar.dismiss();
		}
		updateDisplay();
	}

	/**
	 * The status is stored before anything is sent, so mStandRunnable knows what to retry. Example
	 * for a pairing request at t = 0: the loading dialog shows, at 1 s the service status is set
	 * and a stand-by is armed for 6 s, and a pairing reply before then re-arms it to one second
	 * later.
	 */
	private void requestBluetoothData(int status) {
		Log.d("sunLog", "[MainActivity_requestBluetoothData]");
		if (mBluetoothLeService == null)
			return;
		mAppStatus = status;
		switch (status) {
			case Consts.BLE_STATUS_REQUEST_PAIRING_START:
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_PAIRING_START);
						StandByBluetoothData(true, SCAN_DEVICE_CONNECTION_TIME);
					}
				}, 1000);

				if (mLoadingBar == null) {
					mLoadingBar = new BasicLoadingDialog(this);
					mLoadingBar.setOnBackListener(mLoadingBarBackListener);
				}

				// The dialog shows only before the service has marked the device connected. On
				// services discovered, that flag is set just after this call returns.
				if (!mLoadingBar.isShowing() && !mBluetoothLeService.mDeviceConnected) {
					mLoadingBar.show();
				}
				break;
			case Consts.BLE_STATUS_REQUEST_SINGLE_TEST_DATA:
				mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_04_UUID);
				break;
		}
	}

	private void StandByBluetoothData(boolean useTimer, int delay) {
		// Only one stand-by can be pending, because the old one is always removed first. Passing
		// false simply cancels it.
		mStandHandler.removeCallbacks(mStandRunnable);
		if (useTimer) {
			mStandHandler.postDelayed(mStandRunnable, delay);
		}
	}

	private void updateBluetoothData(int status, byte[] data) {
		// Logs the raw bytes as spaced hex, for example {0x0A, 0xFF} becomes "0A FF ".
		StringBuilder sb = new StringBuilder();
		for (byte b:data)
			sb.append(String.format("%02X ", b));
		Log.d("sunLog", "[MainActivity_updateBluetoothData]  " + sb);

		AFMUtil.BluetoothData bluetoothData = AFMUtil.checkDataResult(status, data);
		// A null result means the bytes were not accepted for this status. The loading dialog is
		// closed and error code 9 is shown.
		if (bluetoothData == null) {
			if (mLoadingBar != null && mLoadingBar.isShowing())
				mLoadingBar.dismiss();

			showErrorDialog(9);
			return;
		}

		switch (bluetoothData.status) {
			case Consts.BLE_STATUS_ERROR: {
				showErrorDialog(bluetoothData.error);
				updateDisplay();
				break;
			}
			case Consts.BLE_STATUS_PAIRING_START: {

				mAppStatus = Consts.BLE_STATUS_PAIRING_START;
				mBattery = bluetoothData.battery;
				mTestCount = bluetoothData.usedCount;
				mCalibrationDday = bluetoothData.dDay;
				mIsUpdateCalibrationDday = true;

				// Either limit alone is enough: reaching the test-count limit or the
				// calibration-day limit shows the blocking calibration dialog.
				if(mTestCount >= Consts.ERROR_TEST_NUMBER_COUNT || mCalibrationDday >= Consts.ERROR_CALIBRATION_DAY) {
					showMustCalibrationDialog();
				}

				updateDisplay();
				// Resets paging before a new download. The 1-second stand-by then reaches the
				// PAIRING_START case of mStandRunnable, which requests the first page.
				mTotalSingleData = 0;
				mOffsetSingleData = 0;

				StandByBluetoothData(true, 1000);
				break;
			}
			case Consts.BLE_STATUS_START_TEST: {
				// A start request from the device opens the test screen only while connected and
				// after the loading dialog exists and is hidden, meaning the initial sync is done.
				// If the dialog was never created, the request is ignored.
				if(mBluetoothLeService != null && mBluetoothLeService.isConnectionState() && mLoadingBar !=null && mLoadingBar.isShowing() == false)
				{
					mIsIntentionalLeaving = true;
					moveToSelectUserActivity();
				}
				break;
			}
			case Consts.BLE_STATUS_SINGLE_TEST_DATA: {

				mAppStatus = Consts.BLE_STATUS_SINGLE_TEST_DATA;
				if(mTotalSingleData == 0) {
					// The total comes from the first byte of the first reply, masked to 0 to 255,
					// and later replies leave it alone. Example: with a total of 25 and ten
					// records per reply, the offsets go 10, 20, 30, and the download stops at 30.
					mTotalSingleData = data[0] & 0xFF;
				}

				if(bluetoothData.arrSingleData != null)
				{
					for(int i=0; i<bluetoothData.arrSingleData.length; i++)
					{
						saveData(bluetoothData.arrSingleData[i]);
					}
					mOffsetSingleData+=bluetoothData.arrSingleData.length;
				}

				if(mTotalSingleData > mOffsetSingleData)
				{
					byte[] value = new byte[2];
					value[0] = 0x00;
					value[1] = (byte)(mOffsetSingleData & 0xFF);
					// Asks for the next page from the new offset, and arms a one-second retry that
					// repeats the request through mStandRunnable.
					mBluetoothLeService.writeSingleCharacteristic(Consts.BLE_CHAR_04_UUID, value);
					StandByBluetoothData(true, 1000);
				}
				else
				{
					// All records are in, so the retry is cancelled, the loading dialog closes,
					// and the service is told the single-data step finished.
					StandByBluetoothData(false, 0);
					if (mLoadingBar != null && mLoadingBar.isShowing())
						mLoadingBar.dismiss();
					BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_SINGLE_TEST_DATA);
				}

				// Every single-data reply refreshes the serial label, and an empty serial clears
				// and disables it.
				if(!bluetoothData.serialId.isEmpty()) {
					mDeviceSerialId = bluetoothData.serialId;
					mTextSerialId.setText(String.format("S/N: %s", mDeviceSerialId));
					mTextSerialId.setEnabled(true);
				}
				else {
					mDeviceSerialId = "";
					mTextSerialId.setText("");
					mTextSerialId.setEnabled(false);
				}

				break;
			}
		}
	}

	@Override
	protected void moveLoadingBarBack() {
		moveBack();
	}

	/**
	 * Stores one downloaded reading as an own-type entry stamped with the phone's current time,
	 * not the device's. Records from one download therefore get nearly the same timestamp.
	 * Position, picture and memo are empty, and single_test is true.
	 */
	private void saveData(int value) {

		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String dateString = sdf.format(date);

		AFMObject obj = new AFMObject();
		obj.type = Consts.DATA_TYPE_MINE;
		obj.date = dateString;
		obj.value = String.valueOf(value);
		obj.position_lat = "";
		obj.position_lng = "";
		obj.picture = "";
		obj.memo = "";
		obj.single_test = true;

		double index = (double)App.getInstance().getDBManager().insertData(obj);
		Log.d("sunLog", "[MainActivity_saveData] index : " + index+" | value :"+value);

	}

	private void turnOnBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			// From Android 9 the location switch is requested through GpsUtils first. Bluetooth
			// enabling is requested only if isGPS is already true when turnGPSOn returns and the
			// adapter is neither on nor turning on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				new GpsUtils(this).turnGPSOn(new GpsUtils.onGpsListener() {
					@Override
					public void gpsStatus(boolean isGPSEnable) {
						isGPS = isGPSEnable;
					}
				});
				if (isGPS && (bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON && bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON && !bluetoothAdapter.isEnabled())) {
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBTIntent, 1);
				}
			} else {
				if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON &&
						bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON && !bluetoothAdapter.isEnabled()) {
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBTIntent, 1);
				}
			}
		}
	}

	private void scanDevice() {
		Log.d("sunLog", "[MainActivity_scanDevice]");
		// Cancels the previous timeout before a new scan, so only one timeout is ever pending.
		mConnectHandler.removeCallbacks(mConnectRunnable);
		mBluetoothLeService.scanLeDevice(true, -1);

		// In remembered-device mode, the reconnect dialog is offered if nothing has connected
		// after seven seconds.
		if (mIsPreconnectDevice) {
			mConnectHandler.postDelayed(
					mConnectRunnable = new Runnable() {
						@Override
						public void run() {
							if (mBluetoothLeService != null && !mBluetoothLeService.isConnectionState())
								showReconnectDialog();
						}
					}, PRECONNECT_DEVICE_SCAN_TIME);
		}
	}

	private void connectDevice() {
		if (mBluetoothLeService == null)
			return;

		boolean isConnect = mBluetoothLeService.connect(mDeviceAddress, mIsPreconnectDevice);
		Log.d("sunLog", "[MainActivity_connectDevice]" + " isConnect - " + isConnect);
		mConnectHandler.removeCallbacks(mConnectRunnable);

		// A remembered device gets seven seconds before the reconnect dialog. A fresh address gets
		// five, after which it is cleared and updateConnectionState starts a new scan.
		if (mIsPreconnectDevice) {
			mConnectHandler.postDelayed(
					mConnectRunnable = new Runnable() {
						@Override
						public void run() {
							if (mBluetoothLeService != null && !mBluetoothLeService.isConnectionState())
								showReconnectDialog();
						}
					}, PRECONNECT_DEVICE_SCAN_TIME);
		} else {
			mConnectHandler.postDelayed(
					mConnectRunnable = new Runnable() {
						@Override
						public void run() {
							if (mBluetoothLeService != null && !mBluetoothLeService.isConnectionState()) {
								mDeviceAddress = "";
								updateConnectionState();
							}
						}
					}, SCAN_DEVICE_CONNECTION_TIME);
		}
	}

	private void showReconnectDialog() {
		// The dialog is built once and reused. The first listener leaves remembered-device mode,
		// so the next unknown scan result opens the PIN dialog. The second listener stays in that
		// mode and retries.
		if (mAlertReconnect == null) {
			mAlertReconnect = new AfmAlertDialog(MainActivity.this, getString(R.string.alert_title), getString(R.string.msg_not_find_pre_divice), new OnClickListener() {

				@Override
				public void onClick(View v) {
					mConnectHandler.removeCallbacks(mConnectRunnable);
					mAlertReconnect.dismiss();
					mDeviceAddress = "";
					mIsPreconnectDevice = false;
					updateConnectionState();
				}
			},
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							mAlertReconnect.dismiss();
							mIsPreconnectDevice = true;
							updateConnectionState();
						}
					});

		}
		mAlertReconnect.setCancelable(false);
		mAlertReconnect.show();
	}

	private void showMustCalibrationDialog() {
		// Created once and non-cancelable. It is rebuilt only after changeLanguage discards it.
		if(mAlertMustCalibration == null) {
			mAlertMustCalibration = new AfmAlertDialog(MainActivity.this, getString(R.string.alert_title), getString(R.string.msg_must_calibration), null);
			mAlertMustCalibration.setCancelable(false);
		}

		if (!mAlertMustCalibration.isShowing())
			mAlertMustCalibration.show();
	}

	private void moveToSelectUserActivity() {
		startActivity(new Intent(this, SelectUserActivity.class));
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	private String mScanAddress = "";

	private void showConnectionPinDialog(String address) {
		// The address is kept for the pair listener. Any open PIN dialog is replaced, so only the
		// latest scanned device can be paired.
		mScanAddress = address;

		if (mAlertPin != null && mAlertPin.isShowing())
			mAlertPin.dismiss();
		mAlertPin = null;

		mIsIntentionalLeaving = true;
		mAlertPin = new AfmPinDialog(this, mAlertPairListener, mAlertCancelListener);
		mAlertPin.show();
	}

	private final View.OnClickListener mAlertPairListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mAlertPin == null)
				return;

			// Only the input "000000", compared ignoring case, is accepted. On a match the stored
			// address is connected as a fresh device with the five-second timeout; any other input
			// marks the dialog with an error and leaves it open.
			if (mAlertPin.getInputPinNumber().equalsIgnoreCase("000000")) {
				if (mAlertPin.isShowing())
					mAlertPin.dismiss();
				mIsPreconnectDevice = false;
				mDeviceAddress = mScanAddress;
				updateConnectionState();
			} else
				mAlertPin.setError(true);

		}
	};

	private final View.OnClickListener mAlertCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mAlertPin != null && mAlertPin.isShowing())
				mAlertPin.dismiss();

			// Cancelling returns to remembered-device mode and rescans.
			mDeviceAddress = "";
			mIsPreconnectDevice = true;
			updateConnectionState();
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d("sunLog", "######################### bind");
			// The service is published through App so that onResume and other screens can reach
			// it. If initialize fails, the screen closes.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			App.getInstance().setBLEService(mBluetoothLeService);

			if (!mBluetoothLeService.initialize()) {
				finish();
			} else {
				updateConnectionState();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clears the App's reference as well, so no stale service is handed out.
			mBluetoothLeService = null;
			App.getInstance().setBLEService(mBluetoothLeService);
			Log.d("sunLog", "######################### unbind");
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
				// An address matching either remembered entry, ignoring case, is connected
				// straight away. An unknown address opens the PIN dialog only outside
				// remembered-device mode.
				case "com.android.afm.en.service.ACTION_SCAN_DEVICE": {
					String address = intent.getStringExtra("com.android.afm.en.service.EXTRA_DATA");
					if (mRecentDeviceAddress0.equalsIgnoreCase(address)) {
						mDeviceAddress = address;
						updateConnectionState();
					} else if (mRecentDeviceAddress1.equalsIgnoreCase(address)) {
						mDeviceAddress = address;
						updateConnectionState();
					} else if (!mIsPreconnectDevice) {
						showConnectionPinDialog(address);
					}
					break;
				}
				case "com.android.afm.en.service.ACTION_GATT_CONNECTED": {
					break;
				}
				case "com.android.afm.en.service.ACTION_GATT_DISCONNECTED": {

					// After a disconnect, the screen returns to remembered-device mode, rescans,
					// and asks for Bluetooth again if it has been turned off.
					mDeviceAddress = "";
					mIsPreconnectDevice = true;
					updateConnectionState();
					turnOnBluetooth();

					break;
				}
				case "com.android.afm.en.service.ACTION_GATT_SERVICES_DISCOVERED": {
					Log.d("sunLog", "[BroadcastReceiver] SERVICES DISCOVERED!");

					// updateConnectionState now sees the link as connected and starts the pairing
					// request. The connect timeout is cancelled so it cannot rescan.
					// mDeviceConnected is set afterwards, so the loading dialog still shows.
					updateConnectionState();
					mConnectHandler.removeCallbacks(mConnectRunnable);
					mBluetoothLeService.mDeviceConnected = true;
					break;
				}
				case "com.android.afm.en.service.ACTION_DATA_AVAILABLE": {

					// A missing status extra is read as 0.
					int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
					final byte[] data = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");

					updateBluetoothData(status, data);

					break;
				}
				case "com.android.afm.en.service.ACTION_CONNECT_ADDRESS": {
					String address = intent.getStringExtra("com.android.afm.en.service.EXTRA_DATA");
					Log.d("sunLog", "[BroadcastReceiver] action : " + action);
					Log.d("sunLog", "[BroadcastReceiver] data : " + address);

					PreferenceManager pManager = PreferenceManager.getInstance(mActivity);
					Preference preference = pManager.getSetting();

					// Keeps a two-entry most-recent list, both in memory and in preferences.
					// Connecting C when the list is [A, B] gives [C, A] and drops B; connecting B
					// gives [B, A]; connecting A leaves it unchanged.
					if (!mRecentDeviceAddress0.equalsIgnoreCase(address)) {
						mRecentDeviceAddress1 = mRecentDeviceAddress0;
						mRecentDeviceAddress0 = address;
						preference.recentAddress1 = preference.recentAddress0;
						preference.recentAddress0 = address;
						pManager.saveSetting(preference);
					}
					break;
				}
				case BluetoothAdapter.ACTION_STATE_CHANGED: {
					// When Bluetooth is switched off, enabling is requested again. When it comes
					// back on, scanning or connecting resumes.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (state) {
						case BluetoothAdapter.STATE_OFF:
							turnOnBluetooth();
							break;
						case BluetoothAdapter.STATE_ON:
							updateConnectionState();
							break;
					}
				}
			}
		}
	};

	/**
	 * Every action handled by mGattUpdateReceiver must be added here, or it is never delivered.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.afm.en.service.ACTION_SCAN_DEVICE");
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.android.afm.en.service.ACTION_CONNECT_ADDRESS");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}


	/**
	 * Written by the GpsUtils callback and by onActivityResult, and read by turnOnBluetooth.
	 */
	private boolean isGPS;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case GpsUtils.GPS_REQUEST:
				// -1 is Activity.RESULT_OK. The Bluetooth enable request uses request code 1 and
				// gets no handling here.
				if (resultCode == -1)
					isGPS = true;
				break;
		}
	}
}
