/*
 * A PIN entry dialog that leaves all decisions to its caller. The OK button calls the caller's ok
 * listener, while the cancel and close buttons both call the cancel listener. The caller reads the
 * typed PIN with getInputPinNumber and, on a rejected PIN, calls setError to show the error label
 * and clear the field.
 */
package com.dalverio.afm.United.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicEditText;
import com.melvidex.sunlib.view.BasicTextView;

public class AfmPinDialog extends Dialog {

	private Context mContext;

	private View.OnClickListener mCancelListener;
	private View.OnClickListener mPairListener;

	private BasicEditText mEditPinNumber;
	private BasicTextView mTextPinError;

	public AfmPinDialog(Context context, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mPairListener = okListener;
		mCancelListener = cancelListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Here the layout is set before the window attributes, which centre the dialog at its
		// content size with a 30 % dim.
		setContentView(R.layout.layout_pin_dialog);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.3f;
		lpWindow.gravity = Gravity.CENTER;
		lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lpWindow);

		mEditPinNumber = (BasicEditText) findViewById(R.id.edittext_alert_pin);
		mTextPinError = (BasicTextView) findViewById(R.id.text_alert_pin_error);

		BasicButton btnOk = (BasicButton) findViewById(R.id.btn_alert_pair_ok);
		// These listeners receive the clicked button, not the dialog, so callers must keep their
		// own reference to the dialog to read the PIN or dismiss it.
		btnOk.setOnClickListener(mPairListener);
		BasicButton btnCancel = (BasicButton) findViewById(R.id.btn_alert_pair_cancel);
		btnCancel.setOnClickListener(mCancelListener);
		ImageButton btnClose = (ImageButton) findViewById(R.id.btn_alert_close);
		btnClose.setOnClickListener(mCancelListener);
	}

	/**
	 * Works only after the dialog has been shown once, because the field is looked up in onCreate.
	 */
	public String getInputPinNumber() {
		return mEditPinNumber.getText().toString();
	}

	/**
	 * Clearing the field forces a fresh entry while the error label stays visible.
	 */
	public void setError(boolean result) {
		mTextPinError.setVisibility(View.VISIBLE);
		mEditPinNumber.setText("");
	}

}
