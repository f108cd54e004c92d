/*
 * Ranks testers by how close each estimate came to the measured result and shows them in a
 * ListView. calculationRank computes each member's absolute gap between value and result value,
 * sorts the gaps in ascending order, and gives tied gaps the same rank. GameResultAdapter receives
 * both the member list and this ranking. The restart button, and a start-test status from the
 * device, call moveToGameActivity while connected. A disconnect keeps the results on screen but
 * disables the game button and hides the counters.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalverio.afm.United.adapter.GameResultAdapter;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMGameMemberObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GameResultActivity extends BaseActivity{

    /**
     * The extra key the previous screen must use to send the member list.
     */
    public static final String INTENT_GAME_TESTER_RESULT_LIST = "intent_tester_result_list";

    private GameResultAdapter mAdapterResult;
    private ArrayList<AFMGameMemberObject> mArrGameMember;
    /**
     * Sorted by gap, not by member order. Each entry keeps its member number so it can be linked
     * back to its member.
     */
    private ArrayList<GameResultDiff> mArrResultRank;

    private BasicTextView mTextTestNumber;
    private BasicTextView mTextCalibrationReminder;

    private ListView mListviewResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_result);

        Intent intent = getIntent();
        // Must run before calculationRank, which iterates it, and before initializeUI, which gives
        // it to the adapter.
        mArrGameMember = intent.getParcelableArrayListExtra(INTENT_GAME_TESTER_RESULT_LIST);
        calculationRank();
        initializeUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so the counters reflect the current connection each time the
        // screen returns.
        updateTestNumber();

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        moveToHomeActivity();
    }

    @Override
    protected void initializeUI() {
        super.initializeUI();

        ImageButton btnTab = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
        if(btnTab != null)
            btnTab.setSelected(true);

        BasicButton btnBack = (BasicButton) findViewById(R.id.btn_game_result_restart);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The connection is checked at click time; without one, the tap goes to
                // moveToHomeActivity instead.
                App app = (App) getApplication();
                BluetoothLeService bleService = app.getBLEService();
                if(bleService != null && bleService.isConnectionState()) {
                    moveToGameActivity();
                }
                else{
                    moveToHomeActivity();
                }
            }
        });
        mTextTestNumber = (BasicTextView) findViewById(R.id.text_game_result_test_number);
        mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_game_result_calibration_reminder);

        mListviewResult = (ListView) findViewById(R.id.listview_game_result_list);
        // calculationRank has already run, so mArrResultRank is filled and sorted when the adapter
        // gets it.
        mAdapterResult = new GameResultAdapter(GameResultActivity.this, mArrGameMember, mArrResultRank);
        mListviewResult.setAdapter(mAdapterResult);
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

    private void calculationRank(){
        // 1. calculation diff
        mArrResultRank = new ArrayList<>();
        for (int i = 0; i < mArrGameMember.size(); i++) {
            AFMGameMemberObject member = mArrGameMember.get(i);
            GameResultDiff diff = new GameResultDiff();
            diff.number = member.getNumber();
            // For example, value 0.05 and result 0.03 give a gap of 0.02. Overshooting and
            // undershooting by the same amount rank equally.
            diff.diff = Math.abs(member.getValue() - member.getResultValue());

            mArrResultRank.add(diff);
        }

        // 2. sort diff
        Collections.sort(mArrResultRank, mValueComparator);

        // 3. calculation rank
        float preDiff = -1;
        // preDiff starts at -1, which no absolute gap can equal, so the first entry always gets
        // rank 1.
        int rank = 0;
        for (int i = 0; i < mArrResultRank.size(); i++) {
            GameResultDiff user = mArrResultRank.get(i);
            // Competition ranking: gaps 0.01, 0.01, 0.03 give ranks 1, 1, 3. Only exactly equal
            // floats tie.
            if(user.diff != preDiff){
                rank = i + 1;
                preDiff = user.diff;
            }

            user.rank = rank;
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // Unlike the other game screens, a disconnect leaves the results visible and only
                // disables the game button.
                enabledGameButton(false);
                updateTestNumber();
            } else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                // A missing status extra reads as 0, and a null result is ignored.
                AFMUtil.BluetoothData data = AFMUtil.checkDataResult(intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0), intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA"));
                if(data == null) {
                    return;
                }
                if(data.status == Consts.BLE_STATUS_ERROR) {
                    showErrorDialog(data.error);
                }
                else if(data.status == Consts.BLE_STATUS_START_TEST) {
                    // A start-test signal from the device starts a new round, but only while
                    // connected.
                    App app = (App) getApplication();
                    BluetoothLeService bleService = app.getBLEService();
                    if(bleService != null && bleService.isConnectionState()) {
                        moveToGameActivity();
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


    /**
     * Orders by gap alone using Float.compare, which gives a total order that Collections.sort can
     * rely on.
     */
    private static final Comparator<GameResultDiff> mValueComparator = new Comparator<GameResultDiff>() {
        private final Collator   collator = Collator.getInstance();
        @Override public int compare(GameResultDiff object1, GameResultDiff object2) {
            return Float.compare(object1.diff, object2.diff);
        }
    };

    /**
     * One member's gap, number and rank, filled in by calculationRank. As a non-static inner
     * class, each instance holds a reference to the activity.
     */
    public class GameResultDiff{
        public float diff;
        public int number;
        public int rank;
    }
}
