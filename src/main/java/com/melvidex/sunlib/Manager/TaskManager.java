/*
 * Tracks open activities so they can be closed in bulk: a main activity held apart, and an ordered
 * list of others. Callers register and unregister activities themselves; the clear methods finish
 * them and empty the list.
 */
package com.melvidex.sunlib.Manager;

import androidx.fragment.app.FragmentActivity;

import com.melvidex.sunlib.Log.Log;

import java.util.ArrayList;

public class TaskManager
{
	public ArrayList<FragmentActivity> mArrActivityList;
	public FragmentActivity mMainActivity;
	
	/**
	 * -1 disables the cap used by addTaskStack.
	 */
	public static int MAX_TASK_COUNT = -1;
	
	public TaskManager()
	{
		mArrActivityList = new ArrayList<FragmentActivity>();
	}
	
	public void addMainTask(FragmentActivity activity)
	{
		mMainActivity = activity;
	}

	public void removeMainTask()
	{
		mMainActivity = null;
	}
	
	public void addTaskStack(FragmentActivity activity)
	{
		if (MAX_TASK_COUNT != -1 && mArrActivityList.size() >= MAX_TASK_COUNT)
		{
			// Trims so the add leaves the size at the cap: a cap of 5 with 5 entries removes 5-5+1
			// = 1, then the add restores 5.
			removeTaskStackCount(mArrActivityList.size() - MAX_TASK_COUNT + 1);
		}
		
		mArrActivityList.add(activity);
		
		Log.w("sunLog", "[AddTaskStack] task count : " + mArrActivityList.size());
	}

	public void removeTaskStack(FragmentActivity activity)
	{
		mArrActivityList.remove(activity);
		
		Log.w("sunLog", "[removeTask] task count : " + mArrActivityList.size());
	}

	public void removeTaskStackCount(int stackCount)
	{
		for (int i=0; i<stackCount; i++)
		{
			// Index 1 each time, so the entry at index 0 stays; each removed activity is also
			// finished.
			FragmentActivity destroyActivity = mArrActivityList.remove(1);
			destroyActivity.finish();
		}
	}
	
	public void clearTaskStack(boolean finishMainActivity)
	{
		for (int i=mArrActivityList.size()-1; i>=0; i--)
		{
			mArrActivityList.get(i).finish();
		}
		
		mArrActivityList.clear();
		
		if (finishMainActivity && mMainActivity != null)
		{
			mMainActivity.finish();
		}
	}

	public void clearTaskStackOthers(FragmentActivity except)
	{
		for (int i=mArrActivityList.size()-1; i>=0; i--)
		{
			FragmentActivity activity = mArrActivityList.get(i);
			// Compared by reference; except is re-added after the clear even if it was never
			// listed.
			if (activity != except)
			{
				mArrActivityList.get(i).finish();
			}
		}
		
		mArrActivityList.clear();
		addTaskStack(except);
		
		Log.w("sunLog", "[ClearTaskOthers] task count : " + mArrActivityList.size());
	}
	
}
