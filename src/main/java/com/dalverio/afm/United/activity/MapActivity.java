/*
 * Shows one marker on a Google map at coordinates passed in the launching intent, while following
 * the Bluetooth device connection. The map is filled in asynchronously once the fragment is ready,
 * using the position built in onCreate. A GATT broadcast receiver is registered in onResume and
 * removed in onPause. On pause the device is disconnected unless finish has marked the exit as
 * intentional.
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvidex.sunlib.view.BasicButton;

public class MapActivity extends BaseActivity {

	// Fields
	public static final String INTENT_MAP_POSITION_LAT = "position_lat";
	public static final String INTENT_MAP_POSITION_LON = "position_lon";

	/**
	 * Camera zoom level used when the map first centres on the marker.
	 */
	private static final float MAP_ZOOM = 17.0f;

	// Fields
	private LatLng mPosition;
	private double mLatitude;
	private double mLongitude;

	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// Receive the position data from intent
		mLatitude = getIntent().getDoubleExtra(INTENT_MAP_POSITION_LAT, 0.0);
		mLongitude = getIntent().getDoubleExtra(INTENT_MAP_POSITION_LON, 0.0);

		// Built before getMapAsync so that the callback, which reads it, never sees a null
		// position.
		mPosition = new LatLng(mLatitude, mLongitude);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(mMapReadyCallback);

		initializeUI();
	}

	/**
	 * Called when resume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Register for broadcast receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a receiver registered at runtime must declare whether it is
			// exported; not exported keeps these broadcasts within this app.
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

		// finish sets this flag before the pause that follows it, so closing the map keeps the
		// connection, while leaving the screen any other way drops it.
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

		// Set after super.finish but still ahead of onPause, which the lifecycle delivers later.
		mIsIntentionalLeaving = true;
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/**
	 * Initialize UI
	 */
	@Override
	protected void initializeUI() {
		super.initializeUI();

		// Bottom button
		ImageButton btnDataTab = findViewById(R.id.btn_bottom_menu_data);
		// Highlights the data tab of the bottom menu when the layout includes it.
		if (btnDataTab != null) btnDataTab.setSelected(true);

		// Back button
		BasicButton btnBack = findViewById(R.id.btn_data_detail_map_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Add marker onto google map.
	 */
	private final OnMapReadyCallback mMapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			mMap = googleMap;
			// Runs only once the map is ready, so mMap stays null until then.
			mMap.addMarker(new MarkerOptions().position(mPosition).title("Marker"));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, MAP_ZOOM));
		}
	};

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

				// When the device link is lost, the game button is disabled and the screen stays
				// open.
				enabledGameButton(false);
			} else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {

				// A missing status extra reads as 0, and the status and raw bytes go to
				// AFMUtil.checkDataResult, which may return null.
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
		// Listens for exactly the two actions that onReceive tells apart, so no other broadcast
		// reaches it.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
