/*
 * Shows a bare ProgressBar in a full-screen translucent dialog whose window background is
 * transparent and whose backdrop is dimmed, and can hand the back key to a listener.
 */
package com.melvidex.sunlib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.melvidex.sunlib.Util.PopupUtil;

/**
 * A spinner over a dimmed screen.
 */
public class BasicLoadingDialog extends Dialog
{
	public interface OnBackListener
	{
		void onBack();
	}
	
	private OnBackListener mOnBackListener = null;
	
	public BasicLoadingDialog(Context context)
	{
		// The translucent no-title theme lets the dialog fill the screen with no frame or title.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(getContext()));
		// Without a transparent window background, a box would show around the spinner.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 0.5f is the dim amount handed to PopupUtil.setDimBehind.
		PopupUtil.setDimBehind(this, 0.5f);
	}
	
	public void setOnBackListener(OnBackListener listener)
	{
		mOnBackListener = listener;
	}
	
	/**
	 * With a listener, back goes to it instead of cancelling the dialog.
	 */
	@Override
	public void onBackPressed()
	{
		if (mOnBackListener != null)
		{
			mOnBackListener.onBack();
			return;
		}
		super.onBackPressed();
	}
}
