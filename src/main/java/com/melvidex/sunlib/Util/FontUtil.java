/*
 * Loads typefaces from assets under fonts/<name> and caches them in two static slots, so each is
 * created once per process.
 */
package com.melvidex.sunlib.Util;

import android.content.Context;
import android.graphics.Typeface;

import com.dalverio.alcofindUnited.R;

public class FontUtil
{
	public static Typeface st_typeFaceM;
	public static Typeface st_typeFaceR;
	
	public static Typeface loadFonts(Context context, String font_name)
	{
		// Only the name matching R.string.font_m uses the M slot; every other name shares the R
		// slot, which keeps whichever of them was loaded first.
		if (font_name.equals(context.getString(R.string.font_m)))
		{
			if (st_typeFaceM == null)
			{
				String fontAddress = String.format("fonts/%s", font_name);
				st_typeFaceM = Typeface.createFromAsset(context.getAssets(), fontAddress);
			}
			
			return st_typeFaceM;
		}
		else
		{
			if (st_typeFaceR == null)
			{
				String fontAddress = String.format("fonts/%s", font_name);
				st_typeFaceR = Typeface.createFromAsset(context.getAssets(), fontAddress);
			}
			
			return st_typeFaceR;
		}
	}
}
