/*
 * A terms-of-service dialog whose OK button records the user's agreement. On OK it loads the
 * settings object, sets agree_check, saves the object back through PreferenceManager, notifies the
 * listener and dismisses. Close and cancel only dismiss, leaving the stored settings untouched.
 * show() sets the title and the OK label after the layout exists.
 */
package com.dalverio.afm.United.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.widget.NestedScrollView;

import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

public class AfmServerAgreeDialog extends Dialog implements View.OnClickListener{

	private boolean mEditMode = false;
	private Context mContext;
	
	private OnServerEditListener mEditListener;
	
	private ImageButton mBtnClose;
	private BasicTextView mTitle;
	private BasicButton mBtnEditOk;
	private BasicButton mBtnEditCancel;
	private Preference prefSetting;
	private NestedScrollView mTerms_sv;
	
	public AfmServerAgreeDialog(Context context,
			OnServerEditListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mEditListener = listener;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.3f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.layout_server_agree_dialog);
		mBtnClose = (ImageButton) findViewById(R.id.btn_alert_close);
		mBtnClose.setOnClickListener(this);
		mBtnEditOk = (BasicButton) findViewById(R.id.btn_alert_edit_ok);
		mBtnEditOk.setOnClickListener(this);
		mBtnEditCancel = (BasicButton) findViewById(R.id.btn_alert_edit_cancel);
		mBtnEditCancel.setOnClickListener(this);
		mTitle=(BasicTextView) findViewById(R.id.text_alert_title);
		mTerms_sv=(NestedScrollView) findViewById(R.id.terms_sv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_alert_close:
		{
			dismiss();
		}
			break;
		case R.id.btn_alert_edit_ok:
		{
			// Read-modify-write of the whole settings object: the current values are fetched so
			// that saving it back changes only the agreement flag.
			prefSetting = PreferenceManager.getInstance(mContext).getSetting();
			prefSetting.agree_check = true;
			PreferenceManager.getInstance(mContext).saveSetting(prefSetting);

			// The listener runs after the save, so anything it reads from preferences already sees
			// the agreement.
			requestEditServer();

			dismiss();
		}
			break;
		case R.id.btn_alert_edit_cancel:
		{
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
		// The views are looked up in onCreate, which the first super.show() triggers, so updating
		// them has to wait until after it.
		updateUI();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	private void updateUI() {
		// Overrides the layout's title text on every show.
		mTitle.setText("TERMS");
		mBtnEditOk.setText(mContext.getString(R.string.alert_agree));
	}
	
	private void requestEditServer() {
		// A null listener still lets agreement be saved; only the notification is skipped.
		if (mEditListener == null)
			return;
		mEditListener.onEditServer();
	}
	
	public static interface OnServerEditListener {
		public void onEditServer();
	}
}
