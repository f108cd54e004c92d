/*
 * Shows stored test records, either the user's own or a friend's, as an expandable list grouped by
 * day, and handles the BLE link while the screen is open. setDataType reloads records from
 * DBManager and fills mGroupList and mChildList. These are the same list objects the adapter was
 * built with, so a notifyDataSetChanged call after refilling them redraws the view. Row buttons
 * open a delete confirmation, a memo, a picture or a map. Each of those sets the inherited
 * mIsIntentionalLeaving flag so that onPause leaves the BLE connection up. A receiver is
 * registered in onResume and removed in onPause; it reacts to disconnects and to error results
 * from the device.
 */
package com.dalverio.afm.United.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalverio.afm.United.adapter.DataDetailExpandableAdapter;
import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.data.DBManager;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.afm.United.view.AfmCaptureDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Selects which records setDataType loads and which tab is highlighted; the code handles only
	 * Consts.DATA_TYPE_MINE and Consts.DATA_TYPE_FRIEND. Any other value still runs the query but
	 * changes no tab styling.
	 */
	private int mDataType = Consts.DATA_TYPE_MINE; //1=me, 2=friend
	private boolean mIsEdit = false;

    private BasicTextView mTextTestNumber; //음주측정코드
    private LinearLayout mLayoutMine; //내 측정 데이터 레이아웃
    private ImageView mImageMine; //내 측정 데이터 이미지
    private BasicTextView mTextMine; //내 측정 데이터 텍스트
    private LinearLayout mLayoutFriend; //지인 측정 데이터 레이아웃
    private ImageView mImageFriend; //지인 측정 데이터 이미지
    private BasicTextView mTextFriend; //지인 측정 데이터 텍스트
	private BasicButton mBtnBack; //back 버튼
	private BasicButton mBtnEdit; //편집 버튼
	private ExpandableListView mExpandableList; //데이터 리스트
	private DataDetailExpandableAdapter mExpandableAdapter;
	/**
	 * mGroupList and mChildList are index-parallel: group i's header text is mGroupList.get(i) and
	 * its rows are mChildList.get(i). Both are created once in initializeData and later only
	 * cleared and refilled, never reassigned, so the adapter keeps seeing the current contents.
	 */
	private ArrayList<String> mGroupList = null;
	private ArrayList<ArrayList<AFMObject>> mChildList = null;
	private AfmCaptureDialog mDialogPicture = null;
	private AfmAlertDialog mDialogDelete = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_detail);

		// initializeUI must run first because initializeData calls setAdapter on mExpandableList,
		// which initializeUI looks up.
		initializeUI();
		initializeData();

		// When a device is already connected, the service is moved into its data status for this
		// screen.
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if(bleService != null && bleService.isConnectionState())
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_DATA);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the list is rebuilt from the database, for example after
		// returning from MapActivity.
		setCheckEdit(mIsEdit);
		setDataType(mDataType);

		updateTestNumber();
		// From API 34 a runtime receiver for non-system broadcasts must declare whether it is
		// exported; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 34) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if(mGattUpdateReceiver != null)
			unregisterReceiver(mGattUpdateReceiver);

		// The device is disconnected on pause unless the pause was caused on purpose: finish, or a
		// row button opening a dialog or the map.
		if(!mIsIntentionalLeaving) {
			BluetoothLeService bleService = App.getInstance().getBLEService();
			if(bleService != null && !bleService.isNullBLEGatt())
				bleService.disconnect();
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Set after super.finish(), which is still early enough, because onPause runs later and
		// reads this flag.
		mIsIntentionalLeaving = true;

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_data_detail_back) { //back 버튼
			finish();
			

		} else if (id == R.id.btn_data_detail_edit) { //편집 버튼
			setCheckEdit(!mIsEdit);
			

		} else if (id == R.id.layout_data_detail_mine) { //내 측정 데이터 레이아웃
			// The selected tab's layout is made non-clickable in setDataType, so tapping the
			// active tab does not reload.
			setDataType(Consts.DATA_TYPE_MINE);

			
		} else if (id == R.id.layout_data_detail_friend) { //지인 측정 데이터 레이아웃
			setDataType(Consts.DATA_TYPE_FRIEND);
			

		}
	}
	
	/**
	 * UI 설정
	 */
	@Override
	protected void initializeUI() {
		super.initializeUI();

        // 하단 매뉴 버튼들
        ImageButton btnTabData = (ImageButton)findViewById(R.id.btn_bottom_menu_data);
        if(btnTabData != null) {
            btnTabData.setSelected(true);
        }

		mBtnBack = (BasicButton) findViewById(R.id.btn_data_detail_back);
		if(mBtnBack != null)
			mBtnBack.setOnClickListener(this);
		
		mBtnEdit = (BasicButton) findViewById(R.id.btn_data_detail_edit);
		if(mBtnEdit != null)
			mBtnEdit.setOnClickListener(this);

		mTextTestNumber = (BasicTextView) findViewById(R.id.text_data_detail_test_number);

		mLayoutMine = (LinearLayout) findViewById(R.id.layout_data_detail_mine);
		if(mLayoutMine != null)
			mLayoutMine.setOnClickListener(this);

        mImageMine = (ImageView) findViewById(R.id.image_data_detail_mine);

        mTextMine = (BasicTextView) findViewById(R.id.text_data_detail_mine);
		
		mLayoutFriend = (LinearLayout) findViewById(R.id.layout_data_detail_friend);
		if(mLayoutFriend != null)
			mLayoutFriend.setOnClickListener(this);
		
		mImageFriend = (ImageView) findViewById(R.id.image_data_detail_friend);

        mTextFriend = (BasicTextView) findViewById(R.id.text_data_detail_friend);

		mExpandableList = (ExpandableListView) findViewById(R.id.list_data_detail);
		if(mExpandableList != null) {
			mExpandableList.setOnGroupClickListener(mGroupClickListener);
			mExpandableList.setOnChildClickListener(mChildClickListener);
		}
	}

	/**
	 * 필요한 데이터 초기화
	 */
	private void initializeData() {
		mDataType = Consts.DATA_TYPE_MINE;
		mIsEdit = false;
		
		mGroupList = new ArrayList<String>();
		mChildList = new ArrayList<ArrayList<AFMObject>>();

		Preference setting = PreferenceManager.getInstance(this).getSetting();
		// setting.unit is 1-based: unit 1 selects index 0 of the unit array. A value outside the
		// array's range throws ArrayIndexOutOfBoundsException.
		String unitText = getResources().getStringArray(R.array.unit)[setting.unit-1];

		mExpandableAdapter = new DataDetailExpandableAdapter(mActivity, unitText, mGroupList, mChildList, mChildButtonClickListener);
		
		mExpandableList.setAdapter(mExpandableAdapter);
	}

	private void updateTestNumber() {
		BluetoothLeService bleService = ((App) getApplication()).getBLEService();
		if(bleService == null || !bleService.isConnectionState()) {
			mTextTestNumber.setVisibility(View.GONE);
			return;
		}

		// Shows the test number held in the service's static field, and only while a connection
		// exists.
		mTextTestNumber.setText(BluetoothLeService.mTestNumber);
		mTextTestNumber.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 보여지는 테이블을 지정한다.
	 */
	private void setDataType(int type) {
		mDataType = type;
		if (mDataType == Consts.DATA_TYPE_MINE) {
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

        // Both lists are emptied first so that switching tabs does not append to the previous
        // tab's groups.
        mGroupList.clear();
		mChildList.clear();

		ArrayList<AFMObject> dateList = null;

		DBManager dbManager = App.getInstance().getDBManager();
		List<AFMObject> dataList = dbManager.getDataListByType(mDataType);

        Log.d("sunLog", "[DataDetailActivity_getDataListByType] type : " + mDataType);
        Log.d("sunLog", "[DataDetailActivity_getDataListByType] result count : " + dataList.size());

		// 리스트 구성
		String lastDate = "";
		// Stored record dates must match this pattern; records that fail to parse are dropped in
		// the catch block below.
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Walks the result from its last element to its first, so rows appear in reverse of the
		// database order. Grouping only compares each record with the previous one, so a day forms
		// a single group only when its records are adjacent. Records with days A, A, B give two
		// groups holding two rows and one row.
		for(int i=(dataList.size()-1); i>=0; --i) {
			AFMObject data = dataList.get(i);

			try {
				Date parsedDate = simpleFormat.parse(data.date);
				

	            // Group headers use English month abbreviations whatever the device locale is,
	            // because Locale.US is fixed here.
	            SimpleDateFormat groupFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
	            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	            String newDate = groupFormat.format(parsedDate);
	            String newTime = timeFormat.format(parsedDate);
	            
	            // A new header and a new child list are opened whenever the formatted day differs
	            // from the day of the record just placed; dateList then points at that newest
	            // child list.
	            if (!lastDate.equalsIgnoreCase(newDate)) {
					mGroupList.add(newDate);
					
					dateList = new ArrayList<AFMObject>();
					mChildList.add(dateList);
	            
					lastDate = newDate;
				}
	            
	            // The record's date field is overwritten with hour:minute text for display. After
	            // this the in-memory object no longer holds the full timestamp.
	            data.date = newTime;
	            dateList.add(data);
			} catch (ParseException e) {
				e.printStackTrace();

				// 날짜 파싱이 안되는 데이터는 리스트에 포함시키지 않고 삭제한다.
				if(data.picture != null && !data.picture.isEmpty()) {
					GellaryUtil.deletePhotoToGallery(this, data.picture);
				}

				dbManager.deleteData(data.id);
			}
		}

		// Signals the adapter only after both lists are fully rebuilt.
		mExpandableAdapter.notifyDataSetChanged();
		mExpandableList.invalidate();
	}
	
	/**
	 * 편집 버튼 처리
	 */
	private void setCheckEdit(boolean isEdit) {
		// The button colour marks edit mode, and the adapter is told the same state so it can
		// change how rows are drawn.
		mIsEdit = isEdit;
		if(mIsEdit)
			mBtnEdit.setTextColor(getResources().getColor(R.color.main_color_light_blue));
		else
			mBtnEdit.setTextColor(getResources().getColor(R.color.main_color_white));
		
		mExpandableAdapter.setEditMode(mIsEdit);
		mExpandableAdapter.notifyDataSetChanged();
		mExpandableList.invalidate();
	}
	
	/**
	 * 확장 가능 그룹 클릭 리스너
	 */
	private final ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			
			// Returning false lets the list perform its default expand and collapse on a group
			// tap.
			return false;
		}

	};

	/**
	 * 확장 가능 자식 클릭 리스너
	 */
	private final ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

			// Returning false means child taps are not consumed here; row actions come through
			// mChildButtonClickListener instead.
			return false;
		}
	};
	
	/**
	 * 확장 가능 자식 버튼 클릭 리스너
	 */
	private final View.OnClickListener mChildButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The record comes from the clicked button's tag; the cast assumes an AFMObject is
			// stored there.
			AFMObject info = (AFMObject)v.getTag();
			switch (v.getId()) 
			{
			case R.id.btn_list_item_data_detail_delete: // 데이터 삭제
				Log.d("sunLog","[DataDetailActivity_ChildButtonClick] DELETE - id : " + info.id);
				// The flag is set before the dialog opens so that any pause it causes does not
				// disconnect BLE.
				mIsIntentionalLeaving = true;
				showDeleteDialog(info.id);
				break;
				
			case R.id.btn_list_item_data_detail_memo: // 메모 보기
                Log.d("sunLog","[DataDetailActivity_ChildButtonClick] MEMO - id : " + info.id);
				mIsIntentionalLeaving = true;
				showMemoDialog(info);
				break;
				
			case R.id.btn_list_item_data_detail_picture: // 사진 보기
                Log.d("sunLog","[DataDetailActivity_ChildButtonClick] PICTURE - id : " + info.id);
				mIsIntentionalLeaving = true;
                showPictureDialog(info);
				break;
				
			case R.id.btn_list_item_data_detail_position: // 지도 보기
                Log.d("sunLog","[DataDetailActivity_ChildButtonClick] POSITION - id : " + info.id);
                Log.d("sunLog","[DataDetailActivity_ChildButtonClick] POSITION - " + info.position_lat + " | " + info.position_lng);
				mIsIntentionalLeaving = true;
				showMap(info);
				break;
			}
		}
	};
	
	/**
	 * 지도 보기
	 */
	private void showMap(AFMObject info) {
		Intent intent = new Intent(this, MapActivity.class);
		// The stored coordinates are parsed into doubles and sent under the keys position_lat and
		// position_lon. Text that is not numeric throws NumberFormatException here.
		intent.putExtra("position_lat", Double.valueOf(info.position_lat).doubleValue());
		intent.putExtra("position_lon", Double.valueOf(info.position_lng).doubleValue());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	/**
	 * 사진 보기
	 */
	private void showPictureDialog(AFMObject info) {
		// The picture dialog is created once and then reused, with only its id and picture path
		// swapped on later calls.
		if(mDialogPicture == null)
			mDialogPicture = new AfmCaptureDialog(this, info.id, info.picture);
		else
			mDialogPicture.setData(info.id, info.picture);
		
		mDialogPicture.show();
	}

	/**
	 * 메모 보기
	 */
	private void showMemoDialog(AFMObject info) {
		// A new dialog is built on each tap, with a null listener and the memo text aligned left.
		AfmAlertDialog dialog = new AfmAlertDialog(this, getResources().getString(R.string.alert_title_memo), info.memo, null);
		dialog.SetAlign(Gravity.LEFT);
		dialog.show();
	}

	/**
	 * 데이터 삭제 메세지창
	 */
	private void showDeleteDialog(final int id) {
		
		// The dialog is kept in a field so that both button listeners can dismiss it; the record
		// id is captured by the confirm listener.
		mDialogDelete 
			= new AfmAlertDialog(this, 
					getString(R.string.alert_title_delete), 
					getString(R.string.msg_delete_data), 
					new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteData(id);
				mDialogDelete.dismiss();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogDelete.dismiss();
			}
		});
		mDialogDelete.show();
	}
	
	/**
	 * 데이터 삭제
	 */
	private void deleteData(int id) {
		// Searches every group for the first row with a matching id. A match deletes its photo,
		// then the database row, then the in-memory row, and then refreshes the list. A group
		// emptied this way keeps its header until setDataType rebuilds the lists.
		for (int groupCount = 0; groupCount < mChildList.size(); groupCount++) {
			ArrayList<AFMObject> dateList = mChildList.get(groupCount);
			for (int childCount = 0; childCount < dateList.size(); childCount++) {
				AFMObject info = dateList.get(childCount);
				if (info.id == id) {
					// 사진이 있는 경우 디바이스에서 사진 파일도 같이삭제한다.
					if(info.picture != null && !info.picture.isEmpty() )
						GellaryUtil.deletePhotoToGallery(this, info.picture);

					// DB제거 및 리스트 갱신
					DBManager dbManager = App.getInstance().getDBManager();
					dbManager.deleteData(id);
					// The method returns right after removing the row, so the index shift caused
					// by the removal never affects the loop.
					dateList.remove(childCount);

					mExpandableAdapter.notifyDataSetChanged();
					mExpandableList.invalidate();
					return;
				}
			}
		}
	}

    /**
     * Listens only for the disconnect and data-available broadcasts that the receiver below
     * checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");

		return intentFilter;
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				// On disconnect the inherited game button is disabled, and updateTestNumber hides
				// the test number because the service is no longer connected.
				enabledGameButton(false);
				updateTestNumber();

			} else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// The status falls back to 0 when the extra is missing.
				int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
				byte[] rawDatas = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");

				// AFMUtil.checkDataResult turns the status and raw bytes into a result; this
				// screen only reacts when that result reports an error.
				AFMUtil.BluetoothData btData = AFMUtil.checkDataResult(status, rawDatas);
				// 14 = 에러 상태
				if(btData != null && btData.status == Consts.BLE_STATUS_ERROR) {
					showErrorDialog(btData.error);
				}
			}
		}
	};
}
