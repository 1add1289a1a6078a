/*
 * A plain node record for a group or device tree, carrying parent id, level, child lists and
 * checked counters, with no behaviour of its own.
 */
package com.hm.IPCam.Data;

import java.util.ArrayList;

public class TreeBean {
	
	public int mId;
	public int mParentId;
	public String mSn;
	public String mName;
	
	public int mLevel;
	
	public int mDeviceSize;
	public int mTotalDevice;
	public int mCheckedCount = 0;
	
	public boolean isSelected;
	public boolean isGroup;
	public boolean hasChild;
	public boolean hasParent;
	
	public ArrayList<TreeBean> mChildGroupList;
	public ArrayList<TreeBean> mChildDeviceList;
	
	public boolean expanded;
	
	public boolean isChoice = false;

}
