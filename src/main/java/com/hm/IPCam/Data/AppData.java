/*
 * Holds the push setting config and a WiFi state value; SettingConfig builds the serial list and
 * key string from its own fields and the global device array in MyApp.
 */
package com.hm.IPCam.Data;

import android.util.Log;

import com.hm.IPCam.MyApp;

public class AppData 
{
	private final static String tag="AppData";
	public SettingConfig config = new SettingConfig();
	public class SettingConfig
	{
		public boolean isOpen;
		public boolean isRecvAll;
		public int choiceCount = 0;
		public String userName;
		public String token;
		public String sn = "";
		public String timestamp = "201211261423";//记下最后一次更新的时间, 没有更新记上次的
		public String startTime;
		public long startTimeValue;
		public String endTime;
		public long endTimeValue;
		public String key;
		// the contents of this function clear all the possible change fields
		public void clear()
		{
			choiceCount = 0;
		    sn = "";
		    key = "";
		}
		
		// builds a comma separated list of the chosen devices' serial numbers
		public void makeSN()
		{
			// Example: chosen devices "X" and "Y" give "X,Y," and the trailing comma is cut to
			// "X,Y"; sn is appended to, so clear() resets it between builds.
			if(isRecvAll == false)
			{
				for(int i = 0; i< MyApp.device_number; i++)
				 {
					if(MyApp.devices[i].isChoice)
					{
						sn += MyApp.devices[i].mSn;
						sn += ",";
					}
				 }
				if(!sn.equals("")) sn = sn.substring(0, sn.length() - 1);
			}
			else 
				sn = "";
			
	        Log.d(AppData.tag, "makeSN:" + sn);
		}
		
		public void makeKey()
		{
			// Joins the fields in a fixed order; isOpen true and isRecvAll false add "10", and a
			// null userName adds the text "null".
			key = userName + token + (isOpen?"1":"0") + (isRecvAll?"1":"0") + timestamp + "huamai";
			
			Log.d(AppData.tag, "makeKey:" + key);
		}
	}
	public int WifiState;

}
