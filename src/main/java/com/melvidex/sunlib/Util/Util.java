/*
 * Static helpers for screen size, dp and pixel conversion, and digit grouping of integer strings.
 */
package com.melvidex.sunlib.Util;

import android.app.Activity;
import android.content.Context;

import java.text.DecimalFormat;

public class Util
{
	public static int convertPixelsToDp(int px, Context context)
	{  
		float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		// The scale is densityDpi/160: at 480 dpi the factor is 3, so 30 px gives 10 dp; the cast
		// drops any fraction.
		return (int)(px / (densityDpi/160f));
	}
	
	public static int convertDpToPixel(int dp, Context context)
	{
	    float densityDpi = context.getResources().getDisplayMetrics().densityDpi;

	    return (int)(dp * (densityDpi/160f));
	}
	
	public static int getScreenWidth(Activity activity)
	{
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	public static int getScreenHeight(Activity activity)
	{
		return activity.getWindowManager().getDefaultDisplay().getHeight();
	}
	
	public static String Comma_integer(String number)
	{
		int for_format;
		// Throws NumberFormatException for text that is not an int; "1234567" becomes "1,234,567",
		// with the separator taken from the default locale.
		for_format = Integer.parseInt(number);
        DecimalFormat decimal = new DecimalFormat( "#,###" );  
        String for_return;
        for_return = decimal.format(for_format);
        
        return for_return;
	}
}
