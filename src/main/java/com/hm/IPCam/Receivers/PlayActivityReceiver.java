/*
 * When the alarm-dialog action arrives, marks the app for auto login, stores the broadcast's
 * extras in MyApp, and asks CPlayActivity's static handler to show the alarm dialog. Any other
 * action is ignored.
 */
package com.hm.IPCam.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hm.IPCam.CPlayActivity;
import com.hm.IPCam.MessageDefine;
import com.hm.IPCam.MyApp;

public class PlayActivityReceiver extends BroadcastReceiver {
	public static final String ACTION_SHOW_ALARM_DIALOG = "com.hm.IPCam.SHOW_ALARM_DIALOG";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_SHOW_ALARM_DIALOG)) {
			MyApp.isAutoLogin = true;
			MyApp.mPushBundle = intent.getExtras();
			// CPlayActivity.hander must already be set when this broadcast arrives.
			CPlayActivity.hander.sendEmptyMessage(MessageDefine.MSG_SHOW_ALARM_DIALOG);
		}
	}

}
