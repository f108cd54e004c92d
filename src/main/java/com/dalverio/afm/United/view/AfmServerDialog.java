/*
 * An editor for a set of server connection details: IP, login id, password, code and phone, plus a
 * record id that is passed through. The constructor stores the starting values. show() copies them
 * into the five fields, focuses the IP field and opens the keyboard. OK trims every field and
 * accepts the input only when none is empty. It then hands the values to the listener, hides the
 * keyboard and dismisses. Close and cancel hide the keyboard and dismiss without calling the
 * listener.
 */
package com.dalverio.afm.United.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;

public class AfmServerDialog extends Dialog implements View.OnClickListener{

	/**
	 * Not shown or editable; returned to the listener as is.
	 */
	private int mDataId;
	/**
	 * Start values shown by updateUI; OK overwrites them with the trimmed field text even when
	 * validation then rejects the input.
	 */
	private String mDataIp,mDataLoginId,mDataLoginPassword,mDataCode,mDataPhone;
	private boolean mEditMode = false;
	private Context mContext;
	
	private OnServerEditListener mEditListener;
	
	private ImageButton mBtnClose;
	private BasicEditText mEditTextIp;
	private BasicEditText mEditTextId;
	private BasicEditText mEditTextPassword;
	private BasicEditText mEditTextCode;
	private BasicEditText mEditTextPhone;
	private BasicButton mBtnEditOk;
	private BasicButton mBtnEditCancel;
	
	public AfmServerDialog(Context context, int dataId, String dataIp, String dataLoginId, String dataLoginPassword,
						   String dataCode, String dataPhone,
						   OnServerEditListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mDataId = dataId;
		mDataIp = dataIp;
		mDataLoginId = dataLoginId;
		mDataLoginPassword=dataLoginPassword;
		mDataCode=dataCode;
		mDataPhone=dataPhone;
		mEditListener = listener;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.3f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.layout_server_dialog);
		mBtnClose = (ImageButton) findViewById(R.id.btn_alert_close);
		mBtnClose.setOnClickListener(this);
		mEditTextIp = (BasicEditText) findViewById(R.id.edittext_alert_ip);
		mEditTextId = (BasicEditText) findViewById(R.id.edittext_alert_id);
		mEditTextPassword= (BasicEditText) findViewById(R.id.edittext_alert_password);
		mEditTextCode= (BasicEditText) findViewById(R.id.edittext_alert_code);
		mEditTextPhone= (BasicEditText) findViewById(R.id.edittext_alert_phone);
		mBtnEditOk = (BasicButton) findViewById(R.id.btn_alert_edit_ok);
		mBtnEditOk.setOnClickListener(this);
		mBtnEditCancel = (BasicButton) findViewById(R.id.btn_alert_edit_cancel);
		mBtnEditCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alert_close:
		{
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before dismissing so it does not stay up over the screen beneath.
			imm.hideSoftInputFromWindow(mEditTextIp.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextId.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextCode.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextPhone.getWindowToken(), 0);
			dismiss();
		}
			break;
		case R.id.btn_alert_edit_ok:
		{
			// Trimming makes whitespace-only input count as empty, e.g. "  " becomes "" and is
			// rejected below.
			mDataIp = mEditTextIp.getText().toString().trim();
			mDataLoginId=mEditTextId.getText().toString().trim();
			mDataLoginPassword=mEditTextPassword.getText().toString().trim();
			mDataCode=mEditTextCode.getText().toString().trim();
			mDataPhone=mEditTextPhone.getText().toString().trim();
			// If any of the five values is empty, OK returns here: the listener is not called, the
			// dialog stays open and no message is shown.
			if( mDataCode.equals("")|| mDataPhone.equals("")||
					mDataIp.equals("")|| mDataLoginId.equals("")||
					mDataLoginPassword.equals(""))
				return ;
			// The listener receives only values that have passed the check above, all trimmed.
			requestEditServer();
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextIp.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextId.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextCode.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextPhone.getWindowToken(), 0);
			dismiss();
		}
			break;
		case R.id.btn_alert_edit_cancel:
		{
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextIp.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextId.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextCode.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextPhone.getWindowToken(), 0);
			dismiss();
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void show() {
		super.show();
		updateUI();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	private void updateUI() {
		mEditTextIp.setText(mDataIp);
		// Puts the cursor in the first field so typing starts at the IP address.
		mEditTextIp.requestFocus();
		mEditTextId.setText(mDataLoginId);
		mEditTextPassword.setText(mDataLoginPassword);
		mEditTextCode.setText(mDataCode);
		mEditTextPhone.setText(mDataPhone);
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the keyboard for the focused IP field when it is hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void requestEditServer() {
		if (mEditListener == null)
			return;
		// The id is the fourth argument, between the password and the code, so implementations
		// must follow this order.
		mEditListener.onEditServer(mDataIp,mDataLoginId,mDataLoginPassword, mDataId, mDataCode, mDataPhone);
	}
	
	/**
	 * Called only with non-empty, trimmed strings.
	 */
	public static interface OnServerEditListener {
		public void onEditServer(String ip,String loginId,String loginPassword, int id,
								 String code, String phone);
	}
}
