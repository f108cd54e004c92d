/*
 * Runs a breath test for each member of a game group in turn, driving a BLE breath analyzer
 * through warm-up, blow wait, blowing, analyzing and result stages. The member list comes from the
 * launching intent. While the screen is in front, a receiver passes each data broadcast to
 * updateBluetoothData, whose switch advances mAppStatus, updates the gauge or spinner and re-arms
 * a delayed poll through StandByBluetoothData. A report of the stage already in mAppStatus is
 * ignored. A density result is stored in the current member, then the next member's test is
 * requested or, after the last one, the list goes to the result screen.
 */
package com.dalverio.afm.United.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMGameMemberObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.afm.United.view.ProgressGageView;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicLoadingDialog;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameTestingActivity extends BaseActivity {
	/**
	 * Extra key for the incoming Parcelable member list; GameResultActivity receives the list
	 * under a different key.
	 */
	public static final String INTENT_GAME_TESTER_LIST = "intent_tester_list";
	
	/**
	 * Milliseconds. Sets the blowing gauge length, and it or a multiple of it sets the delay
	 * before the next poll, e.g. 10000 ms while waiting for a blow.
	 */
	public static final int BLOWING_TIME = 5000;
	
	private ArrayList<AFMGameMemberObject> mArrGameMember;
	
	private BluetoothLeService mBluetoothLeService;
	
	/**
	 * Last device stage this screen acted on, one of the Consts.BLE_STATUS values, starting at 0.
	 * Each incoming status is compared with it so a repeated report doesn't restart a stage, and
	 * onBackPressed reads it.
	 */
	private int mAppStatus = 0;
	/**
	 * Read once in initializeData; mBeepSound is created only when this is true, so the beep calls
	 * in the status switch are guarded by it.
	 */
	private boolean mSoundOn = false;
	
	private AfmAlertDialog mAlertGoToHome;
	
	private BasicTextView mTextStatus;
	private BasicTextView mTextTesterName;
	private BasicTextView mTextTesterIndex;
	private BasicTextView mTextProgress;
	
	private FrameLayout mLayoutGage;
	private ProgressGageView mViewProgressGage;
	
	private FrameLayout mLayoutAnalyzing;
	private ImageView mImageAnalyzingGage;
	
	private BasicTextView mTextStatusAnalyzing;
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	
	/**
	 * Set by onPause. Once true, onResume only offers the go-home dialog instead of restarting the
	 * test, and onPause skips unregistering.
	 */
	private boolean mIsGoHome;
	
	private int mTestCount;
	private int mCalibrationDday;
	
	/**
	 * Index into mArrGameMember of the member under test; advanced only after that member's result
	 * is saved.
	 */
	private int mTesterIndex;
	private MediaPlayer mBeepSound;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_testing);

		// The list must be present and non-empty, since startWramingUp and saveTestData index it
		// by mTesterIndex.
		mArrGameMember = getIntent().getParcelableArrayListExtra(INTENT_GAME_TESTER_LIST);
		
		initializeUI();
		initializeData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetched again on every resume; the poll and start runnables use this field.
		mBluetoothLeService = App.getInstance().getBLEService();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// After a pause the test is not resumed; a non-cancelable dialog sends the user home.
		if(mIsGoHome)
		{
			if(mAlertGoToHome == null)
			{
				mAlertGoToHome = new AfmAlertDialog(this, getString(R.string.alert_title), getString(R.string.msg_go_to_main), mAlertClickListener);
				mAlertGoToHome.setCancelable(false);
			}
			mAlertGoToHome.show();
		}
		else
		{
			updateTestNumber();
			
			// Registered before the start request, so the device's replies to that request reach
			// updateBluetoothData.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			// Without a connected service there is nothing to test, so the screen goes home.
			if(mBluetoothLeService != null && mBluetoothLeService.isConnectionState())
				requestGameTestStart();
			else
				moveToHomeActivity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Only paused here; the player is released in onDestroy.
		if(mBeepSound != null)
			mBeepSound.pause();
		
		if(!mIsGoHome)
		{
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
			
			mIsGoHome = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending start and poll go with the screen, and so does the blinking prompt.
		mStandHandler.removeCallbacksAndMessages(null);
		if(mAnimWaitBlowing != null)
			mAnimWaitBlowing.cancel();
		if(mBeepSound != null)
		{
			mBeepSound.stop();
			mBeepSound.release();
			mBeepSound = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back works only up to the blow prompt; during blowing, analyzing and result the key does
		// nothing.
		if(	mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME 
			|| mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE
			|| mAppStatus == Consts.BLE_STATUS_WAIT_BLOW)
		{
			moveBack();
		}
			
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// The shared bottom menu button may be absent from the layout, hence the null check.
		ImageButton button = (ImageButton)findViewById(R.id.btn_bottom_menu_game);
		if(button != null)
			button.setSelected(true);
		
		((BasicButton)findViewById(R.id.btn_game_testing_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveBack();
			}
		});
		
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_game_testing_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_game_testing_calibration_reminder);
		
		mTextTesterName = (BasicTextView)findViewById(R.id.text_game_testing_Name);
		mTextTesterIndex = (BasicTextView)findViewById(R.id.text_game_testing_Number);
		mTextTesterName.setText("");
		mTextTesterIndex.setText("");
		
		// Gage (Warming Up)
		mLayoutGage = (FrameLayout)findViewById(R.id.layout_game_testing_gage);
		mViewProgressGage = (ProgressGageView)findViewById(R.id.view_game_testing_progress_gage);
		mTextProgress = (BasicTextView)findViewById(R.id.text_game_testing_progress_value);
		mTextStatus = (BasicTextView)findViewById(R.id.text_game_testing_status);
		
		mViewProgressGage.setProgress(0);
		mTextProgress.setText("00");
		mTextProgress.setText("");
		
		// Analyzing
		mLayoutAnalyzing = (FrameLayout)findViewById(R.id.layout_game_testing_analyzing);
		mTextStatusAnalyzing = (BasicTextView)findViewById(R.id.text_game_testing_status_analyzing);
		mImageAnalyzingGage = (ImageView)findViewById(R.id.image_game_testing_analyzing_gage);
	}

	private void initializeData() {
		mIsGoHome = false; 
		mTesterIndex = 0;
		mBluetoothLeService = App.getInstance().getBLEService();
		
		mSoundOn = PreferenceManager.getInstance(this).getSetting().soundOn;
		if(mSoundOn) {
			// Looping, so the beep repeats from the start of blowing until it is paused at
			// analyzing or on an error.
			mBeepSound = MediaPlayer.create(this, R.raw.beep);
			mBeepSound.setLooping(true);
		}
		
	}
	
	private void moveBack()
	{
		moveToGameActivity();
	}

	@Override
	protected void moveLoadingBarBack() {
		moveBack();
	}
	
	private void updateTestNumber()
	{
		// Shows the texts that updateBluetoothData stores in the service's static fields, only
		// while the service reports a connection; otherwise both views are hidden.
		BluetoothLeService service = ((App)getApplication()).getBLEService();

		if(service != null && service.isConnectionState())
		{

			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Carries the pending poll and the 500 ms start runnable; onDestroy clears both.
	 */
	Handler mStandHandler  = new Handler();
	Runnable mStandRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Polls the device by reading characteristic 01 through the service.
			mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_01_UUID);
		}
	};
	/**
	 * Cancels any pending poll first, so at most one waits; false only cancels. Each handled
	 * status pushes the poll back, so it fires only when no new status is handled within the
	 * delay.
	 */
	private void StandByBluetoothData(boolean flag, int delay){
		mStandHandler.removeCallbacks(mStandRunnable);
		if(flag)
			mStandHandler.postDelayed(mStandRunnable, delay);
	}
	/**
	 * Shows the loading dialog, which stays up until the first warm-up report with a nonzero
	 * waiting time, then after 500 ms passes the warm-up status to the service and schedules a
	 * poll 5000 ms later.
	 */
	private void requestGameTestStart(){
		if(mLoadingBar == null){
			mLoadingBar = new BasicLoadingDialog(this);
		}
		if(mLoadingBar != null && !mLoadingBar.isShowing()){
			mLoadingBar.show();
		}
		// Any value other than BLE_STATUS_WARM_UP_TIME lets the next warm-up report start the
		// gauge.
		mAppStatus = Consts.BLE_STATUS_REQUEST_WARM_UP_TIME; 
		mStandHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WARM_UP_TIME);
				StandByBluetoothData(true,BLOWING_TIME);
			}
		}, 500);
		
	}
	
	int mTotalSingleData = 0;
	int mOffsetSingleData = 0;
	
	private void updateBluetoothData(int _status, byte[] _data)
	{
		// Reports that AFMUtil.checkDataResult rejects come back null and are dropped; each
		// accepted report refreshes the counters before the switch.
		AFMUtil.BluetoothData data = AFMUtil.checkDataResult(_status, _data);
		
		if(data == null)
			return;

		mTestCount = data.usedCount;
		mCalibrationDday = data.dDay;
		BluetoothLeService.mTestNumber = String.format(getString(R.string.main_test_number), mTestCount);
		// Sign handling: a negative dDay keeps its own minus, zero gets "-" and a positive one
		// "+", so 7 gives reminder+"+7", -3 gives reminder+"-3" and 0 gives reminder+"-0".
		BluetoothLeService.mCalibrationDday = (mCalibrationDday < 0) ?  
				 getString(R.string.main_calibration_reminder)+ mCalibrationDday :  (mCalibrationDday == 0) ?
						 getString(R.string.main_calibration_reminder)+ "-" + mCalibrationDday :
				getString(R.string.main_calibration_reminder)+ "+" + mCalibrationDday;
		updateTestNumber();
		
		switch (data.status) {
		case Consts.BLE_STATUS_WARM_UP_TIME:
			// waitingTime is scaled by 100 to milliseconds: 30 gives a 3000 ms gauge and a poll
			// after 8000 ms. A zero waiting time is skipped and the loading dialog stays.
			if(mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME || data.waitingTime == 0) 
				break;
			if(mLoadingBar != null && mLoadingBar.isShowing()){
				mLoadingBar.dismiss();
			}
			startWramingUp(data.waitingTime * 100);
			StandByBluetoothData(true,(data.waitingTime * 100) + BLOWING_TIME);
			break;
		case Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE:
			// Completion is only recorded; the display does not change.
			if(mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE) 
				break;
			mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE;
			break;
		case Consts.BLE_STATUS_WAIT_BLOW:
			if(mAppStatus == Consts.BLE_STATUS_WAIT_BLOW) 
				break;
			
			// The new status goes to the service before the blinking prompt starts.
			BluetoothLeService.setChangeStatus(mBluetoothLeService,Consts.BLE_STATUS_WAIT_BLOW);
			startBlowingWait();
			StandByBluetoothData(true,BLOWING_TIME*2);
			break;
			
		case Consts.BLE_STATUS_BLOWING:
			if(mAppStatus == Consts.BLE_STATUS_BLOWING) 
				break;
			startBlowing();
			BluetoothLeService.setChangeStatus(mBluetoothLeService,Consts.BLE_STATUS_BLOWING);
			StandByBluetoothData(true,BLOWING_TIME*2);
			break;
			
		case Consts.BLE_STATUS_BLOWING_CAMERA:
			if(mAppStatus == Consts.BLE_STATUS_BLOWING_CAMERA) 
				break;
			mAppStatus = Consts.BLE_STATUS_BLOWING_CAMERA;
			StandByBluetoothData(true,BLOWING_TIME);
			break;
			
		case Consts.BLE_STATUS_ANALYZING:
			if(mAppStatus == Consts.BLE_STATUS_ANALYZING) 
				break;
			
			// The beep stops once analysis begins; the guard matters because mBeepSound exists
			// only with sound on.
			if(mSoundOn)
				mBeepSound.pause();
			
			BluetoothLeService.setChangeStatus(mBluetoothLeService,Consts.BLE_STATUS_ANALYZING);
			startAnalyzing();
			StandByBluetoothData(true,BLOWING_TIME);
			break;
			
		case Consts.BLE_STATUS_RESULT_DENSITY:
			if(mAppStatus == Consts.BLE_STATUS_RESULT_DENSITY) break;
			
			BluetoothLeService.setChangeStatus(mBluetoothLeService,Consts.BLE_STATUS_RESULT_DENSITY);
			// A failed save, a null member entry, ends the game on the home screen.
			if(!saveTestData(data.density))
			{
				moveToHomeActivity();
			}
			else
			{
				// With 3 members, indices 0 and 1 advance and request the next warm-up; index 2
				// opens the result screen.
				if(mTesterIndex == mArrGameMember.size() - 1)
				{
					moveToGameResultActivity();
				}
				else
				{
					mTesterIndex++;
					requestGameTestStart();
				}
			}
			// Set last, as requestGameTestStart sets 5, so a repeated report of this result is
			// ignored until the next member's test starts.
			mAppStatus = Consts.BLE_STATUS_RESULT_DENSITY;
			break;
			
		case Consts.BLE_STATUS_ERROR:
			// Stops the beep and points the base error dialog's click handler at
			// mGameErrorClickListener before showing it.
			if(mSoundOn)
				mBeepSound.pause();
			mErrorDialogClickListener = mGameErrorClickListener;
			showErrorDialog(data.error);
			
			break;
			
		default:
			break;
		}
	}
	
	protected View.OnClickListener mGameErrorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Code 1 drops the BLE connection. Codes 5 to 9 and 11 close the dialog and retest the
			// same member, because mTesterIndex is unchanged. Other codes only close the dialog.
			switch(mErrorCode)
			{
			case 1:
				((App)mActivity.getApplication()).getBLEService().disconnect();
				// On this screen the user goes home; the dismiss branch applies only when
				// mActivity is some other class.
				if(mActivity.getClass() == TestingActivity.class || mActivity.getClass() == GameTestingActivity.class)
				{
					moveToHomeActivity();
				}
				else
				{
					mErrorDialog.dismiss();
				}
				break;
			// Codes 5 to 9 fall through to the same handling as 11.
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				
			case 11:
				mErrorDialog.dismiss();
				requestGameTestStart();
				break;
				
			default:
				mErrorDialog.dismiss();
				break;

			}
		}
	};
	
	/**
	 * The go-home dialog's only action: dismiss, then go home.
	 */
	View.OnClickListener mAlertClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mAlertGoToHome.dismiss();
			moveToHomeActivity();
		}
	};

	/**
	 * Shows or hides overlay views over the top and bottom bars; false makes them visible to block
	 * those buttons during blowing and analyzing.
	 */
	private void enableTopButtomButtons(boolean enabled)
	{
		View topView = findViewById(R.id.view_game_testing_top_disable);
		View bottomView = findViewById(R.id.view_game_testing_bottom_disable);
		
		if(enabled)
		{
			topView.setVisibility(View.GONE);
			bottomView.setVisibility(View.GONE);
		}
		else
		{
			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the member's name and position, e.g. index 1 of 3 gives "2 / 3", and fills the gauge
	 * from 0 to 100 over time ms.
	 */
	private void startWramingUp(int time)
	{
		mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME;
		enableTopButtomButtons(true);
		
		// get throws for an index past the list end; a null entry only skips the labels.
		AFMGameMemberObject memberInfo = mArrGameMember.get(mTesterIndex);
		if(memberInfo != null)
		{
			mTextTesterName.setText(memberInfo.getName());
			mTextTesterIndex.setText(String.format("%d / %d", mTesterIndex + 1, mArrGameMember.size()));
		}
		
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);
		
		mTextStatus.setText(getResources().getString(R.string.testing_state_warming_up));
		
		setGageProgressStart(time, 0, 100);
	}
	
	private void startBlowingWait()
	{
		mAppStatus = Consts.BLE_STATUS_WAIT_BLOW;
		
		enableTopButtomButtons(true);
	
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);

		
		// 8500 ms is used when no service exists; otherwise the service's blow time sets the gauge
		// length.
		int blowingTime = 8500;
		BluetoothLeService bluetoothService = App.getInstance().getBLEService();  
		if(bluetoothService != null)
		{
			blowingTime = bluetoothService.getBlowTime();
		}
		
		Log.i("", "getBlowTime=" + blowingTime);
		setGageProgressStart(blowingTime, 0, 100);
		mTextProgress.setText("00");
		mTextStatus.setText(getResources().getString(R.string.testing_state_start_blowing));
		
		// A retest after an error comes here again: the earlier prompt stops blinking first.
		if(mAnimWaitBlowing != null)
			mAnimWaitBlowing.end();
		// Blinks the prompt: 1 to 3 over 500 ms, repeating. The listener recolours only when the
		// integer changes, 1 to light blue and 2 to white, while 3 keeps the colour.
		mAnimWaitBlowing = ValueAnimator.ofInt(1, 3);
		mAnimWaitBlowing.setDuration(500);
		mAnimWaitBlowing.setRepeatCount(Animation.INFINITE);
		mAnimWaitBlowing.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			// Per-listener memory of the last value, so each colour is set once per change and not
			// on every frame.
			int preValue = 0;
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer)animation.getAnimatedValue();
				
				if(preValue != value)
				{
					if(value == 1)
					{
						mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_light_blue));
					}
					else if(value == 2)
					{
						mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
					}
						
				}
				
				preValue = value;
				
			}
		});
		mAnimWaitBlowing.start();
	}
	
	private void startBlowing()
	{
		mAppStatus = Consts.BLE_STATUS_BLOWING;
		
		enableTopButtomButtons(false);

		
		mLayoutGage.setVisibility(View.VISIBLE);
		mLayoutAnalyzing.setVisibility(View.GONE);
		
		if(mSoundOn)
		{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			// Beeps only in normal ringer mode, so silent or vibrate stays quiet; seekTo(0)
			// restarts the loop from the start.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				mBeepSound.seekTo(0);
				mBeepSound.start();
			}
		}
		
		// Stops the prompt started in startBlowingWait and leaves the text white.
		mAnimWaitBlowing.end();
		mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
		mTextStatus.setText(getResources().getString(R.string.testing_state_keep_blowing));
		
		setGageProgressStart(BLOWING_TIME, 0, 100);
	}
	ValueAnimator mAnimWaitBlowing ;
	private void startAnalyzing()
	{
		mAppStatus = Consts.BLE_STATUS_ANALYZING;

		enableTopButtomButtons(false);
		
		mLayoutGage.setVisibility(View.GONE);
		mLayoutAnalyzing.setVisibility(View.VISIBLE);
		
		// Removes the earlier rotation before a new one is attached.
		mImageAnalyzingGage.clearAnimation();
		
		// One full turn about the image centre every 1500 ms, at constant speed, repeating without
		// end.
		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		anim.setDuration(1500);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(RotateAnimation.INFINITE);
		
		mImageAnalyzingGage.setAnimation(anim);
	}
	
	private boolean saveTestData(int density)
	{
		AFMGameMemberObject memberInfo = mArrGameMember.get(mTesterIndex);
		if(memberInfo == null)
			return false;
		
		// The raw density becomes a string in the user's unit and denominator, which is parsed
		// back to a float for the member's result.
		memberInfo.setResultValue(Float.parseFloat(AFMUtil.convertValueToUnitString(PreferenceManager.getInstance(this).getSetting().unit, density, PreferenceManager.getInstance(this).getSetting().ugl_denominator)));
		
		return true;
	}
	
	private ValueAnimator mAnimationGageProgress;
	
	/**
	 * Each stage restarts the gauge at start; the previous animator is ended first, so two
	 * animators never write the gauge at once.
	 */
	private void setGageProgressStart(int time, int start, int end)
	{
		mViewProgressGage.setProgress(start);
		
		if(mAnimationGageProgress != null)
		{
			mAnimationGageProgress.end();
		}
		
		mAnimationGageProgress = ValueAnimator.ofInt(start, end);
		mAnimationGageProgress.setInterpolator(new LinearInterpolator());
		mAnimationGageProgress.setDuration(time);
		mAnimationGageProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer)animation.getAnimatedValue();
				// During the blow wait the number stays at "00" while the gauge fills.
				if(mAppStatus != Consts.BLE_STATUS_WAIT_BLOW)
					mTextProgress.setText(String.format("%02d", value));
				mViewProgressGage.setProgress(value);
				
				mViewProgressGage.invalidate();
			}
		});
		
		mAnimationGageProgress.start();
	}
	
	/**
	 * Passes the list, with each member's result set, under the result screen's key.
	 */
	private void moveToGameResultActivity()
	{
		Intent intent = new Intent(this, GameResultActivity.class);
		intent.putParcelableArrayListExtra("intent_tester_result_list", mArrGameMember);
		
		startActivity(intent);
	}
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A disconnect at any stage sends the user home.
            if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
            	moveToHomeActivity();
            } else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // A missing status extra defaults to 0.
                int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
                byte[] result = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");
                
            	updateBluetoothData(status, result);
            }
        }
    };
	
	/**
	 * Only the disconnect and data actions reach mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
	
}
