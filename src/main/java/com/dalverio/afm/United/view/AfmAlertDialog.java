/*
 * Shows a dimmed, translucent popup with a title, a message and either one or two buttons. The
 * constructor chosen decides the mode: the single-listener one leaves the cancel listener null, so
 * onCreate hides Cancel and routes Close and OK to the OK listener. The two-listener one always
 * sets both, so Cancel is shown and Close acts as Cancel. A null listener argument is replaced by
 * one that only dismisses.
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
import com.melvidex.sunlib.view.BasicTextView;

/**
 * 알람 팝업창
 *
 */
public class AfmAlertDialog extends Dialog {

	private String mTitle;
	private String mMessage;
	private int mTextAlign = Gravity.CENTER;
	private View.OnClickListener mOkClickListener;
	private View.OnClickListener mCancelClickListener;
	
	private BasicTextView mTextTitle;
	private BasicTextView mTextMessage;
	private ImageButton mBtnClose;
	private BasicButton mBtnOk;
	private BasicButton mBtnCancel;
	
    /**
     * Fallback for null listeners; field initializers run after the super constructor call and
     * before the constructor body, so it already exists when the constructors test their
     * arguments.
     */
    private View.OnClickListener mEmptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	HideDialog();
        }
    };
	
	/**
	 * Leaves title, message and both listeners null, so onCreate takes the one-button branch with
	 * null listeners on Close and OK.
	 */
	public AfmAlertDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public AfmAlertDialog(Context context, String title, String message, View.OnClickListener clickListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		mTitle = title;
		mMessage = message;
		
		if (clickListener != null)
		{
	    	mOkClickListener = clickListener;
		}
		else
		{
			mOkClickListener = mEmptyClickListener;
		}
	}
	
	public AfmAlertDialog(Context context, String title, String message, View.OnClickListener clickOk, View.OnClickListener clickCancel) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		mTitle = title;
		mMessage = message;
        if (clickOk != null)
        {
            mOkClickListener = clickOk;
        }
        else
        {
            mOkClickListener = mEmptyClickListener;
        }
		
		if (clickCancel != null)
		{
	    	mCancelClickListener = clickCancel;
		}
		else
		{
			mCancelClickListener = mEmptyClickListener;
		}
	}	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A fresh LayoutParams replaces the window's attributes, dimming whatever lies behind to
        // half brightness.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    	lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	lpWindow.dimAmount = 0.5f;
        this.getWindow().setAttributes(lpWindow);         
        
        setContentView(R.layout.layout_custom_dialog);
        
        mTextTitle = (BasicTextView) findViewById(R.id.text_alert_title);
        mTextMessage = (BasicTextView) findViewById(R.id.text_alert_message);
        mBtnClose = (ImageButton) findViewById(R.id.btn_alert_close);
        mBtnOk = (BasicButton) findViewById(R.id.btn_alert_ok);
        mBtnCancel = (BasicButton) findViewById(R.id.btn_alert_cancel);
        
        // Title, message and alignment are read only here, so SetAlign must be called before the
        // dialog is first shown; setMessage handles later message changes itself.
        mTextTitle.setText(mTitle);
        mTextMessage.setText(mMessage);
        mTextMessage.setGravity(mTextAlign);
        
        if (mCancelClickListener == null)
        {
        	// OK 버튼 하나만
        	mBtnCancel.setVisibility(View.GONE);
        	mBtnClose.setOnClickListener(mOkClickListener);
        	mBtnOk.setOnClickListener(mOkClickListener);
        }
        else
        {
        	// OK + Cancel 버튼 두개
        	mBtnCancel.setVisibility(View.VISIBLE);
        	
        	mBtnClose.setOnClickListener(mCancelClickListener);
        	mBtnOk.setOnClickListener(mOkClickListener);
        	mBtnCancel.setOnClickListener(mCancelClickListener);
        }
    }    
    
    /**
     * Takes a Gravity value, Gravity.CENTER by default; it is applied only in onCreate.
     */
    public void SetAlign(int nAlign)
    {
    	mTextAlign = nAlign;
    }
    
    /**
     * 다이얼로그 닫기
     */
    private void HideDialog()
    {
    	dismiss();
    }
    
    /**
     * 메세지 변경
     * @param message
     */
    public void setMessage(String message)
    {
    	// Stored so that a dialog not yet created still shows the latest text when onCreate runs.
    	mMessage = message;
    	// Once shown, the message view is there to take it.
    	if (mTextMessage != null)
    		mTextMessage.setText(message);
    }
}
