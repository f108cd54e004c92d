/*
 * Lets the user choose whether the next test is their own or a friend's while a Bluetooth device
 * is connected. On resume it either tells the service the device is in user selection or calls
 * moveToHomeActivity when there is no connection, and it listens for GATT broadcasts until pause.
 * The back button, system back and choosing a user each set mIsIntentionalLeaving before leaving,
 * so onPause keeps the connection open; any other pause disconnects the device.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

/**
 * User Select
 */
public class SelectUserActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);

		initializeUI();
	}

	/**
	 * Called when resume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		BluetoothLeService bleService = App.getInstance().getBLEService();
		// When connected, the service is switched to the user selection status; otherwise there is
		// no device to act on and moveToHomeActivity is called.
		if (bleService != null && bleService.isConnectionState()) {
			// Status 15: user selection
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_SELECT_USER);
		} else {
			moveToHomeActivity();
		}

		// Register for broadcast receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	/**
	 * Called when pause
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Unregister broadcast receiver
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
		}

		// The back handlers and selectUserType set the flag before they leave; without it, opening
		// TestingActivity would disconnect the device.
		if (!mIsIntentionalLeaving) {
			BluetoothLeService bleService = App.getInstance().getBLEService();
			if (bleService != null && !bleService.isNullBLEGatt()) {
				// Disconnect bluetooth
				bleService.disconnect();
			}
		}
	}

	/**
	 * Called when finish activity
	 */
	@Override
	public void finish() {
		super.finish();

		// finish does not set mIsIntentionalLeaving itself, so each caller sets the flag before
		// calling it.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/**
	 * Called when navigation button is pressed
	 */
	@Override
	public void onBackPressed() {
		// Must be set before super.onBackPressed, which finishes the activity and so leads to
		// onPause.
		mIsIntentionalLeaving = true;
		super.onBackPressed();
	}

	/**
	 * Initialize UI
	 */
	@Override
	protected void initializeUI() {
		super.initializeUI();

		// Bottom button
		ImageButton btnDataTab = findViewById(R.id.btn_bottom_menu_home);
		if (btnDataTab != null) btnDataTab.setSelected(true);

		// Back button
		BasicButton btnBack = findViewById(R.id.btn_select_user_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIsIntentionalLeaving = true;
				finish();
			}
		});

		// Mine button
		BasicButton btnMine = findViewById(R.id.btn_select_user_mine);
		btnMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectUserType(Consts.DATA_TYPE_MINE);
			}
		});

		// Friend button
		BasicButton btnFriend = findViewById(R.id.btn_select_user_friend);
		btnFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectUserType(Consts.DATA_TYPE_FRIEND);
			}
		});

		// Set test number
		((BasicTextView) findViewById(R.id.text_select_user_test_number)).setText(
				BluetoothLeService.mTestNumber);

		// Set calibration d-day
		((BasicTextView) findViewById(R.id.text_select_user_calibration_dday)).setText(
				BluetoothLeService.mCalibrationDday);
	}

	/**
	 * Select user type
	 *
	 * @param type mine (1) or friend (2)
	 */
	private void selectUserType(int type) {
		// Marked intentional so the onPause caused by starting TestingActivity does not disconnect
		// the device; this activity is not finished and stays below TestingActivity.
		mIsIntentionalLeaving = true;

		Intent intent = new Intent(this, TestingActivity.class);
		// Passes Consts.DATA_TYPE_MINE or Consts.DATA_TYPE_FRIEND under the key intent_user_type.
		intent.putExtra("intent_user_type", type);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * Handles events fired by the Service.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	 * ACTION_DATA_AVAILABLE: received data from the device.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {

				// Losing the connection leaves this screen, since no user can be selected without
				// a device.
				moveToHomeActivity();
			} else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {

				// A missing status extra reads as 0, and checkDataResult may return null, which
				// the check below allows for.
				int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
				byte[] data = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");
				AFMUtil.BluetoothData convertData = AFMUtil.checkDataResult(status, data);
				// Status 14: the device reported an error
				if (null != convertData && Consts.BLE_STATUS_ERROR == convertData.status) {

					showErrorDialog(convertData.error);
				}
			}
		}
	};

	/**
	 * Create Intent Filter
	 *
	 * @return Intent Filter
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Covers exactly the two actions handled in onReceive.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
