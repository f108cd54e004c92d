/*
 * Common base for the app's screens: it locks portrait orientation, registers each screen with the
 * app's task manager on create and removes it on finish. It also wires the shared bottom menu and
 * shows error dialogs for device error codes. The bottom menu handlers set mIsIntentionalLeaving,
 * set the BLE status to pairing start (except for the game screen), clear the task stack and start
 * the target screen. onResume resets the flag, so subclasses can tell a menu move from any other
 * pause. showErrorDialog stores the code in mErrorCode, which mErrorDialogClickListener reads when
 * the dialog's button is pressed.
 */
package com.dalverio.afm.United.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Util.RecycleUtils;
import com.melvidex.sunlib.view.BasicLoadingDialog;

public class BaseActivity extends FragmentActivity {

	/**
	 * Set to this in onCreate; used where an inner listener needs the activity.
	 */
	protected FragmentActivity mActivity;
	/**
	 * Read in onCreate and again in finish to pick the main-task or stack list. A subclass must
	 * set it before this onCreate runs and keep it unchanged afterwards.
	 */
	protected boolean mIsMain = false;
	/**
	 * Code of the error dialog last shown; the dialog's click listener branches on it.
	 */
	protected int mErrorCode = 0;
	
	/**
	 * Loading dialog used by subclasses. showErrorDialog dismisses and clears it, so it must be
	 * created again before reuse.
	 */
	protected BasicLoadingDialog mLoadingBar = null;
	protected BasicLoadingDialog.OnBackListener mLoadingBarBackListener = new BasicLoadingDialog.OnBackListener() {
		@Override
		public void onBack() {
			moveLoadingBarBack();
		}
	};
	
	/**
	 * Only one error dialog is kept; showErrorDialog ignores new codes while it is showing.
	 */
	protected AfmAlertDialog mErrorDialog = null;
	
	/**
	 * True between a deliberate screen move and the next onResume.
	 */
	protected boolean mIsIntentionalLeaving = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every subclass is fixed to portrait.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		// mIsMain picks the list: true registers this as the main task, false pushes it onto the
		// task stack.
		if( mIsMain ) {
			App.getInstance().getTaskManager().addMainTask(this);
		}
		else {
			App.getInstance().getTaskManager().addTaskStack(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* 화면을 이동하는 움직임 종료 */
		mIsIntentionalLeaving = false;
	}
	
	@Override
	protected void onDestroy() {
		
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed first.
		if( mErrorDialog != null && mErrorDialog.isShowing() ) {
			mErrorDialog.dismiss();
		}
		
		mErrorDialog = null;
		
		// Hands the whole view tree to RecycleUtils, then requests a garbage collection before the
		// base teardown.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Removes the screen from the same task list it joined in onCreate.
		if( mIsMain ) {
			App.getInstance().getTaskManager().removeMainTask();
		}
		else {
			App.getInstance().getTaskManager().removeTaskStack(this);
		}
	}
	
	/**
	 * Called by mLoadingBarBackListener when the loading bar gets a back press.
	 */
	protected void moveLoadingBarBack() {
		// nothing to do. Overridden by child classes
	}
	
	/**
	 * Maps the five bottom menu ids to their move methods; any other id is ignored.
	 */
	protected View.OnClickListener mBottomMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if( id == R.id.btn_bottom_menu_data ) {
				moveToDataActivity();
			}
			else if( id == R.id.btn_bottom_menu_guide ) {
				moveToGuideActivity();
			}
			else if( id == R.id.btn_bottom_menu_home ) {
				moveToHomeActivity();
			}
			else if( id == R.id.btn_bottom_menu_setting ) {
				moveToSettingActivity();
			}
			else if( id == R.id.btn_bottom_menu_game ) {
				moveToGameActivity();
			}
		}
	};
	
	/**
	 * Each bottom button is optional, so layouts without some of them still work.
	 */
	protected void initializeUI() {
		ImageButton btnData = (ImageButton) findViewById(R.id.btn_bottom_menu_data);
		if( btnData != null ) {
			btnData.setOnClickListener(mBottomMenuClickListener);
		}
		
		ImageButton btnHowToUse = (ImageButton) findViewById(R.id.btn_bottom_menu_guide);
		if( btnHowToUse != null ) {
			btnHowToUse.setOnClickListener(mBottomMenuClickListener);
		}
		
		ImageButton btnHome = (ImageButton) findViewById(R.id.btn_bottom_menu_home);
		if( btnHome != null ) {
			btnHome.setOnClickListener(mBottomMenuClickListener);
		}
		
		ImageButton btnSettings = (ImageButton) findViewById(R.id.btn_bottom_menu_setting);
		if( btnSettings != null ) {
			btnSettings.setOnClickListener(mBottomMenuClickListener);
		}

		ImageButton btnGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if( btnGame != null ) {
			btnGame.setOnClickListener(mBottomMenuClickListener);
		}

		// The game button is enabled only when a BLE service exists and reports a connection; with
		// no service it is disabled.
		boolean isConnection = false;
        BluetoothLeService BLEservice = App.getInstance().getBLEService();
        if( BLEservice != null && BLEservice.isConnectionState() ){
        	isConnection = true;
        }
        
        enabledGameButton(isConnection);

	}
	
	/**
	 * Disabled buttons are drawn at half opacity and enabled ones fully opaque. A layout without
	 * the button is skipped.
	 */
	protected void enabledGameButton(boolean enabled) {
		ImageButton btnGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if( btnGame == null ) return;

		btnGame.setEnabled(enabled);
		if( enabled == true ) {
			btnGame.setAlpha(1.0f);
		}
		else {
			btnGame.setAlpha(0.5f);
		}
	}
	
	/**
	 * Each move method returns early when this screen is already the target, so tapping the
	 * current tab does nothing.
	 */
	protected void moveToDataActivity() {
		if( getClass() == DataActivity.class ) {
			return;
		}
		
		// Marks the pause that follows as deliberate; DataActivity's onPause reads this flag to
		// keep the BLE connection.
		mIsIntentionalLeaving = true;
		
        BluetoothLeService BLEservice = ((App)getApplication()).getBLEService();
        // Puts the BLE service back to pairing start before leaving. DataActivity switches it to
        // data status when it opens with a connection.
        BluetoothLeService.setChangeStatus(BLEservice, Consts.BLE_STATUS_PAIRING_START);
		
		App.getInstance().getTaskManager().clearTaskStack(false);
		startActivity(new Intent(this, DataActivity.class));
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
	}
	
	protected void moveToGuideActivity() {
		if( getClass() == HowToUseActivity.class ) {
			return;
		}
		
		mIsIntentionalLeaving = true;
        
        BluetoothLeService BLEservice = ((App)getApplication()).getBLEService();
        BluetoothLeService.setChangeStatus(BLEservice, Consts.BLE_STATUS_PAIRING_START);
		
        startActivity(new Intent(this, HowToUseActivity.class));
		App.getInstance().getTaskManager().clearTaskStack(false);
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
	}
	
	protected void moveToHomeActivity() {
		//If we are in home, we don't need to do anything
		if( getClass() == MainActivity.class ) {
			return;
		}
		
		mIsIntentionalLeaving = true;
        
        BluetoothLeService BLEservice = ((App)getApplication()).getBLEService();
        BluetoothLeService.setChangeStatus(BLEservice, Consts.BLE_STATUS_PAIRING_START);
		
		startActivity(new Intent(this, MainActivity.class));
		App.getInstance().getTaskManager().clearTaskStack(false);
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
	}
	
	protected void moveToSettingActivity() {
		if( getClass() == SettingsActivity.class ) {
			return;
		}
		
		mIsIntentionalLeaving = true;
        
        BluetoothLeService BLEservice = ((App)getApplication()).getBLEService();
        BluetoothLeService.setChangeStatus(BLEservice, Consts.BLE_STATUS_PAIRING_START);
		
		startActivity(new Intent(this, SettingsActivity.class));
		App.getInstance().getTaskManager().clearTaskStack(false);
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
	}

	/**
	 * Unlike the other menu moves, this one leaves the BLE status unchanged.
	 */
	protected void moveToGameActivity() {
		if( getClass() == GameMainActivity.class ) {
			return;
		}
		
		mIsIntentionalLeaving = true;
		
		startActivity(new Intent(this, GameMainActivity.class));
		App.getInstance().getTaskManager().clearTaskStack(false);
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
	}
	
	protected View.OnClickListener mErrorDialogClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Codes 1 and 2 disconnect BLE, then go home on a testing screen or just close the
			// dialog elsewhere. Codes 5 to 9 and 11 close the dialog and go home. Other codes only
			// close the dialog.
			switch( mErrorCode ) {
				case 1:
				case 2: {
					/* BLE 연결해제 */
                	((App)mActivity.getApplication()).getBLEService().disconnect();
					
                	if( mActivity.getClass() == TestingActivity.class || mActivity.getClass() == GameTestingActivity.class ) {
                		/* 테스트화면인 경우 홈화면으로 이동 */
                		moveToHomeActivity();
                	}
                	else {
                		/* 테스트화면이 아닌 경우 에러창 닫기 */
                		mErrorDialog.dismiss();
                	}
					break;
				}
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				{
					mErrorDialog.dismiss();
					
					moveToHomeActivity();
					break;
				}
				default:
					mErrorDialog.dismiss();
					break;
			}
		}
	};
	
	/**
	 * If an error dialog is already showing, the new code is dropped and the first one stays.
	 */
	protected void showErrorDialog(int errorCode) {
		if( mErrorDialog != null && mErrorDialog.isShowing() == true ) {
			/* error dialog is already created */
			return;
		}
		
		// Stored before the checks below, so a code that ends up not shown still replaces the
		// previous value.
		mErrorCode = errorCode;
		
		String title;
		String msg;
		
		title = getString(R.string.msg_error_title);
		// Codes 1 and 2 show on any screen. Codes 5, 6, 7, 9 and 11 show only on TestingActivity
		// or GameTestingActivity, and otherwise return without a dialog. Code 11 also swaps the
		// title. Any other code, including 8, gets a generic title and its number; for example,
		// code 3 gives "Error Code : 3".
		switch( mErrorCode ) {
			case 1:
				msg = getString(R.string.msg_error_battery);
				break;
			case 2:
				msg = getString(R.string.msg_error_calibration_data);
				break;
			case 5: 
				if( mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class ) {
					/* error message must be displayed on testing activity */
					return;
				}
				msg = getString(R.string.msg_error_over_warm_up_time);
				break;
			case 6:
			{
				if( mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class ) {
					/* error message must be displayed on testing activity */
					return;
				}
				
				msg = getString(R.string.msg_error_over_blow_wait_time);
				break;
			}
			case 7:
			{
				if( mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class ) {
					/* error message must be displayed on testing activity */
					return;
				}
				
				msg = getString(R.string.msg_error_less_blow);
				break;
			}
			case 9:
			{
				if( mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class ) {
					/* error message must be displayed on testing activity */
					return;
				}
				
				msg = getString(R.string.msg_error_over_analyzing);
				break;
			}
			case 11:
			{
				if( mActivity.getClass() != TestingActivity.class && mActivity.getClass() != GameTestingActivity.class ) {
					/* error message must be displayed on testing activity */
					return;
				}
				title = getString(R.string.msg_error_title_temperature);
				msg = getString(R.string.msg_error_temperature);
				break;
			}
			default: {
				title = "UNKNOWN ERROR";
				msg = "Error Code : " + mErrorCode;
				break;
			}
		}
		
		// Any loading bar is closed and dropped so it does not sit over the error.
		if( mLoadingBar != null ) {
			if( mLoadingBar.isShowing() == true ) {
				mLoadingBar.dismiss();
			}
		}
		mLoadingBar = null;
		
		if( mErrorDialog != null ) {
			if( mErrorDialog.isShowing() == true ) {
				mErrorDialog.dismiss();
			}
		}
		mErrorDialog = null;
		mErrorDialog = new AfmAlertDialog(mActivity, title, msg, mErrorDialogClickListener);
		// Not cancelable, so only the button closes it, which also runs mErrorDialogClickListener.
		mErrorDialog.setCancelable(false);
		mErrorDialog.show();
	}
	
}
