/*
 * Process-wide holder for login, server and device count values plus the application context.
 */
package com.hm.IPCam.Data;

import android.content.Context;

public class DataManager {
	
	public boolean mBSave = false;
	public int mDeviceNumber = 0;
	public int mGroupNumber = 0;
	public String mVMS = "";
	public int mPort = 80;
	public String mMD5 = "";
	
	public String mCurrentUsername = "";
	public String mCurrentPassword = "";
	public String mToken = "";
	
	private Context mAppContext;
	
	
	private static DataManager self = null;

	/**
	 * An inner class, so each DeviceBean needs an enclosing DataManager instance.
	 */
	public class DeviceBean{
		public String name;
		public String sn;
		public boolean b_choiced = false;
	}

	private DataManager(){};
	
	public void setAppContext(Context appContext){
		mAppContext = appContext;
	}
	
	public Context getAppContext(){
		return mAppContext;
	}
	
	/**
	 * Creates the single instance on first call and returns that same one afterwards.
	 */
	public static DataManager getInstance(){
		
		if(self == null){
			
			self = new DataManager();
		}
		return self;
	}
	
	
	

}
