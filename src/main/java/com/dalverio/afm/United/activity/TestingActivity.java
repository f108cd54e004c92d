/*
 * Runs one breath-alcohol test against a connected Bluetooth LE device and walks the user through
 * it. On resume the screen registers for the service's broadcasts and schedules reads of a status
 * characteristic. updateBluetoothData turns each parsed status into a step of a state machine held
 * in mAppStatus: warm-up, wait for blow, blowing, analyzing, result or error. Each step swaps the
 * gauge or spinner views, animations, beep and optional CameraX photo, and schedules the next read
 * through the single mStandHandler runnable. On a result the value is stored in the local database
 * and may be uploaded on a background thread to a database or REST endpoint chosen from
 * preferences, and the screen moves to TestResultActivity with the stored index. A bar graph of
 * recent records and the last known location are prepared alongside the test.
 */
package com.dalverio.afm.United.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.component.SvrDB;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.net.NetworkModule;
import com.dalverio.afm.United.net.api.AlcoFindMobileResult;
import com.dalverio.afm.United.net.api.Tr_save_result;
import com.dalverio.afm.United.net.data.BaseData;
import com.dalverio.afm.United.net.data.NetworkHandler;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.afm.United.view.ProgressGageView;
import com.dalverio.alcofindUnited.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicLoadingDialog;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Handles clicks for the back button and the two graph arrows. mIsIntentionalLeaving, mLoadingBar,
 * mErrorDialog, mActivity, moveToHomeActivity and showErrorDialog all come from BaseActivity.
 */
public class TestingActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Extras
     */
    public static final String INTENT_USER_TYPE = "intent_user_type";


    /**
     * Graph
     */
    public static final int RECENT_GRAPH_DATA_COUNT = 20;

    /**
     * 검사자 구분
     */
    private int mTesterType;

    /**
     * 테스트에 해당하는 데이터를 저장한다.
     */
    private double mSaveDataIndex;
    /**
     * Set to true on the first onPause. Any later onResume then only shows the go-home dialog and
     * does not restart the test, because the receiver has been unregistered and the test state is
     * abandoned.
     */
    private boolean mIsGoHome;
    /**
     * Error field of the latest device packet, copied in updateBluetoothData. It is sent along
     * with every upload.
     */
    private int error_code;

    /**
     * View
     */
    private BasicTextView mTextTestNumber;
    private BasicTextView mTextCalibrationReminder;

    /**
     * Panel that holds the camera preview; startCameraAnimation slides it in and out.
     */
    private RelativeLayout mLayoutCamera;

    private PreviewView mPreviewView;
    /**
     * Null when camera permission was missing in initializeUI. Later code treats a non-null value
     * as permission to slide in the camera and take photos.
     */
    private ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;

    private FrameLayout mLayoutGage;
    private ProgressGageView mViewProgressGage;
    private BasicTextView mTextProgress;
    private BasicTextView mTextStatus;
    /**
     * Blinks the start-blowing prompt without end during the wait-for-blow step. It is ended in
     * startBlowing and cancelled in onDestroy.
     */
    ValueAnimator mAnimWaitBlowing;

    private FrameLayout mLayoutAnalyzing;
    private BasicTextView mTextStatusAnalyzing;
    private ImageView mImageAnalyzingGage;

    private ImageButton mBtnGraphLeft;
    private ImageButton mBtnGraphRight;

    /**
     * Rows 9 and 10 of the graph scale are shown only for devices other than the two names checked
     * in initializeUI.
     */
    private LinearLayout mLayoutGraph9;
    private LinearLayout mLayoutGraph10;
    /**
     * Scale label views, 8 or 10 of them, kept in step with mArrTextGraphLine. The list's size
     * also caps the bar height in setRecentData.
     */
    private ArrayList<BasicTextView> mArrTextGraphValue;
    private ArrayList<View> mArrTextGraphLine;
    private HorizontalScrollView mScrollviewGraphData;
    private LinearLayout mLayoutGraphData;

    private AfmAlertDialog mAlertGoToHome;

    private MediaPlayer mBeepSound;

    /**
     * Set only by startCameraX once the provider future completes. capturePhoto uses it directly.
     */
    private ImageCapture mImageCapture;

    /**
     * Data
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Animation
     */
    private ValueAnimator mAnimationGageProgress;

    final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 Meter
    final long MIN_TIME_BW_UPDATES = 500;
    final int MAX_FINDING_TIME = 3 * 1000; // 3초

    private LocationManager mLocationManager;
    private final Handler mLocationFindHandler = new Handler();
    private Runnable mLocationFindRunable;
    /**
     * Latitude and longitude are meaningful only while mFindLocation is true. saveTestData writes
     * empty strings otherwise.
     */
    private double mLocationLat;
    private double mLocationLon;
    boolean mFindLocation = false;

    /**
     * Calibration date, calibration date-time, days to calibration, and use count, all copied from
     * each device packet in updateBluetoothData. The upload paths send them with the result.
     */
    private String mCalibrationRecentday;
    private String mCalibrationRecentday_time;
    private int mCalibrationDday;
    /**
     * File name of the latest saved photo; an empty string means no photo. The capture callbacks
     * set it, and saveTestData and the upload thread read it.
     */
    private String mSavePictureName;
    private int mTestCount;

    /**
     * Last device status this screen acted on, one of the Consts.BLE_STATUS_* values.
     * updateBluetoothData compares against it so that each step's UI starts once, even though the
     * same status is read repeatedly.
     */
    private int mAppStatus = 0;
    /**
     * Copied from preferences. When false no photo is taken, and the upload thread drops any image
     * bytes.
     */
    private boolean mAutoCapture = true;
    private boolean mSoundOn = false;

    /**
     * Records drawn as bars in the graph, loaded by setRecentData.
     */
    private List<AFMObject> mArrRecentData = new ArrayList<>();

    /**
     * Right-most scroll offset of the graph and the visible width used as one arrow-click page.
     * Both are measured after layout in setRecentData.
     */
    private int mScrollMax = 0;
    private int mScrollWidth = 0;
    int mTotalSingleData = 0;
    int mOffsetSingleData = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);

        // Without the extra, the test is recorded with the Consts.DATA_TYPE_MINE tester type.
        mTesterType = getIntent().getIntExtra(INTENT_USER_TYPE, Consts.DATA_TYPE_MINE);

        initializeUI();

        initializeData();

        setRecentData();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the display awake for the whole test, which may last many seconds without touch
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mIsGoHome) {
            if (mAlertGoToHome == null) {
                mAlertGoToHome = new AfmAlertDialog(this, getString(R.string.alert_title), getString(R.string.msg_go_to_main), mAlertClickListener);
                mAlertGoToHome.setCancelable(false);
            }

            mAlertGoToHome.show();
        } else {
            // Without a service or an active connection no test can run. The return skips
            // registering the receiver, so onPause's unregister attempt is caught by its
            // IllegalArgumentException handler.
            if (mBluetoothLeService == null || (App.getInstance().getBLEService().isConnectionState() == false)) {
                moveToHomeActivity();
                return;
            }

            // The loading dialog stays up until the first usable status from the device dismisses
            // it.
            if (mLoadingBar != null && mLoadingBar.isShowing() == false) {
                mLoadingBar.show();
            }

            // On API 33 and later a runtime receiver must state whether it is exported. Not
            // exported limits it to broadcasts from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            }

            // Starting from the request state guarantees that the device's first warm-up status
            // counts as a change in updateBluetoothData.
            mAppStatus = Consts.BLE_STATUS_REQUEST_WARM_UP_TIME;
            // After 500 ms the service is told the warm-up status, and the first read is scheduled
            // a further 500 ms later, so the first read comes about one second after resume.
            mStandHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WARM_UP_TIME);
                    StandByBluetoothData(true, 500);
                }
            }, 500);


            // A one-time lookup of the last known position; saveTestData uses it if found.
            getCurrentLocation();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The MediaPlayer loops, so it must be paused here or it would keep sounding in the
        // background.
        if (mBeepSound != null) {
            mBeepSound.pause();
        }

        // mIsGoHome also marks that the receiver has already been unregistered, so later pauses do
        // not unregister it a second time.
        if (mIsGoHome == false) {
            if (mGattUpdateReceiver != null) {
                try {
                    unregisterReceiver(mGattUpdateReceiver);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Error unregistering receiver", e);
                }
            }
            mIsGoHome = true;
        }

        // Cancels any scheduled read so that no characteristic read fires while the screen is
        // paused.
        StandByBluetoothData(false, 0);

        if (mIsIntentionalLeaving == false) {
            /**
             * 테스트를 정상적으로 수행하지 않고 다른 페이지로 이동한 거임. 연결을 끊는다.
             */
            BluetoothLeService bluetoothLeService = App.getInstance().getBLEService();
            if (bluetoothLeService != null && bluetoothLeService.isNullBLEGatt() == false) {
                bluetoothLeService.disconnect();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A start not yet sent goes with the screen. The gauge repeats without end with the
        // extended protocol, and the prompt blinks without end; neither outlives the screen.
        mStandHandler.removeCallbacksAndMessages(null);
        if (mAnimationGageProgress != null) {
            mAnimationGageProgress.cancel();
        }
        if (mAnimWaitBlowing != null) {
            mAnimWaitBlowing.cancel();
        }

        // Released and nulled here; onPause checks for null before pausing it.
        if (mBeepSound != null) {
            mBeepSound.stop();
            mBeepSound.release();
            mBeepSound = null;
        }
    }


    @Override
    public void onBackPressed() {
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            return;
        }

        if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME || mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE || mAppStatus == Consts.BLE_STATUS_WAIT_BLOW) {
            /**
             * 테스트 Warm up ~ 불기 시작 대기까지는 back 가능
             */
            mIsIntentionalLeaving = true;
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_testing_back: {
                moveBack();
            }
            break;
            case R.id.btn_testing_graph_arrow_left: {
                // Example: at scrollX 100 with a 300 px page, left gives max(-200, 0) = 0.
                int scrollTo = mScrollviewGraphData.getScrollX() - mScrollWidth;
                scrollTo = Math.max(scrollTo, 0);
                mScrollviewGraphData.scrollTo(scrollTo, 0);

            }
            break;
            case R.id.btn_testing_graph_arrow_right: {
                // Example: at scrollX 500 with a 300 px page and mScrollMax 600, right gives
                // min(800, 600) = 600.
                int scrollTo = mScrollviewGraphData.getScrollX() + mScrollWidth;
                scrollTo = Math.min(scrollTo, mScrollMax);
                mScrollviewGraphData.scrollTo(scrollTo, 0);
            }
            break;
        }
    }


    @Override
    protected void initializeUI() {
        super.initializeUI();

        // Marks the home tab of the bottom menu as selected; the menu may be absent from this
        // layout, hence the null check.
        ImageButton btnHome = (ImageButton) findViewById(R.id.btn_bottom_menu_home);
        if (btnHome != null) {
            btnHome.setSelected(true);
        }

        BasicButton btnBack = findViewById(R.id.btn_testing_back);
        btnBack.setOnClickListener(this);

        mTextTestNumber = findViewById(R.id.text_testing_test_number);
        mTextCalibrationReminder = findViewById(R.id.text_testing_calibration_dday);

        mLayoutCamera = findViewById(R.id.layout_testing_capture);
        mPreviewView = findViewById(R.id.previewView);

        // Permission is checked only here. If it is denied, the future stays null and no camera
        // step runs for the rest of the test.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraProviderFuture = ProcessCameraProvider.getInstance(this);
            // The listener runs on the main executor, so the camera is bound on the UI thread.
            // Failures are only printed.
            mCameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider cameraProvider = mCameraProviderFuture.get();
                    startCameraX(cameraProvider);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }, ContextCompat.getMainExecutor(this));
        } else {
            mCameraProviderFuture = null;
        }


        mLayoutGage = findViewById(R.id.layout_testing_gage);
        mViewProgressGage = findViewById(R.id.view_testing_progress_gage);
        mTextProgress = findViewById(R.id.text_testing_progress_value);
        mTextStatus = findViewById(R.id.text_testing_status);

        // Clears the gauge and its text before any device status arrives.
        mViewProgressGage.setProgress(0);
        mTextProgress.setText("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uniform auto-size scales the progress text to fit its view, which matters when it
            // holds state words rather than two digits.
            mTextProgress.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        mLayoutAnalyzing = findViewById(R.id.layout_testing_analyzing);
        mTextStatusAnalyzing = findViewById(R.id.text_testing_status_analyzing);
        mImageAnalyzingGage = findViewById(R.id.image_testing_analyzing_gage);

        mBtnGraphLeft = findViewById(R.id.btn_testing_graph_arrow_left);
        mBtnGraphLeft.setOnClickListener(this);
        mBtnGraphRight = findViewById(R.id.btn_testing_graph_arrow_right);
        mBtnGraphRight.setOnClickListener(this);

        mLayoutGraph9 = findViewById(R.id.text_testing_graph_ll_9);
        mLayoutGraph10 = findViewById(R.id.text_testing_graph_ll_10);

        // Builds the label and line lists for rows 1 to 8 in the same order, so index i of each
        // list describes the same row.
        mArrTextGraphValue = new ArrayList<>();
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_1));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_2));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_3));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_4));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_5));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_6));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_7));
        mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_8));

        mArrTextGraphLine = new ArrayList<>();
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_1));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_2));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_3));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_4));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_5));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_6));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_7));
        mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_8));

        Preference pref = PreferenceManager.getInstance(this).getSetting();
        // The two device names listed here get an 8-row scale with rows 9 and 10 hidden. Any other
        // device gets 10 rows.
        if ("ALCOFIND".equals(pref.lastConnDevice) || "ALCOFIND SVR".equals(pref.lastConnDevice)) {
            mLayoutGraph9.setVisibility(View.INVISIBLE);
            mLayoutGraph10.setVisibility(View.INVISIBLE);
        } else {
            mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_9));
            mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_10));
            mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_9));
            mArrTextGraphLine.add(findViewById(R.id.text_testing_graph_line_10));
            mLayoutGraph9.setVisibility(View.VISIBLE);
            mLayoutGraph10.setVisibility(View.VISIBLE);
        }

        mScrollviewGraphData = findViewById(R.id.scroll_testing_graph_data);
        mLayoutGraphData = findViewById(R.id.layout_testing_graph_data);
        // Removes any columns left in the layout; setRecentData fills it again.
        mLayoutGraphData.removeAllViews();

        mLoadingBar = new BasicLoadingDialog(this);
        mLoadingBar.setOnBackListener(mLoadingBarBackListener);
    }


    /**
     * Resets per-test fields, takes the shared BLE service, and reads the auto-capture and sound
     * settings.
     */
    private void initializeData() {
        mSaveDataIndex = 0;
        mIsGoHome = false;

        // Shows the test count and calibration text cached in static BluetoothLeService fields,
        // until the first packet refreshes them.
        updateTestNumber();

        mBluetoothLeService = App.getInstance().getBLEService();

        Preference pref = PreferenceManager.getInstance(this).getSetting();
        mAutoCapture = pref.autoCapture;
        mSoundOn = pref.soundOn;
        mSavePictureName = "";

        // The beep player exists only when sound is on. Every later use is guarded by mSoundOn, or
        // by a null check. It plays at 30% volume and loops until paused.
        if (mSoundOn) {
            mBeepSound = MediaPlayer.create(this, R.raw.beep);
            mBeepSound.setVolume(0.3f, 0.3f);
            mBeepSound.setLooping(true);
        }
    }


    private void moveBack() {
        // Marks the exit as intentional so that onPause keeps the device connected.
        mIsIntentionalLeaving = true;
        finish();
    }

    @Override
    protected void moveLoadingBarBack() {
        moveBack();
    }

    /**
     * 지정한 시간 후에 장치 상태를 다시 읽도록 예약한다.
     * enable이 false이면 예약된 읽기만 취소한다.
     */
    private void StandByBluetoothData(boolean enable, int delay) {
        // Removing first keeps at most one read pending, so rescheduling replaces the earlier
        // timer instead of adding a second read.
        mStandHandler.removeCallbacks(mStandRunnable);
        if (enable) {
            mStandHandler.postDelayed(mStandRunnable, delay);
        }
    }

    /**
     * Shared by the scheduled reads and the start-up runnable in onResume; onDestroy clears all of
     * its callbacks.
     */
    Handler mStandHandler = new Handler();
    /**
     * Reads the device's status characteristic. The reply comes back as a data broadcast, which
     * mGattUpdateReceiver passes to updateBluetoothData.
     */
    Runnable mStandRunnable = new Runnable() {
        @Override
        public void run() {
            mBluetoothLeService.readCharacteristic(Consts.BLE_CHAR_01_UUID);
        }
    };


    /**
     * Animates the gauge from start to end over time ms. With the extended protocol it repeats
     * without end and shows state words; otherwise it runs once and shows the percentage.
     */
    private void setGageProgressStart(int time, int start, int end) {
        Log.i(TAG, "setGageProgressStart.time=" + time + ", start=" + start + ", end=" + end);

        mViewProgressGage.setProgress(start);

        // Stops the previous animator so that two animators never drive the same gauge at once.
        if (mAnimationGageProgress != null) {
            mAnimationGageProgress.end();
        }

        mAnimationGageProgress = ValueAnimator.ofInt(start, end);
        mAnimationGageProgress.setInterpolator(new LinearInterpolator());
        mAnimationGageProgress.setDuration(time);

        if (mBluetoothLeService.mUseExtendedProtocol) {
            mAnimationGageProgress.setRepeatCount(ValueAnimator.INFINITE);
        } else {
            mAnimationGageProgress.setRepeatCount(0);
        }

        mAnimationGageProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Holds the previous frame's value, because an int animator reports the same value on
            // several frames in a row.
            int prePercent = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int percent = (Integer) valueAnimator.getAnimatedValue();

                if (mBluetoothLeService.mUseExtendedProtocol) {
                    if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME) {
                        mTextProgress.setText(getResources().getString(R.string.testing_state_warming_up));
                    } else if (mAppStatus == Consts.BLE_STATUS_WAIT_BLOW) {
                        mTextProgress.setText(getResources().getString(R.string.testing_state_start_blowing));
                    } else if (mAppStatus == Consts.BLE_STATUS_BLOWING) {
                        mTextProgress.setText(getResources().getString(R.string.testing_state_keep_blowing));
                    }
                } else {
                    // During wait-for-blow the text keeps the "00" set by startBlowingWait while
                    // the gauge drains. In every other state it shows two digits, for example 7
                    // becomes "07".
                    if (mAppStatus != Consts.BLE_STATUS_WAIT_BLOW) {
                        mTextProgress.setText(String.format("%02d", percent));
                    }
                }

                mViewProgressGage.setProgress(percent);
                mViewProgressGage.invalidate();

                if (mBluetoothLeService.mUseExtendedProtocol == false) {
                    if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME) {
                        // Example: warm-up frames giving 94, 95, 95, 96 change the status text
                        // only on the first 95.
                        if (percent == 95 && percent != prePercent) { // warm up 95% 일때 문구변경
                            mTextStatus.setText(mActivity.getResources().getString(R.string.testing_state_breath_deep));
                        }
                    }
                }
                prePercent = percent;
            }
        });
        mAnimationGageProgress.start();
    }


    /**
     * Fills the graph scale, colours the limit line, and adds one column per recent record. It
     * then measures the scroll view, shows the newest end and decides whether the arrows are
     * needed.
     */
    private void setRecentData() {
        // Up to RECENT_GRAPH_DATA_COUNT (20) records of the current tester type.
        mArrRecentData = App.getInstance().getDBManager().getRecentDataListByType(mTesterType, RECENT_GRAPH_DATA_COUNT);

        int alcoholLimit = PreferenceManager.getInstance(this).getSetting().alarmLimit;

        // 최신 데이터 update
        int unitIndex = PreferenceManager.getInstance(this).getSetting().unit;
        String[] arrStepString = AFMUtil.getUnitStepList(unitIndex, this);
        float distance = AFMUtil.getGraphCellDistance(unitIndex, this);

        // The step list for the unit must have at least as many entries as there are label views,
        // 8 or 10.
        for (int i = 0; i < mArrTextGraphValue.size(); i++) {
            mArrTextGraphValue.get(i).setText(arrStepString[i]);
        }

        for (int i = 0; i < mArrTextGraphLine.size(); i++) {
            // alarmLimit counts rows from 1. Example: a limit of 3 highlights the line at index 2;
            // every other line gets the plain colour.
            if (i + 1 == alcoholLimit) {
                int lineColor = getResources().getColor(R.color.main_color_light_blue);
                mArrTextGraphLine.get(i).setBackgroundColor(lineColor);
            } else {
                int lineColor = getResources().getColor(R.color.line_color);
                mArrTextGraphLine.get(i).setBackgroundColor(lineColor);
            }
        }

        mLayoutGraphData.removeAllViews();

        // Column 20 dp wide, bar 3 dp wide, 25 dp date strip, 13 dp per scale step, and a 1 dp
        // minimum bar.
        int widthCol = Util.convertDpToPixel(20, this);
        int widthGraph = Util.convertDpToPixel(3, this);
        int heightDate = Util.convertDpToPixel(25, this);
        int oneAlcohol = Util.convertDpToPixel(13, this);
        int heightMin = Util.convertDpToPixel(1, this);

        String strPrevDate = "";
        String strNowDate = "";
        String strNowTime = "";
        String strNow1Single = getString(R.string.data_single_test_graph);

        for (int i = 0; i < mArrRecentData.size(); i++) {
            AFMObject curData = mArrRecentData.get(i);

            // Values are stored as integer strings; they are converted to the chosen unit before
            // scaling.
            int alcoholValue = Integer.parseInt(curData.value);
            String strTemp = AFMUtil.convertValueToUnitString(unitIndex, alcoholValue, PreferenceManager.getInstance(this).getSetting().ugl_denominator);

            float unitValue = Float.parseFloat(strTemp);
            // Example: a unit value of 0.05 with a cell distance of 0.02 gives 2.5 steps, so the
            // bar is 2.5 × 13 dp in pixels, truncated to an int.
            float fNumber = unitValue / distance;
            // 그래프 높이 계산
            int nNumber = (int) (fNumber * oneAlcohol);

            // 그래프 화면 이탈 방지
            if (nNumber >= oneAlcohol * mArrTextGraphValue.size()) {
                nNumber = oneAlcohol * mArrTextGraphValue.size();
            }

            // A zero reading still draws a 1 dp bar, so each record keeps a visible mark.
            if (nNumber == 0) {
                nNumber = heightMin;
            }

            // Single-test records show a fixed label. Setting strPrevDate to that label makes the
            // next dated record show its month again.
            if (curData.single_test) {
                strNowDate = strNow1Single;
                strPrevDate = strNow1Single;
            } else {
                try {
                    SimpleDateFormat sdfFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date mDate = sdfFormat1.parse(curData.date);

                    // The month is an English abbreviation from the UK locale, and the day of
                    // month is unpadded. Example: a record on the 5th whose month differs from the
                    // previous record's shows "5" above the month abbreviation.
                    SimpleDateFormat curFormat = new SimpleDateFormat("MMM", Locale.UK);
                    SimpleDateFormat curFormat2 = new SimpleDateFormat("d");
                    strNowTime = curFormat.format(mDate);

                    strNowDate = curFormat2.format(mDate);

                    // 이전 데이터와 월이 다를 때만 월을 함께 표시
                    if (strPrevDate.equalsIgnoreCase(strNowTime) == false) {
                        strNowDate = strNowDate + "\n" + strNowTime;
                    }

                    strPrevDate = strNowTime;
                } catch (ParseException e) {
                    // A date that does not parse leaves the column's label blank, but its bar is
                    // still drawn.
                    e.printStackTrace();
                    strNowDate = "";
                }
            }

            // Each record becomes a fixed-width column whose bar rises from just above the date
            // strip at its bottom.
            RelativeLayout rlCol = new RelativeLayout(this);
            LinearLayout.LayoutParams rlParam = new LinearLayout.LayoutParams(widthCol, ViewGroup.LayoutParams.MATCH_PARENT);

            View rowLine = new View(this);
            rowLine.setBackgroundColor(getResources().getColor(R.color.main_color_white));
            RelativeLayout.LayoutParams layLine = new RelativeLayout.LayoutParams(widthGraph, nNumber);
            layLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layLine.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layLine.setMargins(0, 0, 0, heightDate);
            rlCol.addView(rowLine, layLine);

            BasicTextView textDate = new BasicTextView(this);
            textDate.setCustomFont(this, getResources().getString(R.string.font_m));
            textDate.setGravity(Gravity.CENTER_HORIZONTAL);
            textDate.setText(strNowDate);
            textDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            textDate.setTextColor(getResources().getColor(R.color.main_color_white));
            RelativeLayout.LayoutParams layDate = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDate);
            layDate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlCol.addView(textDate, layDate);

            mLayoutGraphData.addView(rlCol, rlParam);
        }

        // Sizes are known only after layout, so the scroll limits are computed in a one-time
        // global layout listener.
        mScrollviewGraphData.invalidate();
        mScrollviewGraphData.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScrollWidth = mScrollviewGraphData.getMeasuredWidth();
                // Content wider than the view gives a positive max. Otherwise it is 0, which hides
                // both arrows.
                mScrollMax = Math.max(0, mScrollviewGraphData.getChildAt(0).getMeasuredWidth() - mScrollviewGraphData.getMeasuredWidth());
                mScrollviewGraphData.scrollTo(mScrollMax, 0);

                if (mScrollMax != 0) {
                    mBtnGraphLeft.setVisibility(View.VISIBLE);
                    mBtnGraphRight.setVisibility(View.VISIBLE);
                } else  {
                    mBtnGraphLeft.setVisibility(View.INVISIBLE);
                    mBtnGraphRight.setVisibility(View.INVISIBLE);
                }

                // Removed after the first pass so that later layouts do not jump the scroll back
                // to the end.
                mScrollviewGraphData.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }


    private void updateTestNumber() {
        // Both texts are static fields on BluetoothLeService, so values set here are also seen by
        // other screens that read them.
        mTextTestNumber.setText(BluetoothLeService.mTestNumber);
        mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
    }


    /**
     * Passing true hides the two overlay views over the top and bottom areas; passing false shows
     * them. The blowing and analyzing steps pass false.
     */
    private void enableTopButtomButtons(boolean enable) {
        View viewTopDisble = findViewById(R.id.view_testing_top_disable);
        View viewBottomDisble = findViewById(R.id.view_testing_bottom_disable);

        if (enable) {
            viewTopDisble.setVisibility(View.GONE);
            viewBottomDisble.setVisibility(View.GONE);
        } else {
            viewTopDisble.setVisibility(View.VISIBLE);
            viewBottomDisble.setVisibility(View.VISIBLE);
        }
    }


    /**
     * waitingTime is in milliseconds; the caller passes the device value × 100. With the extended
     * protocol the gauge instead sweeps once per second without end.
     */
    private void startWarmingUp(int waitingTime) {
        enableTopButtomButtons(true);

        mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME;

        mLayoutGage.setVisibility(View.VISIBLE);
        mLayoutAnalyzing.setVisibility(View.GONE);

        if (mBluetoothLeService.mUseExtendedProtocol) {
            setGageProgressStart(1000, 0, 100);
        } else {
            mTextStatus.setText(getResources().getString(R.string.testing_state_warming_up));

            setGageProgressStart(waitingTime, 0, 100);
        }
    }


    /**
     * Drains the gauge from 100 to 0 in 250 ms and starts the blinking prompt that asks the user
     * to blow.
     */
    private void startBlowingWait() {
        enableTopButtomButtons(true);

        mAppStatus = Consts.BLE_STATUS_WAIT_BLOW;

        mLayoutGage.setVisibility(View.VISIBLE);
        mLayoutAnalyzing.setVisibility(View.GONE);

        setGageProgressStart(250, 100, 0);
        // Overrides the endless repeat that setGageProgressStart sets for the extended protocol,
        // so the drain runs only once.
        mAnimationGageProgress.setRepeatCount(0);


        if (mBluetoothLeService.mUseExtendedProtocol) {
            mTextProgress.setText("");
            mTextStatus.setText("");
        } else {
            mTextProgress.setText("00");
            mTextStatus.setText(getResources().getString(R.string.testing_state_start_blowing));
        }

        // The value runs through 1, 2, 3 every 500 ms without end. It turns the prompt blue on 1
        // and white on 2, leaves it on 3, and recolours only when the value changes.
        mAnimWaitBlowing = ValueAnimator.ofInt(1, 3);
        mAnimWaitBlowing.setDuration(500);
        mAnimWaitBlowing.setRepeatCount(ValueAnimator.INFINITE);
        mAnimWaitBlowing.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int preValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int curValue = (Integer) valueAnimator.getAnimatedValue();

                if (preValue != curValue) {
                    if (curValue == 1) {
                        if (mBluetoothLeService.mUseExtendedProtocol) {
                            mTextProgress.setTextColor(mActivity.getResources().getColor(R.color.main_color_light_blue));
                        } else {
                            mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_light_blue));
                        }
                    } else if (curValue == 2) {
                        if (mBluetoothLeService.mUseExtendedProtocol) {
                            mTextProgress.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
                        } else {
                            mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
                        }
                    }
                }

                preValue = curValue;
            }
        });

        mAnimWaitBlowing.start();
    }


    private void startBlowing() {
        // Starts the blowing step: the buttons become blocked, the beep starts when allowed, the
        // blink stops and the gauge runs for the blow time.
        enableTopButtomButtons(false);

        mAppStatus = Consts.BLE_STATUS_BLOWING;

        mLayoutGage.setVisibility(View.VISIBLE);
        mLayoutAnalyzing.setVisibility(View.GONE);

        if (mSoundOn) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The beep plays only in normal ringer mode. Restarting from 0 makes each blow start
            // the loop from its beginning.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                mBeepSound.seekTo(0);
                mBeepSound.start();
            }
        }

        // Ending the blink leaves the prompt colour fixed; the lines below then force it to white.
        if (mAnimWaitBlowing != null) {
            mAnimWaitBlowing.end();
        }

        if (mBluetoothLeService.mUseExtendedProtocol) {
            mTextProgress.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
            mTextProgress.setText(getResources().getString(R.string.testing_state_keep_blowing));
        } else {
            mTextStatus.setTextColor(mActivity.getResources().getColor(R.color.main_color_white));
            mTextStatus.setText(getResources().getString(R.string.testing_state_keep_blowing));
        }

        // 8500 ms is used when there is no service; otherwise the service supplies the blow time.
        int getBlowTime = 8500;
        BluetoothLeService ble = App.getInstance().getBLEService();
        if (ble != null) {
            getBlowTime = ble.getBlowTime();
        }

        Log.i(TAG, "getBlowTime[" + ble.getScanName() + "]=" + ble.getBlowTime());

        if (mBluetoothLeService.mUseExtendedProtocol) {
            setGageProgressStart(1000, 0, 100);
        } else {
            setGageProgressStart(getBlowTime, 0, 100);
        }
    }


    /**
     * Hides the gauge and spins the analyzing image about its centre once every 1.5 s, without
     * end, until the screen changes.
     */
    private void startAnalyzing() {
        enableTopButtomButtons(false);

        mAppStatus = Consts.BLE_STATUS_ANALYZING;

        mLayoutGage.setVisibility(View.GONE);
        mLayoutAnalyzing.setVisibility(View.VISIBLE);

        mImageAnalyzingGage.clearAnimation();

        RotateAnimation an = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(1500);
        an.setInterpolator(new LinearInterpolator());
        an.setRepeatCount(ValueAnimator.INFINITE);
        mImageAnalyzingGage.setAnimation(an);
    }


    /**
     * Stores the reading locally and returns the new record's index from insertData. For the
     * server device it also starts the upload thread, which reuses the same timestamp.
     */
    private double saveTestData(int nValue) {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // The stored date uses yyyy/MM/dd HH:mm:ss, the format that setRecentData parses.
        String strNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
        Date _date = new Date(System.currentTimeMillis());
        // A 17-character timestamp down to milliseconds, used as the record id sent to the server.
        final String str_img_name = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(_date);

        AFMObject saveData = new AFMObject();
        saveData.type = mTesterType;
        saveData.date = strNow;
        saveData.value = String.valueOf(nValue);
        // Coordinates are stored only when getCurrentLocation found a last known position.
        if (mFindLocation == true) {
            saveData.position_lat = String.valueOf(mLocationLat);
            saveData.position_lng = String.valueOf(mLocationLon);
        } else {
            saveData.position_lat = "";
            saveData.position_lng = "";
        }

        // An empty picture name records a test with no photo.
        saveData.picture = mSavePictureName == null ? "" : mSavePictureName;
        saveData.memo = "";
        saveData.single_test = false;

        double retIndex = App.getInstance().getDBManager().insertData(saveData);
        Log.d("sunLog", "[TestingActivity_saveTestData] index : " + retIndex);

        Preference pref = PreferenceManager.getInstance(this).getSetting();
        String connDevice = pref.lastConnDevice;

        // Only this device name uploads. All other devices keep the record on the phone only.
        if ("ALCOFIND SVR".equals(connDevice)) {
            // 서버 저장
            Backgroud backgroud = new Backgroud(this, str_img_name, nValue, strNow);
            backgroud.start();
        }

        return retIndex;
    }

    /**
     * Background thread that loads and shrinks the photo off the UI thread, then posts the upload
     * chosen by preferences back to the UI thread.
     */
    class Backgroud extends Thread {

        private final Activity activity;
        private final String id;
        private final String strNow;
        private final int value;

        private byte[] img_data = null;
        private String img_type = "";
        private String img_size = "";

        /**
         * id is the millisecond timestamp from saveTestData; result is the integer reading.
         */
        public Backgroud(Activity activity, String id, int result , String now) {
            this.activity = activity;
            this.id = id;
            this.value = result;
            this.strNow = now;
        }

        @Override
        public void run() {
            super.run();
            // With no saved photo, the image type, size and bytes stay empty.
            if (!mSavePictureName.equals("")) {
                File image;
                // On API 29 and later the photo is looked up in the app cache directory; earlier
                // versions use the root of external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!activity.getCacheDir().exists()) {
                        activity.getCacheDir().mkdirs();
                    }
                    image = new File(activity.getCacheDir(), mSavePictureName);
                } else {
                    image = new File(Environment.getExternalStorageDirectory(), mSavePictureName);
                }

                Uri myBitmapUri = Uri.fromFile(image);
                Bitmap bitmap = GellaryUtil.getBitmapToUri(activity, myBitmapUri);

                // Shrinks the photo to 160 × 120 before JPEG encoding at quality 100, which keeps
                // the upload small. img_size is the byte count as text.
                bitmap = Bitmap.createScaledBitmap(bitmap, 160, 120, true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                img_data = stream.toByteArray();
                img_size = String.valueOf(img_data.length);

                String[] split = mSavePictureName.split("\\.");
                img_type = "JPG";

                Log.d(TAG,"img_type : " + img_type + " img_size : " + img_size + " img_data : " + img_data);
            }
            SvrDB db = new SvrDB(TestingActivity.this);

            Log.d(TAG,"result : " + value + " time : " + strNow.replaceAll("/","-") + " service_date : " + mCalibrationRecentday + " count : " + mTestCount + " remain_ date : " + Math.abs(mCalibrationDday) + " error_code : " + error_code);

            Preference pref = PreferenceManager.getInstance(TestingActivity.this).getSetting();

            // With auto-capture off the image bytes are dropped, so no image data is sent.
            if (mAutoCapture == false) {
                img_data = null;
            }

            // A server setting of 1 writes straight to the database through SvrDB, provided a
            // database URL is set. In that case updateBluetoothData opens the result screen
            // itself.
            if (pref.server - 1  == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pref.dburl != null && !pref.dburl.equals("")) {
                            // Dates are sent as yyyy-MM-dd HH:mm:ss after replacing the slashes.
                            // The days to calibration are sent as an absolute value, so -5 and 5
                            // both become "5".
                            db.insertDb(id, img_type, img_size, img_data, String.valueOf(value), strNow.replaceAll("/","-"), "",mCalibrationRecentday, "", String.valueOf(mTestCount), String.valueOf(Math.abs(mCalibrationDday)), String.valueOf(error_code));
                        } else {
                            Toast.makeText(TestingActivity.this,"Server Connection Fail.",Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // The language setting is 1-based: a value of 1 selects the first entry of the
                // language array.
                String language = getResources().getStringArray(R.array.language)[pref.language-1];

                // This language combined with REST category 1 selects the S1 endpoint, key and
                // phone settings. Any other combination uses the default REST settings.
                if (language != null && language.equalsIgnoreCase("한국어") && pref.restCategory  == 1) {
                    runOnUiThread(() -> {
                        String col_off_key = pref.RESTAPI_S1_COM;
                        String col_number = pref.RESTAPI_S1_PHONE;
                        String url = pref.RESTAPI_S1_URL;

                        // Location is sent as "lat,lon" with six decimals, for example
                        // "1.500000,2.250000", even when no position was found.
                        alcoFindMobileResult(url, col_off_key, id, String.valueOf(col_number.length()), col_number, img_type, img_size, img_data == null ? "" : Base64.encodeToString(img_data, Base64.NO_WRAP), mSavePictureName, String.valueOf(value),
                                strNow.replaceAll("/","-"), String.format("%f,%f", mLocationLat, mLocationLon), mCalibrationRecentday_time, String.valueOf(mTestCount), String.valueOf(Math.abs(mCalibrationDday)), String.valueOf(error_code));
                    });
                } else {
                    runOnUiThread(() -> {
                        String col_off_key = pref.RESTAPI_COM;
                        String col_number = id;
                        String col_id_length = String.valueOf(pref.RESTAPI_PHONE.length());
                        String col_id = pref.RESTAPI_PHONE;


                        // The default path passes the timestamp id as col_number and an empty
                        // location.
                        save_Result(col_off_key, col_number, col_id_length, col_id, img_type, img_size, img_data == null ? "" : Base64.encodeToString(img_data, Base64.NO_WRAP), String.valueOf(value),
                                strNow.replaceAll("/","-"), "", mCalibrationRecentday_time, String.valueOf(mTestCount), String.valueOf(Math.abs(mCalibrationDday)), String.valueOf(error_code));

                    });
                }
            }
        }

    };


    /**
     * Posts the result through the default REST endpoint. Note that the image_name argument fills
     * col_number. Either way the network call ends, the screen moves to the result; a false result
     * or a failure also shows a toast.
     */
    private void save_Result(String usercode, String image_name, String phone_length, String phone, String img_type,
                             String img_size, String img_date, String alcoholResult, String dateTime, String location, String recent_day_time, String testCount, String remain_date, String code) {
        Tr_save_result.RequestData requestData = new Tr_save_result.RequestData();
        requestData.usercode = usercode;
        requestData.col_number = image_name;
        requestData.col_id_length = phone_length;
        requestData.col_id = phone;
        requestData.col_img_type = img_type;
        requestData.col_img_size = img_size;
        requestData.col_img_base64 = img_date;
        requestData.col_result = alcoholResult;
        requestData.col_time = dateTime;

        requestData.col_location = location;
        requestData.col_service_date = recent_day_time;

        requestData.col_count_normal = testCount;
        requestData.col_remain_date = remain_date;
        requestData.col_error_code = code;

        Tr_save_result trSaveResult = new Tr_save_result();
        trSaveResult.conn_url = PreferenceManager.getInstance(this).getSetting().RESTAPI_URL;
        // These callbacks run after updateBluetoothData has returned: the upload is posted to the
        // UI thread while that method is still running. mSaveDataIndex therefore already holds the
        // new record's index.
        NetworkModule.doApi(mActivity, trSaveResult, requestData, new NetworkHandler() {
            @Override
            public void onSuccess(BaseData baseData) {
                if (baseData instanceof Tr_save_result) {
                    Tr_save_result res = (Tr_save_result) baseData;
                    if (res.result) {
                        Log.d(TAG, "errCode : " + res.errCode + " | errMsg : " + res.errMsg);
                    } else {
                        Log.d(TAG, "errCode : " + res.errCode + " | errMsg : " + res.errMsg);
                        Toast.makeText(TestingActivity.this,"RestApi Send Fail.",Toast.LENGTH_LONG).show();
                    }

                }

                moveToTestResultActivity(mSaveDataIndex);
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable throwable) {
                Log.d(TAG, "statusCode : " + statusCode + " | response : " + response + " | error : " + throwable);
                moveToTestResultActivity(mSaveDataIndex);
                Toast.makeText(TestingActivity.this,"RestApi Send Fail.",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the record to the configured URL. col_id and a non-empty image are encrypted with
     * col_off_key through AFMUtil.AESEnc. An empty image is sent as an empty string. Whatever the
     * outcome, the screen moves on to the result.
     */
    private void alcoFindMobileResult(String url, String col_off_key, String col_number, String col_id_length, String col_id, String col_img_type,
                                      String col_img_size, String col_img_data, String col_img_name, String col_result, String col_time, String col_location, String col_service_date, String col_count_normal, String col_remain_date, String col_error_code) {
        boolean requested = false;
        try {
            AlcoFindMobileResult alcoFindMobileResult = new AlcoFindMobileResult(url);
            AlcoFindMobileResult.RequestData requestData = new AlcoFindMobileResult.RequestData();
            requestData.col_off_key = col_off_key;
            // Keeps the first 14 characters of the id. Example: a yyyyMMddHHmmssSSS timestamp
            // loses its three millisecond digits.
            requestData.col_number = col_number.substring(0,14);
            requestData.col_id_length = col_id_length;
            requestData.col_id = AFMUtil.AESEnc(col_id,col_off_key);
            requestData.col_img_type = col_img_type;
            if (!col_img_data.equals("")) {
                requestData.col_img_base64 = AFMUtil.AESEnc(col_img_data,col_off_key);
            } else {
                requestData.col_img_base64 = col_img_data;
            }

            requestData.col_img_size = col_img_size;
            requestData.col_img_name = col_img_name;
            requestData.col_result = col_result;
            requestData.col_time = col_time;
            requestData.col_location = col_location;
            requestData.col_service_date = col_service_date;
            requestData.col_count_normal = col_count_normal;
            requestData.col_remain_date = col_remain_date;
            requestData.col_error_code = col_error_code;

            NetworkModule.doApi(mActivity, alcoFindMobileResult, requestData, new NetworkHandler() {
                @Override
                public void onSuccess(BaseData baseData) {
                    if (baseData instanceof AlcoFindMobileResult) {
                        AlcoFindMobileResult res = (AlcoFindMobileResult) baseData;
                        if (res.result) {
                            Log.d(TAG, "errCode : " + res.errCode + " | errMsg : " + res.errMsg);
                        } else {
                            Log.d(TAG, "errCode : " + res.errCode + " | errMsg : " + res.errMsg);
                            Toast.makeText(TestingActivity.this,"RestApi Send Fail.",Toast.LENGTH_LONG).show();
                        }

                    }
                    moveToTestResultActivity(mSaveDataIndex);
                }

                @Override
                public void onFailure(int statusCode, String response, Throwable throwable) {
                    Log.d(TAG, "statusCode : " + statusCode + " | response : " + response + " | error : " + throwable);
                    moveToTestResultActivity(mSaveDataIndex);
                    Toast.makeText(TestingActivity.this,"RestApi Send Fail.",Toast.LENGTH_LONG).show();
                }
            });
            // Set only after doApi returns. Any exception thrown while encrypting skips it and
            // falls through to the fallback below.
            requested = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // An encryption failure sends nothing, so the test ends as on a failed send.
        if (!requested) {
            moveToTestResultActivity(mSaveDataIndex);
            Toast.makeText(TestingActivity.this,"RestApi Send Fail.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Slides the camera panel in from one width to the right over 500 ms, or out to the right over
     * 200 ms, then hides it.
     */
    private void startCameraAnimation(boolean isShow) {

        if (isShow) {
            mLayoutCamera.clearAnimation();
            mLayoutCamera.setVisibility(View.VISIBLE);
            // Restores the opacity that the hide path sets to 0.
            mLayoutCamera.setAlpha(1f);

            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mLayoutCamera.startAnimation(anim);
        } else {
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel is hidden only once the slide-out ends, so the motion stays
                    // visible.
                    mLayoutCamera.setVisibility(View.GONE);
                    mLayoutCamera.setAlpha(0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mLayoutCamera.startAnimation(anim);
        }
    }

    /**
     * Legacy camera callback: it decodes the JPEG, turns it 90° counter-clockwise, scales to 1280
     * × 960 and restarts the preview. It then saves the photo, records its name and slides the
     * panel out.
     */
    private final Camera.PictureCallback takePicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i("sunLog", "[PictureCallback] 사진 촬영 확인");
            if (data != null) {
                Log.i("sunLog", "[PictureCallback] JPEG 사진 찍었음!");
            }


            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix rotate90 = new Matrix();
            rotate90.postRotate(-90);

            int height = bmp.getHeight();
            int width = bmp.getWidth();

            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotate90, true);

            Bitmap retImg = Bitmap.createScaledBitmap(rotatedBitmap, 1280, 960, true);

            camera.startPreview();
            String savePictureName = GellaryUtil.savePhotoToGallery(mActivity, retImg);
            Log.i("sunLog", "[PictureCallback] 사진 저장 - Name : " + savePictureName);

            mSavePictureName = savePictureName;

            startCameraAnimation(false);
        }
    };


    private void moveToTestResultActivity(double index) {
        // Marking the exit as intentional keeps the device connected through onPause. The stored
        // record's index goes to the result screen as "intent_data_index".
        mIsIntentionalLeaving = true;

        Intent intent = new Intent(TestingActivity.this, TestResultActivity.class);
        intent.putExtra("intent_data_index", index);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }


    @SuppressLint("RestrictedApi")
    private void startCameraX(ProcessCameraProvider cameraProvider) {
        // Unbinding first prevents conflicts with use cases left bound from an earlier call.
        cameraProvider.unbindAll();

        /**
         * 카메라 방향 선택 후에 캡쳐 실시함
         */
        int cameraDirection = CameraSelector.LENS_FACING_FRONT;
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(cameraDirection).build();

        /**
         * 미리보기 설정
         */
        Preview preview = new Preview.Builder().build();

        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // Minimum-latency capture uses the display's current rotation, so the reported rotation
        // degrees match the screen.
        mImageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setTargetRotation(getWindowManager().getDefaultDisplay().getRotation()).build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();

        cameraProvider.bindToLifecycle(this, cameraSelector, preview, mImageCapture, imageAnalysis);
    }


    /**
     * Plays a shutter click when required or allowed, takes an in-memory photo, and slides the
     * camera panel out at once without waiting for the result.
     */
    private void capturePhoto() {

        // mustPlayShutterSound exists from API 33; the version check short-circuits before the
        // call on older devices.
        boolean mustPlayShutterSound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MediaActionSound.mustPlayShutterSound();
        if (mustPlayShutterSound) {
            // 소리를 재생한다.
            MediaPlayer mp = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            AudioManager audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);
            int videoVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            try {
                // Plays the click at 55% of the music stream's maximum, for example (int)(15 ×
                // 0.55) = 8. The previous volume comes back on completion, on a null player, or on
                // any exception.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ((int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.55f)), 0);
                if (mp != null) {
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer media) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, videoVolume, 0);
                            media.release();
                        }
                    });
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, videoVolume, 0);
                }
            } catch (Exception e) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, videoVolume, 0);
                e.printStackTrace();
            }
        } else {
            // When no shutter sound is required, the click plays only if sound is on in the
            // settings and the ringer is in normal mode.
            if (mSoundOn) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                    try {
                        MediaPlayer mp = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                        if (mp != null) {
                            mp.start();
                            // Each click player releases itself when it finishes, so none stays
                            // alive.
                            mp.setOnCompletionListener(MediaPlayer::release);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        ImageCapture.OnImageCapturedCallback onImageCapturedCallback = new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                super.onCaptureSuccess(image);
                // Turns the frame by the rotation the camera reports, scales it to 1280 × 960 and
                // saves it. Its name replaces any earlier photo of this test.
                Bitmap bmp = image.toBitmap();

                //calculate how many degrees the bitmap needs to be rotated
                int rotation = image.getImageInfo().getRotationDegrees();

                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                int height = bmp.getHeight();
                int width = bmp.getWidth();

                Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                Bitmap retImg = Bitmap.createScaledBitmap(rotatedBitmap, 1280, 960, true);

                String savePictureName = GellaryUtil.savePhotoToGallery(mActivity, retImg);
                Log.i("sunLog", "[PictureCallback] 사진 저장 - Name : " + savePictureName);

                mSavePictureName = savePictureName;
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                super.onError(exception);
            }
        };

        // Results arrive on the main executor, so mSavePictureName is written on the UI thread.
        mImageCapture.takePicture(ContextCompat.getMainExecutor(this), onImageCapturedCallback);

        startCameraAnimation(false);
    }


    /**
     * Parses one status packet, refreshes the counters and calibration text, and advances the
     * test. Most statuses act only when they differ from mAppStatus; a repeated blowing status
     * takes another photo, and an error acts every time.
     */
    private void updateBluetoothData(int message, byte[] data) {

        // A packet that cannot be parsed ends the test with error dialog 9.
        AFMUtil.BluetoothData bluetoothData = AFMUtil.checkDataResult(message, data);
        if (bluetoothData == null) {
            if (mLoadingBar != null && mLoadingBar.isShowing()) {
                mLoadingBar.dismiss();
            }

            showErrorDialog(9);
            return;
        }

        mTestCount = bluetoothData.usedCount;
        mCalibrationDday = bluetoothData.dDay;
        mCalibrationRecentday = bluetoothData.recent_day;
        mCalibrationRecentday_time = bluetoothData.recent_day_time;
        error_code = bluetoothData.error;

        // The formatted test count is cached on the service so other screens can show it.
        BluetoothLeService.mTestNumber = String.format(getString(R.string.main_test_number), mTestCount);

        // The sign is always shown: -5 stays "-5", 5 becomes "+5", and zero appears as "-0".
        if (mCalibrationDday < 0) {
            BluetoothLeService.mCalibrationDday = getString(R.string.main_calibration_reminder) + Integer.toString(mCalibrationDday);
        } else if (mCalibrationDday == 0) {
            BluetoothLeService.mCalibrationDday = getString(R.string.main_calibration_reminder) + "-" + Integer.toString(mCalibrationDday);
        } else {
            BluetoothLeService.mCalibrationDday = getString(R.string.main_calibration_reminder) + "+" + Integer.toString(mCalibrationDday);
        }

        updateTestNumber();

        switch (bluetoothData.status) {
            case Consts.BLE_STATUS_WARM_UP_TIME:
                if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME) {
                    // Warming up에 상태
                } else {
                    if (mLoadingBar != null && mLoadingBar.isShowing()) {
                        mLoadingBar.dismiss();
                    }

                    // With the extended protocol warm-up starts at once and no read is scheduled
                    // here.
                    if (mBluetoothLeService.mUseExtendedProtocol) {
                        startWarmingUp(bluetoothData.waitingTime * 100);
                    } else {
                        if (bluetoothData.waitingTime == 0) {
                            // 대기 시간이 없으면 아무것도 하지 않는다.

                        } else {
                            startWarmingUp(bluetoothData.waitingTime * 100);

                            // Rereads 5 s after the expected warm-up. Example: a device value of
                            // 30 gives a 3000 ms gauge and a read after 8000 ms.
                            StandByBluetoothData(true, bluetoothData.waitingTime * 100 + 5000);
                        }
                    }
                }
                break;

            // Warm-up complete is only recorded; it changes no view.
            case Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE:
                if (mAppStatus == Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE) {
                    // 테스트 가능상태 에 있음
                } else {
                    mAppStatus = Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE;
                }
                break;

            case Consts.BLE_STATUS_WAIT_BLOW:
                if (mAppStatus == Consts.BLE_STATUS_WAIT_BLOW) {
                    // 불기시작에 상태임
                } else {

                    // The camera panel slides in only when auto-capture is on and camera
                    // permission was granted at creation.
                    if (mAutoCapture && mCameraProviderFuture != null) {
                        startCameraAnimation(true);
                    }

                    if (mLoadingBar != null && mLoadingBar.isShowing()) {
                        mLoadingBar.dismiss();
                    }

                    BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_WAIT_BLOW);

                    startBlowingWait();

                    // The legacy protocol polls every 10 s while waiting; the extended protocol
                    // schedules no read here.
                    if (mBluetoothLeService.mUseExtendedProtocol == false) {
                        StandByBluetoothData(true, 10000);
                    }
                }
                break;

            case Consts.BLE_STATUS_BLOWING:
                // Each repeated blowing status takes another photo while the panel is shown, so
                // the last one saved before the result is the one stored.
                if (mAppStatus == Consts.BLE_STATUS_BLOWING) {
                    // 불기중에 상태
                    if (mAutoCapture && mCameraProviderFuture != null) {
                        capturePhoto();
                    }
                } else {
                    startBlowing();
                    BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_BLOWING);

                    if (mBluetoothLeService.mUseExtendedProtocol == false) {
                        StandByBluetoothData(true, 10000);
                    }
                }
                break;

            case Consts.BLE_STATUS_BLOWING_CAMERA:
                if (mAppStatus == Consts.BLE_STATUS_BLOWING_CAMERA) {
                    // 불기 멈춤에 상태
                } else {
                    // The camera-blow status is only recorded, with a 5 s reread on the legacy
                    // protocol.
                    mAppStatus = Consts.BLE_STATUS_BLOWING_CAMERA;

                    if (mBluetoothLeService.mUseExtendedProtocol == false) {
                        StandByBluetoothData(true, 5000);
                    }
                }
                break;

            case Consts.BLE_STATUS_ANALYZING:
                if (mAppStatus == Consts.BLE_STATUS_ANALYZING) {
                    // 분석에 상태 (Progressing)
                } else {
                    // Stops the looping beep once blowing is over.
                    if (mSoundOn) {
                        mBeepSound.pause();
                    }

                    BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_ANALYZING);

                    startAnalyzing();

                    // Rereads after 10 s with either protocol, to fetch the result of the
                    // analysis.
                    StandByBluetoothData(true, 10000);
                }
                break;

            case Consts.BLE_STATUS_RESULT_DENSITY:
                if (mAppStatus == Consts.BLE_STATUS_RESULT_DENSITY) {
                    // 결과 데이터 상태
                } else {
                    mAppStatus = Consts.BLE_STATUS_RESULT_DENSITY;
                    BluetoothLeService.setChangeStatus(mBluetoothLeService, Consts.BLE_STATUS_RESULT_DENSITY);

                    // 결과 데이터 저장 및 다음페이지로 이동
                    int testResult = bluetoothData.density;
                    // saveTestData starts the upload thread before mSaveDataIndex is assigned. The
                    // thread's UI-thread work runs only after this method returns, so the index is
                    // ready for it.
                    mSaveDataIndex = saveTestData(testResult);

                    Preference pref = PreferenceManager.getInstance(this).getSetting();
                    String connDevice = pref.lastConnDevice;

                    // For the server device only server setting 1 moves on here. Other settings
                    // rely on the REST callbacks to open the result screen.
                    if ("ALCOFIND SVR".equals(connDevice)) {
                        if (pref.server - 1 == 0) {
                            moveToTestResultActivity(mSaveDataIndex);
                        }
                    } else {
                        moveToTestResultActivity(mSaveDataIndex);
                    }

                    // Saves the device's unit denominator when it differs from the stored one, so
                    // later conversions and the graph use it.
                    if (pref.ugl_denominator != bluetoothData.ugL_denominator) {
                        pref.ugl_denominator = bluetoothData.ugL_denominator;
                        PreferenceManager.getInstance(this).saveSetting(pref);
                    }

                    // The test is over, so any pending read is cancelled.
                    StandByBluetoothData(false, 0);
                }
                break;
            // Device errors act every time they arrive: the beep and loader stop and the device
            // error code goes to the dialog.
            case Consts.BLE_STATUS_ERROR:
                if (mSoundOn) {
                    mBeepSound.pause();
                }

                if (mLoadingBar != null && mLoadingBar.isShowing()) {
                    mLoadingBar.dismiss();
                }

                showErrorDialog(bluetoothData.error);
                break;
        }
    }


    /**
     * Registered in onResume and unregistered on the first onPause, so it runs on the main thread
     * only while a test is active.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A disconnect sends the user home, unless an error dialog is already open to deal
            // with it.
            if ("com.android.afm.en.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (mErrorDialog == null || mErrorDialog.isShowing() == false) {
                    moveToHomeActivity();
                }
            } else if ("com.android.afm.en.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // The status code defaults to 0 when the extra is missing; the raw bytes go on
                // with it to the parser.
                int message = intent.getIntExtra("com.android.afm.en.service.EXTRA_STATUS", 0);
                byte[] data = intent.getByteArrayExtra("com.android.afm.en.service.EXTRA_DATA");

                updateBluetoothData(message, data);
            }
        }
    };


    /**
     * The go-home dialog's only button dismisses it and returns to the home screen.
     */
    View.OnClickListener mAlertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAlertGoToHome.dismiss();
            moveToHomeActivity();
        }
    };


    /**
     * Only the disconnect and data actions reach the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.afm.en.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.android.afm.en.service.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    /**
     * Reads the last known position once, trying GPS first and then the network provider, with no
     * live updates. Without either location permission the earlier values of mFindLocation and the
     * coordinates are left as they were.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("MissingPermission")
    private void getCurrentLocation() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (mLocationManager == null) {
                mFindLocation = false;
                return;
            }
        }

        boolean isFineCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (isFineCheck || isCoarseCheck) {
            Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                mLocationLat = lastLocation.getLatitude();
                mLocationLon = lastLocation.getLongitude();

                mFindLocation = true;
                Log.i("sunLog ", "[TestingActivity_getCurrentLocation] by GPS");
            } else {
                // Used only when GPS has no stored fix; if it has none either, mFindLocation is
                // left unchanged.
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    mLocationLat = lastLocation.getLatitude();
                    mLocationLon = lastLocation.getLongitude();

                    mFindLocation = true;
                    Log.i("sunLog ", "[TestingActivity_getCurrentLocation] by Network");
                }
            }
        }
    }

    /**
     * Parses the digits of a string as an int, with null or empty treated as "0". Example: "a1b2"
     * gives 12.
     */
    public int getIntVal(String defVal) {
        if (defVal == null || TextUtils.isEmpty(defVal)) defVal = "0";
        defVal = getIntString(defVal);
        return Integer.parseInt(("-".equals(defVal)) ? "0" : defVal);
    }

    /**
     * Drops every character that is not an ASCII digit, so signs and decimal points are lost:
     * "-3.5" becomes "35", and null becomes "".
     */
    public String getIntString(String defVal) {
        if (defVal == null) defVal = "";
        defVal = defVal.replaceAll("[^0-9]", "");
        return defVal;
    }
}
