/*
 * Shows the settings screen and saves each change to the shared Preference object from
 * PreferenceManager. initializeData copies the stored values into fields, updateUI draws the
 * widgets from those fields, and each setter writes one value back and redraws. Seek bars, buttons
 * and choice dialogs all route through these setters. Choice values are stored 1-based, while seek
 * bar progress and dialog positions are 0-based, so every crossing adds or subtracts one. While
 * the screen is resumed, a receiver listens for BLE disconnect and data broadcasts, and leaving
 * the screen without the inherited intentional-leave flag set disconnects the BLE link.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.component.SvrDB;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.afm.United.view.AfmChoiceItemDialog;
import com.dalverio.afm.United.view.AfmRestApiDialog;
import com.dalverio.afm.United.view.AfmServerAgreeDialog;
import com.dalverio.afm.United.view.AfmServerDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Manager.TaskManager;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.Util.LanguageUtil;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * onClick handles every tappable control, and the receiver, seek bar listener and dialogs call
 * back into the private setters, so all edits meet in the same fields.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	//-- UI references
	private BasicButton mBtnBack;
	
	/**
	 * Keys passed to showGuideDialog to choose which title and help text to show; they match its
	 * switch cases.
	 */
	private final int SETTING_GUIDE_INDEX_ALARM_LIMIT = 1;
	private final int SETTING_GUIDE_INDEX_WARNING_MESSAGE = 2;
	private final int SETTING_GUIDE_INDEX_DELETE_ALL_DATA = 3;
	private final int SETTING_GUIDE_INDEX_SOUND = 4;
	private final int SETTING_GUIDE_INDEX_CAMERA = 5;
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	
	private SeekBar mSeekbarAlarmLimit;
	private BasicTextView mTextAlarmLimitMin;
	private BasicTextView mTextAlarmLimitMax;
	private BasicTextView mTextAlarmLimitValue;
	
	private BasicButton mBtnWarningMessageOn;
	private BasicButton mBtnWarningMessageOff;
	private View mViewWarningMessageDisable;
	
	private SeekBar mSeekbarWarningLimit;
	private BasicTextView mTextWarningLimitMin;
	private BasicTextView mTextWarningLimitMax;
	private BasicTextView mTextWarningLimitValue;
	
	private SeekBar mSeekbarWarningLimitNumber;
	private BasicTextView mTextWarningLimitNumberMin;
	private BasicTextView mTextWarningLimitNumberMax;
	private BasicTextView mTextWarningLimitNumberValue;
	
	private ImageButton mBtnDeleteAllData;
	
	private BasicButton mBtnSoundOn;
	private BasicButton mBtnSoundOff;
	private BasicButton mBtnCameraOn;
	private BasicButton mBtnCameraOff;
	
	private BasicButton mBtnUnit;
	private BasicButton mBtnLanguage;
	private BasicButton mBtnServer;

	private View server_line;
	private RelativeLayout server_lv;

	//-- Dialog
	private AfmChoiceItemDialog mDialogUnit;
	private AfmChoiceItemDialog mDialogLanguage;
	private AfmChoiceItemDialog mDialogServer;
	private AfmAlertDialog mDialogDelete;

	private BasicTextView version_tv;

	/**
	 * Display labels for the first eight unit steps of the current unit, shared by the alarm limit
	 * and warning limit bars. Index 0 is the minimum label and index 7 the maximum. setUnit
	 * rebuilds it through getArrayUnitStep.
	 */
	private String[] mArrAlarmLimit;
	private SeekBar.OnSeekBarChangeListener mSeekbarChangeListener;
	
	private RelativeLayout mUnitLayout;

	private LinearLayout mHCWMLayout;

	/**
	 * The limit indices and the unit, language and server indices hold stored 1-based values:
	 * updateUI and the dialogs subtract one before indexing.
	 */
	private int mAlarmLimitIndex;
	private int mUnitIndex;
	private int mWarningLimitIndex;
	private int mWarningLimitNumber;	
	private int mLanguageIndex;
	private int mServerIndex;
	private boolean mOnWarningMessage;
	/**
	 * The initial true is overwritten from preferences in initializeData before updateUI first
	 * reads it.
	 */
	private boolean mOnCapture = true;
	private boolean mOnSound;

	//-- Broadcaster
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			// Registered only between onResume and onPause, so it updates this screen only while
			// it is in the foreground.
			final String action = intent.getAction();
			if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				enabledGameButton(false);
				updateTestNumber();				
			} else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// A missing status extra reads as 0, and a missing data extra gives null; both go
				// to AFMUtil.checkDataResult unchanged.
				int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
				byte[] data = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");
				AFMUtil.BluetoothData bluetoothData = AFMUtil.checkDataResult(status, data);

				if (bluetoothData != null) {
					// Only the error status does anything here. Every other parsed status, or a
					// null result, is ignored on this screen.
					switch (bluetoothData.status) {
						case Consts.BLE_STATUS_ERROR :
							showErrorDialog(bluetoothData.error);
						default :
							break;
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initializeUI();
		initializeData();
		
		// Only a connected service is switched into setting status. With no service or no
		// connection, the screen still opens and shows the stored values.
		BluetoothLeService ble = App.getInstance().getBLEService();
		if (ble != null && ble.isConnectionState()){
			BluetoothLeService.setChangeStatus(ble, Consts.BLE_STATUS_SETTING);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
		updateTestNumber();
		// From API 33 the flag overload exists, and RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from within this app. Older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mGattUpdateReceiver != null)
    		unregisterReceiver(mGattUpdateReceiver);
		
		// Unless the inherited intentional-leave flag is set, pausing this screen (for example
		// when the app goes to the background) drops any open GATT connection.
		if (!mIsIntentionalLeaving) {
			BluetoothLeService ble = App.getInstance().getBLEService();
			if (ble != null && !ble.isNullBLEGatt()) {
				ble.disconnect();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the home activity through the same path as the on-screen back button.
		moveToHomeActivity();
	}
	
	@Override
	public void onClick(View v) {
		// Read once, up front, only for the server agreement check. The toggle cases fetch a fresh
		// copy before saving.
		Preference preferece = PreferenceManager.getInstance(this).getSetting();
		
		switch (v.getId()) {
			// Each camera button is visible in only one state (see updateUI), so tapping the
			// visible one flips the flag. This one is shown when capture is false and sets it
			// true. The setting is saved before updateUI swaps the buttons.
			case R.id.btn_setting_camera_off:
				mOnCapture = true;
				Preference setting = PreferenceManager.getInstance(this).getSetting();
				setting.autoCapture = mOnCapture;
				PreferenceManager.getInstance(this).saveSetting(setting);
				updateUI();
				break;
			case R.id.btn_setting_camera_on:
				mOnCapture = false;
				Preference setting1 = PreferenceManager.getInstance(this).getSetting();
				setting1.autoCapture = mOnCapture;
				PreferenceManager.getInstance(this).saveSetting(setting1);
				updateUI();
				break;
			case R.id.btn_setting_delete_all_data:
				// The confirmation dialog is built once and reused. Its first listener wipes data
				// and its second only dismisses.
				if(mDialogDelete == null){
					mDialogDelete = new AfmAlertDialog(SettingsActivity.this
							, getString(R.string.alert_title_delete)
							, getString(R.string.msg_delete_all_data)
							, new View.OnClickListener() {
						
								@Override
								public void onClick(View v) {
									deleteAllData();
									mDialogDelete.dismiss();
								}
							}
							, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialogDelete.dismiss();						
								}
							});
				}
				mDialogDelete.show();
				break;
			case R.id.btn_setting_guide_alarm_limit:
				showGuideDialog(SETTING_GUIDE_INDEX_ALARM_LIMIT);
				break;
			case R.id.btn_setting_guide_camera:
				showGuideDialog(SETTING_GUIDE_INDEX_CAMERA);
				break;
			case R.id.btn_setting_guide_delete_all_data:
				showGuideDialog(SETTING_GUIDE_INDEX_DELETE_ALL_DATA);
				break;
			case R.id.btn_setting_guide_sound:
			
				showGuideDialog(SETTING_GUIDE_INDEX_SOUND);
				break;
			case R.id.btn_setting_guide_warning_message:
				showGuideDialog(SETTING_GUIDE_INDEX_WARNING_MESSAGE);
				break;
			case R.id.btn_setting_back:
				moveToHomeActivity();
				break;
			case R.id.btn_setting_language:
				if (mDialogLanguage == null) {
					String[] langs = getResources().getStringArray(R.array.language);
					// The dialog gets the 0-based position of the stored 1-based language. For
					// example, a stored 2 preselects item 1.
					mDialogLanguage = new AfmChoiceItemDialog(SettingsActivity.this
													, langs
													, mLanguageIndex - 1
													, new AfmChoiceItemDialog.OnItemSelectListener() {
														@Override
														public void onSelectItem(int index) {
															// Converts back to 1-based. Tapping item 0 stores
															// language 1.
															setLanguage(index+1);
														}
													});
				} else {
					mDialogLanguage.setSelectIndex(mLanguageIndex - 1);
				}
				mDialogLanguage.show();
				break;
			case R.id.btn_setting_server:
				// Until the stored agreement flag is true, tapping the server button shows the
				// agreement dialog instead and stops here.
				if(!preferece.agree_check){
					showServerAgreeDialog();
					return;
				}
				if (mDialogServer == null) {
					String[] servers = getResources().getStringArray(R.array.server);
					mDialogServer = new AfmChoiceItemDialog(SettingsActivity.this
													, servers
													, mServerIndex - 1
													, new AfmChoiceItemDialog.OnItemSelectListener() {
														@Override
														public void onSelectItem(int index) {
															setServer(index+1);
															// Position 0, stored as server 1, opens the database
															// server dialog. Any other position opens the REST
															// API dialog.
															if (index == 0) {
																showServerDialog();
															} else {
																showRestApiDialog();
															}
														}
													});
				} else {
					mDialogServer.setSelectIndex(mServerIndex - 1);
				}
				mDialogServer.show();
				break;
			case R.id.btn_setting_sound_off:
				// Same flip pattern as the camera buttons: this button is visible when sound is
				// false, and tapping it turns sound on.
				mOnSound = true;
				Preference setting4 = PreferenceManager.getInstance(this).getSetting();
				setting4.soundOn = mOnSound;
				PreferenceManager.getInstance(this).saveSetting(setting4);
				updateUI();
				break;
			case R.id.btn_setting_sound_on:
				mOnSound = false;
				Preference setting5 = PreferenceManager.getInstance(this).getSetting();
				setting5.soundOn = mOnSound;
				PreferenceManager.getInstance(this).saveSetting(setting5);
				updateUI();
				break;
			case R.id.btn_setting_unit:
				if (mDialogUnit == null) {
					String[] units = getResources().getStringArray(R.array.unit);
					mDialogUnit = new AfmChoiceItemDialog(SettingsActivity.this
												, units
												, mUnitIndex - 1
												, new AfmChoiceItemDialog.OnItemSelectListener() {
													@Override
													public void onSelectItem(int index) {
														setUnit(index+1);
													}
												});
				} else {
					mDialogUnit.setSelectIndex(mUnitIndex - 1);
				}
				mDialogUnit.show();
				break;
			case R.id.btn_setting_warning_message_off:
				// Visible when warnings are off. Turning them on also stamps the moment as
				// "yyyy/MM/dd HH:mm:ss" in warningMessageOnDate.
				mOnWarningMessage = true;				
				
				Preference setting2 = PreferenceManager.getInstance(this).getSetting();
				setting2.warningMessage = mOnWarningMessage;

				Date date = new Date(System.currentTimeMillis());
				String today = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
				setting2.warningMessageOnDate = today;

				PreferenceManager.getInstance(this).saveSetting(setting2);
				
				updateUI();
				break;
			case R.id.btn_setting_warning_message_on:
				// Turning warnings off keeps the last on-date; only the flag is cleared.
				mOnWarningMessage = false;
				
				Preference setting3 = PreferenceManager.getInstance(this).getSetting();
				setting3.warningMessage = mOnWarningMessage;
				PreferenceManager.getInstance(this).saveSetting(setting3);
				
				updateUI();
				
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// Marks the settings tab in the shared bottom menu as selected. The null check allows
		// layouts without that menu.
		ImageButton ibSettings = (ImageButton) findViewById(R.id.btn_bottom_menu_setting);
		if (ibSettings != null) ibSettings.setSelected(true);

		mBtnBack = (BasicButton) findViewById(R.id.btn_setting_back);
		mBtnBack.setOnClickListener(this);
		
		mTextTestNumber = (BasicTextView) findViewById(R.id.text_setting_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_setting_calibration_reminder);
		
		mSeekbarAlarmLimit = (SeekBar) findViewById(R.id.seekbar_setting_alarm_limit);
		mTextAlarmLimitMin = (BasicTextView) findViewById(R.id.text_setting_alarm_limit_min);
		mTextAlarmLimitMax = (BasicTextView) findViewById(R.id.text_setting_alarm_limit_max);
		mTextAlarmLimitValue = (BasicTextView) findViewById(R.id.text_setting_alarm_limit_value);
		
		mBtnWarningMessageOn = (BasicButton) findViewById(R.id.btn_setting_warning_message_on);
		mBtnWarningMessageOn.setOnClickListener(this);
		
		mBtnWarningMessageOff = (BasicButton) findViewById(R.id.btn_setting_warning_message_off);
		mBtnWarningMessageOff.setOnClickListener(this);
		
		mViewWarningMessageDisable = findViewById(R.id.view_setting_warning_Limit_disable);
		
		mSeekbarWarningLimit = (SeekBar) findViewById(R.id.seekbar_setting_warning_Limit);
		mTextWarningLimitMin = (BasicTextView) findViewById(R.id.text_setting_warning_Limit_min);
		mTextWarningLimitMax = (BasicTextView) findViewById(R.id.text_setting_warning_Limit_max);
		mTextWarningLimitValue = (BasicTextView) findViewById(R.id.text_setting_warning_Limit_value);
		
		mSeekbarWarningLimitNumber = (SeekBar) findViewById(R.id.seekbar_setting_warning_Limit_number);
		mTextWarningLimitNumberMin = (BasicTextView) findViewById(R.id.text_setting_warning_Limit_number_min);
		mTextWarningLimitNumberMax = (BasicTextView) findViewById(R.id.text_setting_warning_Limit_number_max);
		mTextWarningLimitNumberValue = (BasicTextView) findViewById(R.id.text_setting_warning_Limit_number_value);
		
		mBtnDeleteAllData = (ImageButton) findViewById(R.id.btn_setting_delete_all_data);
		mBtnDeleteAllData.setOnClickListener(this);
		
		mBtnSoundOn = (BasicButton) findViewById(R.id.btn_setting_sound_on);
		mBtnSoundOn.setOnClickListener(this);
		mBtnSoundOff = (BasicButton) findViewById(R.id.btn_setting_sound_off);
		mBtnSoundOff.setOnClickListener(this);

		mBtnCameraOn = (BasicButton) findViewById(R.id.btn_setting_camera_on);
		mBtnCameraOn.setOnClickListener(this);
		mBtnCameraOff= (BasicButton) findViewById(R.id.btn_setting_camera_off);
		mBtnCameraOff.setOnClickListener(this);
		
		mBtnUnit = (BasicButton) findViewById(R.id.btn_setting_unit);
		mBtnLanguage = (BasicButton) findViewById(R.id.btn_setting_language);
		mBtnLanguage.setOnClickListener(this);
		mBtnServer = (BasicButton) findViewById(R.id.btn_setting_server);
		mBtnServer.setOnClickListener(this);
		mUnitLayout = (RelativeLayout) findViewById(R.id.unit_layout);
		mHCWMLayout = (LinearLayout) findViewById(R.id.hcwm_ll);
		server_line = findViewById(R.id.server_line);

		server_lv = (RelativeLayout) findViewById(R.id.server_lv);

		version_tv = (BasicTextView) findViewById(R.id.version_tv);
		// getVersionInfo returns null if the package lookup fails, and String.format then prints
		// "null" after the prefix.
		version_tv.setText(String.format("v %s", getVersionInfo()));

		// 기기 이름이 AU일 때 unit 미표시
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		// For the two listed device names the unit and warning block is hidden, and the unit
		// button gets no click listener, so the unit cannot be changed from this screen.
		if ("ALCOFIND AU".equals(setting.lastConnDevice) || "ALCOFIND AUS".equals(setting.lastConnDevice)) {
			mHCWMLayout.setVisibility(View.GONE);
		} else {
			mBtnUnit.setOnClickListener(this);
		}

		// The server row is shown only when the last connected device matches this one name.
		if ("ALCOFIND SVR".equals(setting.lastConnDevice)) {
			server_line.setVisibility(View.VISIBLE);
			server_lv.setVisibility(View.VISIBLE);
		} else {
			server_line.setVisibility(View.GONE);
			server_lv.setVisibility(View.GONE);
		}
		
		((ImageButton) findViewById(R.id.btn_setting_guide_alarm_limit)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_setting_guide_warning_message)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_setting_guide_delete_all_data)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_setting_guide_sound)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_setting_guide_camera)).setOnClickListener(this);
	}
	
	/**
	 * Must run after initializeUI, since it attaches listeners to the seek bars found there. It
	 * must also run before the first updateUI, which needs mArrAlarmLimit filled.
	 */
	private void initializeData() {
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		
		mAlarmLimitIndex = setting.alarmLimit;
		mUnitIndex = setting.unit;
		mLanguageIndex = setting.language;
		mServerIndex = setting.server;
		mOnWarningMessage = setting.warningMessage;
		mWarningLimitIndex = setting.warningLimit;
		mWarningLimitNumber = setting.warningLimitNumber;
		mOnCapture = setting.autoCapture;
		mOnSound = setting.soundOn;
		
		Log.d("sunLog", "[initializeData]  AlarmLimit : "+mAlarmLimitIndex);
		Log.d("sunLog", "[initializeData]  Unit : "+mUnitIndex );
		
		// Builds the eight step labels for the stored unit before any seek bar callback or
		// updateUI reads them.
		getArrayUnitStep(mUnitIndex);
		
		mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				switch (seekbar.getId()) {
					case R.id.seekbar_setting_alarm_limit:
						// Saving happens only on touch release, so dragging updates the label
						// without writing preferences on every step. For example, releasing at
						// progress 4 stores limit 5.
						setAlarmLimit(seekbar.getProgress()+1);
						break;
					case R.id.seekbar_setting_warning_Limit:
						setWarningLimit(seekbar.getProgress()+1);
						break;
					case R.id.seekbar_setting_warning_Limit_number:
						setWarningLimitNumber(seekbar.getProgress()+1);
						break;
					default:
						break;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				switch (seekbar.getId()) {
				case R.id.seekbar_setting_alarm_limit:
					// The alarm limit and warning limit bars share the unit step labels, so
					// progress must stay within 0..7.
					mTextAlarmLimitValue.setText(mArrAlarmLimit[progress]);
					break;
				case R.id.seekbar_setting_warning_Limit:
					mTextWarningLimitValue.setText(mArrAlarmLimit[progress]);
					break;
				case R.id.seekbar_setting_warning_Limit_number:
					// The count bar shows its 1-based value directly. Progress 29 shows 30.
					mTextWarningLimitNumberValue.setText(String.valueOf(progress+1));
					break;
				default:
					break;
				}
				
			}
		};
		mSeekbarAlarmLimit.setOnSeekBarChangeListener(this.mSeekbarChangeListener);
		mSeekbarWarningLimit.setOnSeekBarChangeListener(this.mSeekbarChangeListener);
		mSeekbarWarningLimitNumber.setOnSeekBarChangeListener(this.mSeekbarChangeListener);
		
	}
	
	/**
	 * Test number and calibration reminder come from static fields on BluetoothLeService and are
	 * shown only while connected. Otherwise both views are removed from the layout.
	 */
	private void updateTestNumber() {
		BluetoothLeService ble = ( (App) getApplication() ).getBLEService();
		if (ble != null && ble.isConnectionState() ){
			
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
	 * Keeps only the first eight steps from AFMUtil.getUnitStepList. That list needs at least
	 * eight entries, or the copy throws ArrayIndexOutOfBoundsException.
	 */
	private void getArrayUnitStep(int unit){
		String[] steps = AFMUtil.getUnitStepList(unit, this);
		mArrAlarmLimit = new String[]{steps[0], steps[1], steps[2], steps[3], steps[4], steps[5], steps[6], steps[7]};
	}
	
	/**
	 * Redraws every control from the fields and never writes preferences. Setting progress here
	 * also fires onProgressChanged, which rewrites the same value labels. For example, alarm limit
	 * 3 gives progress 2 and label mArrAlarmLimit[2].
	 */
	private void updateUI() {
		/**
		 * Alarm Limit : 1 ~ 8 (#)
		 */
		mSeekbarAlarmLimit.setProgress(mAlarmLimitIndex-1);
		mTextAlarmLimitMin.setText(mArrAlarmLimit[0]);
		mTextAlarmLimitMax.setText(mArrAlarmLimit[mArrAlarmLimit.length-1]);
		mTextAlarmLimitValue.setText(mArrAlarmLimit[mAlarmLimitIndex-1]);
		/**
		 * Healthcare Warning Message
		 * On,Off 버튼
		 */
		if (mOnWarningMessage) {
			mBtnWarningMessageOn.setVisibility(View.VISIBLE);
			mBtnWarningMessageOff.setVisibility(View.GONE);
			mViewWarningMessageDisable.setVisibility(View.GONE);
		} else {
			mBtnWarningMessageOn.setVisibility(View.GONE);
			mBtnWarningMessageOff.setVisibility(View.VISIBLE);
			mViewWarningMessageDisable.setVisibility(View.VISIBLE);
		}
		/**
		 * Warning Limit : 1 ~ 8 (#)
		 */
		mSeekbarWarningLimit.setProgress(mWarningLimitIndex-1);
		// Warning limit uses the same step labels and 1-based to 0-based mapping as the alarm
		// limit.
		mTextWarningLimitMin.setText(mArrAlarmLimit[0]);
		mTextWarningLimitMax.setText(mArrAlarmLimit[mArrAlarmLimit.length-1]);
		mTextWarningLimitValue.setText(mArrAlarmLimit[mWarningLimitIndex-1]);
		/**
		 * Warning Limit Number : 1 ~ 30 (회)
		 */
		mSeekbarWarningLimitNumber.setProgress(mWarningLimitNumber-1);
		// The 1 and 30 labels are fixed text and are not read from the seek bar.
		mTextWarningLimitNumberMin.setText(String.valueOf(1));
		mTextWarningLimitNumberMax.setText(String.valueOf(30));
		mTextWarningLimitNumberValue.setText(String.valueOf(mWarningLimitNumber));
		
		if (mOnSound) {
			mBtnSoundOn.setVisibility(View.VISIBLE);
			mBtnSoundOff.setVisibility(View.GONE);
		} else {
			mBtnSoundOn.setVisibility(View.GONE);
			mBtnSoundOff.setVisibility(View.VISIBLE);
		}


		if (mOnCapture) {
			mBtnCameraOn.setVisibility(View.VISIBLE);
			mBtnCameraOff.setVisibility(View.GONE);
		} else {
			mBtnCameraOn.setVisibility(View.GONE);
			mBtnCameraOff.setVisibility(View.VISIBLE);
		}


		// Dialog-driven values are shown as text converted from their stored 1-based index by
		// AFMUtil.
		mBtnUnit.setText(AFMUtil.convertUnitIndexToString(mUnitIndex, this));
		mBtnLanguage.setText(AFMUtil.convertLanguageIndexToString(mLanguageIndex, this));
		mBtnServer.setText(AFMUtil.convertServerIndexToString(mServerIndex, this));
	}
	
	private void setAlarmLimit(int index) {
		mAlarmLimitIndex = index;
		BluetoothLeService ble = App.getInstance().getBLEService();
		if (ble != null && ble.isConnectionState()) {
			// A connected service also gets the new limit in its static field, so the change
			// applies without reconnecting. With no connection, only the preference is saved.
			BluetoothLeService.mAlarmLimit = mAlarmLimitIndex;
		}
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		setting.alarmLimit = mAlarmLimitIndex;
		PreferenceManager.getInstance(this).saveSetting(setting);
		updateUI();
	}
	
	/**
	 * Only the preference and field change; unlike the alarm limit, nothing is pushed to the BLE
	 * service.
	 */
	private void setWarningLimit(int index) {
		mWarningLimitIndex = index;
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		setting.warningLimit = mWarningLimitIndex;
		PreferenceManager.getInstance(this).saveSetting(setting);
		updateUI();
	}
	
	private void setWarningLimitNumber(int number) {
		mWarningLimitNumber = number;
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		setting.warningLimitNumber = mWarningLimitNumber;
		PreferenceManager.getInstance(this).saveSetting(setting);
		updateUI();
	}
	
	/**
	 * Removes saved photos first, then clears the database through the app's DB manager.
	 */
	private void deleteAllData() {
		//-- delete saved file
		GellaryUtil.deleteAllPhotoToGallery(this);

		//-- delete stored data
		App.getInstance().getDBManager().deleteAllData();
	}
	
	private void setUnit(int index) {
		mUnitIndex = index;
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		setting.unit = mUnitIndex;
		PreferenceManager.getInstance(this).saveSetting(setting);
		
		// The step labels depend on the unit, so they are rebuilt before updateUI reads them for
		// the limit bars.
		getArrayUnitStep(mUnitIndex);
		updateUI();
	}

	/**
	 * Stores the 1-based server index. The caller then opens the dialog for that server type.
	 */
	private void setServer(int index) {
		mServerIndex = index;
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		setting.server = mServerIndex;
		PreferenceManager.getInstance(this).saveSetting(setting);

		updateUI();
	}
	
	private void setLanguage(int index) {
		mLanguageIndex = index;
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		setting.language = mLanguageIndex;
		PreferenceManager.getInstance(this).saveSetting(setting);
		
		String[] langs = getResources().getStringArray(R.array.language);
		// Applies the language using the name at the 1-based index from the same array the dialog
		// showed.
		LanguageUtil.setLanguage(this, langs[mLanguageIndex-1]);
		// Recreates this screen so its strings reload in the new language.
		recreate();
		
		TaskManager manager = App.getInstance().getTaskManager();
		// The main activity, when the task manager holds one, is also asked to change language.
		if (manager.mMainActivity != null) {
			((MainActivity)manager.mMainActivity).changeLanguage();
		}
		
	}
	
	/**
	 * An index outside the five constants leaves title and contents empty, and the dialog still
	 * opens.
	 */
	private void showGuideDialog(int index) {
		String title = "", contents = "";
		
		switch (index) {
			case SETTING_GUIDE_INDEX_ALARM_LIMIT:
				title = getString(R.string.setting_title_alarm_limit);
				contents = getString(R.string.how_to_use_setting_alarm_limit);
				break;
			case SETTING_GUIDE_INDEX_WARNING_MESSAGE:
				title = getString(R.string.setting_title_healthcare_warning_message);
				contents = getString(R.string.how_to_use_setting_warning_message);
				break;
			case SETTING_GUIDE_INDEX_DELETE_ALL_DATA:
				title = getString(R.string.setting_title_delete_all_data);
				contents = getString(R.string.how_to_use_setting_delete_all_data);
				break;
			case SETTING_GUIDE_INDEX_SOUND:
				title = getString(R.string.setting_title_sound);
				contents = getString(R.string.how_to_use_setting_sound);
				break;
			case SETTING_GUIDE_INDEX_CAMERA:
				title = getString(R.string.setting_title_camera);
				contents = getString(R.string.how_to_use_setting_alarm_camera);
				break;
			default : break;
		}
		
		// The null argument leaves the dialog with no extra button listener; it just shows the
		// help text.
		AfmAlertDialog gd = new AfmAlertDialog(this, title, contents, null);
		gd.show();
	}
	
	/**
	 * The actions match the two branches the receiver checks in onReceive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Prefills the dialog from stored connection fields. The same Preference instance is changed
	 * and saved in the callback.
	 */
	private void showServerDialog() {
		final Preference prefSetting = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
		String host_name = prefSetting.ip;
		String user_id = prefSetting.login_id;
		String user_password = prefSetting.login_password;
		String phone_number = prefSetting.phone;
		String company_code = prefSetting.company_code;

		new AfmServerDialog(SettingsActivity.this, 0, host_name, user_id, user_password,company_code,phone_number,
				new AfmServerDialog.OnServerEditListener() {
					@Override
					public void onEditServer(String name, String id, String password, int changed, String companyCode, String phoneNumber){
						prefSetting.ip = name.trim();
						prefSetting.login_id = id.trim();
						prefSetting.login_password = password.trim();
						// Joins host, id and credentials into the common database URL stored with
						// the other fields. It must be rebuilt whenever any of them changes.
						prefSetting.common_dburl = name.trim()+"/"+id.trim()+";user="+id.trim()+";password="+password.trim()+";";
						// Phone numbers are stored without dashes, so "010-12-34" is saved as
						// "0101234".
						prefSetting.phone = phoneNumber.replaceAll("-","").trim();
						prefSetting.company_code = companyCode.trim();

						PreferenceManager.getInstance(SettingsActivity.this).saveSetting(prefSetting);
						// Reinitializes the database helper right after saving, so it uses the new
						// connection settings.
						new SvrDB(SettingsActivity.this).initDb();

						// the db url carries the password, so only the host is logged
						Log.d("SettingActivity","code : "+prefSetting.company_code + ", phone : " + prefSetting.phone + ", host : " +prefSetting.ip);
					}
				}).show();
	}
	/**
	 * Edits the REST endpoint, company code and phone. Unlike showServerDialog, the callback
	 * reloads a fresh Preference before saving.
	 */
	private void showRestApiDialog() {
		final Preference prefSetting = PreferenceManager.getInstance(SettingsActivity.this).getSetting();

		String com = prefSetting.RESTAPI_COM;
		String phone = prefSetting.RESTAPI_PHONE;
		String url = prefSetting.RESTAPI_URL;

		new AfmRestApiDialog(SettingsActivity.this, 0, url, com, phone,
				new AfmRestApiDialog.OnServerEditListener() {
					@Override
					public void onEditServer(String url, int changed, String com, String phone){
						Preference setting = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
						setting.RESTAPI_URL = url.trim();
						setting.RESTAPI_PHONE = phone.replaceAll("-","").trim();
						setting.RESTAPI_COM = com.trim();

						PreferenceManager.getInstance(SettingsActivity.this).saveSetting(setting);
						Log.d("SettingActivity","code : "+setting.RESTAPI_COM + ", phone : " + setting.RESTAPI_PHONE + ", dburl : " +setting.RESTAPI_URL);
					}

					@Override
					public void onEditS1Server() {
						// Re-reads autoCapture from preferences and updates only the camera field
						// and buttons, not the whole screen.
						Preference setting = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
						mOnCapture = setting.autoCapture;
						if (mOnCapture) {
							mBtnCameraOn.setVisibility(View.VISIBLE);
							mBtnCameraOff.setVisibility(View.GONE);
						} else {
							mBtnCameraOn.setVisibility(View.GONE);
							mBtnCameraOff.setVisibility(View.VISIBLE);
						}
					}
				}).show();
	}

	/**
	 * After the agreement dialog reports back, the preference is read again, and the server
	 * chooser opens only if the agreement flag is now true. It builds the same chooser as onClick
	 * and, like it, reuses mDialogServer if it already exists.
	 */
	private void showServerAgreeDialog() {
		new AfmServerAgreeDialog(SettingsActivity.this, new AfmServerAgreeDialog.OnServerEditListener() {
			@Override
			public void onEditServer() {
				Preference prefSetting = PreferenceManager.getInstance(SettingsActivity.this).getSetting();
				if(prefSetting.agree_check){
					if (mDialogServer == null) {
						String[] servers = getResources().getStringArray(R.array.server);
						mDialogServer = new AfmChoiceItemDialog(SettingsActivity.this
								, servers
								, mServerIndex - 1
								, new AfmChoiceItemDialog.OnItemSelectListener() {
							@Override
							public void onSelectItem(int index) {
								setServer(index+1);
								if(index == 0) {
									showServerDialog();
								} else {
									showRestApiDialog();
								}
							}
						});
					} else {
						mDialogServer.setSelectIndex(mServerIndex - 1);
					}
					mDialogServer.show();
				}
			}
		}).show();
	}

	/**
	 * Returns the versionName from the package manager, or null if the package lookup throws.
	 */
	public String getVersionInfo() {
		String version = null;
		try {
			PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {	}
		return version;
	}
}
