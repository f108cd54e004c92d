/*
 * Data screen that shows the device's test count and calibration reminder while a BLE connection
 * is up, and offers moves to the graph and detail screens. It listens for GATT disconnect and data
 * broadcasts only between onResume and onPause. A disconnect hides the counts and disables the
 * game button, and an error packet opens BaseActivity's error dialog. onPause drops the BLE
 * connection unless the screen is left through one of its own moves or a bottom menu move, since
 * those set mIsIntentionalLeaving first.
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

import androidx.core.content.ContextCompat;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

public class DataActivity extends BaseActivity implements View.OnClickListener {

    private BluetoothLeService mBleService;

    private BasicTextView mTextTestNumber;
    private BasicTextView mTextCalibrationReminder;

    private BasicButton mBtnBack;
    private BasicButton mBtnGraph;
    private BasicButton mBtnDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        // Must run after setContentView so findViewById finds the views.
        initializeUI();
        
        BluetoothLeService BLEservice = App.getInstance().getBLEService();
        // With a live connection, the BLE status changes to data, replacing the pairing start set
        // by the bottom menu move. Without a connection nothing changes.
        if( BLEservice != null ) {
        	/* check ble connection */
        	if( BLEservice.isConnectionState() == true ) {
        		/* keep current ble connection. */
        		BluetoothLeService.setChangeStatus(BLEservice, Consts.BLE_STATUS_DATA);
        	}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on each resume, since the connection may have changed while this screen was
        // hidden.
        updateTestNumber();

        // Registered on every resume and unregistered on every pause, so the two calls stay
        // paired. Not exported, so only this app's broadcasts arrive.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if( mGattUpdateReceiver != null ) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        /** disconnect when not leaving through a menu **/
        if( !mIsIntentionalLeaving )
        {
            // A pause not caused by a deliberate move, such as going to the background, closes the
            // connection, but only when a GATT object exists. Graph and detail moves keep the
            // connection because onClick sets the flag first.
            BluetoothLeService BLEService = App.getInstance().getBLEService();
            if( BLEService != null ) {
                if( BLEService.isNullBLEGatt() == false ) {
                	BLEService.disconnect();
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Reverses the slide used by the bottom menu move into this screen.
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);

        Log.d("sunLog", "[DataActivity_finish]task count : " + App.getInstance().getTaskManager().mArrActivityList.size());
    }

    @Override
    public void onBackPressed() {
        // Back goes home instead of just finishing, and the flag keeps onPause from disconnecting.
        mIsIntentionalLeaving = true;
        
        moveToHomeActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_data_back: {
                mIsIntentionalLeaving = true;
                
                moveToHomeActivity();
                break;
            }
            case R.id.btn_data_main_detail: {
                mIsIntentionalLeaving = true;
                
                moveToDataDetailActivity();
                break;
            }
            case R.id.btn_data_main_graph: {
                mIsIntentionalLeaving = true;
                
                moveToDataGraphActivity();
                break;
            }
        }
    }

    /**
     * The bottom data button is marked selected. The back, graph and detail buttons must be in the
     * layout, as they are used without a null check.
     */
    @Override
    protected void initializeUI() {
        super.initializeUI();

        ImageButton btnData = (ImageButton) findViewById(R.id.btn_bottom_menu_data);
        if( btnData != null ) { btnData.setSelected(true); }

        mTextTestNumber = (BasicTextView) findViewById(R.id.text_data_test_number);
        mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_data_calibration_reminder);

        mBtnBack = (BasicButton) findViewById(R.id.btn_data_back);
        mBtnBack.setOnClickListener(this);
        
        mBtnGraph = (BasicButton) findViewById(R.id.btn_data_main_graph);
        mBtnGraph.setOnClickListener(this);

        mBtnDetail = (BasicButton) findViewById(R.id.btn_data_main_detail);
        mBtnDetail.setOnClickListener(this);
    }

    /**
     * Shows the counts from the service's static fields only while connected; otherwise both views
     * are removed from the layout with GONE.
     */
    private void updateTestNumber() {
    	BluetoothLeService BLEService = ((App)getApplication()).getBLEService();
    	if( BLEService != null && BLEService.isConnectionState() ) {
            mTextTestNumber.setText(BluetoothLeService.mTestNumber);
            mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
            
            mTextTestNumber.setVisibility(View.VISIBLE);
            mTextCalibrationReminder.setVisibility(View.VISIBLE);
    		
    	}
    	else {
    		mTextTestNumber.setVisibility(View.GONE);
    		mTextCalibrationReminder.setVisibility(View.GONE);
    	}    	
    }

    /**
     * Graph and detail open on top without finishing this screen, so Back returns here.
     */
    private void moveToDataGraphActivity(){
        Intent intent = new Intent(this, DataGraphActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private void moveToDataDetailActivity(){
        Intent intent = new Intent(this, DataDetailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	// A disconnect disables the game button and, through updateTestNumber, hides the
        	// counts.
        	if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                enabledGameButton(false);
                updateTestNumber();
        	} 
            else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // Status defaults to 0 when absent, and a null result from checkDataResult is
                // ignored.
                int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
                final byte[] data = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");
                AFMUtil.BluetoothData blData = AFMUtil.checkDataResult(status, data);
                if( blData != null ) {
	                // Only error-status packets act here. The code goes to showErrorDialog, which
	                // may drop it when off a testing screen or while a dialog is already showing.
	                if( blData.status == Consts.BLE_STATUS_ERROR ) {
	                    showErrorDialog(blData.error);
	                    return;
	                }
                }
            }
        }
    };

    /** action filter **/
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These action strings must match those compared in onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
