/*
 * Feeds an ExpandableListView with measurement records grouped under heading strings, where the
 * group at index i of mGroupList owns the record list at index i of mChildList. The unit type and
 * the ug/L denominator are read from settings once, at construction, and are used each time a
 * row's value is formatted. Every action button on a record row carries that row's AFMObject as
 * its tag and shares the caller's click listener, so the listener can tell which record was
 * tapped. setEditMode only decides whether delete buttons are shown on rows bound after the call.
 */
package com.dalverio.afm.United.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.AFMObject;
import com.dalverio.afm.United.data.AFMUtil;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class DataDetailExpandableAdapter extends BaseExpandableListAdapter
{
	private final Context mContext;
	/**
	 * Label text shown unchanged beside every value; it is never converted here.
	 */
	private final String mUnit;
	private final int mUnitType;
	/**
	 * Passed with the unit type to AFMUtil on every bind, so all rows are formatted with the same
	 * settings snapshot.
	 */
	private final float mUgLDenominator;
	private final View.OnClickListener mClickListener;
	private boolean mEditMode = false;

	/**
	 * Must stay parallel to mChildList: getChildrenCount and getChild index the child list by
	 * group position, so a child list shorter than the group list throws
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<String> mGroupList;
	private ArrayList<ArrayList<AFMObject>> mChildList;

	public DataDetailExpandableAdapter(Context context,
									   String unit,
									   ArrayList<String> groupList,
									   ArrayList<ArrayList<AFMObject>> childList,
									   View.OnClickListener clickListener)
	{
		mContext = context;
		mUnit = unit;
		mGroupList = groupList;
		mChildList = childList;
		mClickListener = clickListener;
		// Read only here, so a unit change in settings shows up only in a newly built adapter.
		mUnitType = PreferenceManager.getInstance(mContext).getSetting().unit;
		mUgLDenominator = PreferenceManager.getInstance(mContext).getSetting().ugl_denominator;
	}

	/**
	 * Changes no view directly; rows already on screen keep their delete-button state until they
	 * are rebound.
	 */
	public void setEditMode(boolean mode)
	{
		mEditMode = mode;
	}

	@Override
	public String getGroup(int groupPosition)
	{
		return mGroupList.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return mGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * Each time a heading is drawn, its group is expanded through the parent, which must be an
	 * ExpandableListView, so headings are always drawn with their records open.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		((ExpandableListView) parent).expandGroup(groupPosition);

		ViewGroupHolder holder;

		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in the view's tag gives the cached text view.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.list_item_data_detail_group, parent, false);

			holder = new ViewGroupHolder();

			holder.text_date = (BasicTextView) convertView.findViewById(R.id.text_list_item_data_detail_date);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewGroupHolder) convertView.getTag();
		}

		holder.text_date.setText(getGroup(groupPosition));

		return convertView;
	}

	@Override
	public AFMObject getChild(int groupPosition, int childPosition)
	{
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return mChildList.get(groupPosition).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ViewChildHolder holder;

		// Recycled child rows reuse the cached holder, so every field below is set again on each
		// bind to clear the previous record's state.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.list_item_data_detail_child, null);

			holder = new ViewChildHolder();

			holder.view_time_icon = convertView.findViewById(R.id.view_list_item_data_detail_time_icon);
			holder.text_time = (BasicTextView) convertView.findViewById(R.id.text_list_item_data_detail_time);
			holder.text_single_data = (BasicTextView) convertView.findViewById(R.id.text_list_item_data_detail_single);
			holder.text_unit = (BasicTextView) convertView.findViewById(R.id.text_list_item_data_detail_unit);
			holder.text_value = (BasicTextView) convertView.findViewById(R.id.text_list_item_data_detail_value);

			holder.btn_position = (ImageButton) convertView.findViewById(R.id.btn_list_item_data_detail_position);
			holder.btn_picture = (ImageButton) convertView.findViewById(R.id.btn_list_item_data_detail_picture);
			holder.btn_memo = (ImageButton) convertView.findViewById(R.id.btn_list_item_data_detail_memo);
			holder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_list_item_data_detail_delete);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewChildHolder) convertView.getTag();
		}

		AFMObject object = getChild(groupPosition, childPosition);

		// A single-test record shows the single-data label instead of its time; other records show
		// the time icon and object.date.
		if (object.single_test)
		{
			holder.text_single_data.setVisibility(View.VISIBLE);
			holder.view_time_icon.setVisibility(View.GONE);
			holder.text_time.setVisibility(View.GONE);
		}
		else
		{
			holder.text_single_data.setVisibility(View.GONE);
			holder.view_time_icon.setVisibility(View.VISIBLE);
			holder.text_time.setVisibility(View.VISIBLE);
			holder.text_time.setText(object.date);
		}

		holder.text_unit.setText(mUnit);

		// MAX 값 처리
		int data = Integer.parseInt(object.value);
		// object.value was parsed as an int just above, so a non-numeric value throws
		// NumberFormatException. The int, the unit type and the denominator go to AFMUtil to build
		// the display text.
		String value = AFMUtil.convertValueToUnitString(mUnitType, data, mUgLDenominator);
		BluetoothLeService mBLEService = App.getInstance().getBLEService();
		Preference settings = PreferenceManager.getInstance(mContext).getSetting();

		// The max-result string replaces the converted text only when the last connected device
		// name matches neither listed name and the raw reading is at or above the BLE service's
		// maximum. If that maximum were 400, a reading of 400 shows the max string and 399 shows
		// the converted value.
		if (!"ALCOFIND".equals(settings.lastConnDevice) && !"ALCOFIND SVR".equals(settings.lastConnDevice)
				&& data >= mBLEService.getTestResultMax())
			value = mContext.getString(R.string.max_test_result);

		holder.text_value.setText(value);

		// Position is enabled only when both latitude and longitude are non-empty; a disabled
		// button is drawn at half alpha.
		if (!object.position_lat.isEmpty() && !object.position_lng.isEmpty())
		{
			holder.btn_position.setAlpha(1.f);
			holder.btn_position.setEnabled(true);
		}
		else
		{
			holder.btn_position.setAlpha(0.5f);
			holder.btn_position.setEnabled(false);
		}

		if (object.picture.isEmpty())
		{
			holder.btn_picture.setAlpha(0.5f);
			holder.btn_picture.setEnabled(false);
		}
		else
		{
			holder.btn_picture.setAlpha(1.f);
			holder.btn_picture.setEnabled(true);
		}

		if (object.memo.isEmpty())
		{
			holder.btn_memo.setAlpha(0.5f);
			holder.btn_memo.setEnabled(false);
		}
		else
		{
			holder.btn_memo.setAlpha(1.f);
			holder.btn_memo.setEnabled(true);
		}

		// Tags are reset on every bind because rows are recycled; otherwise the shared listener
		// would get a previous record.
		holder.btn_position.setTag(object);
		holder.btn_picture.setTag(object);
		holder.btn_memo.setTag(object);
        holder.btn_delete.setTag(object);

		holder.btn_position.setOnClickListener(mClickListener);
		holder.btn_picture.setOnClickListener(mClickListener);
		holder.btn_memo.setOnClickListener(mClickListener);
        holder.btn_delete.setOnClickListener(mClickListener);

		// Delete buttons are hidden with GONE, so they take no space outside edit mode.
		if (mEditMode)
			holder.btn_delete.setVisibility(View.VISIBLE);
		else
			holder.btn_delete.setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * Caches the heading's text view so it is looked up only once per inflated view.
	 */
	class ViewGroupHolder
	{
		public BasicTextView text_date;
	}

	class ViewChildHolder
	{
		public View view_time_icon;
		public BasicTextView text_single_data;
		public BasicTextView text_time;
		public BasicTextView text_unit;
		public BasicTextView text_value;
		public ImageButton btn_position;
		public ImageButton btn_picture;
		public ImageButton btn_memo;
		public ImageButton btn_delete;
	}
}
