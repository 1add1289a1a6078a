/*
 * Prepares app-wide state at start and keeps it in static fields that the screens read and write.
 * onCreate hands DataManager the app context, stores the device token in both DataManager and
 * appData.config, and starts HMTool. A failed token read is only logged and leaves both token
 * fields as they were.
 */
package com.hm.IPCam;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.hm.IPCam.Comm.Comm;
import com.hm.IPCam.Data.AppData;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Data.TreeBean;
import com.hm.IPCam.Define.Define;

import java.io.IOException;

public class MyApp extends Application {
	private static final String tag = "MyApp";

	public static String curActivity = "";
	public static boolean isAutoLogin = false;
	public static boolean isNeedUpdatePushSet = false;
	public static boolean getted = false;
	public static AppData appData = new AppData();
	public static int device_number = 0;
	public static int group_number = 0;
	public static TreeBean[] devices;
	public static TreeBean[] groups;
	public static int[] m_devices_pid;
	public static Bundle mPushBundle;

	@Override
	public void onCreate() {
		super.onCreate();
		DataManager.getInstance().setAppContext(this);
		try {
			String token = Comm.getToken(this);
			DataManager.getInstance().mToken = token;
			appData.config.token = token;
		} catch (IOException e) {
			Log.e(tag, "device token: " + e);
		}
		HMTool.getInstance(this).start();
	}

	// Forgets the groups and devices fetched for the last login.
	public static void clear() {
		// Resets the fetched flag together with the counts and arrays, so the next login fetches
		// the tree again.
		getted = false;
		group_number = 0;
		device_number = 0;
		groups = null;
		devices = null;
	}

	public boolean CheckNetWork() {
		// True for any status but both Wi-Fi and mobile being down.
		return Comm.CheckNetWork(this) != Define.Status.WIFI_MOBILE_DISCONNECTED;
	}
}
