/*
 * Shows one stored test record, looked up by the index passed in the intent, with its date, its
 * value in the chosen unit, an optional picture and a scrollable bar graph of recent records of
 * the same type. onCreate finds the views and then loads the data. The page starts locked, and a
 * delayed handler message unlocks it after a wait time taken from the BLE service. After the graph
 * is laid out, the share layout is captured into a bitmap and a temp URI, which the share buttons
 * reuse. While resumed, the page listens for GATT broadcasts: a disconnect hides the test counter,
 * an error opens a dialog, and a test-start event on an unlocked page moves to the testing screen.
 * Pausing without the intentional-leaving flag set disconnects the BLE link.
 */
package com.dalverio.afm.United.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.data.DBManager;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.afm.United.view.AfmMemoDialog;
import com.dalverio.afm.United.view.AfmShareDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.share.ShareActivity;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TestResultActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Used only as the tag for the platform log line that reports the wait time.
	 */
	private final String TAG = this.getClass().getSimpleName();

	// ----------------------------------------------------------------------
	// 상수 데이터 정의
	// ----------------------------------------------------------------------
	public static final String INTENT_DATA_INDEX = "intent_data_index";
	/**
	 * Largest number of recent records of the same type that the database query returns for the
	 * graph.
	 */
	public static final int RECENT_GRAPH_DATA_COUNT = 20;

	// ----------------------------------------------------------------------
	// 멤버 변수 정의
	// ----------------------------------------------------------------------
	private boolean mIsPageLock = false;
	/**
	 * Record id from the intent, stored as a double with -1 as the default. It is cast to int for
	 * the database lookup and compared with each recent record's id to pick the highlighted bar.
	 */
	private double mDataIndex;
	/**
	 * Record loaded in getTestData. updateUI, setRecentData, checkWarningMessage, onRetest and the
	 * memo methods all read it.
	 */
	private AFMObject mTestData;
	private List<AFMObject> mArrRecentData = new ArrayList<AFMObject>();
	/**
	 * Delivers message 0, which lifts the page lock.
	 */
	private Handler mPageLockHandler;

	/**
	 * Decoded picture of the record, or null when the record has none; null hides the picture
	 * frame.
	 */
	private Bitmap mBitmapPicture;
	/**
	 * Rightmost scroll offset of the graph, equal to content width minus viewport width. It is set
	 * in the global layout callback and stays 0 until that callback runs.
	 */
	private int mScrollMax = 0;
	/**
	 * Viewport width of the graph scroll view. Each arrow tap scrolls by this amount, so one tap
	 * moves one page.
	 */
	private int mScrollWidth = 0;

	/**
	 * Filled from the drawing cache in saveShareData. shareData does nothing while it is null.
	 */
	private Bitmap mBitmapShare = null;		// 공유하기 공용 비트맵
	private Uri mUriShare = null;				// 공유하기 공용 URI

	/**
	 * Created on first need and then reused. While it is showing, a test-start broadcast does not
	 * trigger a retest.
	 */
	private AfmAlertDialog mDialogWarning;
	private AfmShareDialog mShareDialog;

	// ----------------------------------------------------------------------
	// UI 멤버 변수 정의
	// ----------------------------------------------------------------------
	private BasicTextView mTextTestNumber;
	/**
	 * Shown only while the BLE service reports a connection, as set in updateTestNumber.
	 */
	private BasicTextView mTextCalibrationReminder;

	/**
	 * Layout that is captured as the image for every share action.
	 */
	private RelativeLayout mLayoutShareResult;
	private BasicTextView mTextDate;
	private BasicTextView mTextValue;
	private BasicTextView mTexUnit;
	private FrameLayout mLayoutCapture;
	private ImageView mImageCapture;
	private ImageButton mBtnGraphLeft;
	private ImageButton mBtnGraphRight;

	/**
	 * Rows 9 and 10 of the graph axis are shown only when the last connected device is neither of
	 * the two device names checked in initializeUI.
	 */
	private LinearLayout mLayoutGraph9;
	private LinearLayout mLayoutGraph10;

	/**
	 * Y-axis labels. The list holds 8 or 10 views, and its size also gives the number of cells
	 * that limits bar height.
	 */
	private ArrayList<BasicTextView> mArrTextGraphValue;
	/**
	 * Horizontal grid lines. The one whose position (index + 1) equals the alarm limit is drawn
	 * highlighted.
	 */
	private ArrayList<View> mArrTextGraphLine;

	/**
	 * Holds mLayoutGraphData as its only child, and that child's width sets the scroll range.
	 */
	private HorizontalScrollView mScrollviewGraphData;
	private LinearLayout mLayoutGraphData;

	/**
	 * Overlay that is visible exactly while mIsPageLock is true, as set in updateUI.
	 */
	private RelativeLayout mLayoutLock;

	// ----------------------------------------------------------------------
	// Activity 기본 함수 재정의 (Override)
	// ----------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_result);

		Intent intent = getIntent();
		// A missing extra gives -1, which becomes id -1 in the database lookup.
		mDataIndex = intent.getDoubleExtra(INTENT_DATA_INDEX, -1);

		// Views must be found first, because initializeData and the methods it calls write into
		// them straight away.
		initializeUI();
		initializeData();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Refreshed on every resume because the connection may have changed while the page was
		// paused.
		updateTestNumber();

		// From API 34, a receiver registered at runtime must declare whether it is exported.
		// NOT_EXPORTED limits it to broadcasts from inside the app.
		if (Build.VERSION.SDK_INT >= 34) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with the registration in onResume, so the receiver is attached only while the page
		// is in the foreground.
		if (mGattUpdateReceiver != null)
		{
			unregisterReceiver(mGattUpdateReceiver);
		}

		// mIsIntentionalLeaving is set by the retest and SMS paths, so those navigations keep the
		// BLE link. Any other pause drops it.
		if (!mIsIntentionalLeaving) {
			// BLE 연결 끊음
			BluetoothLeService bleService = App.getInstance().getBLEService();
			if (bleService != null && !bleService.isNullBLEGatt())
			{
				bleService.disconnect();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Removes the temp share image saved in saveShareData. mUriShare is null if no capture was
		// stored.
		ShareActivity.deleteShareTempImage(mUriShare);
	}

	@Override
	public void finish()
	{
		super.finish();

		// Applied to every finish, including the one in onRetest, which sets the same transition
		// again.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onBackPressed()
	{
		// Back presses are ignored while the page is locked. Once unlocked, they go to the home
		// screen instead of returning to the previous page.
		if (!mIsPageLock)
		{
			moveToHomeActivity();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_test_result_retest:			onRetest();					break;
			case R.id.btn_test_result_density_retest:	onRetest();					break;
			case R.id.btn_test_result_share_memo:		showMemoDialog();			break;
			// Flagged first so that onPause keeps the BLE connection while the messaging app is in
			// front.
			case R.id.btn_test_result_share_sms:		mIsIntentionalLeaving = true;	shareSMS();		break;
			case R.id.btn_test_result_share_facebook:	shareData(ShareActivity.SHARE_TYPE_FACEBOOK);	break;
			case R.id.btn_test_result_share_twitter:	shareData(ShareActivity.SHARE_TYPE_TWITTER);	break;

			case R.id.btn_testing_graph_arrow_left:
				// Moves one viewport to the left, clamped at 0. For example, scrollX 250 with
				// width 300 goes to 0.
				int lastLeft = Math.max(mScrollviewGraphData.getScrollX() - mScrollWidth, 0);
				mScrollviewGraphData.scrollTo(lastLeft, 0);
				break;

			case R.id.btn_testing_graph_arrow_right:
				// Moves one viewport to the right, clamped at mScrollMax. For example, scrollX
				// 100, width 300 and max 340 go to 340.
				int lastright = Math.min(mScrollviewGraphData.getScrollX() + mScrollWidth, mScrollMax);
				mScrollviewGraphData.scrollTo(lastright, 0);
				break;
		}
	}

	// ----------------------------------------------------------------------
	// 유틸 함수 정의
	// ----------------------------------------------------------------------
	private void saveShareData(Activity activity) {
		mBitmapShare = null;
		// The cache is null when the layout has no drawable size. In that case nothing is saved
		// and the share buttons do nothing.
		mLayoutShareResult.buildDrawingCache();
		mBitmapShare = mLayoutShareResult.getDrawingCache();
		if (mBitmapShare == null) {
			return;
		}

		mUriShare = null;
		// The bitmap is written to a temp file, and the returned file URI is rewrapped as a
		// FileProvider content URI so other apps can read it. If the rewrap throws, the exception
		// is swallowed and the plain file URI stays.
		mUriShare = new ShareActivity().saveShareTempImage(activity, mBitmapShare);
		try {
			File file = new File(mUriShare.getPath());
			mUriShare = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
		} catch (Exception e) { }
	}

	/**
	 * When no matching app is found, the JPEG bytes (quality 100) go to the in-app ShareActivity.
	 * Otherwise ACTION_SEND goes straight to that component with the content URI. The message text
	 * is empty in both cases.
	 */
	private void shareData(int shareType) {
		if (mBitmapShare == null) {
			return;
		}

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		mBitmapShare.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		byte[] uploadImage = bao.toByteArray();

		String message = "";
		ComponentName comp = ShareActivity.findShareApp(this, shareType);
		if (comp == null) {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("share_type", shareType);
			intent.putExtra("upload_image", uploadImage);
			intent.putExtra("upload_message", message);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setComponent(comp);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.putExtra(Intent.EXTRA_STREAM, mUriShare);
			intent.setType("image/*");
			startActivity(intent);
		}
	}

	private void shareSMS() {
		// Needs the URI from saveShareData. No component is set, so the system picks the app that
		// handles the send.
		if (mUriShare == null) {
			return;
		}

		String message = getResources().getString(R.string.test_result_share_message);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("sms_body", message);
		intent.putExtra(Intent.EXTRA_STREAM, mUriShare);
		intent.setType("image/*");
		startActivity(intent);
	}

	// ----------------------------------------------------------------------
	// UI 초기화 함수 정의
	// ----------------------------------------------------------------------
	@Override
	protected void initializeUI()
	{
		super.initializeUI();

		// Marks the home tab selected when the bottom menu exists in this layout.
		ImageButton btnBottomHome = findViewById(R.id.btn_bottom_menu_home);
		if (btnBottomHome != null)
		{
			btnBottomHome.setSelected(true);
		}

		BasicButton btnReTest = findViewById(R.id.btn_test_result_retest);
		btnReTest.setOnClickListener(this);

		ImageButton btnDensityReTest = findViewById(R.id.btn_test_result_density_retest);
		btnDensityReTest.setOnClickListener(this);

		mTextTestNumber = findViewById(R.id.text_test_result_test_number);
		mTextCalibrationReminder = findViewById(R.id.text_test_result_calibration_dday);

		mLayoutShareResult = (RelativeLayout) findViewById(R.id.layout_test_result_share);
		mTextDate = findViewById(R.id.text_test_result_date);
		mTextValue = findViewById(R.id.text_test_result_value);
		mTexUnit = findViewById(R.id.text_test_result_unit);

		mLayoutCapture = findViewById(R.id.layout_test_result_picture);
		mImageCapture = findViewById(R.id.image_test_result_picture);

		mBtnGraphLeft = findViewById(R.id.btn_testing_graph_arrow_left);
		mBtnGraphLeft.setOnClickListener(this);
		mBtnGraphRight = findViewById(R.id.btn_testing_graph_arrow_right);
		mBtnGraphRight.setOnClickListener(this);

		mLayoutGraph9 = findViewById(R.id.text_testing_graph_ll_9);
		mLayoutGraph10 = findViewById(R.id.text_testing_graph_ll_10);

		// The first eight labels and lines are always used.
		mArrTextGraphValue = new ArrayList<BasicTextView>();
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_1));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_2));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_3));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_4));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_5));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_6));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_7));
		mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_8));

		mArrTextGraphLine = new ArrayList<View>();
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_1));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_2));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_3));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_4));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_5));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_6));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_7));
		mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_8));

		Preference mSetting = PreferenceManager.getInstance(this).getSetting();
		// For the two named devices, rows 9 and 10 are hidden and left out of both lists, which
		// keeps them at 8 entries. Otherwise both lists hold 10. That count sets the label loop
		// and the bar height cap in setRecentData.
		if ("ALCOFIND".equals(mSetting.lastConnDevice) || "ALCOFIND SVR".equals(mSetting.lastConnDevice)) {
			mLayoutGraph9.setVisibility(View.INVISIBLE);
			mLayoutGraph10.setVisibility(View.INVISIBLE);
		} else {
			mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_9));
			mArrTextGraphValue.add(findViewById(R.id.text_testing_graph_value_10));
			mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_9));
			mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_10));
			mLayoutGraph9.setVisibility(View.VISIBLE);
			mLayoutGraph10.setVisibility(View.VISIBLE);
		}

		mScrollviewGraphData = findViewById(R.id.scroll_testing_graph_data);
		mLayoutGraphData = findViewById(R.id.layout_testing_graph_data);
		// Clears any children defined in the layout before setRecentData adds one column per
		// record.
		mLayoutGraphData.removeAllViews();

		mLayoutLock = findViewById(R.id.layout_test_result_lock);

		ImageButton btn = null;
		btn = findViewById(R.id.btn_test_result_share_memo);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_test_result_share_sms);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_test_result_share_facebook);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_test_result_share_twitter);
		btn.setOnClickListener(this);

	}

	// ----------------------------------------------------------------------
	// Data 초기화 함수 정의
	// ----------------------------------------------------------------------
	private void initializeData()
	{
		// The lock starts on, blocking back presses and automatic retests until the handler
		// releases it.
		mIsPageLock = true;
		// The no-argument Handler is bound to the looper of the creating thread, here the main
		// thread. Message 0 unlocks the page, drops keep-screen-on and redraws the page to hide
		// the overlay.
		mPageLockHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 0:
						Log.e("sunLog", "%%%%%%%%%%%%%%%%");
						mIsPageLock = false;
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						updateUI();
						break;
				}
			}
		};

		// Without a service the delay is 0. The message is then handled on the next loop pass,
		// after this method and its first updateUI have run.
		int waitTime = 0;
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if (bleService != null)
		{
			waitTime = bleService.getWaitTime();
		}

		android.util.Log.i(TAG, "getWaitTime=" + waitTime);
		mPageLockHandler.sendEmptyMessageDelayed(0, waitTime);
		// Keeps the screen on only for the lock period, and the handler clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// getTestData must run first: updateUI reads mTestData and mBitmapPicture, and
		// setRecentData needs mTestData.type.
		getTestData(this, mDataIndex);
		updateUI();
		setRecentData();

		checkWarningMessage();
	}
	// ----------------------------------------------------------------------
	// UI 갱신 함수 정의
	// ----------------------------------------------------------------------
	private void updateUI()
	{
		//---------------------------------------------------------------------------------
		// 현재 결과 표시
		//---------------------------------------------------------------------------------
        String triggerDate = "";
        try
		{
            // The stored format is parsed and rewritten with a US locale. For example, "2021/03/05
            // 14:20:00" becomes "Mar 05, 2021". A parse failure leaves the label blank.
            SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date triger = date.parse(mTestData.date);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            triggerDate = format.format(triger);
        }
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		mTextDate.setText(triggerDate);

		// The unit setting is 1-based, so unit - 1 indexes the unit name array.
		int unit = PreferenceManager.getInstance(this).getSetting().unit;
		float ugl_denominator = PreferenceManager.getInstance(this).getSetting().ugl_denominator;

		String[] arrUnit = getResources().getStringArray(R.array.unit);
		String unitString = String.format(getString(R.string.test_result_setting_unit), arrUnit[unit - 1]);
		mTexUnit.setText(unitString);

		// The stored value is an integer string. It is converted to the display unit here, while
		// the max check below compares the raw integer.
		int value = Integer.parseInt(mTestData.value);
		String strValue = AFMUtil.convertValueToUnitString(unit, value, ugl_denominator);
		// ALCOFIND / ALCOFIND SVR 이외의 기기는 최대값 이상이면 MAX 문구 표시
		BluetoothLeService bleService = App.getInstance().getBLEService();
		Preference setting = PreferenceManager.getInstance(this).getSetting();
		// For devices other than the two named ones, a raw value at or above the service's maximum
		// is replaced by the max text.
		if (!"ALCOFIND".equals(setting.lastConnDevice) && !"ALCOFIND SVR".equals(setting.lastConnDevice) && value >= bleService.getTestResultMax()) {
			strValue = getString(R.string.max_test_result);
		}
		mTextValue.setText(strValue);

		// The frame collapses with GONE when there is no picture.
		if (mBitmapPicture == null)
		{
			mLayoutCapture.setVisibility(View.GONE);
		}
		else
		{
			mImageCapture.setImageBitmap(mBitmapPicture);
			mLayoutCapture.setVisibility(View.VISIBLE);
		}

		if (mIsPageLock)
		{
			mLayoutLock.setVisibility(View.VISIBLE);
		}
		else
		{
			mLayoutLock.setVisibility(View.GONE);
		}
	}

	/**
	 * 테스트 진입시 테스트 넘버, 캘리브레이션 리마인더 일수를 갱신함
	 */
	private void updateTestNumber() {
		// Text comes from static fields on BluetoothLeService and is shown only while the service
		// reports a connection.
		BluetoothLeService bleService = ((App) getApplication()).getBLEService();
		if (bleService != null && bleService.isConnectionState() == true) {
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}

	private void getTestData(Context ownerActivity, double dataIndex)
	{
		DBManager dbManager = App.getInstance().getDBManager();
		// The index is truncated to int. On a null result the method returns before loading the
		// picture, so mBitmapPicture keeps its previous value.
		mTestData = dbManager.getData((int) dataIndex) ;
		if (null == mTestData)
		{
			return;
		}

		Log.i("sunLog", "[TestResultActivity_getTestData] ---------------------------------------");
		Log.i("sunLog", "[TestResultActivity_getTestData] id : " + mTestData.id);
		Log.i("sunLog", "[TestResultActivity_getTestData] type : " + mTestData.type);
		Log.i("sunLog", "[TestResultActivity_getTestData] date : " + mTestData.date);
		Log.i("sunLog", "[TestResultActivity_getTestData] picture : " + mTestData.picture);
		Log.i("sunLog", "[TestResultActivity_getTestData] ---------------------------------------");

		getPictureData(ownerActivity);
	}
	private void getPictureData(Context ownerActivity)
	{
		// A null or empty picture name means there is no image, and updateUI then hides the frame.
		if ((mTestData == null) || (mTestData.picture == null) || (mTestData.picture.isEmpty()))
		{
			mBitmapPicture = null;
		}
		else
		{
			File file = null;
			// On API 29 and above, the file name is resolved in the app cache directory, which is
			// created if missing. On older versions it is resolved under the external storage
			// root.
			if( Build.VERSION.SDK_INT >= 29 ) {
				if( !ownerActivity.getCacheDir().exists() ) {
					ownerActivity.getCacheDir().mkdirs();
				}

				file = new File(ownerActivity.getCacheDir(), mTestData.picture);
			} else {
				file = new File(Environment.getExternalStorageDirectory(), mTestData.picture);
			}

			// The file is wrapped as a file URI and decoded into a bitmap for the picture frame.
			Uri filePath = Uri.fromFile(file);
			mBitmapPicture = GellaryUtil.getBitmapToUri(ownerActivity, filePath);
		}
	}

	private void setRecentData()
	{
		DBManager dbManager = App.getInstance().getDBManager();
		// Returns up to 20 records of the current record's type, and the bars follow the list
		// order.
		mArrRecentData = dbManager.getRecentDataListByType(mTestData.type, RECENT_GRAPH_DATA_COUNT);
		// 1-based position of the grid line to highlight.
		int alarm = PreferenceManager.getInstance(this).getSetting().alarmLimit;
		int unit = PreferenceManager.getInstance(this).getSetting().unit;
		float ugl_denominator = PreferenceManager.getInstance(this).getSetting().ugl_denominator;

		//---------------------------------------------------------------------------------
		// 그래프 Y축 설정
		//---------------------------------------------------------------------------------
		String[] arrStep = AFMUtil.getUnitStepList(unit, this);
		float fValueStep = AFMUtil.getGraphCellDistance(unit, this);

		for (int i = 0; i < mArrTextGraphValue.size(); i++)
		{
			mArrTextGraphValue.get(i).setText(arrStep[i]);
		}

		for (int i = 0; i < mArrTextGraphLine.size(); i++)
		{
			// Example: an alarm limit of 3 highlights the line at index 2.
			if ((i + 1) == alarm)
			{
				int color = getResources().getColor(R.color.main_color_light_blue);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			}
			else
			{
				int color = getResources().getColor(R.color.line_color);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			}
		}

		//---------------------------------------------------------------------------------
		// 그래프 데이터 설정
		//---------------------------------------------------------------------------------
		mLayoutGraphData.removeAllViews();

		// dp sizes are converted to pixels: a 20dp column per record, a 3dp bar, a 25dp date strip
		// and 13dp per axis cell.
		int cellWidth = Util.convertDpToPixel(20, this);
		int cellBarWidth = Util.convertDpToPixel(3, this);
		int cellDateHeight = Util.convertDpToPixel(25, this);
		int oneCellHeight = Util.convertDpToPixel(13, this);
		int minimumHeight = Util.convertDpToPixel(1, this);

		String singleTestDate = getString(R.string.data_single_test_graph);
		String dateText = "";
		String monthText = "";
		String beforeMonthText = "";

		for (int i = 0; i < mArrRecentData.size(); i++)
		{
			AFMObject obj = mArrRecentData.get(i);
			// The value is converted to the display unit and parsed back to a float, so bar
			// heights use the same scale as the axis labels.
			float floatValue = Float.parseFloat(AFMUtil.convertValueToUnitString(unit, Integer.parseInt(obj.value), ugl_denominator));

			// Height is value / cell step * cell pixels. For example, 0.05 with step 0.02 and 13px
			// cells gives 32px. Bars are capped at label count * cell height, 104px with 8 labels.
			// A zero height is raised to 1dp so the bar stays visible.
			int heightValue = (int) (floatValue / fValueStep * oneCellHeight);
			heightValue = Math.min(heightValue, mArrTextGraphValue.size() * oneCellHeight);
			if (heightValue == 0)
			{
				heightValue = minimumHeight;
			}

			// Single-test records use a fixed label and set beforeMonthText to it. The next dated
			// record then always differs and shows its month.
			if (obj.single_test)
			{
				dateText = singleTestDate;
				beforeMonthText = singleTestDate;
			}
			else
			{
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date triger = format.parse(obj.date);

					// Short month name in UK locale, day without padding.
					SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.UK);
					SimpleDateFormat dayFormat = new SimpleDateFormat("d");
					monthText = monthFormat.format(triger);
					dateText = dayFormat.format(triger);

					// 월이 바뀌는 시점에서 월도 기입
					if (!beforeMonthText.equalsIgnoreCase(monthText))
					{
						dateText += "\n";
						dateText += monthText;
					}
					beforeMonthText = monthText;
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					// An unparsable date gives a blank label and leaves beforeMonthText as it was.
					dateText = "";
				}
			}

			RelativeLayout layout = new RelativeLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT);

			int backgroundColor = getResources().getColor(R.color.main_color_white);
			// The current record's bar and date are light blue, and all other records are white.
			if (obj.id == mDataIndex)
			{
				backgroundColor = getResources().getColor(R.color.main_color_light_blue);
			}

			View viewBar = new View(this);
			viewBar.setBackgroundColor(backgroundColor);
			RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(cellBarWidth, heightValue);
			barLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			barLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The bottom margin equals the date strip height, so the bar sits just above its date
			// text.
			barLayoutParams.setMargins(0, 0, 0, cellDateHeight);
			layout.addView(viewBar, barLayoutParams);

			BasicTextView textDate = new BasicTextView(this);
			textDate.setCustomFont(this, getResources().getString(R.string.font_m));
			textDate.setGravity(Gravity.CENTER_HORIZONTAL);
			textDate.setText(dateText);
			textDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			textDate.setTextColor(backgroundColor);
			RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellDateHeight);
			dateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(textDate, dateLayoutParams);

			mLayoutGraphData.addView(layout, layoutParams);
		}

		mScrollviewGraphData.invalidate();
		// The children are only measured on the next layout pass, so the scroll range is read in
		// this one-shot listener.
		mScrollviewGraphData.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				mScrollWidth = mScrollviewGraphData.getMeasuredWidth();
				// For example, 20 records * 20px = 400px of content in a 300px view gives a max of
				// 100. The view jumps to that offset, showing the end of the list. The arrows
				// appear only when content overflows.
				mScrollMax = Math.max(0, (mScrollviewGraphData.getChildAt(0).getMeasuredWidth() - mScrollviewGraphData.getMeasuredWidth()));
				mScrollviewGraphData.scrollTo(mScrollMax, 0);

				if (mScrollMax != 0)
				{
					mBtnGraphLeft.setVisibility(View.VISIBLE);
					mBtnGraphRight.setVisibility(View.VISIBLE);
				}
				else
				{
					mBtnGraphLeft.setVisibility(View.INVISIBLE);
					mBtnGraphRight.setVisibility(View.INVISIBLE);
				}

				// Removed on first call so the scroll-to-end and the capture happen once.
				mScrollviewGraphData.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Captured here, after layout, so that the shared image has the share layout's
				// final size and contents.
				saveShareData(TestResultActivity.this);
			}
		});
	}

	/**
	 * 경고 기준값 이상의 측정 횟수가 설정 횟수에 도달하면 경고 메세지를 띄운다.
 	 */
	private void checkWarningMessage()
	{
		// Only records of the DATA_TYPE_MINE type are checked.
		if (mTestData.type != Consts.DATA_TYPE_MINE)
		{
			return;
		}

		com.dalverio.afm.United.preference.Preference preference = PreferenceManager.getInstance(this).getSetting();
		if (!preference.warningMessage)
		{
			return;
		}

		String date = preference.warningMessageOnDate;
		int warningLimitNumber = preference.warningLimitNumber;
		int warningLimit = preference.warningLimit;
		String[] arrValue = getResources().getStringArray(R.array.value);
		// warningLimit is a 1-based index into the value array. Its entry is parsed as the
		// threshold and compared with the raw stored value, not the converted one.
		int warningLimitValue = Integer.valueOf(arrValue[warningLimit - 1]);

		// The dialog needs both conditions. For example, threshold 50, required number 3, value 60
		// and a database count of 3 show it, while a count of 2 does not.
		if (warningLimitValue <= Integer.parseInt(mTestData.value))
		{
			// The count uses the record type, the stored warning date setting and the threshold.
			if (warningLimitNumber <= App.getInstance().getDBManager().getWarningValueCount(mTestData.type, date, warningLimitValue))
			{
				if (mDialogWarning == null)
				{
					mDialogWarning = new AfmAlertDialog(this,
							getString(R.string.alert_title_warning_message),
							getString(R.string.msg_warning_message),
							new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									mDialogWarning.dismiss();
								}
							});
				}

				mDialogWarning.show();
			}
		}
	}

	// ----------------------------------------------------------------------
	// Button 클릭 이벤트 함수 정의
	// ----------------------------------------------------------------------
	private void onRetest()
	{
		// A retest needs a live connection, and otherwise the page goes home. The record type is
		// passed on as "intent_user_type".
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if (bleService != null && bleService.isConnectionState() == true) {
			// Set before leaving so onPause does not disconnect the BLE link that the testing
			// screen uses.
			mIsIntentionalLeaving = true;

			Intent intent = new Intent(this, TestingActivity.class);
			intent.putExtra("intent_user_type", mTestData.type);
			startActivity(intent);

			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		} else {
			moveToHomeActivity();
		}
	}

	/**
	 * 메모 추가 Dialog 출력
	 */
	private void showMemoDialog()
	{
		// The dialog starts with the record id and current memo, and its callback saves through
		// editMemo.
		AfmMemoDialog dialog = new AfmMemoDialog(this, mTestData.id, mTestData.memo, new AfmMemoDialog.OnMemoEditListener()
		{
			@Override
			public void onEditMemo(int dataId, String memo)
			{
				editMemo(dataId, memo);
			}
		});

		dialog.show();
	}

	/**
	 * 메모를 수정한다
	 * @param dataId 테이블에 저장된 데이타 ID
	 * @param memo 메모 내용
	 */
	private void editMemo(int dataId, String memo)
	{
		DBManager dbManager = App.getInstance().getDBManager();

		// Written to the in-memory record, saved, then reloaded by id, so mTestData matches the
		// stored row.
		mTestData.memo = memo;
		dbManager.updateData(mTestData);

		mTestData = dbManager.getData(mTestData.id);
	}

	// ----------------------------------------------------------------------
	// Gatt Event 처리
	// ----------------------------------------------------------------------
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handled actions must match those added in makeGattUpdateIntentFilter.
			final String action = intent.getAction();
			if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action))
			{
				// On disconnect, the test button is disabled and updateTestNumber hides the
				// counter and reminder.
				enabledGameButton(false);
				updateTestNumber();
			}
			else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action))
			{
				// Status defaults to 0 when absent. A null result from checkDataResult falls
				// through both branches and is ignored.
				int status = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
				byte[] result = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");

				AFMUtil.BluetoothData data = AFMUtil.checkDataResult(status, result);
				// Errors are shown whatever the lock state.
				if (data != null && data.status == Consts.BLE_STATUS_ERROR)
				{
					// 결과 데이터 확인 시 에러인 경우만 처리함.
					showErrorDialog(data.error);
				}
				else if (data != null && data.status == Consts.BLE_STATUS_START_TEST)
				{
					// A test start is ignored while the page is locked or the warning dialog is
					// showing. Otherwise it retests, provided the connection is still up.
					if (!mIsPageLock)
					{
						// 그래프 페이지 (TestResultActivity)에서 테스트 버튼에 의한 BluetoothLeService로의 write 요청은
						// 결과 데이터가 넘어오면 테스트 대기 상태로 넘어가도록 함.
						if ((mDialogWarning == null || !mDialogWarning.isShowing()))
						{
							BluetoothLeService bleService = ((App) getApplication()).getBLEService();
							if (bleService != null) {
								if (bleService.isConnectionState() == true) {
									onRetest();
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Matches exactly the two actions that mGattUpdateReceiver handles, and it is rebuilt on each
	 * registration in onResume.
	 */
	private static IntentFilter makeGattUpdateIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
