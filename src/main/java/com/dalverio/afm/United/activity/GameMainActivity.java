/*
 * Lets the user pick how many testers (1 to MAX_GAME_TESTER_NUMBER) will play, then passes that
 * count to GameMemberActivity. The picker is a choice dialog over labels built in onCreate;
 * setTesterNumber keeps mNumberTester and the button text in step. onResume moves the BLE service
 * to the member-number stage when it is connected, and otherwise calls moveToHomeActivity. A
 * receiver is registered in onResume and unregistered in onPause. It calls moveToHomeActivity on a
 * GATT disconnect and shows an error dialog when incoming data has error status.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmChoiceItemDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

public class GameMainActivity extends BaseActivity implements View.OnClickListener {

    private BluetoothLeService mBleService = null;
    /**
     * Sets both the label array size and the range the dialog offers. setTesterNumber indexes
     * mArrTesterNumber[n-1], so n must stay within 1..MAX.
     */
    public final int MAX_GAME_TESTER_NUMBER = 5;

    private BasicTextView mTextTestNumber;
    private BasicTextView mTextCalibrationReminder;
    private BasicButton mBtnNumberTester;
    private String[] mArrTesterNumber;
    /**
     * A 1-based tester count whose label sits at index mNumberTester-1. It is 0 until onCreate
     * sets 1.
     */
    private int mNumberTester = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_main);

        initializeUI();

        // Make tester number list
        mArrTesterNumber = new String[MAX_GAME_TESTER_NUMBER];
        // Each label is formatted with i+1, so entry 0 reads as one tester and entry 4 as five.
        for (int i = 0; i < MAX_GAME_TESTER_NUMBER; i++) {
            String strNumber = String.format(getString(R.string.game_main_tester_number), i+1);
            mArrTesterNumber[i] = strNumber;
        }
        // Must run after initializeUI, because setTesterNumber writes to mBtnNumberTester.
        mNumberTester = 1;
        setTesterNumber(mNumberTester);

        // Shows or hides the counters from the connection state at creation; onResume does not
        // call this again.
        updateTestNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App app = App.getInstance();
        mBleService = app.getBLEService();
        // Only a live connection advances the device status to the member-number stage.
        if(mBleService != null && mBleService.isConnectionState()) {
            BluetoothLeService.setChangeStatus(mBleService, Consts.BLE_STATUS_GAME_MEMBER_NUMBER);
        }
        else{
            // Execution still reaches registerReceiver below, so onPause always has a registration
            // to undo.
            moveToHomeActivity();
        }

        // Not exported, so other apps cannot deliver to it. It is live only between onResume and
        // onPause.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back goes to moveToHomeActivity instead of finishing to whatever screen is beneath.
        moveToHomeActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_game_back:
                moveToHomeActivity();
                break;
            case R.id.btn_game_main_number:{
                // Preselects index mNumberTester-1. With 3 testers it highlights position 2, and
                // picking position 4 sets 5 testers.
                AfmChoiceItemDialog pick = new AfmChoiceItemDialog(this, mArrTesterNumber, mNumberTester - 1, new AfmChoiceItemDialog.OnItemSelectListener() {

                    @Override
                    public void onSelectItem(int position) {
                        setTesterNumber((position + 1));
                    }
                });
                pick.show();
            }
            break;
            case R.id.btn_btn_game_main_next:
                moveGameMemberActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initializeUI() {
        super.initializeUI();

        // The bottom tab may be absent from this layout, hence the null check. The other views are
        // used without one.
        ImageButton btnTab = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
        if(btnTab != null)
            btnTab.setSelected(true);

        BasicButton btnBack = (BasicButton) findViewById(R.id.btn_game_back);
        btnBack.setOnClickListener(this);

        mTextTestNumber = (BasicTextView) findViewById(R.id.text_game_test_number);
        mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_game_calibration_reminder);

        mBtnNumberTester = (BasicButton) findViewById(R.id.btn_game_main_number);
        mBtnNumberTester.setOnClickListener(this);
        BasicButton btnNext = (BasicButton) findViewById(R.id.btn_btn_game_main_next);
        btnNext.setOnClickListener(this);
    }

    private void updateTestNumber(){
        App app = (App) getApplication();
        BluetoothLeService bleService = app.getBLEService();
        if(bleService != null && bleService.isConnectionState()) {
            mTextTestNumber.setText(BluetoothLeService.mTestNumber);
            mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
            mTextTestNumber.setVisibility(View.VISIBLE);
            mTextCalibrationReminder.setVisibility(View.VISIBLE);
        }
        else{
            mTextTestNumber.setVisibility(View.GONE);
            mTextCalibrationReminder.setVisibility(View.GONE);
        }
    }

    private void setTesterNumber(int testerNumber){
        mNumberTester = testerNumber;
        // For example, testerNumber 3 shows the label at index 2. A value outside 1..MAX throws
        // ArrayIndexOutOfBoundsException.
        String number = mArrTesterNumber[mNumberTester-1];
        mBtnNumberTester.setText(number);
    }

    private void moveGameMemberActivity(){
        App app = App.getInstance();
        BluetoothLeService bleService = app.getBLEService();
        // The connection is checked again at click time because it may have dropped since
        // onResume.
        if(bleService != null && bleService.isConnectionState()) {
            Intent intent = new Intent(this, GameMemberActivity.class);
            // GameMemberActivity reads this extra with a default of 0 and builds that many rows.
            intent.putExtra(GameMemberActivity.INTENT_GAME_TESTER_NUMBER, mNumberTester);
            startActivity(intent);
            // Finishing removes this screen from the back stack; GameMemberActivity's back action
            // starts a new instance instead.
            finish();
        }
        else{
            moveToHomeActivity();
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                moveToHomeActivity();
            } else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                // The status extra defaults to 0 when absent. A null result from checkDataResult
                // means there is nothing to act on.
                AFMUtil.BluetoothData data = AFMUtil.checkDataResult(intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0), intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA"));
                if(data == null) {
                    return;
                }
                else if(data.status == Consts.BLE_STATUS_ERROR) {
                    showErrorDialog(data.error);
                }
            }
        }
    };

    /**
     * The actions here must match the strings tested in onReceive. Any other action is never
     * delivered.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }
}
