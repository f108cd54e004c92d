/*
 * A modal editor for one memo text that reports the edited text back through a callback. The
 * constructor stores a record id, the starting memo and a listener. onCreate dims the screen
 * behind the dialog and routes the close, OK and cancel buttons to onClick. show() fills the text
 * field and opens the soft keyboard. OK copies the field into mDataMemo and passes it to the
 * listener with the same id; every button hides the keyboard before dismissing.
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

public class AfmMemoDialog extends Dialog implements View.OnClickListener{

	/**
	 * Opaque to this dialog: it is never edited here and is handed back unchanged in onEditMemo.
	 */
	private int mDataId;
	/**
	 * Starts as the caller's text and is replaced by the field contents on OK, so a later show()
	 * displays the last accepted text.
	 */
	private String mDataMemo;
	private boolean mEditMode = false;
	private Context mContext;
	
	private OnMemoEditListener mEditListener;
	
	private ImageButton mBtnClose;
	private BasicEditText mEditTextMemo;
	private BasicButton mBtnEditOk;
	private BasicButton mBtnEditCancel;
	
	public AfmMemoDialog(Context context, int dataId, String memo,
			OnMemoEditListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mDataId = dataId;
		mDataMemo = memo;
		mEditListener = listener;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.3f;
		// Dims whatever is behind the dialog to 30 % so the memo box stands out.
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.layout_memo_dialog);
		mBtnClose = (ImageButton) findViewById(R.id.btn_alert_close);
		mBtnClose.setOnClickListener(this);
		mEditTextMemo = (BasicEditText) findViewById(R.id.edittext_alert_message);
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
			imm.hideSoftInputFromWindow(mEditTextMemo.getWindowToken(), 0);
			dismiss();
		}
			break;
		case R.id.btn_alert_edit_ok:
		{
			// Must be read before requestEditMemo so that the listener receives the edited text
			// rather than the original.
			mDataMemo = mEditTextMemo.getText().toString();
			requestEditMemo();
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextMemo.getWindowToken(), 0);
			dismiss();
		}
			break;
		case R.id.btn_alert_edit_cancel:
		{
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextMemo.getWindowToken(), 0);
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
		// Runs after super.show() because the first show triggers onCreate, which is where
		// mEditTextMemo is looked up; calling it earlier would hit an unset field.
		updateUI();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	private void updateUI() {
		mEditTextMemo.setText(mDataMemo);
		mEditTextMemo.requestFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is set first so that the keyboard targets the memo field; toggleSoftInput opens
		// the keyboard if it is hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void requestEditMemo() {
		// With no listener, OK still closes the dialog but reports nothing.
		if (mEditListener == null)
			return;
		mEditListener.onEditMemo(mDataId, mDataMemo);
	}
	
	/**
	 * The memo may be an empty string if the user cleared the field.
	 */
	public static interface OnMemoEditListener {
		public void onEditMemo(int id, String memo);
	}	
}
