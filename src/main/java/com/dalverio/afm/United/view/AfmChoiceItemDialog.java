/*
 * Lists the given strings as full-width buttons in a dimmed popup and reports the tapped index.
 * onCreate only inflates the container; show rebuilds one button per item every time, tagging each
 * with its index. A tap passes the tag to the listener and dismisses, while a touch that no item
 * consumes dismisses without a callback. The item at the selected index keeps a highlight
 * background while not pressed.
 */
package com.dalverio.afm.United.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.view.BasicButton;

/**
 * 항목 선택 리스트 다이얼로그
 *
 */
public class AfmChoiceItemDialog extends Dialog {
	private String[] mArrItems;
	private int mSelectIndex;
	
	private OnItemSelectListener mSelectListener;
	
	private LinearLayout mLayoutItem;
	
	private Context mContext;

	/**
	 * Empty list, index -1 matching no item and no listener, so nothing is highlighted or
	 * reported.
	 */
	public AfmChoiceItemDialog(Context context) {
		this(context, new String[] {}, -1, null);
	}

	/**
	 * Item 선택시 callback
	 *
	 */
	public interface OnItemSelectListener
	{
		public void onSelectItem(int index);
	}
	
	public AfmChoiceItemDialog(Context context, String [] arrItems, int selectIndex, OnItemSelectListener onSelectListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mArrItems = arrItems;
		mSelectIndex = selectIndex;		
		mSelectListener = onSelectListener;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    	lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	lpWindow.dimAmount = 0.5f;
        this.getWindow().setAttributes(lpWindow);         
        
        setContentView(R.layout.layout_choice_item_dialog);
        mLayoutItem = (LinearLayout) findViewById(R.id.layout_alert_item);
    }
    
    @Override
	public void show() {
		super.show();
		
		// super.show has run onCreate by now, so mLayoutItem exists; old buttons are removed so
		// repeated shows neither duplicate items nor miss a changed selected index.
		mLayoutItem.removeAllViews();
		for (int ii = 0; ii<mArrItems.length; ii++)
		{
			addItem(ii, mArrItems[ii]);
		}
		mLayoutItem.invalidate();
	}
    
    
    /**
     * The dialog receives only touches that no child view consumed, such as taps outside the item
     * buttons; closing here makes those act as a cancel with no listener call.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 항목에서 처리되지 않은 터치가 들어오면 다이얼로그를 닫음
    	dismiss();
        return true;
    }
    
	
    /**
     * Affects only highlighting, applied at the next show.
     */
    public void setSelectIndex(int index) {
    	mSelectIndex = index;
    }
    
    /**
     * Item Button 추가
     * @param index
     * @param text
     */
    private void addItem(final int index, String text) {
		BasicButton btnItem = new BasicButton(mContext);
		btnItem.setTag(index);
	    btnItem.setClickable(true);
	    btnItem.setOnClickListener(mItemClickListener);
	    btnItem.setGravity(Gravity.LEFT);

	    // 15dp horizontal and 10dp vertical padding, converted to pixels for this screen; the text
	    // size likewise uses 18dp as an exact pixel size.
	    int padding = Util.convertDpToPixel(15, mContext);
	    int paddingV = Util.convertDpToPixel(10, mContext);
	    btnItem.setPadding(padding, paddingV, padding, paddingV);
	    
		btnItem.setText(text);
		btnItem.setCustomFont(mContext, mContext.getString(R.string.font_r));
		btnItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.convertDpToPixel(18, mContext));
		
		// Text is white while pressed and blue otherwise; state lists match in order, so the
		// pressed entry must come first.
		int[][] states = new int[][] {
			    new int[] { android.R.attr.state_pressed}, // pressed
			    new int[] {-android.R.attr.state_pressed},  // not pressed
			};

		int[] colors = new int[] {
		        mContext.getResources().getColor(R.color.main_color_white),
		        mContext.getResources().getColor(R.color.main_color_blue)
		};
		btnItem.setTextColor(new ColorStateList(states, colors));
		
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[] { android.R.attr.state_pressed}, mContext.getResources().getDrawable(R.drawable.select03));
		// Only the selected item gets an empty-state entry, which matches any state; other items
		// have no background unless pressed. Example: with mSelectIndex 1, item 1 shows
		// edittext_bg at rest and items 0 and 2 show none.
		if (index == mSelectIndex)
		{
			stateList.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.edittext_bg));
		}
		btnItem.setBackgroundDrawable(stateList);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
		mLayoutItem.addView(btnItem, lp);
    }
	
	/**
	 * Item Button 이벤트
	 */
	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectItem((Integer)v.getTag());
		}
	};
	
	/**
	 * Item Button 터치 이벤트
	 */
	private final View.OnTouchListener mItemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {	
			int nEvent = event.getAction();
			switch(nEvent)
			{
			case MotionEvent.ACTION_DOWN:
				((BasicButton)v).setTextColor(mContext.getResources().getColor(R.color.main_color_white));
				break;
			
			case MotionEvent.ACTION_UP:
				((BasicButton)v).setTextColor(mContext.getResources().getColor(R.color.main_color_blue));
				break;
			}
			return false;
		}
	};

    
	/**
	 * Item 선택
	 * @param index
	 */
	private void selectItem(int index) {		
		// With no listener the tap is ignored and the dialog stays open.
		if (mSelectListener == null)
		{
			return;
		}
		
		// The callback runs before dismiss, so the listener sees the dialog still showing.
		mSelectListener.onSelectItem(index);
		dismiss();
	}	
}
