/*
 * Builds one input row per tester, using the count passed from GameMainActivity, and collects each
 * tester's name and estimated value. It stores them in AFMGameMemberObject entries and sends the
 * list to GameTestingActivity. mArrGameMember and the children of mLayoutList are kept
 * index-aligned: row i belongs to member i+1. The Start button and a start-test status from the
 * device both go through moveToStartGame, so both paths share the same validation. A receiver
 * active between onResume and onPause returns home on disconnect and shows errors. Tapping the
 * background hides the soft keyboard.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMGameMemberObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameMemberActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The key GameMainActivity writes the tester count under.
     */
    public static final String INTENT_GAME_TESTER_NUMBER = "intent_tester_number";

    /**
     * Number of rows to build. It is 0 when the extra is missing, which gives an empty list.
     */
    private int mTesterNumber = 0;

    private BasicTextView mTextTestNumber;
    private BasicTextView mTextCalibrationReminder;
    private RelativeLayout mLayoutBG;
    private LinearLayout mLayoutList;
    /**
     * Entry i matches child i of mLayoutList; moveToStartGame relies on that alignment.
     */
    private ArrayList<AFMGameMemberObject> mArrGameMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_member);
        Intent intent = getIntent();
        mTesterNumber = intent.getIntExtra(INTENT_GAME_TESTER_NUMBER, 0);

        initializeUI();
        // Must follow initializeUI, because it fills mLayoutList, which initializeUI looks up.
        initializeData();
        updateTestNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App app = App.getInstance();
        BluetoothLeService bleService = app.getBLEService();
        if(bleService != null && bleService.isConnectionState()) {
            // Advances the device to the member-info stage only while connected.
            BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_GAME_MEMBER_INFO);
        }
        else{
            moveToHomeActivity();
        }
        // Registered even after moveToHomeActivity, so the unregister in onPause always has a
        // match.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        // GameMainActivity finished itself before opening this screen, so going back starts a new
        // instance, which resets the count to 1.
        moveBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_game_member_back:
                moveBack();
                break;
            case R.id.layout_game_member_bg:{
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Any view attached to this window supplies a valid token. The list is used
                // because it is always present.
                imm.hideSoftInputFromWindow(mLayoutList.getWindowToken(), 0);
            }
            break;
            case R.id.btn_game_member_start:
                moveToStartGame();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initializeUI() {
        super.initializeUI();

        mLayoutBG = (RelativeLayout) findViewById(R.id.layout_game_member_bg);
        mLayoutBG.setOnClickListener(this);

        ImageButton btnTab = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
        if(btnTab != null)
            btnTab.setSelected(true);

        BasicButton btnBack = (BasicButton) findViewById(R.id.btn_game_member_back);
        btnBack.setOnClickListener(this);
        mTextTestNumber = (BasicTextView) findViewById(R.id.text_game_member_test_number);
        mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_game_member_calibration_reminder);
        BasicButton btnStart = (BasicButton) findViewById(R.id.btn_game_member_start);
        btnStart.setOnClickListener(this);
        mLayoutList = (LinearLayout) findViewById(R.id.list_game_member);
    }

    private void initializeData(){
        // Clears old rows so the list is rebuilt from scratch, giving exactly mTesterNumber rows
        // and members.
        mLayoutList.removeAllViews();
        mArrGameMember = new ArrayList<>();
        for (int i = 0; i < mTesterNumber; i++) {
            // Numbered i+1 to match the row label. The value is filled in later by
            // moveToStartGame.
            AFMGameMemberObject user = new AFMGameMemberObject(i+1, "", -1, -1);
            mArrGameMember.add(user);

            // With a null parent, the row root's layout_* attributes are ignored, and addView
            // applies default LinearLayout params.
            View convertView = LayoutInflater.from(this).inflate(R.layout.list_item_game_member, null, false);
            BasicTextView textNumber = (BasicTextView) convertView.findViewById(R.id.text_list_item_game_member_no);
            textNumber.setText(String.valueOf(i+1));
            BasicEditText editName = (BasicEditText) convertView.findViewById(R.id.edittext_list_item_game_member_name);
            editName.setText("");
            BasicEditText editValue = (BasicEditText) convertView.findViewById(R.id.edittext_list_item_game_member_estimated);
            editValue.setText("");
            mLayoutList.addView(convertView);
        }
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

    private void moveBack(){
        Intent intent = new Intent(this, GameMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every row needs both a name and a value. The first empty row, or one whose value is not a
     * number, stops here with no navigation. Rows before it have already been copied into their
     * members. The value text is read with Float.parseFloat.
     */
    private void moveToStartGame(){

        // Reads row i by child index, assuming the layout holds only the rows added in
        // initializeData.
        for(int i = 0; i < mTesterNumber; i++) {
            View convertView = mLayoutList.getChildAt(i);
            BasicEditText editName = (BasicEditText) convertView.findViewById(R.id.edittext_list_item_game_member_name);
            BasicEditText editValue = (BasicEditText) convertView.findViewById(R.id.edittext_list_item_game_member_estimated);
            if(editName.getText().toString().isEmpty() || editValue.getText().toString().isEmpty()) {
                return;
            }

            AFMGameMemberObject user = mArrGameMember.get(i);
            user.setName(editName.getText().toString());
            // The name is set before parsing, so a failing row keeps its new name. For example,
            // with 3 rows where row 2 has "abc", row 1 is fully copied, row 2 gets only its name,
            // and row 3 is untouched.
            try {
                user.setValue(Float.parseFloat(editValue.getText().toString()));
            } catch (NumberFormatException e) {
                return;
            }
        }

        App app = App.getInstance();
        BluetoothLeService bleService = app.getBLEService();
        // This screen is not finished, so returning from GameTestingActivity shows the same
        // entries.
        if(bleService != null && bleService.isConnectionState()) {
            Intent intent = new Intent(this, GameTestingActivity.class);
            // The key is a literal string, not a shared constant, so the receiving screen must
            // read exactly this key.
            intent.putParcelableArrayListExtra("intent_tester_list", mArrGameMember);
            startActivity(intent);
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
                // A missing status extra reads as 0, and a null result is ignored.
                AFMUtil.BluetoothData data = AFMUtil.checkDataResult(intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0), intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA"));
                if(data == null) {
                    return;
                }
                else if(data.status == Consts.BLE_STATUS_ERROR) {
                    showErrorDialog(data.error);
                }
                else if(data.status == Consts.BLE_STATUS_START_TEST) {
                    //Change Game Activity
                    App app = (App) getApplication();
                    // A start-test signal from the device takes the same path as the Start button,
                    // so it is ignored while any row is incomplete.
                    BluetoothLeService bleService = app.getBLEService();
                    if(bleService != null && bleService.isConnectionState()) {
                        moveToStartGame();
                    }
                }
            }
        }
    };

    /**
     * Listens for the same two actions that onReceive checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }
}
