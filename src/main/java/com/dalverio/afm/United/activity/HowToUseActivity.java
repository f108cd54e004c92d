/*
 * Shows a two-page usage guide in a ViewPager whose prev and next buttons jump straight to page 0
 * or 1. On create, a connected device's service is told the app is in the guide stage. While the
 * screen is in front, a receiver shows the error dialog for device error reports and disables the
 * game button on disconnect. Pausing without mIsIntentionalLeaving set drops the device
 * connection.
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

import androidx.viewpager.widget.ViewPager;

import com.dalverio.afm.United.adapter.HowToUsePagerAdapter;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;

public class HowToUseActivity extends BaseActivity {
	
	private ViewPager mPager;
	private ImageButton mBtnPrev; 
	private ImageButton mBtnNext; 
	private BluetoothLeService mBleService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);

		initializeUI();
		// The buttons are set for page 0 directly here as well as from the page listener.
		mPager.setCurrentItem(0);
		updatePageButton(0);
		
		BluetoothLeService bluetoothService = App.getInstance().getBLEService();
		if(bluetoothService != null && bluetoothService.isConnectionState())
		{
			// Only done when a connected service exists; otherwise the guide shows without telling
			// the device.
			BluetoothLeService.setChangeStatus(bluetoothService, Consts.BLE_STATUS_HOW_TO_USE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// From API 34 the receiver is registered as not exported, so other apps' broadcasts don't
		// reach it.
		if(Build.VERSION.SDK_INT >= 34){
	        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			}else{
			   registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		

		if(mGattUpdateReceiver != null)
		{
			unregisterReceiver(mGattUpdateReceiver);
		}

		// When the pause comes without mIsIntentionalLeaving, the service is disconnected if it
		// holds a GATT.
		if(!mIsIntentionalLeaving)
		{
			BluetoothLeService service = App.getInstance().getBLEService();
			if(service != null && !service.isNullBLEGatt())
			{
				service.disconnect();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		moveToHomeActivity();
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();

		// Highlights the guide tab of the shared bottom menu when the layout has it.
		ImageButton button = (ImageButton)findViewById(R.id.btn_bottom_menu_guide);
		if(button != null)
			button.setSelected(true);
		
		mPager = (ViewPager)findViewById(R.id.pager_how_to_use);
		mPager.setAdapter(new HowToUsePagerAdapter(this));
		// Page changes, by swipe or button, keep the prev and next buttons in step.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				Log.d("sunLog", "onPageSelected - " + position);
				updatePageButton(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mBtnPrev = (ImageButton)findViewById(R.id.btn_how_to_use_prev);
		mBtnPrev.setOnClickListener(mPageClickListener);
		mBtnNext = (ImageButton)findViewById(R.id.btn_how_to_use_next);
		mBtnNext.setOnClickListener(mPageClickListener);
	}
	
	private final View.OnClickListener mPageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The buttons jump to fixed pages, so the guide is built for exactly two pages.
			switch (v.getId()) {
				case R.id.btn_how_to_use_prev:
					mPager.setCurrentItem(0);
					break;
				case R.id.btn_how_to_use_next:
					mPager.setCurrentItem(1);
					break;
			}
		}
	};

	private void updatePageButton(int position)
	{
		// Page 0 shows only next; any other page shows only prev.
		if(position == 0)
		{
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnPrev.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.GONE);
		}
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
            	// On disconnect the game button is disabled but the guide stays open.
            	enabledGameButton(false);
            } else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {
            	int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
                byte[] result = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");
                
                // Reports that checkDataResult rejects come back null and are ignored; of the
                // accepted ones only an error status is acted on.
                AFMUtil.BluetoothData data = AFMUtil.checkDataResult(status, result);
                
                if(data == null)
                	return;
        		
                switch (data.status) {
				case Consts.BLE_STATUS_ERROR:
					showErrorDialog(data.error);
					break;

				default:
					break;
				}
            }
        }
    };
    
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
