/*
 * Builds a fixed two-page usage help pager. Page 0 has eight guide buttons that share one
 * listener, which opens an AfmAlertDialog whose title and content are chosen by the tapped
 * button's id. Page 1 fills nine text views from HTML-formatted string resources; the ninth is
 * chosen from the last connected device name in settings. Each page view is added to the ViewPager
 * in instantiateItem, returned as the page's key, matched by identity in isViewFromObject, and
 * removed in destroyItem. No page state is saved or restored.
 */
package com.dalverio.afm.United.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.view.AfmAlertDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicTextView;

public class HowToUsePagerAdapter extends PagerAdapter
{
	private final Context mContext;
	
	public HowToUsePagerAdapter(Context context)
	{
		mContext = context;
	}

	@Override
	public int getCount()
	{
		// instantiateItem builds pages only for positions 0 and 1, so the count stays at 2.
		return 2;
	}

	@Override
	public boolean isViewFromObject(View v, Object o)
	{
		// The page view itself is the key object, so identity comparison is enough.
		return v == o;
	}
	
	@Override
	public Object instantiateItem(View container, final int position)
	{
		View view = null;
		
		// All eight guide buttons get the same listener, which tells them apart by view id.
		if(position == 0)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.layout_how_to_use_pager01, null);
			
			view.findViewById(R.id.btn_how_to_use_guide01).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide02).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide03).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide04).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide05).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide06).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide07).setOnClickListener(mGuideClickListener);
			view.findViewById(R.id.btn_how_to_use_guide08).setOnClickListener(mGuideClickListener);
		}
		else if(position == 1)
		{
			// Each guide text is run through Html.fromHtml, so its markup is rendered as styled
			// text rather than shown raw.
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.layout_how_to_use_pager02, null);

			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide01)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide01_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide02)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide02_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide03)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide03_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide04)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide04_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide05)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide05_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide06)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide06_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide07)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide07_content_02)));
			((BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide08)).setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide08_content_02)));

			BasicTextView text_how_to_use_page02_guide09 = (BasicTextView) view.findViewById(R.id.text_how_to_use_page02_guide09);

			// Settings are read each time this page is built, so a recreated page picks up the
			// current last device name.
			Preference settings = PreferenceManager.getInstance(mContext).getSetting();
			// The constant is the receiver of equals, so a null device name falls through to the
			// default text instead of throwing. Two name groups get their own variant of the ninth
			// guide; every other name gets the default.
			if("ALCOFIND AU".equals(settings.lastConnDevice) || "ALCOFIND AUS".equals(settings.lastConnDevice))
				text_how_to_use_page02_guide09.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide09_content_02_AU)));
			else if("ALCOFIND EN".equals(settings.lastConnDevice) || "ITHYLO15".equals(settings.lastConnDevice) || "ALCOPASS".equals(settings.lastConnDevice))
				text_how_to_use_page02_guide09.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide09_content_02_EN)));
			else
				text_how_to_use_page02_guide09.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide09_content_02)));
		}

		((ViewPager) container).addView(view, 0);

		return view;
	}
	
	/**
	 * Removes exactly the view that instantiateItem returned as this page's key.
	 */
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * The update and state callbacks are left empty and saveState returns null, so the pager keeps
	 * no bookkeeping between updates or across recreation.
	 */
	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
	}
	
	/**
	 * Built by a field initializer, so it exists before instantiateItem can attach it to page 0's
	 * buttons.
	 */
	private final View.OnClickListener mGuideClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both stay empty for any id the switch does not list, and the dialog is then shown
			// with an empty title and empty content.
			String title = "";
			String content = "";
			
			switch(v.getId())
			{
			case R.id.btn_how_to_use_guide01:
				title = mContext.getString(R.string.how_to_use_page01_guide01_title);
				content = mContext.getString(R.string.how_to_use_page01_guide01_content);
				break;
			case R.id.btn_how_to_use_guide02:
				title = mContext.getString(R.string.how_to_use_page01_guide02_title);
				content = mContext.getString(R.string.how_to_use_page01_guide02_content);
				break;
			case R.id.btn_how_to_use_guide03:
				title = mContext.getString(R.string.how_to_use_page01_guide03_title);
				content = mContext.getString(R.string.how_to_use_page01_guide03_content);
				break;
			case R.id.btn_how_to_use_guide04:
				title = mContext.getString(R.string.how_to_use_page01_guide04_title);
				content = mContext.getString(R.string.how_to_use_page01_guide04_content);
				break;
			case R.id.btn_how_to_use_guide05:
				title = mContext.getString(R.string.how_to_use_page01_guide05_title);
				content = mContext.getString(R.string.how_to_use_page01_guide05_content);
				break;
			case R.id.btn_how_to_use_guide06:
				title = mContext.getString(R.string.how_to_use_page01_guide06_title);
				content = mContext.getString(R.string.how_to_use_page01_guide06_content);
				break;
			case R.id.btn_how_to_use_guide07:
				title = mContext.getString(R.string.how_to_use_page01_guide07_title);
				content = mContext.getString(R.string.how_to_use_page01_guide07_content);
				break;
			case R.id.btn_how_to_use_guide08:
				title = mContext.getString(R.string.how_to_use_page01_guide08_title);
				content = mContext.getString(R.string.how_to_use_page01_guide08_content);
				break;
			}
			
			// A new dialog is built on each tap, using the adapter's context.
			new AfmAlertDialog(mContext, title, content, null).show();
		}
	};
}
