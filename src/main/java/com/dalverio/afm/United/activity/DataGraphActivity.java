/*
 * Draws readings from the local database as a horizontally scrolling bar chart, one column per
 * reading, with a tab for "mine" or "friend" data and a choice of today's readings or all
 * readings. onCreate binds the views, loads the unit settings and axis labels, queries the list
 * and draws it. Every tab or range change repeats that query-then-draw pair through getDataList
 * and updateUI, which share mArrListData, mDataType and mAlignDate. Drawing rebuilds the column
 * container from scratch. After layout it scrolls to the last column and sets how far the arrow
 * buttons page. While resumed, a broadcast receiver reacts to GATT disconnects and to incoming
 * device data, and leaving without finish() drops the BLE connection.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.data.DBManager;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmChoiceItemDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataGraphActivity extends BaseActivity implements View.OnClickListener {
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	private LinearLayout mLayoutMine;
	private ImageView mImageMine;
	private BasicTextView mTextMine;
	private LinearLayout mLayoutFriend;
	private ImageView mImageFriend;
	private BasicTextView mTextFriend;
	private BasicTextView mTextAlignDate;
	private BasicButton mBtnAlignDate;
	private ImageButton mBtnGraphLeft;
	private ImageButton mBtnGraphRight;
	private BasicButton mBtnBack;
	
	/**
	 * Twenty y-axis label views; index i is text_data_graph_value_(i+1). initializeData fills them
	 * from the unit step list, and their count also sets the bar height cap in updateUI.
	 */
	private ArrayList<BasicTextView> mArrTextGraphValue;	// 그래프 값 뷰
	/**
	 * Twenty grid lines matching the labels. Only the one whose 1-based position equals the alarm
	 * limit setting gets the highlight colour.
	 */
	private ArrayList<View> mArrTextGraphLine;				// 그래프 라인 뷰
	
	private LinearLayout mLayoutGraphData;
	private HorizontalScrollView mScrollviewGraphData;	// 그래프 스크롤뷰 (로그가 넘쳤을 때..)
	
	/**
	 * Readings for the current tab and range. getDataList replaces the list, and updateUI draws
	 * one column per element in list order.
	 */
	List<AFMObject> mArrListData;
	
	private int mDataType = Consts.DATA_TYPE_MINE;			// 1:Mine, 2:Friend
	/**
	 * The range dialog position is this value minus 1, so the dialog offers only DAY (1) and ALL
	 * (2).
	 */
	private int mAlignDate = ALIGN_DATE_DAY;
	
	static final int ALIGN_DATE_DAY = 1;		// Day
	static final int ALIGN_DATE_WEEK = 2;		// Week
	static final int ALIGN_DATE_ALL = 2;		// ALL
	static final int ALIGN_DATE_MONTH = 3;		// Month
	
	/**
	 * Set in the global layout callback to content width minus viewport width, never below 0. The
	 * right arrow clamps to it.
	 */
	private int mScrollMax = 0;		// 가로 스크롤 최대 위치
	/**
	 * Holds the viewport width, so each arrow click pages by one screen.
	 */
	private int mScrollWidth = 0;		// 가로 스크롤 길이 (스크롤 버튼 클릭 시 사용.)
	
	private AfmChoiceItemDialog mDialogAlignDate;
	
	private int mUnitType;								// 단위 타입
	/**
	 * Passed to AFMUtil.convertValueToUnitString when bar heights are computed.
	 */
	private float mUgLDenominator;					// Ratio Ug/L 수치
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_graph);
		
		// The order matters: initializeData reads the label list built by initializeUI, and
		// getDataList needs the list and range that initializeData creates before updateUI can
		// draw.
		initializeUI();
		initializeData();
		getDataList();
		updateUI();

		// 연결되어 있으면 상태값 20을 설정한다
		BluetoothLeService bluetoothLeService = App.getInstance().getBLEService();
		 // Only when already connected: the shared service status is switched to the data-screen
		 // value.
		 if( bluetoothLeService != null && bluetoothLeService.isConnectionState() ) {
			BluetoothLeService.setChangeStatus(bluetoothLeService, Consts.BLE_STATUS_DATA);
		 }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the connection-dependent labels, since the link may have changed while the
		// screen was paused.
		updateTestNumber();
		
		// The export flag overload exists from API 33. NOT_EXPORTED keeps other apps' broadcasts
		// from reaching this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so the receiver is active only while the
		// screen is in front.
		if ( mGattUpdateReceiver != null ) {
            unregisterReceiver(mGattUpdateReceiver);
		}

		// 의도하지 않은 이탈이면 BLE 연결을 해제한다
		if(!mIsIntentionalLeaving) {
			BluetoothLeService bluetoothLeService = App.getInstance().getBLEService();
			// Disconnects only when a GATT object exists. Because finish() sets the flag first,
			// leaving through finish keeps the link.
			if( bluetoothLeService != null && !bluetoothLeService.isNullBLEGatt() )
				bluetoothLeService.disconnect();
		}
	}
	
	@Override
	public void finish() {
		super.finish();

		// Set before the system calls onPause for the finishing activity, so onPause treats this
		// exit as intentional.
		mIsIntentionalLeaving = true;

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_data_graph_mine : {
			// updateUI makes the selected tab non-clickable, so these cases run only when
			// switching tabs.
			setDataType(Consts.DATA_TYPE_MINE);
		} break;
		case R.id.layout_data_graph_friend : {
			setDataType(Consts.DATA_TYPE_FRIEND);
		} break;
		case R.id.btn_data_graph_align_date : {
				// Built lazily with the day and all labels. List position p maps to range p+1, so
				// 0 is DAY and 1 is ALL. Later opens reuse the dialog and only resync the
				// highlighted entry.
				if(mDialogAlignDate == null){
					String []arrData = {getString(R.string.data_graph_align_date_day), getString(R.string.data_graph_align_date_all)};
					
					mDialogAlignDate = new AfmChoiceItemDialog(this, arrData, mAlignDate-1, new AfmChoiceItemDialog.OnItemSelectListener() {
						@Override
						public void onSelectItem(int position) {
							setAlignDate(position + 1);
							
							// Dismissed after setAlignDate has already reloaded and redrawn the
							// chart.
							mDialogAlignDate.dismiss();
						}
					});
				} else {
					mDialogAlignDate.setSelectIndex(mAlignDate-1);
				}
				mDialogAlignDate.show();
		} break;
		case R.id.btn_data_graph_arrow_left : {
			// Pages back one viewport width, clamped at 0. For example, scrollX 300 and width 720
			// give -420, so the view scrolls to 0.
			int left = mScrollviewGraphData.getScrollX() - mScrollWidth;
			left = Math.max(left, 0);
			mScrollviewGraphData.scrollTo(left, 0);
		} break;
		case R.id.btn_data_graph_arrow_right : {
			// Pages forward, clamped at mScrollMax, which stays 0 until the first layout callback
			// has run.
			int right = mScrollviewGraphData.getScrollX() + mScrollWidth;
			right = Math.min(right, mScrollMax);
			mScrollviewGraphData.scrollTo(right, 0);
		} break;
		case R.id.btn_data_graph_back : {
			finish();
		} break;

		default:
			break;
		}
		
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// 하단 메뉴에서 데이터 버튼 선택 표시
		ImageButton bottom_menu_data = (ImageButton)findViewById(R.id.btn_bottom_menu_data);
		if( bottom_menu_data != null ) {
			bottom_menu_data.setSelected(true);
		}
		
		mBtnBack = (BasicButton) findViewById(R.id.btn_data_graph_back);
		mBtnBack.setOnClickListener(this);
		
		mTextTestNumber = (BasicTextView) findViewById(R.id.text_data_graph_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_data_graph_calibration_reminder);
		
		mLayoutMine = (LinearLayout) findViewById(R.id.layout_data_graph_mine);
		mLayoutMine.setOnClickListener(this);
		mImageMine = (ImageView) findViewById(R.id.image_data_graph_mine);
		mTextMine = (BasicTextView) findViewById(R.id.text_data_graph_mine);
		
		mLayoutFriend = (LinearLayout) findViewById(R.id.layout_data_graph_friend);
		mLayoutFriend.setOnClickListener(this);
		mImageFriend = (ImageView) findViewById(R.id.image_data_graph_friend);
		mTextFriend = (BasicTextView) findViewById(R.id.text_data_graph_friend);
		
		mTextAlignDate = (BasicTextView) findViewById(R.id.text_data_graph_align_date);
		mBtnAlignDate = (BasicButton) findViewById(R.id.btn_data_graph_align_date);
		mBtnAlignDate.setOnClickListener(this);
		
		mBtnGraphLeft = (ImageButton) findViewById(R.id.btn_data_graph_arrow_left);
		mBtnGraphLeft.setOnClickListener(this);
		
		mBtnGraphRight = (ImageButton) findViewById(R.id.btn_data_graph_arrow_right);
		mBtnGraphRight.setOnClickListener(this);
		
		mArrTextGraphValue = new ArrayList<BasicTextView>();
		// The add order fixes the axis position: index i holds label i+1 and receives
		// arrUnitStep[i].
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_1));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_2));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_3));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_4));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_5));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_6));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_7));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_8));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_9));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_10));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_11));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_12));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_13));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_14));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_15));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_16));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_17));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_18));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_19));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_data_graph_value_20));
		
		mArrTextGraphLine = new ArrayList<View>();
		// Same ordering as the labels: index i is grid line i+1, which the alarm limit comparison
		// relies on.
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_1));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_2));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_3));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_4));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_5));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_6));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_7));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_8));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_9));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_10));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_11));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_12));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_13));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_14));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_15));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_16));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_17));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_18));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_19));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_20));
		
		mScrollviewGraphData = (HorizontalScrollView) findViewById(R.id.scroll_data_graph_data);
		
		mLayoutGraphData = (LinearLayout) findViewById(R.id.layout_data_graph_data);
		// Starts empty; updateUI adds the bar columns.
		mLayoutGraphData.removeAllViews();
	}
	
	private void initializeData() {
		// Resets to Mine and Day on every creation; no saved instance state is read.
		mDataType = Consts.DATA_TYPE_MINE;
		mAlignDate = ALIGN_DATE_DAY;
		
		mArrListData = new ArrayList<AFMObject>();
		
		int size = mArrTextGraphValue.size();
		// Compared below against 1-based line positions.
		int commandLimitValue = PreferenceManager.getInstance(this).getSetting().alarmLimit;
		
		mUnitType = PreferenceManager.getInstance(this).getSetting().unit;
		mUgLDenominator = PreferenceManager.getInstance(this).getSetting().ugl_denominator;

		// Must hold at least as many entries as there are label views (20), or the loop below
		// throws.
		String []arrUnitStep = AFMUtil.getUnitStepList(mUnitType, this);

		for (int i = 0; i < size; i++) {
			mArrTextGraphValue.get(i).setText(arrUnitStep[i]);
		}

		int lineSize = mArrTextGraphLine.size();
		
		// 경고 한계치 라인만 강조 색으로 표시
		for (int i = 0; i < lineSize; i++) {
			int resId = 0;
			// For example, alarmLimit 5 colours index 4 (text_data_graph_line_5). A limit outside
			// 1..20 leaves every line in the default colour.
			if(i+1 == commandLimitValue) {
				resId = getResources().getColor(R.color.main_color_light_blue);
				mArrTextGraphLine.get(i).setBackgroundColor(resId);
			} else {
				resId = getResources().getColor(R.color.line_color);
				mArrTextGraphLine.get(i).setBackgroundColor(resId);
			}
		}
	}
	
	private void setDataType(int dataType) {
		// Each setter stores the choice, reloads the list and redraws, so screen state never lags
		// the selection.
		mDataType = dataType;
		getDataList();
		
		updateUI();
	}
	
	private void setAlignDate(int alignDate) {
		mAlignDate = alignDate;
		getDataList();
		
		updateUI();
	}
	
	private void getDataList() {
		
		// Any range other than DAY or ALL leaves this cleared list in place, so nothing is drawn.
		mArrListData.clear();
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, so +1 gives 1..12 for the query.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		DBManager dbManager = App.getInstance().getDBManager();
		switch (mAlignDate) {
		case ALIGN_DATE_DAY : {
				// Today's date is read on each call, so the DAY view only moves to a new day when
				// the list is reloaded.
				mArrListData = dbManager.getDataListInDuring(mDataType, year, month, day, 1);
		} break;
		case ALIGN_DATE_ALL : {
			mArrListData = dbManager.getDataListByType(mDataType);
		} break;

		default:
			break;
		}
		
		Log.d("sunLog", "[DataGraphActivity_getDataList] data count : " + mArrListData.size());
	}
	
	// 연결 상태일 때 테스트 번호와 교정 알림 표시
	private void updateTestNumber() {
		App application = (App)getApplication();
		BluetoothLeService bluetoothLeService = application.getBLEService();

		if( bluetoothLeService != null && bluetoothLeService.isConnectionState() ) {
			// Both texts come from static fields on the service class.
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so their space collapses while disconnected.
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}
	
	private void updateUI() {
		
		// The selected tab is highlighted and made non-clickable. Any other data type value leaves
		// both tabs as they were.
		if(mDataType == Consts.DATA_TYPE_MINE) {
			mLayoutMine.setClickable(false);
			mImageMine.setBackgroundResource(R.drawable.icon_me_hover);
			mTextMine.setTextColor(getResources().getColor(R.color.main_color_blue));

			mLayoutFriend.setClickable(true);
			mImageFriend.setBackgroundResource(R.drawable.icon_friend);
			mTextFriend.setTextColor(getResources().getColor(R.color.main_color_white));
		} else if(mDataType == Consts.DATA_TYPE_FRIEND) {
			mLayoutMine.setClickable(true);
			mImageMine.setBackgroundResource(R.drawable.icon_me);
			mTextMine.setTextColor(getResources().getColor(R.color.main_color_white));

			mLayoutFriend.setClickable(false);
			mImageFriend.setBackgroundResource(R.drawable.icon_friend_hover);
			mTextFriend.setTextColor(getResources().getColor(R.color.main_color_blue));
		}
		
		String strAlign = "";
		switch (mAlignDate) {
		case ALIGN_DATE_DAY : {
			strAlign = getResources().getString(R.string.data_graph_align_date_day);
		} break;
		case ALIGN_DATE_ALL : {
			strAlign = getResources().getString(R.string.data_graph_align_date_all);
		} break;
		default:
			break;
		}
		mTextAlignDate.setText(strAlign);
		
		// Every call rebuilds all columns, so the cost grows with the list size.
		mLayoutGraphData.removeAllViews();
		
		float gage = AFMUtil.getGraphCellDistance(mUnitType, this);	// 그래프 한 칸당 값
		
		int graphLayoutWidth = Util.convertDpToPixel(20, this);		// 막대 하나가 들어갈 레이아웃 width
		int graphBarWidth = Util.convertDpToPixel(3, this);		// 막대의 너비
		int graphTextHeight = Util.convertDpToPixel(25, this);		// 레이아웃 높이에서 텍스트 높이
		int graphMaxHeight = Util.convertDpToPixel(17, this);			// 그래프 한 칸의 높이
		int peakSpaceHeight = Util.convertDpToPixel(1, this);		// 피크 높이가 없을 경우, 라인 높이
		
		String preTimeText = "";
		String preDayText = "";
		String singleTest = getString(R.string.data_single_test_graph);

		for(int i = 0; i < mArrListData.size(); i++) {
			
			// 날짜, 그래프 Line 관련
			AFMObject object = mArrListData.get(i);
			// object.value must parse as an integer; parseInt throws NumberFormatException
			// otherwise, and this loop does not catch it.
			int value = Integer.parseInt(object.value);
			
			// Height is the converted value divided by the per-cell value, times the cell height,
			// capped at 20 cells. For example, a gage of 0.02, a value of 0.05 and a 17 px cell
			// give 0.05/0.02*17 = 42.5, truncated to 42 px. The cap is 17*20 = 340 px.
			int graphHeight = Math.min((int)(Float.parseFloat(AFMUtil.convertValueToUnitString(mUnitType, value,
					mUgLDenominator)) / gage * graphMaxHeight), graphMaxHeight * (mArrTextGraphValue.size()));

			// A zero height, including values that truncate below one pixel, becomes a 1dp stub so
			// every reading still shows a mark.
			if(graphHeight == 0) {
				graphHeight = peakSpaceHeight;
			}

			String tvValue = "";
			try {
				Date date = null;
				// Single tests and empty dates keep date null and get the single-test label
				// instead of a time.
				if(!object.date.isEmpty() && !object.single_test) {
					SimpleDateFormat baseDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					date = baseDateFormat.parse(object.date);
				}
				
				// The UK locale makes month names English abbreviations such as "Mar"; the other
				// formats use the default locale.
				SimpleDateFormat dayFormat = new SimpleDateFormat("MMM", Locale.UK);
				SimpleDateFormat dateFormat = new SimpleDateFormat("d");
				SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
				SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
				
				switch (mAlignDate) {
				case ALIGN_DATE_DAY:
					if(date == null) {
						tvValue = singleTest;
						// Storing the label as the previous hour means the next dated reading
						// shows its hour again.
						preTimeText = tvValue;
					} else {
						String inputHour = hourFormat.format(date);
						String inputMinute = minuteFormat.format(date);
						
						// 같은 시간대면 시는 생략하고 분만 표시
						if(!preTimeText.equalsIgnoreCase(inputHour)) {
							// For example, 14:05, 14:30 and 15:02 give "14\n05", " \n30" and
							// "15\n02". The blank first line keeps the minutes on the same row.
							tvValue = inputHour + "\n" + inputMinute;
						} else {
							tvValue = " \n" + inputMinute;
						}
						preTimeText = inputHour;
					}
					break;
				case ALIGN_DATE_ALL:
				default:
					if(date == null) {
						tvValue = singleTest;
						// As in DAY mode, this makes the next dated reading show its month name.
						preDayText = tvValue;
					} else {
						String inputDay = dayFormat.format(date);
						String inputDate = dateFormat.format(date);
						
						// 월이 바뀔 때만 월 이름을 덧붙임
						tvValue = inputDate;
						// For example, 3 Mar, 5 Mar and 1 Apr give "3\nMar", "5" and "1\nApr".
						if(!preDayText.equalsIgnoreCase(inputDay)) {
							tvValue += "\n" + inputDay;
						}
						preDayText = inputDay;
					}
					break;
				}
			} catch (ParseException e) {
				// On a parse failure tvValue stays empty and the bar is still drawn, just without
				// a label.
				e.printStackTrace();
			}
			
			RelativeLayout viewLayout = new RelativeLayout(this);
			// Each reading gets a fixed 20dp column, so the content width, and with it mScrollMax,
			// grows by 20dp per reading.
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(graphLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View graphBar = new View(this);
			graphBar.setBackgroundColor(getResources().getColor(R.color.main_color_white));
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(graphBarWidth, graphHeight);
			barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			barParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// The bottom margin lifts the bar above the 25dp label strip, so the bar and the text
			// share the column without overlapping.
			barParams.setMargins(0, 0, 0, graphTextHeight);
			
			viewLayout.addView(graphBar, barParams);
					
			BasicTextView tv = new BasicTextView(this);
			tv.setCustomFont(DataGraphActivity.this, getResources().getString(R.string.font_m));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(tvValue);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(getResources().getColor(R.color.main_color_white));
			
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, graphTextHeight);
			tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			// 텍스트 뷰는 하단에 붙인다.
			viewLayout.addView(tv, tvParams);
			
			// 전체 적용
			mLayoutGraphData.addView(viewLayout, layoutparams);
		}
		mScrollviewGraphData.invalidate();
		
		// 레이아웃 후 스크롤 범위를 계산하고 마지막 데이터로 이동
		mScrollviewGraphData.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// Runs after the new columns are measured; before this point the widths would
				// still reflect the old content.
				mScrollWidth = mScrollviewGraphData.getMeasuredWidth();
				// For example, content of 1200 px and a viewport of 720 px give 480. Content
				// narrower than the viewport gives 0.
				mScrollMax = Math.max(0, mScrollviewGraphData.getChildAt(0).getMeasuredWidth() - mScrollviewGraphData.getMeasuredWidth());
				mScrollviewGraphData.scrollTo(mScrollMax, 0);
				// Arrows show only when there is something to scroll; INVISIBLE keeps their space
				// in the layout.
				if(mScrollMax != 0) {
					mBtnGraphLeft.setVisibility(View.VISIBLE);
					mBtnGraphRight.setVisibility(View.VISIBLE);
				} else {
					mBtnGraphLeft.setVisibility(View.INVISIBLE);
					mBtnGraphRight.setVisibility(View.INVISIBLE);
				}
				// One-shot: the listener removes itself so later layouts don't jump back to the
				// end. Each updateUI call registers a fresh one.
				mScrollviewGraphData.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Only these two actions reach mGattUpdateReceiver.
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				// On disconnect, enabledGameButton(false) is called, and updateTestNumber hides
				// the test number and calibration labels.
				enabledGameButton(false);
				updateTestNumber();
			} else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {

				int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
				byte[] value = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");

				// AFMUtil.checkDataResult decodes the status and raw bytes. A null result is
				// ignored, and only an error status leads to a dialog on this screen.
				AFMUtil.BluetoothData bluetoothData = AFMUtil.checkDataResult(status, value);

				if ( bluetoothData != null ) {
					if ( bluetoothData.status == Consts.BLE_STATUS_ERROR ) {	// DError
						showErrorDialog(bluetoothData.error);
					}
				}
			}
		}
	};
}
