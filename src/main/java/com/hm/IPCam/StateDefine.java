/*
 * Integer codes for Wi-Fi state, update progress, video stream switching and arming state. Groups
 * reuse values (1 and 2 appear twice), so a code means something only within its group.
 */
package com.hm.IPCam;

public class StateDefine
{
	 public static final int WIFI_STATE_CONNECTED = 1;
	 public static final int WIFI_STATE_NOT_CONNECT = 2;
	 public static final int STATE_UPDATE_DISPLAY = 1;
	 public static final int STATE_UPDATE_SDCARD_ERROR = 2;
	 public static final int STATE_UPDATE_SET_PROCESS = 3;
	 public static final int STATE_UPDATE_OVER = 4;
	 public static final int STATE_UPDATE_EXCEPTION = 5;
	 
	 public static final int VSTREAM_ACTION_HD = 16;      //切换高清码流
	 public static final int VSTREAM_ACTION_LD = 17;      //切换标清码流
	 
	 /**
	  * Values 6 to 9 continue after the update codes, so arming codes do not collide with them.
	  */
	 public static final int ARMOR_STATE_DISARMED  = 6;  // 撤防状态
	 public static final int ARMOR_STATE_DEPLOYED  = 7;  // 布防状态
	 public static final int ARMOR_STATE_DEPLOYING = 8;  // 撤防状态 到  布防状态
	 public static final int ARMOR_STATE_DISARMING = 9;  // 布防状态 到  撤防状态

}
