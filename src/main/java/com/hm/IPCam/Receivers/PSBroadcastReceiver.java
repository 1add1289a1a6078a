/*
 * Runs the push service lifecycle from broadcasts. An open request stores the server address and
 * starts a repeating wakeup alarm. Each alarm comes back to this receiver and starts PushService
 * with that address. After boot, the alarm is restored only if the saved user has push enabled in
 * the settings table. A close request cancels the alarm and stops the service.
 */
package com.hm.IPCam.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.R;
import com.hm.IPCam.Services.PushService;

public class PSBroadcastReceiver extends BroadcastReceiver{
	public static final String tag = "PSBroadcastReceiver";
	
	public static final String ACTION_ALARM = "com.hm.IPCam.alarm";
	public static final String ACTION_OPEN_PUSHSERVICE = "com.hm.IPCam.open_ps";
	public static final String ACTION_CLOSE_PUSHSERVICE = "com.hm.IPCam.close_ps";
	public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_PUSH_SERVICE = "com.hm.IPCam.Services.PushService";
	
	public static final int ALIVE_TIME = 30000;	// 30*1000  30s
	
	/**
	 * Static, so the address set by one broadcast is still there for later alarms in the same
	 * process; empty means it is not known yet.
	 */
	private static String mVMS = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(tag, "recv a ps broadcast: " + intent.getAction());
		
		if (intent.getAction().equals(ACTION_ALARM)) {
			// in a new process the server address is read back from the saved login
			if (mVMS.equals(""))
				mVMS = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("vms_url", "");
			openService(context);
		} else if(intent.getAction().equals(ACTION_BOOT)) {
			// 开机启动要读取SharePreference中的值。
			SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.app_name), 
																	Context.MODE_PRIVATE);
			String userName = preference.getString("user_name", "");
			mVMS = preference.getString("vms_url", "");
			
			boolean openPushService = false;
			// With no saved user, no alarm is set.
			if (userName.equals("")) {
				openPushService = false;
            } else {
            	Manager.SettingManager manager = (Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER);
    			openPushService = manager.getPushStateByName(context, userName);
            }

			if (openPushService) {
				openAlarm(context);
			}
		} else if(intent.getAction().equals(ACTION_OPEN_PUSHSERVICE)) {
			// Replaces the stored address with the one sent by the requester.
			mVMS = intent.getStringExtra("VMS");
			openAlarm(context);
		} else if (intent.getAction().equals(ACTION_CLOSE_PUSHSERVICE)) {
			closeAlarm(context);
			closeService(context);
		}
	}
	
	private void openAlarm(Context context) {
		// The first alarm fires immediately, then every ALIVE_TIME ms. Elapsed-realtime wakeup
		// alarms count time spent asleep and wake the device.
		long firstime = SystemClock.elapsedRealtime();
		Intent intent = new Intent(context, PSBroadcastReceiver.class);		
		intent.setAction(ACTION_ALARM);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, ALIVE_TIME, sender);
	}
	
	private void closeAlarm(Context context) {
		Intent intent = new Intent(context, PSBroadcastReceiver.class);		
		intent.setAction(ACTION_ALARM);
		// Cancelling works because this PendingIntent has the same component, action and request
		// code 0 as the one set in openAlarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	private void openService(Context context) {
		Intent serviceIntet = new Intent(context, PushService.class);
		serviceIntet.setAction(ACTION_PUSH_SERVICE);
		serviceIntet.putExtra("VMS", mVMS);
		// Each alarm calls startService again, so a running service receives the VMS extra on
		// every tick.
		context.startService(serviceIntet);
	}
	
	private void closeService(Context context) {
		Intent serviceIntet = new Intent(context, PushService.class);
		serviceIntet.setAction(ACTION_PUSH_SERVICE);
		context.stopService(serviceIntet);
	}
}
