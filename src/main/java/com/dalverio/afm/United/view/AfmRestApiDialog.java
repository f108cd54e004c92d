/*
 * Shows a dialog for choosing and entering REST API server settings. It moves between a terms
 * screen, a server-category chooser, a direct URL/code/phone form, a service-center form checked
 * over the network, and a data-sharing consent step. One AfmRestApiData, viewData, is posted to a
 * ViewModel's LiveData, and one observer redraws the dialog from its viewType. Click handlers
 * change viewData and post it again. Choices are saved through PreferenceManager and reported to
 * the host through OnServerEditListener. On the service-center path, the service-center values are
 * saved only after the network check succeeds and the user then gives consent.
 */
package com.dalverio.afm.United.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.data.AfmRestApiData;
import com.dalverio.afm.United.net.NetworkModule;
import com.dalverio.afm.United.net.api.AlcoFindCheck;
import com.dalverio.afm.United.net.data.BaseData;
import com.dalverio.afm.United.net.data.NetworkHandler;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.viewmodel.AfmRestApiViewModel;
import com.dalverio.afm.United.viewmodel.AfmRestApiViewModelFactory;
import com.dalverio.alcofindUnited.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The dialog is its own click listener: onCreate registers every button and clear icon here, and
 * onClick dispatches on the view id.
 */
public class AfmRestApiDialog extends Dialog implements View.OnClickListener {

    /*** 공통 data ***/
    private Context mContext;

    private NestedScrollView mTerms_sv;
    /**
     * These three fields form the direct-input form. Its values are sent to the host through
     * onEditServer, not saved to preferences by this class.
     */
    private BasicEditText mEditTextUrl;
    private BasicEditText mEditTextCode;
    private BasicEditText mEditTextPhone;
    private RelativeLayout mLayoutAgree;
    private CheckBox mLayoutAgreeCheckbox;
    private BasicTextView mTitle;
    private BasicTextView mLayoutAgreeContentTv;
    private ImageButton mBtnClose;
    private BasicButton mBtnEditOk;
    private BasicButton mBtnEditCancel;
    private BasicButton mBtnAlertNextS1;
    private BasicButton mBtnAlertViewNoS1;
    private BasicButton mBtnAlertViewOkS1;
    private BasicButton mBtnAlertUpdateNoS1;
    private BasicButton mBtnAlertUpdateOkS1;
    private BasicButton mBtnAlertAgreeNoS1;
    private BasicButton mBtnAlertAgreeOkS1;
    private BasicButton mBtnAlertSelect;
    private LinearLayout mLayout_alert_memo_edit;
    private LinearLayout mLayoutAlertNextS1;
    private LinearLayout mLayoutAlertViewS1;
    private LinearLayout mLayoutAlertUpdateS1;
    private LinearLayout mLayoutAlertAgreeS1;
    private ConstraintLayout mLayoutAlertUrlS1;
    private RelativeLayout mLayoutDirectInput;
    private RelativeLayout mLayoutS1Input;

    /*** 서버 정보 ***/
    private String mDataUrl;
    /**
     * This id is never changed here; it is handed back unchanged as the second argument of
     * onEditServer.
     */
    private int mDataId;
    private String mDataCode;
    private String mDataPhone;
    private String colOffName = "";

    /**
     * Holds the server data passed to the constructor; the "100" and "101" views copy these values
     * into the direct-input fields.
     */
    private boolean mEditMode = false;

    /**
     * Each service-center value has three widgets. The editable field is shown in the entry and
     * update states, and the view-only text is shown in the read-only state. The clear icon stays
     * hidden until its field has focus and holds text.
     */
    private BasicEditText mEdittextAlertUrlS1;
    private BasicTextView mEdittextAlertUrlViewS1;
    private ImageView mEdittextAlertUrlClearS1;

    private BasicEditText mEdittextAlertCodeS1;
    private BasicTextView mEdittextAlertCodeViewS1;
    private ImageView mEdittextAlertCodeClearS1;

    private BasicEditText mEdittextAlertPhoneS1;
    private BasicTextView mEdittextAlertPhoneViewS1;
    private ImageView mEdittextAlertPhoneClearS1;

    /**
     * Two radio buttons choose viewData.cameraCheck: the first means true and the second means
     * false. The read-only text shows the same choice as words.
     */
    private RadioGroup mRadioGroupAlertCameraS1;
    private RadioButton mRadioButton1AlertCameraS1;
    private RadioButton mRadioButton2AlertCameraS1;
    private BasicTextView mRadioGroupAlertCameraViewS1;


    /*** 서비스 센터 정보 ***/
    private final String DEFAULT_S1_URL = "https://www.service.example";
    /**
     * These are the working service-center values. onCreate loads them from preferences; the Next
     * and update buttons overwrite them with the trimmed field text, and consent saves them.
     */
    private String mDataUrlS1;
    private String mDataCodeS1;
    private String mDataPhoneS1;

    private AfmChoiceItemDialog mDialogCategory;
    /**
     * This index is 1-based and matches prefSetting.restCategory. The choice dialog uses 0-based
     * positions, so every crossing subtracts or adds one.
     */
    private int mRestCategoryIndex;

    private String language = "";
    private Boolean updateS1 = false;

    private AfmRestApiViewModel afmRestApiViewModel;
    private Observer<AfmRestApiData> newDeviceDataObserver;
    private Preference prefSetting;
    /**
     * This is the single state object the observer renders. Every setValue in this class passes
     * this same instance, so the observer can read viewData or its data argument and get the same
     * values.
     */
    private AfmRestApiData viewData = new AfmRestApiData();

    /**
     * The caller must pass non-null dataUrl and dataCode. Each equals call ignores its result, but
     * on a null argument it throws NullPointerException while the dialog is being built.
     */
    public AfmRestApiDialog(Context context, int dataId, String dataUrl, String dataCode, String dataPhone, OnServerEditListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mContext = context;
        mDataId = dataId;

        dataUrl.equals("");
        mDataUrl = dataUrl;
        dataCode.equals("");
        mDataCode = dataCode;
        mDataPhone = dataPhone;
        mEditListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //배경 흐리게
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND together with dimAmount 0.3 darkens the activity behind the dialog by 30
        // percent. The translucent theme set in the constructor leaves no dim of its own.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.3f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.layout_rest_api_dialog);

        /*** 공통 클릭 이벤트 ***/
        mBtnClose = findViewById(R.id.btn_alert_close);
        mBtnClose.setOnClickListener(this);

        mTerms_sv = findViewById(R.id.terms_sv);

        mEditTextUrl = findViewById(R.id.edittext_alert_url);
        mEditTextCode = findViewById(R.id.edittext_alert_code);
        mEditTextPhone = findViewById(R.id.edittext_alert_phone);

        mBtnEditOk = findViewById(R.id.btn_alert_edit_ok);
        mBtnEditOk.setOnClickListener(this);
        mBtnEditCancel = findViewById(R.id.btn_alert_edit_cancel);
        mBtnEditCancel.setOnClickListener(this);

        mTitle = findViewById(R.id.text_alert_title);

        mLayout_alert_memo_edit = findViewById(R.id.layout_alert_memo_edit);

        /*** 서비스센터 클릭 이벤트 ***/
        mLayoutAlertNextS1 = findViewById(R.id.layout_alert_next_s1);
        mBtnAlertNextS1 = findViewById(R.id.btn_alert_next_s1);
        mBtnAlertNextS1.setOnClickListener(this);

        mLayoutAlertViewS1 = findViewById(R.id.layout_alert_view_s1);
        mBtnAlertViewNoS1 = findViewById(R.id.btn_alert_view_no_s1);
        mBtnAlertViewOkS1 = findViewById(R.id.btn_alert_view_ok_s1);
        mBtnAlertViewNoS1.setOnClickListener(this);
        mBtnAlertViewOkS1.setOnClickListener(this);

        mLayoutAlertUpdateS1 = findViewById(R.id.layout_alert_update_s1);
        mBtnAlertUpdateNoS1 = findViewById(R.id.btn_alert_update_no_s1);
        mBtnAlertUpdateOkS1 = findViewById(R.id.btn_alert_update_ok_s1);
        mBtnAlertUpdateNoS1.setOnClickListener(this);
        mBtnAlertUpdateOkS1.setOnClickListener(this);

        mLayoutAlertAgreeS1 = findViewById(R.id.layout_alert_agree_s1);
        mLayoutAgreeContentTv = findViewById(R.id.layout_agree_content_tv);
        mBtnAlertAgreeNoS1 = findViewById(R.id.btn_alert_agree_no_s1);
        mBtnAlertAgreeOkS1 = findViewById(R.id.btn_alert_agree_ok_s1);
        mBtnAlertAgreeNoS1.setOnClickListener(this);
        mBtnAlertAgreeOkS1.setOnClickListener(this);

        mLayoutS1Input = findViewById(R.id.layout_s1_input);
        mLayoutDirectInput = findViewById(R.id.layout_direct_input);
        mBtnAlertSelect = findViewById(R.id.btn_alert_select);
        mBtnAlertSelect.setOnClickListener(this);

        mLayoutAlertUrlS1 = findViewById(R.id.layout_alert_url_s1);
        mEdittextAlertUrlS1 = findViewById(R.id.edittext_alert_url_s1);
        mEdittextAlertUrlViewS1 = findViewById(R.id.edittext_alert_url_view_s1);
        mEdittextAlertUrlClearS1 = findViewById(R.id.edittext_alert_url_clear_s1);

        mEdittextAlertCodeS1 = findViewById(R.id.edittext_alert_code_s1);
        mEdittextAlertCodeViewS1 = findViewById(R.id.edittext_alert_code_view_s1);
        mEdittextAlertCodeClearS1 = findViewById(R.id.edittext_alert_code_clear_s1);

        mEdittextAlertPhoneS1 = findViewById(R.id.edittext_alert_phone_s1);
        mEdittextAlertPhoneViewS1 = findViewById(R.id.edittext_alert_phone_view_s1);
        mEdittextAlertPhoneClearS1 = findViewById(R.id.edittext_alert_phone_clear_s1);

        mRadioGroupAlertCameraS1 = findViewById(R.id.radio_group_alert_camera_s1);
        mRadioGroupAlertCameraViewS1 = findViewById(R.id.radio_group_alert_camera_view_s1);
        mRadioButton1AlertCameraS1 = findViewById(R.id.radio_button1_alert_camera_s1);
        mRadioButton2AlertCameraS1 = findViewById(R.id.radio_button2_alert_camera_s1);

        mEdittextAlertUrlClearS1.setOnClickListener(this);
        mEdittextAlertCodeClearS1.setOnClickListener(this);
        mEdittextAlertPhoneClearS1.setOnClickListener(this);

        mEdittextAlertUrlS1.addTextChangedListener(mWatcher);
        mEdittextAlertCodeS1.addTextChangedListener(mWatcher);
        mEdittextAlertPhoneS1.addTextChangedListener(mWatcher);

        mEdittextAlertUrlS1.setOnFocusChangeListener(mOnFocusListener);
        mEdittextAlertCodeS1.setOnFocusChangeListener(mOnFocusListener);
        mEdittextAlertPhoneS1.setOnFocusChangeListener(mOnFocusListener);

        mEdittextAlertUrlS1.setOnEditorActionListener(mOnEditorListener);
        mEdittextAlertCodeS1.setOnEditorActionListener(mOnEditorListener);
        mEdittextAlertPhoneS1.setOnEditorActionListener(mOnEditorListener);

        /*** 약관 팝업 이벤트 ***/
        mLayoutAgree = findViewById(R.id.layout_agree);
        mLayoutAgreeCheckbox = findViewById(R.id.layout_agree_checkbox);
        // The checkbox only changes how the consent OK button looks. The click handler checks
        // isChecked again itself, so a tap while the box is unchecked still does nothing.
        mLayoutAgreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mBtnAlertAgreeOkS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_ok));
                }else{
                    mBtnAlertAgreeOkS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_no));
                }
            }
        });

        // prefSetting.language is 1-based. For example, language 1 reads element 0 of
        // R.array.language. A value of 0, or one past the array length, throws
        // ArrayIndexOutOfBoundsException.
        prefSetting = PreferenceManager.getInstance(mContext).getSetting();
        language = mContext.getResources().getStringArray(R.array.language)[prefSetting.language - 1];

        String viewType;
        // This picks the first screen. If the terms have not been agreed, the terms screen "1" is
        // shown. With the Korean label, restCategory 1 gives the service-center view "200",
        // restCategory 2 gives direct input "100", and anything else gives the bare category
        // chooser "0". Any other language goes straight to direct input "101".
        if(!prefSetting.agree_check) {
            viewType = "1";
        } else if(language != null && language.equalsIgnoreCase("한국어")) {
            if(prefSetting.restCategory == 1) {
                viewType = "200";
            } else if(prefSetting.restCategory == 2) {
                viewType = "100";
            } else {
                viewType = "0";
            }
        } else {
            viewType = "101";
        }
        viewData.viewType = viewType;
        // Each opening starts in the non-update state. The camera choice begins from the stored
        // autoCapture value, so a "200" view with saved settings first renders read-only.
        viewData.updateCheck = false;
        viewData.cameraCheck = prefSetting.autoCapture;

        // The cast means the dialog's Context must be both a ViewModelStoreOwner and a
        // LifecycleOwner; otherwise a ClassCastException is thrown here or at observe. The
        // ViewModel is scoped to that activity, not to the dialog.
        afmRestApiViewModel = new ViewModelProvider((ViewModelStoreOwner) mContext, new AfmRestApiViewModelFactory())
                .get(AfmRestApiViewModel.class);

        // Each render starts with layoutAllHide, so a view only has to show its own sections.
        // Switching, for example, from "200" to "201" leaves nothing from the earlier view
        // visible. The checkbox and button backgrounds are reset at the same time.
        newDeviceDataObserver = data -> {
            Log.d("AAAA", "AAAA::newValue = " + data);
            layoutAllHide();

            // The selector text is refreshed from preferences on every render. That way the title
            // set in the update state and the label on the selector button reflect a category the
            // user has just saved.
            mRestCategoryIndex = prefSetting.restCategory;
            String restCategory = AFMUtil.convertRestCategoryIndexToString(mRestCategoryIndex, mContext);
            mBtnAlertSelect.setText(restCategory.equals("") ? "접속서버를 선택해주세요." : restCategory);

            if("1".equals(data.viewType)) {
                mTitle.setText("TERMS");

                mBtnEditOk.setText(mContext.getString(R.string.alert_agree));

                // addRule replaces any earlier BELOW anchor on the same params object. Switching
                // between the terms view and the input views therefore moves the button row
                // instead of stacking rules.
                RelativeLayout.LayoutParams layout_alert_memo_edit = (RelativeLayout.LayoutParams) mLayout_alert_memo_edit.getLayoutParams();
                layout_alert_memo_edit.addRule(RelativeLayout.BELOW, R.id.terms_sv);
                mLayout_alert_memo_edit.setLayoutParams(layout_alert_memo_edit);

                mLayout_alert_memo_edit.setVisibility(View.VISIBLE);
                mTerms_sv.setVisibility(View.VISIBLE);
            } else if("0".equals(data.viewType)) {
                mTitle.setText("REST API");

                mBtnAlertSelect.setVisibility(View.VISIBLE);
                mLayout_alert_memo_edit.setVisibility(View.VISIBLE);
            } else if("100".equals(data.viewType)) {
                mTitle.setText("REST API");

                mBtnEditOk.setText(mContext.getString(R.string.alert_ok));

                RelativeLayout.LayoutParams layout_alert_memo_edit = (RelativeLayout.LayoutParams) mLayout_alert_memo_edit.getLayoutParams();
                layout_alert_memo_edit.addRule(RelativeLayout.BELOW, R.id.layout_content);
                mLayout_alert_memo_edit.setLayoutParams(layout_alert_memo_edit);

                mEditTextUrl.setText(mDataUrl);
                mEditTextCode.setText(mDataCode);
                mEditTextPhone.setText(mDataPhone);

                mLayout_alert_memo_edit.setVisibility(View.VISIBLE);
                mLayoutDirectInput.setVisibility(View.VISIBLE);
                mBtnAlertSelect.setVisibility(View.VISIBLE);
            } else if("101".equals(data.viewType)) {
                mTitle.setText("REST API");

                mBtnEditOk.setText(mContext.getString(R.string.alert_ok));

                RelativeLayout.LayoutParams layout_alert_memo_edit = (RelativeLayout.LayoutParams) mLayout_alert_memo_edit.getLayoutParams();
                layout_alert_memo_edit.addRule(RelativeLayout.BELOW, R.id.layout_content);
                mLayout_alert_memo_edit.setLayoutParams(layout_alert_memo_edit);

                mEditTextUrl.setText(mDataUrl);
                mEditTextCode.setText(mDataCode);
                mEditTextPhone.setText(mDataPhone);

                mEditTextUrl.requestFocus();
                // The keyboard is forced up only in the non-Korean direct-input view, where the
                // URL field takes focus at once.
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                mLayout_alert_memo_edit.setVisibility(View.VISIBLE);
                mLayoutDirectInput.setVisibility(View.VISIBLE);
            } else if("200".equals(data.viewType)) {
                mTitle.setText("REST API");

                // Setting these fields fires mWatcher. Because layoutAllHide has just reset the
                // Next and update buttons to the alert_no background, the watcher sets them again
                // from the loaded text. For example, three non-empty saved values make both
                // buttons show alert_ok.
                mEdittextAlertUrlS1.setText(mDataUrlS1);
                mEdittextAlertCodeS1.setText(mDataCodeS1);
                mEdittextAlertPhoneS1.setText(mDataPhoneS1);

                // A non-empty stored phone counts as "settings already saved". With saved
                // settings, updateCheck picks the editable update form or the read-only view with
                // confirm buttons. Without them, the empty entry form with the Next button is
                // shown.
                if(!prefSetting.RESTAPI_S1_PHONE.equals("")) {
                    if(viewData.updateCheck) {
                        // In the update state, the title shows the chosen category's label taken
                        // from the selector button, instead of "REST API".
                        mTitle.setText(mBtnAlertSelect.getText().toString());

                        if(viewData.cameraCheck) {
                            mRadioButton1AlertCameraS1.setChecked(true);
                        } else {
                            mRadioButton2AlertCameraS1.setChecked(true);
                        }

                        mRadioGroupAlertCameraS1.setVisibility(View.VISIBLE);
                        mEdittextAlertCodeS1.setVisibility(View.VISIBLE);
                        mEdittextAlertUrlS1.setVisibility(View.VISIBLE);
                        mEdittextAlertPhoneS1.setVisibility(View.VISIBLE);
                        mLayoutAlertUrlS1.setVisibility(View.VISIBLE);
                        mLayoutAlertUpdateS1.setVisibility(View.VISIBLE);
                    } else {
                        if(viewData.cameraCheck) {
                            mRadioGroupAlertCameraViewS1.setText("전송");
                        } else {
                            mRadioGroupAlertCameraViewS1.setText("미전송");
                        }

                        mEdittextAlertUrlViewS1.setText(mDataUrlS1);
                        mEdittextAlertCodeViewS1.setText(mDataCodeS1);
                        mEdittextAlertPhoneViewS1.setText(mDataPhoneS1);

                        mRadioGroupAlertCameraViewS1.setVisibility(View.VISIBLE);
                        mEdittextAlertCodeViewS1.setVisibility(View.VISIBLE);
                        mEdittextAlertUrlViewS1.setVisibility(View.VISIBLE);
                        mEdittextAlertPhoneViewS1.setVisibility(View.VISIBLE);
                        mBtnAlertSelect.setVisibility(View.VISIBLE);
                        mLayoutAlertViewS1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(viewData.cameraCheck) {
                        mRadioButton1AlertCameraS1.setChecked(true);
                    } else {
                        mRadioButton2AlertCameraS1.setChecked(true);
                    }

                    mRadioGroupAlertCameraS1.setVisibility(View.VISIBLE);
                    mEdittextAlertCodeS1.setVisibility(View.VISIBLE);
                    mEdittextAlertUrlS1.setVisibility(View.VISIBLE);
                    mEdittextAlertPhoneS1.setVisibility(View.VISIBLE);
                    mBtnAlertSelect.setVisibility(View.VISIBLE);
                    mLayoutAlertNextS1.setVisibility(View.VISIBLE);
                }

                mLayoutS1Input.setVisibility(View.VISIBLE);
            } else if("201".equals(data.viewType)) {
                // The consent view is reached only after the network check passes. It leaves the
                // service-center fields hidden; the values already checked stay in mDataUrlS1 and
                // related fields until consent saves them.
                mTitle.setText("데이터 정보제공 동의");

                mLayoutAgreeContentTv.setText(mContext.getString(R.string.rest_agree_content_text));

                mLayoutAgree.setVisibility(View.VISIBLE);
                mLayoutAlertAgreeS1.setVisibility(View.VISIBLE);
            } else if("202".equals(data.viewType)) {
                mTitle.setText("REST API");

                if(viewData.cameraCheck) {
                    mRadioGroupAlertCameraViewS1.setText("전송");
                } else {
                    mRadioGroupAlertCameraViewS1.setText("미전송");
                }

                mEdittextAlertUrlViewS1.setText(mDataUrlS1);
                mEdittextAlertCodeViewS1.setText(mDataCodeS1);
                mEdittextAlertPhoneViewS1.setText(mDataPhoneS1);

                mRadioGroupAlertCameraViewS1.setVisibility(View.VISIBLE);
                mEdittextAlertCodeViewS1.setVisibility(View.VISIBLE);
                mEdittextAlertUrlViewS1.setVisibility(View.VISIBLE);
                mEdittextAlertPhoneViewS1.setVisibility(View.VISIBLE);
                mBtnAlertSelect.setVisibility(View.VISIBLE);

                mLayoutS1Input.setVisibility(View.VISIBLE);
            }
        };
        afmRestApiViewModel.getData().observe((LifecycleOwner) mContext, newDeviceDataObserver);

        // An empty stored URL falls back to the default, but code and phone are taken as stored. A
        // first-time user therefore sees a prefilled URL and two empty fields.
        mDataUrlS1 = prefSetting.RESTAPI_S1_URL.equals("") ? DEFAULT_S1_URL : prefSetting.RESTAPI_S1_URL;
        mDataCodeS1 = prefSetting.RESTAPI_S1_COM;
        mDataPhoneS1 = prefSetting.RESTAPI_S1_PHONE;

        // The listener is attached before the first setValue. The observer's setChecked calls
        // therefore also run it, keeping viewData.cameraCheck equal to the checked button.
        mRadioGroupAlertCameraS1.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radio_button1_alert_camera_s1:
                    viewData.cameraCheck = true;
                    break;
                case R.id.radio_button2_alert_camera_s1:
                    viewData.cameraCheck = false;
                    break;
            }
        });

        afmRestApiViewModel.getData().setValue(viewData);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_alert_close:
                hideKeyboard();
                dismiss();

                break;

            case R.id.btn_alert_edit_cancel:
                hideKeyboard();
                dismiss();

                break;

            case R.id.btn_alert_edit_ok:
                // The first OK after the terms are shown only saves agree_check and leaves the
                // dialog open. prefSetting is reloaded before writing so that no other stored
                // setting is overwritten with an old copy.
                if(!prefSetting.agree_check) {
                    prefSetting = PreferenceManager.getInstance(mContext).getSetting();
                    prefSetting.agree_check = true;
                    PreferenceManager.getInstance(mContext).saveSetting(prefSetting);

                    break;
                }

                // Direct-input values are trimmed. If any of the three is empty after trimming,
                // nothing is sent and the dialog stays open with no message.
                mDataUrl = mEditTextUrl.getText().toString().trim();
                mDataCode = mEditTextCode.getText().toString().trim();
                mDataPhone = mEditTextPhone.getText().toString().trim();

                if(!mDataCode.equals("") && !mDataPhone.equals("") && !mDataUrl.equals("")) {
                    requestEditServer();

                    hideKeyboard();
                    dismiss();
                }

                break;

            case R.id.btn_alert_next_s1:
                // The typed values replace the working service-center values before the check.
                // They are not yet saved; that waits for consent in the "201" view.
                mDataUrlS1 = mEdittextAlertUrlS1.getText().toString().trim();
                mDataCodeS1 = mEdittextAlertCodeS1.getText().toString().trim();
                mDataPhoneS1 = mEdittextAlertPhoneS1.getText().toString().trim();
                viewData.cameraCheck = mRadioButton1AlertCameraS1.isChecked();

                if(!mDataUrlS1.equals("") && !mDataCodeS1.equals("") && !mDataPhoneS1.equals("")) {
                    // result.next runs only when the server reports result true. On failure or a
                    // false result, the user stays on this form and sees at most a toast.
                    alcoFindCheck(mDataUrlS1, false, mDataCodeS1, mDataPhoneS1, new AfmRestApiDialog.Result() {
                        @Override
                        public void next() {
                            viewData.viewType = "201";
                            afmRestApiViewModel.getData().setValue(viewData);

                            hideKeyboard();
                        }
                    });
                }

                break;

            case R.id.btn_alert_agree_no_s1:
                // Declining consent returns to the service-center view. The working values keep
                // the typed text, so the entry fields are refilled from them.
                viewData.viewType = "200";
                afmRestApiViewModel.getData().setValue(viewData);

                break;

            case R.id.btn_alert_agree_ok_s1:
                // prefSetting is reloaded before the checkbox test. If the box is unchecked, the
                // tap is ignored and nothing is saved.
                prefSetting = PreferenceManager.getInstance(mContext).getSetting();

                if(!mLayoutAgreeCheckbox.isChecked()) {
                    break;
                }

                // This is the only place the checked service-center values and camera choice are
                // saved. After this, the "200" view finds a non-empty phone and opens read-only
                // next time.
                prefSetting.RESTAPI_S1_URL = mDataUrlS1;
                prefSetting.RESTAPI_S1_COM = mDataCodeS1;
                prefSetting.RESTAPI_S1_PHONE = mDataPhoneS1;
                prefSetting.autoCapture = viewData.cameraCheck;
                PreferenceManager.getInstance(mContext).saveSetting(prefSetting);

                Toast.makeText(mContext, "서버 접속에 성공하였습니다.", Toast.LENGTH_SHORT).show();

                requestEditS1Server();

                dismiss();

                break;

            case R.id.btn_alert_select:
                hideKeyboard();

                // The choice dialog is built once and reused. Later opens only move its selection
                // to the current category. Its callback turns the 0-based pick back into a 1-based
                // category; for example, picking position 1 calls setRestCategory(2).
                if(null == mDialogCategory) {
                    String[] categoryArray = mContext.getResources().getStringArray(R.array.rest_category);
                    mDialogCategory = new AfmChoiceItemDialog(mContext, categoryArray, mRestCategoryIndex - 1, index -> setRestCategory(index+1));
                } else {
                    mDialogCategory.setSelectIndex(mRestCategoryIndex - 1);
                }
                mDialogCategory.show();

                break;

            case R.id.btn_alert_view_no_s1:
                // Only the flag changes here. Re-posting the same viewType "200" makes the
                // observer switch from the read-only view to the editable update form.
                viewData.updateCheck = true;

                afmRestApiViewModel.getData().setValue(viewData);

                break;

            case R.id.btn_alert_view_ok_s1:
                hideKeyboard();
                dismiss();

                break;

            case R.id.btn_alert_update_no_s1:
                prefSetting = PreferenceManager.getInstance(mContext).getSetting();

                // Choosing not to update resets the service-center settings to their defaults: the
                // default URL, empty code and phone, and autoCapture on. The empty phone makes the
                // next open show the entry form again.
                prefSetting.RESTAPI_S1_URL = DEFAULT_S1_URL;
                prefSetting.RESTAPI_S1_COM = "";
                prefSetting.RESTAPI_S1_PHONE = "";
                prefSetting.autoCapture = true;
                PreferenceManager.getInstance(mContext).saveSetting(prefSetting);

                hideKeyboard();
                dismiss();

                break;

            case R.id.btn_alert_update_ok_s1:
                // Unlike the Next button, this does not read the radio buttons here.
                // viewData.cameraCheck is already kept current by the radio group listener.
                mDataUrlS1 = mEdittextAlertUrlS1.getText().toString().trim();
                mDataCodeS1 = mEdittextAlertCodeS1.getText().toString().trim();
                mDataPhoneS1 = mEdittextAlertPhoneS1.getText().toString().trim();

                if(!mDataUrlS1.equals("") && !mDataCodeS1.equals("") && !mDataPhoneS1.equals("")) {
                    alcoFindCheck(mDataUrlS1, false, mDataCodeS1, mDataPhoneS1, new Result() {
                        @Override
                        public void next() {
                            viewData.viewType = "201";
                            afmRestApiViewModel.getData().setValue(viewData);

                            hideKeyboard();
                        }
                    });
                }

                break;

            case R.id.edittext_alert_url_clear_s1:
                // Clearing the field runs mWatcher. While the field has focus, that hides its
                // clear icon, and it also turns the Next and update buttons back to alert_no.
                mEdittextAlertUrlS1.setText("");

                break;

            case R.id.edittext_alert_code_clear_s1:
                mEdittextAlertCodeS1.setText("");

                break;

            case R.id.edittext_alert_phone_clear_s1:
                mEdittextAlertPhoneS1.setText("");

                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Every closing path in onClick ends here, whether it saves or just closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // The ViewModel outlives this dialog: a dismissed dialog no longer renders its updates.
        afmRestApiViewModel.getData().removeObserver(newDeviceDataObserver);
    }

    /**
     * Saves the 1-based category and redraws. Category 1 shows the service-center view and every
     * other value shows direct input. So, unlike onCreate, the bare chooser "0" is never picked
     * from here.
     */
    private void setRestCategory(int index) {
        mRestCategoryIndex = index;
        prefSetting = PreferenceManager.getInstance(mContext).getSetting();
        prefSetting.restCategory = mRestCategoryIndex;
        PreferenceManager.getInstance(mContext).saveSetting(prefSetting);

        if(prefSetting.restCategory == 1) {
            viewData.viewType = "200";
        } else {
            viewData.viewType = "100";
        }
        afmRestApiViewModel.getData().setValue(viewData);
    }

    // 서버 업데이트
    private void requestEditServer() {
        // A null listener makes both request methods return without effect. The dialog still
        // closes.
        if(null == mEditListener) return;
        // The arguments follow the interface order. The direct-input code and phone go into the
        // parameters the interface calls user and pass.
        mEditListener.onEditServer(mDataUrl, mDataId, mDataCode, mDataPhone);
    }

    private void  requestEditS1Server() {
        if(null == mEditListener) return;
        mEditListener.onEditS1Server();
    }

    //키보드 내리기
    private void hideKeyboard(){
        // Hides the keyboard for every input field, whichever one is focused. Clearing focus then
        // also fires mOnFocusListener, which hides the service-center clear icons.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mEditTextUrl.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEditTextCode.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEditTextPhone.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdittextAlertCodeS1.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdittextAlertUrlS1.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdittextAlertPhoneS1.getWindowToken(), 0);

        mEditTextUrl.clearFocus();
        mEditTextCode.clearFocus();
        mEditTextPhone.clearFocus();
        mEdittextAlertUrlS1.clearFocus();
        mEdittextAlertCodeS1.clearFocus();
        mEdittextAlertPhoneS1.clearFocus();
    }

    /**
     * Resets every optional section, widget and button background. This is the starting point for
     * each observer render, and views only turn on what they need.
     */
    private void layoutAllHide() {
        mLayout_alert_memo_edit.setVisibility(View.GONE);
        mLayoutAlertNextS1.setVisibility(View.GONE);
        mLayoutAlertAgreeS1.setVisibility(View.GONE);
        mLayoutAlertViewS1.setVisibility(View.GONE);
        mLayoutAlertUpdateS1.setVisibility(View.GONE);
        mLayoutAlertUrlS1.setVisibility(View.GONE);
        mLayoutAgree.setVisibility(View.GONE);
        mTerms_sv.setVisibility(View.GONE);

        mLayoutDirectInput.setVisibility(View.GONE);

        mLayoutS1Input.setVisibility(View.GONE);
        mBtnAlertSelect.setVisibility(View.GONE);

        mRadioGroupAlertCameraS1.setVisibility(View.GONE);
        mRadioGroupAlertCameraViewS1.setVisibility(View.GONE);

        mEdittextAlertCodeS1.setVisibility(View.GONE);
        mEdittextAlertCodeViewS1.setVisibility(View.GONE);

        mEdittextAlertUrlS1.setVisibility(View.GONE);
        mEdittextAlertUrlViewS1.setVisibility(View.GONE);

        mEdittextAlertPhoneS1.setVisibility(View.GONE);
        mEdittextAlertPhoneViewS1.setVisibility(View.GONE);

        // Unchecking the box runs its listener, which also sets the consent OK button to alert_no.
        // That matches the explicit reset below.
        mLayoutAgreeCheckbox.setChecked(false);

        mBtnAlertNextS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_no));
        mBtnAlertUpdateOkS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_no));
        mBtnAlertAgreeOkS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_no));
    }

    /**
     * Sends an AlcoFindCheck request to the given URL. col_off_key goes as given, and col_id is
     * sent after AFMUtil.AESEnc encrypts it with col_off_key as the key. If encryption throws, the
     * stack trace is printed and no request is made, so the user sees no toast.
     */
    private void alcoFindCheck(String url, Boolean update, String col_off_key, String col_id, Result result) {
        AlcoFindCheck mAlcoFindCheck = new AlcoFindCheck(url);

        AlcoFindCheck.RequestData requestData = new AlcoFindCheck.RequestData();

        try {
            requestData.col_off_key = col_off_key;
            requestData.col_id = AFMUtil.AESEnc(col_id, col_off_key);

            NetworkModule.doApi(mContext, mAlcoFindCheck, requestData, new NetworkHandler() {
                @Override
                public void onSuccess(BaseData baseData) {
                    if (baseData instanceof AlcoFindCheck) {
                        AlcoFindCheck mAlcoFindCheck = (AlcoFindCheck) baseData;
                        // A reply with result true stores col_off_name and continues the flow
                        // through result.next. The success toast appears only when update is true,
                        // and both callers here pass false.
                        if(mAlcoFindCheck.result){
                            Log.d(this.getClass().getName(), "errCode : " + mAlcoFindCheck.errCode + " | errMsg : " + mAlcoFindCheck.errMsg);
                            if(update) {
                                Toast.makeText(mContext, "서버 접속에 성공하였습니다.", Toast.LENGTH_LONG).show();
                            }

                            colOffName = mAlcoFindCheck.col_off_name;
                            result.next();
                        }else{
                            Log.d(this.getClass().getName(), "errCode : " + mAlcoFindCheck.errCode + " | errMsg : " + mAlcoFindCheck.errMsg);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String response, Throwable throwable) {
                    Log.d(this.getClass().getName(), "statusCode : " + statusCode + " | response : " + response + " | error : " + throwable);

                    // A non-empty failure body is read as AlcoFindCheck JSON to show its errCode
                    // in the toast. A body that is not JSON, such as an HTML error page, gets the
                    // toast without a code.
                    if(null != response && !"".equals(response)) {
                        try {
                            AlcoFindCheck mAlcoFindCheck = new Gson().fromJson(response, AlcoFindCheck.class);

                            Toast.makeText(mContext, String.format("서버 접속에 실패하였습니다.(%s)", mAlcoFindCheck.errCode), Toast.LENGTH_LONG).show();
                        } catch (JsonSyntaxException e) {
                            Toast.makeText(mContext, String.format("서버 접속에 실패하였습니다."), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mContext, String.format("서버 접속에 실패하였습니다."), Toast.LENGTH_LONG).show();
                    }
                }
            });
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
    }

    /**
     * One watcher serves all three service-center fields. Its callback cannot tell which field
     * changed, so it uses the focused view to choose which clear icon to update. When no field has
     * focus, for example during setText from the observer, no clear icon changes.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(getClass().getName(), getClass().getName() + " onTextChanged = " + s.toString());

            if(mEdittextAlertUrlS1==getCurrentFocus()){
                if(!s.toString().equals("")){
                    mEdittextAlertUrlClearS1.setVisibility(View.VISIBLE);
                }else{
                    mEdittextAlertUrlClearS1.setVisibility(View.GONE);
                }
            }else if(mEdittextAlertCodeS1==getCurrentFocus()){
                if(!s.toString().equals("")){
                    mEdittextAlertCodeClearS1.setVisibility(View.VISIBLE);
                }else{
                    mEdittextAlertCodeClearS1.setVisibility(View.GONE);
                }
            } else if(mEdittextAlertPhoneS1==getCurrentFocus()){
                if(!s.toString().equals("")){
                    mEdittextAlertPhoneClearS1.setVisibility(View.VISIBLE);
                }else{
                    mEdittextAlertPhoneClearS1.setVisibility(View.GONE);
                }
            }

            // The Next and update buttons show alert_ok only while all three fields hold text. For
            // example, filling the URL and code but leaving the phone empty keeps both on
            // alert_no.
            if(!mEdittextAlertUrlS1.getText().toString().equals("") && !mEdittextAlertCodeS1.getText().toString().equals("") && !mEdittextAlertPhoneS1.getText().toString().equals("")) {
                mBtnAlertNextS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_ok));
                mBtnAlertUpdateOkS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_ok));
            } else {
                mBtnAlertNextS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_no));
                mBtnAlertUpdateOkS1.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_no));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * A clear icon shows only while its field has focus and is not empty. Losing focus always
     * hides it, so at most the focused field shows its icon.
     */
    private View.OnFocusChangeListener mOnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(mEdittextAlertUrlS1.getId()==view.getId()){
                if(hasFocus && !mEdittextAlertUrlS1.getText().toString().equals("")){
                    mEdittextAlertUrlClearS1.setVisibility(View.VISIBLE);
                }else{
                    mEdittextAlertUrlClearS1.setVisibility(View.GONE);
                }
            }else if(mEdittextAlertCodeS1.getId()==view.getId()){
                if(hasFocus && !mEdittextAlertCodeS1.getText().toString().equals("")){
                    mEdittextAlertCodeClearS1.setVisibility(View.VISIBLE);
                }else{
                    mEdittextAlertCodeClearS1.setVisibility(View.GONE);
                }
            } else if(mEdittextAlertPhoneS1.getId()==view.getId()){
                if(hasFocus && !mEdittextAlertPhoneS1.getText().toString().equals("")){
                    mEdittextAlertPhoneClearS1.setVisibility(View.VISIBLE);
                }else{
                    mEdittextAlertPhoneClearS1.setVisibility(View.GONE);
                }
            }
        }
    };

    private TextView.OnEditorActionListener mOnEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The Done action only hides the keyboard. Returning false lets the editor's default
            // handling of the action still run.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
            }
            return false;
        }
    };

    /**
     * Both callbacks run after the values are accepted and before the dialog closes. onEditServer
     * gets the direct-input values plus the constructor's id, and onEditS1Server gets nothing
     * because the service-center values are already in preferences.
     */
    public interface OnServerEditListener { void onEditServer(String url, int id, String user, String pass); void onEditS1Server(); }
    /**
     * Callback used by alcoFindCheck. next is called only after a successful server check.
     */
    public interface Result {
        void next();
    }

    private OnServerEditListener mEditListener;
}
