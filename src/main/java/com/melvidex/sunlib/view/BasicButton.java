package com.melvidex.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melvidex.sunlib.Util.FontUtil;

public class BasicButton extends Button
{
	public BasicButton(Context context)
	{
		super(context);
	}
	
	public BasicButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BasicButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * font_name is a file under assets/fonts, such as the font_m or font_r string.
	 */
	public void setCustomFont(Context context, String font_name)
	{
		setTypeface(FontUtil.loadFonts(context, font_name));
	}
}
