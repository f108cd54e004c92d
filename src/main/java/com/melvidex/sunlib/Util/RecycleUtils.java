package com.melvidex.sunlib.Util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class RecycleUtils
{
	/**
	 * Drops the drawables of root and of every view below it, and empties each group, so a
	 * destroyed screen holds no images. Bitmaps are not recycled: resource bitmaps are shared.
	 */
	public static void recursiveRecycle(View root)
	{
		if (root == null) return;
		
		root.setBackground(null);
		
		if (root instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				recursiveRecycle(group.getChildAt(i));
			}
			
			// An AdapterView does not support removeAllViews
			if (!(root instanceof AdapterView))
			{
				group.removeAllViews();
			}
		}
		
		if (root instanceof ImageView)
		{
			((ImageView) root).setImageDrawable(null);
		}
	}
}
