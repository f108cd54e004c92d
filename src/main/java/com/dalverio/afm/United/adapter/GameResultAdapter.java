/*
 * Lists game results with one row per ranking entry. Each row takes the GameResultDiff at its
 * position, finds the member through that entry's 1-based number, and shows the member's name,
 * estimated value and result value. Rank 1 is drawn as an image, and any other rank as its number.
 * The row count comes from the member list while rows are read from the rank list, so the rank
 * list must hold at least as many entries as there are members.
 */
package com.dalverio.afm.United.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalverio.afm.United.activity.GameResultActivity;
import com.dalverio.afm.United.data.AFMGameMemberObject;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameResultAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Indexed by member number minus one, not by row position.
	 */
	private ArrayList<AFMGameMemberObject> mArrGameMember = null;
	/**
	 * Holds the order in which rows are shown; getItem returns from this list.
	 */
	private ArrayList<GameResultActivity.GameResultDiff> mArrRank = null;
	
	public GameResultAdapter(Context context, 
							 ArrayList<AFMGameMemberObject> arrGameMember, 
							 ArrayList<GameResultActivity.GameResultDiff> arrRank)
	{
		mContext = context;
		mArrGameMember = arrGameMember;
		mArrRank = arrRank;
	}

	@Override
	public int getCount()
	{
		// Uses the member list size, so getView reads rank entries 0 through size minus one.
		return mArrGameMember.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mArrRank.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.list_item_game_result, parent, false);
			
			holder = new ViewHolder();
			
			holder.image_rank_1 = (ImageView) convertView.findViewById(R.id.image_list_item_game_result_ranking_1);
			holder.text_rank = (BasicTextView) convertView.findViewById(R.id.text_list_item_game_result_ranking);
			holder.text_name = (BasicTextView) convertView.findViewById(R.id.text_list_item_game_result_name);
			holder.text_estimated = (BasicTextView) convertView.findViewById(R.id.text_list_item_game_result_estimated);
			holder.text_result = (BasicTextView) convertView.findViewById(R.id.text_list_item_game_result_result);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		GameResultActivity.GameResultDiff resultObject = (GameResultActivity.GameResultDiff) getItem(position);
		// number is 1-based: an entry with number 3 shows the member at index 2, and a number of 0
		// throws IndexOutOfBoundsException.
		AFMGameMemberObject memberObject = mArrGameMember.get(resultObject.number - 1);
		
		// INVISIBLE rather than GONE keeps the rank slot's space, so names line up whether a row
		// shows the image or the number.
		if(resultObject.rank == 1)
		{
			holder.image_rank_1.setVisibility(View.VISIBLE);
			holder.text_rank.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.image_rank_1.setVisibility(View.INVISIBLE);
			holder.text_rank.setVisibility(View.VISIBLE);
			holder.text_rank.setText(String.valueOf(resultObject.rank));
		}
		
		holder.text_name.setText(memberObject.getName());
		// Both numbers are shown exactly as String.valueOf renders them, with no unit or
		// formatting.
		holder.text_estimated.setText(String.valueOf(memberObject.getValue()));
		holder.text_result.setText(String.valueOf(memberObject.getResultValue()));
		
		return convertView;
	}
	
	public class ViewHolder
	{
		public ImageView image_rank_1;
		public BasicTextView text_rank;
		public BasicTextView text_name;
		public BasicTextView text_estimated;
		public BasicTextView text_result;
	}
}
