/*
 * An EditText that adds nothing; its three constructors pass straight to EditText, so it can be
 * built from code or from layout XML, with or without a style.
 */
package com.melvidex.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BasicEditText extends EditText
{
	public BasicEditText(Context context)
	{
		super(context);
	}
	
	public BasicEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BasicEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
