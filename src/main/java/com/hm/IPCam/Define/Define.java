/*
 * Integer constants for the push protocol and network state. Each reply code is its request code
 * with bit 0x8000 set, the two INVALID values are complementary 16-bit masks, and four values name
 * connection states.
 */
package com.hm.IPCam.Define;

public final class Define {
	public static final class Const {
		public static final int HM_CMD_PUSH_HEART = 0x2A;
		public static final int HM_CMD_PUSH_MSG = 0x3A;
		public static final int HM_CMD_HEART_REPLY = 0x802A;
		public static final int HM_CMD_PUSH_MSG_REPLY = 0x803A;
		
		public static final int INVALID_HIGH = 0xffff0000;
		public static final int INVALID_LOW = 0x0000ffff;
	}
	
	public static final class Status {
		public static final int WIFI_CONNECTED = 0;
		public static final int MOBILE_CONNECTED = 1;
		public static final int WIFI_MOBILE_CONNECTED = 2;
		public static final int WIFI_MOBILE_DISCONNECTED = 3;
	}
}
